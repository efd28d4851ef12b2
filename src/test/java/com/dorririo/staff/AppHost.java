package com.dorririo.staff;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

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
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
        lastJs = shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** The device's free storage for the app's cache, in 4 KiB blocks. */
    void setFreeBlocks(int blocks) {
        ShadowStatFs.registerStats(activity.getCacheDir(), blocks, blocks, blocks);
    }

    /** Posts an AppUpdater call and returns its answer. */
    JSONObject call(String methodName, JSONObject options) throws Exception {
        return post(new JSONObject().put("callbackId", String.valueOf(++nextId)).put("pluginId", "AppUpdater")
                .put("methodName", methodName).put("options", options));
    }

    /**
     * Posts one message as the JavaScript side does and returns the answer to its callbackId, or
     * null for addListener and removeListener, which the bridge does not answer.
     */
    JSONObject post(JSONObject message) throws Exception {
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.postMessage(message.toString());
        String callbackId = message.getString("callbackId");
        boolean answered = !message.getString("methodName").endsWith("Listener");
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + 30_000;
        int seen = received.size();
        while (System.currentTimeMillis() < deadline) {
            if (main.isIdle()) {
                if (!answered) {
                    return null;
                }
                Thread.sleep(5);
                continue;
            }
            main.runOneTask();
            collect();
            for (int i = seen; i < received.size(); i++) {
                if (callbackId.equals(received.get(i).optString("callbackId")) && !received.get(i).optBoolean("save")) {
                    return received.get(i);
                }
            }
        }
        throw new IllegalStateException("no answer to " + message);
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
            print("started " + intent + " clip=" + intent.getClipData());
        }
    }

    private void print(String line) {
        if (out != null) {
            out.println(line);
        }
    }

    File apkDir() {
        return new File(activity.getCacheDir(), "apk");
    }
}
