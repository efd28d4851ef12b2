/*
 * Exposes the app's self-update flow to the Capacitor web layer as plugin methods, and each method
 * settles its PluginCall with resolve, or with reject plus a stable error code. A typical sequence
 * calls getAppInfo or getInstallPermission to decide what to do. It then calls download to fetch
 * the APK on a single background thread while downloadProgress events are emitted, and then calls
 * install with the returned path. install first confines that path to the update cache directory,
 * then checks the APK's package name, version and signer through UpdateSupport, and only then
 * hands the file to the system installer. The downloading flag is shared between download calls
 * and the worker thread, so only one download runs at a time.
 */
package com.dorririo.staff.updater;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * OTA 更新插件 —— 不静默安装，只复用系统安装器。
 *
 * <p>对外契约：
 * <ul>
 *   <li>{@code getAppInfo}              → { versionCode, versionName, packageName, androidVersion, isDebug, canInstall, cachedApkBytes }</li>
 *   <li>{@code getInstallPermission}    → { granted, androidVersion }</li>
 *   <li>{@code openInstallPermissionSettings} → { opened }</li>
 *   <li>{@code download}（url, sha256, fileName, sizeBytes）→ { path, sha256, bytes }；过程触发 {@code downloadProgress} 事件</li>
 *   <li>{@code install}（path）         → { launched, path }；未授权时 reject 并附带 { settingsOpened }</li>
 *   <li>{@code openDownloadPage}（url） → { opened, url }</li>
 *   <li>{@code clearCache}              → { removed }</li>
 * </ul>
 * 失败统一 reject 并附带错误码。
 */
@CapacitorPlugin(name = "AppUpdater")
public class AppUpdaterPlugin extends Plugin {

    private static final String TAG = "AppUpdater";

    /** 下载/校验在后台单线程执行，避免阻塞主线程。 */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    /** 防止并发下载导致带宽浪费与写文件踩踏；下载完成或失败后释放。 */
    private final AtomicBoolean downloading = new AtomicBoolean(false);

    @PluginMethod
    public void getAppInfo(PluginCall call) {
        Context ctx = getContext();
        try {
            // Reading with signing-certificate flags happens in installedPackageInfo; a
            // NameNotFoundException or any other failure falls through to the APP_INFO_UNAVAILABLE
            // reject.
            PackageInfo info = UpdateSupport.installedPackageInfo(ctx);
            JSObject ret = new JSObject();
            ret.put("versionCode", UpdateSupport.versionCodeOf(info));
            // A missing versionName is sent as an empty string, so JS always receives a string
            // here.
            ret.put("versionName", info.versionName == null ? "" : info.versionName);
            ret.put("packageName", ctx.getPackageName());
            ret.put("androidVersion", Build.VERSION.SDK_INT);
            ret.put("isDebug", isDebuggable(ctx));
            ret.put("canInstall", UpdateSupport.canInstallPackages(ctx));
            // Sums the same top-level regular files that clearCache tries to delete.
            ret.put("cachedApkBytes", cachedApkBytes(ctx));
            call.resolve(ret);
        } catch (Exception e) {
            Log.e(TAG, "读取版本信息失败", e);
            call.reject("读取当前版本失败：" + e.getMessage(), "APP_INFO_UNAVAILABLE");
        }
    }

    @PluginMethod
    public void getInstallPermission(PluginCall call) {
        Context ctx = getContext();
        JSObject ret = new JSObject();
        // Unlike getAppInfo this never rejects; below Android 8.0, or when the system check
        // throws, granted is reported as true.
        ret.put("granted", UpdateSupport.canInstallPackages(ctx));
        ret.put("androidVersion", Build.VERSION.SDK_INT);
        call.resolve(ret);
    }

    @PluginMethod
    public void openInstallPermissionSettings(PluginCall call) {
        Activity activity = getActivity();
        Context ctx = getContext();
        // Launching the settings screen needs the plugin's Activity, so without one the call
        // rejects at once instead of trying the application context.
        if (activity == null) {
            call.reject("当前没有可用的界面上下文", "NO_ACTIVITY");
            return;
        }
        final Intent intent = UpdateSupport.buildUnknownSourcesSettingsIntent(ctx);
        // startActivity runs on the UI thread and the call settles from inside that task, so the
        // promise resolves only after the launch attempt.
        activity.runOnUiThread(() -> {
            try {
                activity.startActivity(intent);
                JSObject ret = new JSObject();
                ret.put("opened", true);
                call.resolve(ret);
            } catch (ActivityNotFoundException e) {
                JSObject ret = new JSObject();
                ret.put("opened", false);
                call.resolve(ret);
            } catch (Exception e) {
                call.reject("打开「安装未知应用」设置失败：" + e.getMessage(), "SETTINGS_UNAVAILABLE");
            }
        });
    }

    @PluginMethod
    public void download(PluginCall call) {
        String url = call.getString("url");
        String expectedSha256 = call.getString("sha256");
        String fileName = call.getString("fileName");
        long expectedSize;
        try {
            // A missing or non-numeric sizeBytes becomes 0 through optLong's fallback, and that
            // value is passed on as the expected size.
            expectedSize = call.getData().optLong("sizeBytes", 0L);
        } catch (Exception e) {
            call.reject("参数 sizeBytes 非法", "INVALID_ARGS");
            return;
        }

        // An empty url is caught here so it gets INVALID_ARGS, while a malformed or disallowed url
        // gets APK_URL_INVALID below.
        if (url == null || url.trim().isEmpty()) {
            call.reject("缺少参数 url", "INVALID_ARGS");
            return;
        }
        String err = UpdateSupport.validateHttpsUrl(url);
        if (err != null) {
            call.reject(err, "APK_URL_INVALID");
            return;
        }
        // The flag is taken only after every argument check passes, so a rejected call never
        // leaves it set; a second call made while a download runs is rejected immediately instead
        // of waiting on the executor.
        if (!downloading.compareAndSet(false, true)) {
            call.reject("已有安装包正在下载，请稍候", "DOWNLOAD_IN_PROGRESS");
            return;
        }

        Context ctx = getContext();
        // The download runs on the single-thread executor and the call settles from that thread;
        // the finally block clears the flag, so success, an UpdateException and any other
        // exception all free it for the next download.
        ioExecutor.execute(() -> {
            try {
                ApkDownloader.Result r = ApkDownloader.download(ctx, url, fileName, expectedSize, expectedSha256,
                        (received, total) -> {
                            JSObject ev = new JSObject();
                            ev.put("received", received);
                            ev.put("total", total);
                            // percent is received*100/total capped at 100, e.g. 512 of 2048 bytes
                            // gives 25; when total is 0 or negative the size is unknown and
                            // percent is -1.
                            int percent = total > 0 ? (int) Math.min(100, received * 100 / total) : -1;
                            ev.put("percent", percent);
                            notifyListeners("downloadProgress", ev);
                        });
                JSObject ret = new JSObject();
                ret.put("path", r.file.getAbsolutePath());
                ret.put("bytes", r.bytes);
                // A null digest from the downloader is sent as an empty string.
                ret.put("sha256", r.sha256 == null ? "" : r.sha256);
                call.resolve(ret);
            } catch (UpdateSupport.UpdateException e) {
                Log.w(TAG, "下载失败：" + e.code + " / " + e.getMessage());
                call.reject(e.getMessage(), e.code);
            } catch (Exception e) {
                Log.e(TAG, "下载异常", e);
                call.reject("下载失败：" + e.getMessage(), "APK_DOWNLOAD_FAILED");
            } finally {
                downloading.set(false);
            }
        });
    }

    @PluginMethod
    public void install(PluginCall call) {
        Activity activity = getActivity();
        Context ctx = getContext();
        if (activity == null) {
            call.reject("当前没有可用的界面上下文，无法调起安装器", "NO_ACTIVITY");
            return;
        }
        File apk;
        try {
            // The path from JS is confined to the update cache directory before anything parses
            // the file.
            apk = resolveCachedApk(ctx, call.getString("path"));
        } catch (UpdateSupport.UpdateException e) {
            call.reject(e.getMessage(), e.code);
            return;
        }

        // 安装前再做一次包名 + 版本 + 签名一致性校验，防止替换为另一个签名的 APK。
        try {
            UpdateSupport.verifyReplaceable(ctx, apk);
        } catch (UpdateSupport.UpdateException e) {
            Log.w(TAG, "安装前置校验失败：" + e.code + " / " + e.getMessage());
            call.reject(e.getMessage(), e.code);
            return;
        }

        // 未授「安装未知应用」则拉起设置引导，由用户授予后重新点安装。
        if (!UpdateSupport.canInstallPackages(ctx)) {
            final Intent permIntent = UpdateSupport.buildUnknownSourcesSettingsIntent(ctx);
            // 记录设置页是否真正打开，随 reject 一起返回。
            final boolean[] settingsOpened = { false };
            // The reject is issued inside the UI-thread task after startActivity has been
            // attempted, so settingsOpened reports the real outcome; a one-element array holds the
            // flag because the lambda cannot assign a captured local.
            activity.runOnUiThread(() -> {
                try {
                    activity.startActivity(permIntent);
                    settingsOpened[0] = true;
                } catch (Exception e) {
                    Log.w(TAG, "打开未知来源设置失败", e);
                }
                JSObject data = new JSObject();
                data.put("settingsOpened", settingsOpened[0]);
                call.reject("请先允许「安装未知应用」，开启后返回继续安装",
                        "INSTALL_PERMISSION_REQUIRED", data);
            });
            return;
        }

        // The FileProvider URI and its read grant let the system installer open a file that lives
        // in this app's private cache.
        final Intent installIntent = UpdateSupport.buildInstallIntent(ctx, apk);
        activity.runOnUiThread(() -> {
            try {
                activity.startActivity(installIntent);
                JSObject ret = new JSObject();
                ret.put("launched", true);
                ret.put("path", apk.getAbsolutePath());
                call.resolve(ret);
            } catch (ActivityNotFoundException e) {
                call.reject("系统找不到安装器（可能被机型限制或已禁用），请前往官网重新下载安装", "INSTALL_NO_ACTIVITY");
            } catch (Exception e) {
                Log.e(TAG, "调起安装器失败", e);
                call.reject("调起安装器失败：" + e.getMessage(), "INSTALL_FAILED");
            }
        });
    }

    @PluginMethod
    public void openDownloadPage(PluginCall call) {
        String url = call.getString("url");
        // validateHttpsUrl also rejects a null or blank url, so url.trim() below is reached only
        // with a non-null address whose host passed the check.
        String err = UpdateSupport.validateHttpsUrl(url);
        if (err != null) {
            call.reject(err, "URL_INVALID");
            return;
        }
        Context ctx = getContext();
        Intent intent = UpdateSupport.buildOpenUrlIntent(url.trim());
        try {
            // The context here may not be an Activity, so the intent must start a new task;
            // buildOpenUrlIntent already sets this same flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
            JSObject ret = new JSObject();
            ret.put("opened", true);
            ret.put("url", url.trim());
            call.resolve(ret);
        } catch (ActivityNotFoundException e) {
            call.reject("设备上没有可用的浏览器，请手动访问 " + url, "NO_BROWSER");
        } catch (Exception e) {
            call.reject("打开下载页失败：" + e.getMessage(), "OPEN_URL_FAILED");
        }
    }

    @PluginMethod
    public void clearCache(PluginCall call) {
        try {
            // Only top-level regular files are counted, and only those whose delete succeeded.
            int removed = UpdateSupport.clearUpdatesDir(getContext());
            JSObject ret = new JSObject();
            ret.put("removed", removed);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("清理缓存失败：" + e.getMessage(), "CACHE_CLEAR_FAILED");
        }
    }

    @Override
    protected void handleOnDestroy() {
        // A download already running finishes; then the worker thread ends with this plugin instance.
        ioExecutor.shutdown();
    }

    /**
     * 把前端传来的安装包路径校验在更新目录内，且必须真实存在。
     */
    private File resolveCachedApk(Context ctx, String path) throws UpdateSupport.UpdateException {
        if (path == null || path.trim().isEmpty()) {
            throw new UpdateSupport.UpdateException("INVALID_ARGS", "缺少参数 path");
        }
        File dir = UpdateSupport.updatesDir(ctx);
        File file = new File(path.trim());
        try {
            // Canonical paths resolve '..' segments and symbolic links before the comparison, e.g.
            // cache/apk/../other.apk becomes cache/other.apk and is rejected.
            String dirCanon = dir.getCanonicalPath();
            String fileCanon = file.getCanonicalPath();
            // The trailing separator stops a sibling such as cache/apk2/x.apk from matching the
            // prefix cache/apk, and it also rejects the directory itself.
            if (!fileCanon.startsWith(dirCanon + File.separator)) {
                throw new UpdateSupport.UpdateException("APK_PATH_REJECTED", "安装包路径不在更新缓存目录内");
            }
        } catch (IOException e) {
            // Failure to canonicalize either path is treated as a rejected path, not as a missing
            // file.
            throw new UpdateSupport.UpdateException("APK_PATH_REJECTED", "安装包路径非法");
        }
        // isFile is false both for a directory and for a path that does not exist, and both are
        // reported as APK_NOT_FOUND.
        if (!file.isFile()) {
            throw new UpdateSupport.UpdateException("APK_NOT_FOUND", "安装包不存在，请重新下载");
        }
        return file;
    }

    private long cachedApkBytes(Context ctx) {
        long sum = 0;
        // listFiles returns null when the directory is missing or unreadable, giving a total of 0;
        // subdirectories are skipped, not walked.
        File[] files = UpdateSupport.updatesDir(ctx).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile()) {
                    sum += f.length();
                }
            }
        }
        return sum;
    }

    private static boolean isDebuggable(Context ctx) {
        // True when the FLAG_DEBUGGABLE bit is set in this application's flags.
        return (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
