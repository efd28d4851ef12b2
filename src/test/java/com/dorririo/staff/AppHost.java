package com.dorririo.staff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Starts MainActivity under Robolectric, the Android host, and plays the JavaScript side of the
 * Capacitor bridge: posts messages to "androidBridge" and collects what comes back.
 */
final class AppHost {
    private static final String PREFIX = "window.Capacitor.fromNative(";

    final MainActivity activity;
    final WebView webView;
    /** Every answer and event that the bridge sent to the WebView, in order. */
    final List<JSONObject> received = new ArrayList<>();
    /** Every activity that the app started, in order. */
    final List<Intent> started = new ArrayList<>();
    private final PrintStream out;
    private String lastJs;
    private int nextId;

    AppHost(PrintStream out) {
        this.out = out;
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // Robolectric keeps statics from one run to the next in a JVM, where a device starts a new
        // process: a new install has no "install unknown apps" grant, and FileProvider no cached roots.
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        lastJs = shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** The device's free storage for the app's cache, in 4 KiB blocks. */
    void setFreeBlocks(int blocks) {
        ShadowStatFs.registerStats(activity.getCacheDir(), blocks, blocks, blocks);
    }

    /** Posts an AppUpdater call and returns its answer. */
    JSONObject call(String methodName, JSONObject options) throws Exception {
        return await(send(methodName, options));
    }

    /** Posts an AppUpdater call without waiting; returns its callbackId. */
    String send(String methodName, JSONObject options) throws Exception {
        return send(new JSONObject().put("callbackId", String.valueOf(++nextId)).put("pluginId", "AppUpdater")
                .put("methodName", methodName).put("options", options));
    }

    /** Posts one message as the JavaScript side does; returns its callbackId. */
    String send(JSONObject message) throws Exception {
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.postMessage(message.toString());
        return message.getString("callbackId");
    }

    /**
     * Runs the main looper until the answer to callbackId has come, and returns it. With a null
     * callbackId it runs until the looper is idle, for addListener, which the bridge does not answer.
     */
    JSONObject await(String callbackId) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < deadline) {
            for (JSONObject m : received) {
                if (m.optString("callbackId").equals(callbackId) && !m.optBoolean("save")) {
                    return m;
                }
            }
            if (!main.isIdle()) {
                main.runOneTask();
                collect();
            } else if (callbackId == null) {
                return null;
            } else {
                Thread.sleep(5);
            }
        }
        throw new IllegalStateException("no answer to callback " + callbackId);
    }

    private void collect() throws Exception {
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        if (js != null && js != lastJs && js.startsWith(PREFIX)) {
            JSONObject m = new JSONObject(js.substring(PREFIX.length(), js.length() - 1));
            received.add(m);
            print(m.toString());
        }
        lastJs = js;
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            started.add(intent);
            print("started " + intent + " data=" + intent.getDataString());
        }
    }

    private void print(String line) {
        if (out != null) {
            out.println(line);
        }
    }

    /** Asserts that an answer is a rejection with the given code. */
    static void assertRejected(String code, JSONObject answer) throws Exception {
        assertFalse(answer.toString(), answer.getBoolean("success"));
        assertEquals(code, answer.getJSONObject("error").getString("code"));
    }

    File apkDir() {
        return new File(activity.getCacheDir(), "apk");
    }
}
