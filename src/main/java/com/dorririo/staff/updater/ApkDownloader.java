/*
 * Downloads an update APK synchronously on the calling thread into the updates cache directory,
 * verifies it, and publishes it under its final name. download validates the URL, deletes old
 * files in the directory, streams the response into a .part file while throttling progress
 * callbacks, checks the size and optional SHA-256, then renames the part file to .apk. An
 * UpdateException or IOException deletes the part file, with IOExceptions rewrapped as
 * APK_DOWNLOAD_FAILED. Once opened, the connection is disconnected on every path.
 */
package com.dorririo.staff.updater;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

final class ApkDownloader {
    private static final String TAG = "AppUpdater";
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 30_000;
    private static final int BUFFER_SIZE = 16 * 1024;
    private static final long PROGRESS_MIN_INTERVAL_MS = 200L;

    /**
     * Gets cumulative bytes and the declared total, which is zero or negative when neither
     * Content-Length nor expectedSize is positive.
     */
    interface Listener {
        void onProgress(long downloadedBytes, long totalBytes);
    }

    /**
     * Holds the renamed .apk file, the bytes written and the hash from UpdateSupport.sha256File.
     */
    static final class Result {
        final File file;
        final long bytes;
        final String sha256;
        Result(File file, long bytes, String sha256) {
            this.file = file;
            this.bytes = bytes;
            this.sha256 = sha256;
        }
    }

    private ApkDownloader() {
    }

    /**
     * 下载 APK 到更新目录，并在下载前清理旧安装包。
     * 不切换线程——由调用线程同步下载完成再返回/抛错。
     */
    static Result download(
        Context context,
        String apkUrl,
        String versionName,
        long expectedSize,
        String expectedSha256,
        Listener listener
    ) throws Exception {
        // A non-null message means the URL is rejected before any file or connection is touched.
        String urlError = UpdateSupport.validateHttpsUrl(apkUrl);
        if (urlError != null) {
            throw new UpdateSupport.UpdateException("APK_URL_INVALID", urlError);
        }

        File updatesDir = UpdateSupport.updatesDir(context);
        if (!updatesDir.exists() && !updatesDir.mkdirs()) {
            throw new UpdateSupport.UpdateException("APK_CACHE_UNAVAILABLE", "无法创建下载缓存目录");
        }

        // 只保留一个安装包：开始下载前清理目录内全部旧文件
        File[] old = updatesDir.listFiles();
        // listFiles returns null on an I/O error, which skips cleanup; subdirectories are never
        // removed.
        if (old != null) {
            for (File f : old) {
                if (f.isFile()) {
                    f.delete();
                }
            }
        }

        // The name is trimmed and each disallowed character becomes an underscore, so "v2.0/rc 1"
        // gives "v2.0_rc_1"; a null or blank name gives "staff-update".
        String safeVersion = (versionName == null || versionName.trim().isEmpty())
            ? "staff-update"
            : versionName.trim().replaceAll("[^A-Za-z0-9._-]", "_");
        // The .apk name only appears after every check passes, so a partial or failed download
        // never sits under the final name.
        File tempFile = new File(updatesDir, safeVersion + ".apk.part");
        File finalFile = new File(updatesDir, safeVersion + ".apk");

        HttpURLConnection connection = null;
        try {
            URL url = new URL(apkUrl.trim());
            connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/octet-stream");
            connection.setRequestProperty("User-Agent", "yixinyun-staff-android");

            int status = connection.getResponseCode();
            // Any status but 200, including 206 or 304, fails the download.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new UpdateSupport.UpdateException(
                    "APK_HTTP_ERROR",
                    "下载失败：服务器返回 HTTP " + status
                );
            }

            long contentLength = connection.getContentLengthLong();
            // getContentLengthLong returns -1 when the length is unknown, so the caller's
            // expectedSize stands in as the total.
            if (contentLength <= 0 && expectedSize > 0) {
                contentLength = expectedSize;
            }
            // 声明的总大小：用于进度计算与传输大小校验
            long declaredLength = contentLength;

            // 空间检查：总大小已知则预检（预留约 15% 余量）
            if (declaredLength > 0) {
                long free = UpdateSupport.availableBytes(updatesDir);
                // With 100 MB declared, at least 115 MB must be free.
                long needed = (long) (declaredLength * 1.15);
                if (free < needed) {
                    throw new UpdateSupport.UpdateException(
                        "APK_NO_SPACE",
                        String.format(Locale.US,
                            "存储空间不足：需要约 %.1f MB，当前可用 %.1f MB",
                            declaredLength / 1048576.0, free / 1048576.0)
                    );
                }
            }

            long downloaded = 0L;
            int lastReportedPercent = -1;
            long lastReportAt = 0L;

            try (InputStream input = connection.getInputStream();
                 InputStream in = new BufferedInputStream(input, BUFFER_SIZE);
                 BufferedOutputStream out = new BufferedOutputStream(
                     new FileOutputStream(tempFile), BUFFER_SIZE)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                    downloaded += read;

                    // 进度上报：百分比变化时间隔≥200ms（或到达 100%）才发；
                    // 百分比未变（含 total 未知）时至少间隔 1s。
                    long now = System.currentTimeMillis();
                    // With 5,000,000 of 20,000,000 bytes the percent is 25; min caps it at 100 if
                    // more arrives than declared, and an unknown total keeps it at -1, so only the
                    // 1 s interval applies.
                    int percent = declaredLength > 0
                        ? (int) Math.min(100, downloaded * 100 / declaredLength)
                        : -1;
                    boolean percentChanged = percent != lastReportedPercent;
                    boolean intervalOk = now - lastReportAt
                        >= (percentChanged ? PROGRESS_MIN_INTERVAL_MS : 1000L);
                    // Lets the step to 100% through even within 200 ms of the last report.
                    boolean finishing = percentChanged && percent == 100;
                    if (listener != null && (intervalOk || finishing)) {
                        listener.onProgress(downloaded, declaredLength);
                        lastReportedPercent = percent;
                        lastReportAt = now;
                    }
                }
                out.flush();
            }

            if (downloaded <= 0) {
                throw new UpdateSupport.UpdateException("APK_EMPTY", "下载失败：安装包为空");
            }
            // More bytes than declared fail as well as fewer; with an unknown total only the empty
            // check above applies.
            if (declaredLength > 0 && downloaded != declaredLength) {
                throw new UpdateSupport.UpdateException(
                    "APK_SIZE_MISMATCH",
                    "下载不完整：应为 " + declaredLength + " 字节，实际 " + downloaded + " 字节"
                );
            }

            // The hash is computed even without an expected value so Result always carries it.
            String actualHash = UpdateSupport.sha256File(tempFile);
            // sha256 校验：服务端给出校验和时与整包哈希比对；未提供则只记录警告并跳过
            if (expectedSha256 != null && !expectedSha256.trim().isEmpty()) {
                // The expected value is trimmed and lowercased before an exact comparison with
                // actualHash.
                if (!expectedSha256.trim().toLowerCase(Locale.US).equals(actualHash)) {
                    throw new UpdateSupport.UpdateException(
                        "APK_HASH_MISMATCH",
                        "安装包校验失败（SHA-256 不一致），已删除下载文件"
                    );
                }
            } else {
                Log.w(TAG, "服务端未提供 sha256，跳过哈希校验（安装前仍会校验签名）");
            }

            // On failure the .part file is still present and is deleted by the catch below.
            if (!tempFile.renameTo(finalFile)) {
                throw new UpdateSupport.UpdateException("APK_CACHE_UNAVAILABLE", "保存安装包失败");
            }
            return new Result(finalFile, downloaded, actualHash);
        } catch (UpdateSupport.UpdateException e) {
            tempFile.delete();
            throw e;
        } catch (IOException e) {
            tempFile.delete();
            // Connect timeouts (15 s), read timeouts (30 s) and stream errors all surface here
            // with the IOException message appended.
            throw new UpdateSupport.UpdateException("APK_DOWNLOAD_FAILED", "下载失败：" + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
