package com.dorririo.staff;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: runs MainActivity under Robolectric, the Android host, and posts the messages of the
 * file named on the command line, one a line, as the JavaScript side would. ${cacheDir} in a line
 * stands for the app's cache folder. Prints each message, every answer and event that comes back
 * and each activity that the app starts.
 *
 * <p>The host's part: the device's free storage is the free space of this machine's disk; the
 * "install unknown apps" grant is the system property start.grant; an APK named by an install
 * message is read by the package manager with flags 0 (Robolectric reads no signing certificates).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        System.setProperty("start.messages", args[0]);
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        AppHost host = new AppHost(System.out);
        File cache = host.activity.getCacheDir();
        host.setFreeBlocks((int) Math.min(Integer.MAX_VALUE, cache.getUsableSpace() / 4096));
        PackageManager pm = host.activity.getPackageManager();
        shadowOf(pm).setCanRequestPackageInstalls(Boolean.getBoolean("start.grant"));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("start.messages")))) {
            if (line.trim().isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            JSONObject message = new JSONObject(line.replace("${cacheDir}", cache.getPath()));
            String path = message.optJSONObject("options") == null ? "" : message.getJSONObject("options").optString("path");
            PackageInfo archive = path.isEmpty() ? null : pm.getPackageArchiveInfo(path, 0);
            if (archive != null) {
                shadowOf(pm).setPackageArchiveInfo(path, archive);
            }
            String callbackId = host.send(message);
            host.await(message.getString("methodName").endsWith("Listener") ? null : callbackId);
        }
    }
}
