/*
 * Provides the static helpers behind the update plugin. These cover the update cache directory,
 * HTTPS host checks for download URLs, SHA-256 digests of files and certificates, package and
 * signer lookup across Android API levels, and construction of installer, settings and browser
 * intents. The central check is verifyReplaceable, which parses a downloaded APK and compares its
 * package name, version code and first-signer digest with the installed app, throwing
 * UpdateException with a stable code at the first mismatch. Build.VERSION.SDK_INT branches choose
 * between long and int version codes, SigningInfo and the older signatures field, and a per-app or
 * general settings screen. Several lookups log or swallow their errors and return a fallback
 * (true, Long.MAX_VALUE or null) instead of throwing.
 */
package com.dorririo.staff.updater;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * 安装流程工具集合：路径安全、包信息解析、签名一致性校验、安装 Intent 构造。
 */
final class UpdateSupport {

    private static final String TAG = "AppUpdater";

    /** 更新文件子目录名（位于 {@code context.cacheDir/apk}）。 */
    static final String CACHE_SUBDIR = "apk";

    /** Android 安装包 MIME。 */
    static final String APK_MIME = "application/vnd.android.package-archive";

    /**
     * 受允许的下载源主机（仅 HTTPS + 主机匹配，含子域）。
     * 拒绝其他任何主机的安装包，降低"替换为恶意包"的攻击面。
     */
    private static final String[] ALLOWED_HOST_SUFFIXES = new String[] {
            "vendor.example"
    };

    private UpdateSupport() {
        // 纯工具类，禁止实例化
    }

    /* --------------------------------------------------------------------
     * 目录与存储
     * ------------------------------------------------------------------ */

    /**
     * 返回（并按需创建）更新文件目录。
     *
     * @return 更新文件目录 File 对象
     */
    static File updatesDir(Context ctx) {
        // Creation is attempted on every call; a failed mkdirs is only logged and the File is
        // still returned, so callers must cope with a missing directory, where listFiles returns
        // null.
        File dir = new File(ctx.getCacheDir(), CACHE_SUBDIR);
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "创建更新缓存目录失败：" + dir.getAbsolutePath());
        }
        return dir;
    }

    /**
     * 清空更新目录所有文件，返回删除数量。
     *
     * @param ctx 应用上下文
     * @return 实际删除的文件数量
     */
    static int clearUpdatesDir(Context ctx) {
        File dir = updatesDir(ctx);
        int removed = 0;
        File[] files = dir.listFiles();
        // A missing or unreadable directory counts as nothing removed rather than as an error.
        if (files == null) {
            return 0;
        }
        for (File f : files) {
            // Subdirectories stay in place and files whose delete fails are not counted, so
            // removed can be lower than the number of entries.
            if (f.isFile() && f.delete()) {
                removed++;
            }
        }
        return removed;
    }

    /**
     * @param dir 待检查目录
     * @return 目录所在分区的可用空间（字节）；失败返回 Long.MAX_VALUE 表示无法判定
     */
    static long availableBytes(File dir) {
        try {
            StatFs stat = new StatFs(dir.getAbsolutePath());
            // Free space is available blocks times block size, e.g. 1,000 blocks of 4,096 bytes
            // give 4,096,000 bytes; the long getters keep large partitions from overflowing an
            // int.
            return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        } catch (Throwable t) {
            Log.w(TAG, "读取可用空间失败", t);
            // Long.MAX_VALUE makes any size comparison against it pass, so a failed read never
            // blocks on disk space.
            return Long.MAX_VALUE;
        }
    }

    /* --------------------------------------------------------------------
     * 包信息与签名
     * ------------------------------------------------------------------ */

    /** 包的 versionCode（Android 9+ 用 long，否则用 int 转 long）。 */
    static long versionCodeOf(PackageInfo info) {
        // getLongVersionCode puts versionCodeMajor in the upper 32 bits and versionCode in the
        // lower 32, so it equals the int value whenever the major part is 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return info.getLongVersionCode();
        }
        return info.versionCode;
    }

    /** 当前已安装应用的 PackageInfo（含签名）。 */
    static PackageInfo installedPackageInfo(Context ctx) throws PackageManager.NameNotFoundException {
        PackageManager pm = ctx.getPackageManager();
        String pkg = ctx.getPackageName();
        // Each API level uses the flag form it supports; GET_SIGNING_CERTIFICATES fills
        // signingInfo, while before Android 9 GET_SIGNATURES fills the legacy signatures array
        // that signerOf reads.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return pm.getPackageInfo(
                    pkg,
                    PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
        }
        @SuppressWarnings("deprecation")
        PackageInfo legacy = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
        return legacy;
    }

    /** 解析本地 APK 文件的 PackageInfo（含签名）；解析失败抛出 UpdateException。 */
    static PackageInfo archivePackageInfo(Context ctx, File apkFile) throws UpdateException {
        PackageManager pm = ctx.getPackageManager();
        PackageInfo info;
        // Uses the same API split as installedPackageInfo, so signerOf reads matching fields from
        // both PackageInfo objects.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
        } else {
            @SuppressWarnings("deprecation")
            PackageInfo legacy = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            info = legacy;
        }
        // getPackageArchiveInfo returns null for a file it cannot parse, and that null becomes
        // APK_PARSE_FAILED here.
        if (info == null) {
            throw new UpdateException("APK_PARSE_FAILED", "无法解析安装包（文件损坏或不是合法 APK）");
        }
        return info;
    }

    /**
     * 取一个 PackageInfo 中的「签名者证书数组」。
     *
     * <p>规则：
     * <ul>
     *   <li>{@code hasMultipleSigners()} 为 true → 取 {@code getApkContentsSigners()}。</li>
     *   <li>否则（含签名轮转场景）取 {@code getSigningCertificateHistory()} 最后一个（最新签名者）。</li>
     *   <li>API &lt; 28（无 SigningInfo）退回 {@code signatures}。</li>
     * </ul>
     *
     * @param pi 包信息
     * @return 签名证书数组；拿不到返回 null
     */
    private static Signature[] signerOf(PackageInfo pi) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            SigningInfo si = pi.signingInfo;
            // A PackageInfo read without signing flags has no signingInfo, and null is passed back
            // as "unreadable".
            if (si == null) {
                return null;
            }
            if (si.hasMultipleSigners()) {
                return si.getApkContentsSigners();
            }
            Signature[] history = si.getSigningCertificateHistory();
            // A missing or empty history yields null, which makes verifyReplaceable skip the
            // signature comparison.
            if (history == null || history.length == 0) {
                return null;
            }
            // 取历史最后一个 = 当前签名
            return new Signature[] { history[history.length - 1] };
        } else {
            @SuppressWarnings("deprecation")
            Signature[] legacy = pi.signatures;
            return legacy;
        }
    }

    /**
     * 取第一个签名者证书的 SHA-256 摘要，用于「下载 APK 与已安装应用来自同一来源」校验。
     *
     * @param pi 包信息（必须为 getPackageInfo / getPackageArchiveInfo 拿到的对象）
     * @return SHA-256 摘要字节；无法读取签名时返回 null
     */
    static byte[] signingCertDigest(PackageInfo pi) {
        // Only signers[0] is digested, so with several signers the comparison depends on both
        // packages listing them in the same order.
        Signature[] signers = signerOf(pi);
        if (signers == null || signers.length == 0) {
            return null;
        }
        // sha256Bytes returns null when SHA-256 is unavailable, and callers treat that the same as
        // an unreadable signature.
        return sha256Bytes(signers[0].toByteArray());
    }

    /**
     * Each byte becomes two lowercase hex digits, with a negative byte formatted as its unsigned
     * value, e.g. {0x0a, (byte) 0xff} gives "0aff"; Locale.US keeps the digits ASCII, and null
     * input returns null.
     */
    static String toHex(byte[] b) {
        if (b == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            sb.append(String.format(Locale.US, "%02x", x));
        }
        return sb.toString();
    }

    /**
     * 校验「新 APK 是否可在不卸载前提下覆盖当前已安装应用」：
     * <ol>
     *   <li>{@code packageName} 一致：防止换包名骗装。</li>
     *   <li>{@code versionCode} 必须大于当前：防止降级/回滚。</li>
     *   <li>签名者证书一致：换另一个签名的 APK 被拒绝。</li>
     *   <li>签名读取失败时跳过签名比对，交由系统安装器判定。</li>
     * </ol>
     *
     * @param ctx 应用上下文
     * @param apk 已下载的安装包（必须位于 AppUpdater 缓存目录内，调用方已校验路径）
     * @return 安装包的 PackageInfo（供上层读版本等）
     * @throws UpdateException 任一前置条件不满足时抛出（调用方应 reject 不进入安装）
     */
    static PackageInfo verifyReplaceable(Context ctx, File apk) throws UpdateException {
        // The APK is parsed first, so a corrupt file fails with APK_PARSE_FAILED before any
        // comparison runs.
        PackageInfo apkInfo = archivePackageInfo(ctx, apk);
        String installedPkg = ctx.getPackageName();
        // The package name is checked before the version and the signature, so the thrown code
        // names the first mismatch found.
        if (apkInfo.packageName == null || !installedPkg.equals(apkInfo.packageName)) {
            throw new UpdateException("APK_PACKAGE_MISMATCH",
                    "安装包包名不一致（期望 " + installedPkg + "，实际 " + apkInfo.packageName + "）");
        }
        // 版本不回退：apk.versionCode 必须大于当前已安装，防降级。
        long newVer = versionCodeOf(apkInfo);
        PackageInfo cur;
        try {
            cur = installedPackageInfo(ctx);
        } catch (PackageManager.NameNotFoundException e) {
            // 读不到当前版本时不放行。
            throw new UpdateException("APP_INFO_UNAVAILABLE", "读取当前应用版本失败");
        }
        long curVer = versionCodeOf(cur);
        // Equal versions are rejected too: with 120 installed, an APK at 120 fails and one at 121
        // passes.
        if (newVer <= curVer) {
            throw new UpdateException("APK_SAME_OR_OLDER_VERSION",
                    "安装包版本（" + newVer + "）不高于当前版本（" + curVer + "）");
        }
        byte[] apkDigest = signingCertDigest(apkInfo);
        byte[] curDigest = signingCertDigest(cur);
        if (apkDigest == null || curDigest == null) {
            // 拿不到签名摘要时不在此拦截，由系统安装器做最终判定
            Log.w(TAG, "签名证书读取失败，跳过签名一致性校验（交由系统安装器判定）");
            return apkInfo;
        }
        // MessageDigest.isEqual compares the two digests in time independent of where they differ;
        // on a mismatch both hex digests go into the message.
        if (!MessageDigest.isEqual(apkDigest, curDigest)) {
            throw new UpdateException("APK_SIGNATURE_MISMATCH",
                    "安装包签名与当前应用不一致（下载包 "
                            + toHex(apkDigest) + "，已安装 " + toHex(curDigest) + "），已阻止安装");
        }
        return apkInfo;
    }

    /* --------------------------------------------------------------------
     * 安装 / 设置 Intent
     * ------------------------------------------------------------------ */

    /**
     * @return 是否已允许本应用「安装未知应用」（API < 26 默认允许，返回 true）
     */
    static boolean canInstallPackages(Context ctx) {
        // Before Android 8.0 there is no per-app install permission, so this reports allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true;
        }
        try {
            return ctx.getPackageManager().canRequestPackageInstalls();
        } catch (Throwable t) {
            // 出错时按已授权处理，不永远阻断，让后续 install intent 处理真因
            Log.w(TAG, "canRequestPackageInstalls 调用失败，按已授权处理", t);
            return true;
        }
    }

    /**
     * 构造「打开系统『安装未知应用』设置」Intent（带 FLAG_ACTIVITY_NEW_TASK）。
     * API &lt; 26 返回通用安全设置 Intent。
     *
     * @param ctx 应用上下文
     * @return 设置页 Intent
     */
    static Intent buildUnknownSourcesSettingsIntent(Context ctx) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8.0 and later the package: URI opens this app's own toggle, while older
            // versions get only the general security screen.
            intent = new Intent(
                    android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + ctx.getPackageName()));
        } else {
            intent = new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS);
        }
        // NEW_TASK lets the intent start from a non-Activity context as well as from an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * 构造安装 Intent（带 FLAG_GRANT_READ_URI_PERMISSION 与 FLAG_ACTIVITY_NEW_TASK）。
     * 用 FileProvider URI，同时 setDataAndType 与 setClipData，以便授予读取权限。
     * 使用标准 ACTION_VIEW。
     *
     * @param ctx 应用上下文
     * @param apk 安装包文件
     * @return 安装 Intent
     */
    static Intent buildInstallIntent(Context ctx, File apk) {
        // getUriForFile needs a FileProvider registered under this authority whose paths include
        // the cache apk directory; otherwise it throws IllegalArgumentException.
        String authority = ctx.getPackageName() + ".fileprovider";
        Uri uri = FileProvider.getUriForFile(ctx, authority, apk);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, APK_MIME);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        // The URI is also put in ClipData because the read-permission grant applies to ClipData
        // URIs as well as to the data URI.
        ClipData clip = new ClipData(new ClipDescription("apk", new String[] { APK_MIME }), new ClipData.Item(uri));
        intent.setClipData(clip);
        return intent;
    }

    /**
     * 构造打开外部链接 Intent。
     *
     * @param url HTTPS 下载页地址
     * @return 外部打开链接 Intent
     */
    static Intent buildOpenUrlIntent(String url) {
        // Uri.parse does no validation; openDownloadPage passes a URL it has already run through
        // validateHttpsUrl.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /* --------------------------------------------------------------------
     * 输入校验与摘要
     * ------------------------------------------------------------------ */

    /**
     * 仅允许 HTTPS URL，且主机须为 {@link #ALLOWED_HOST_SUFFIXES} 中的域名或其子域。
     *
     * @param url 待校验 URL
     * @return 通过返回 {@code null}；否则返回错误信息
     */
    static String validateHttpsUrl(String url) {
        if (url == null || url.trim().isEmpty()) {
            return "URL 为空";
        }
        // Trimming before parsing keeps leading spaces from hiding the scheme.
        Uri u = Uri.parse(url.trim());
        String scheme = u.getScheme();
        if (scheme == null || !"https".equalsIgnoreCase(scheme)) {
            return "只允许 https 地址（收到 " + (scheme == null ? "无 scheme" : scheme) + "）";
        }
        String host = u.getHost();
        if (host == null || host.isEmpty()) {
            return "URL 缺少主机名";
        }
        // Lower-casing with Locale.US keeps the match stable under locales with special case
        // rules.
        String lower = host.toLowerCase(Locale.US);
        for (String allowed : ALLOWED_HOST_SUFFIXES) {
            // A host matches when it equals an entry or ends with a dot plus the entry, so
            // dl.vendor.example passes while myvendor.example does not.
            if (lower.equals(allowed) || lower.endsWith("." + allowed)) {
                return null;
            }
        }
        return "不允许的下载域名：" + host
                + "（仅限 " + String.join("/", ALLOWED_HOST_SUFFIXES) + " 及其子域）";
    }

    /**
     * 计算文件 SHA-256（流式，不一次性吃内存）。
     *
     * @param file 待摘要文件
     * @return 小写十六进制 SHA-256
     */
    static String sha256File(File file) throws IOException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (Exception e) {
            // A missing SHA-256 provider surfaces as an IOException, so callers handle it together
            // with read failures.
            throw new IOException("SHA-256 不可用：" + e.getMessage());
        }
        try (InputStream in = new FileInputStream(file)) {
            // Reading in 64 KiB chunks keeps memory use fixed whatever the APK size.
            byte[] buf = new byte[64 * 1024];
            int n;
            // read returns -1 at end of file and never returns 0 for a non-empty buffer, so the >
            // 0 test stops only at the end.
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
        }
        return toHex(md.digest());
    }

    private static byte[] sha256Bytes(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            return null;
        }
    }

    /* --------------------------------------------------------------------
     * 异常
     * ------------------------------------------------------------------ */

    /**
     * 更新流程可预期错误，携带稳定 {@code code} 供 JS 分流。
     */
    static final class UpdateException extends Exception {
        /**
         * code is a fixed identifier such as APK_SIGNATURE_MISMATCH that the plugin passes to
         * call.reject, while the message is user-facing text.
         */
        final String code;

        UpdateException(String code, String message) {
            super(message);
            this.code = code;
        }
    }
}
