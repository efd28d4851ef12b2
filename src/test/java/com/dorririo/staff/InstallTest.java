/*
 * Drives the install, install-permission, settings-page, download-page, getAppInfo and clear-cache
 * calls through AppHost, with Robolectric's package manager standing in for the device. Before
 * each test the app's own package is given CERT as its signing certificate. apk() writes a small
 * file and registers, for that path, the PackageInfo the package manager will return, so each test
 * picks the package name, version and signer the install checks read. The tests then check the
 * answers and the intents the app started, kept in order by AppHost.
 */
package com.dorririo.staff;

import static com.dorririo.staff.AppHost.assertRejected;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;

/** The install, install-permission, settings-page, download-page and clear-cache jobs through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class InstallTest {
    private static final String PACKAGE = "com.dorririo.staff";
    /**
     * The installed app's signer; an archive signed with these bytes passes the signature check,
     * and any other bytes fail it.
     */
    private static final byte[] CERT = { 1, 2, 3 };
    private AppHost host;
    private ShadowPackageManager packages;

    @Before
    public void startApp() {
        host = new AppHost(null);
        packages = shadowOf(host.activity.getPackageManager());
        // The installed app's info is edited in place, so its signingInfo is what install compares
        // each archive against.
        packages.getInternalMutablePackageInfo(PACKAGE).signingInfo = signedBy(CERT);
    }

    private static SigningInfo signedBy(byte[] cert) {
        SigningInfo signing = new SigningInfo();
        shadowOf(signing).setSignatures(new Signature[] { new Signature(cert) });
        return signing;
    }

    /** Writes an APK file and gives the package manager's reading of it, as the device would. */
    private String apk(File file, String packageName, long versionCode, byte[] cert) throws Exception {
        file.getParentFile().mkdirs();
        // These bytes are never parsed: the package manager answers from the PackageInfo
        // registered below for this path.
        Files.write(file.toPath(), new byte[] { 'P', 'K' });
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.setLongVersionCode(versionCode);
        info.signingInfo = signedBy(cert);
        packages.setPackageArchiveInfo(file.getPath(), info);
        return file.getPath();
    }

    private JSONObject install(String path) throws Exception {
        return host.call("install", new JSONObject().put("path", path));
    }

    private static void assertSettingsIntent(Intent intent) {
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.getAction());
        assertEquals(Uri.parse("package:" + PACKAGE), intent.getData());
    }

    @Test
    public void getInstallPermissionFollowsTheGrant() throws Exception {
        // AppHost withdrew the grant at start, so the answer is false until the shadow grants it.
        assertFalse(host.call("getInstallPermission", new JSONObject()).getJSONObject("data").getBoolean("granted"));
        packages.setCanRequestPackageInstalls(true);
        JSONObject data = host.call("getInstallPermission", new JSONObject()).getJSONObject("data");
        assertTrue(data.getBoolean("granted"));
        assertEquals(35, data.getInt("androidVersion"));
    }

    @Test
    public void openInstallPermissionSettingsStartsTheSettingsPage() throws Exception {
        assertTrue(host.call("openInstallPermissionSettings", new JSONObject()).getJSONObject("data").getBoolean("opened"));
        // The intent must open the app's own "install unknown apps" page, addressed by a package:
        // URI.
        assertSettingsIntent(host.started.get(0));
    }

    @Test
    public void installStartsTheSystemInstaller() throws Exception {
        packages.setCanRequestPackageInstalls(true);
        // Same package and signer with version 2, above the installed versionCode of 1, so every
        // check passes once the grant is on.
        String path = apk(new File(host.apkDir(), "staff-2.apk"), PACKAGE, 2, CERT);

        JSONObject data = install(path).getJSONObject("data");

        assertTrue(data.getBoolean("launched"));
        assertEquals(path, data.getString("path"));
        Intent intent = host.started.get(0);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The file is offered through the app's FileProvider authority under the apk root; the
        // read grant and the matching ClipData let the installer open it.
        assertEquals("content://com.dorririo.staff.fileprovider/apk/staff-2.apk", intent.getData().toString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(intent.getData(), intent.getClipData().getItemAt(0).getUri());
    }

    @Test
    public void installRefusesWhatFailsItsChecks() throws Exception {
        File dir = host.apkDir();
        String newer = apk(new File(dir, "staff-2.apk"), PACKAGE, 2, CERT);
        // Without the grant the install is refused and the settings page opened, which the error
        // data reports as settingsOpened.
        JSONObject refused = install(newer);
        assertRejected("INSTALL_PERMISSION_REQUIRED", refused);
        assertTrue(refused.getJSONObject("error").getJSONObject("data").getBoolean("settingsOpened"));
        assertEquals(1, host.started.size());
        assertSettingsIntent(host.started.get(0));

        packages.setCanRequestPackageInstalls(true);
        // A valid archive outside the apk folder, so the refusal below comes from its location
        // alone.
        apk(new File(dir.getParentFile(), "other.apk"), PACKAGE, 2, CERT);
        assertRejected("APK_PATH_REJECTED", install(dir + "/../other.apk"));
        // The sibling folder apk2 begins with the same characters as apk and is still refused.
        assertRejected("APK_PATH_REJECTED", install(apk(new File(dir + "2", "staff-2.apk"), PACKAGE, 2, CERT)));
        assertRejected("APK_NOT_FOUND", install(dir + "/missing.apk"));
        assertRejected("APK_PACKAGE_MISMATCH", install(apk(new File(dir, "other.apk"), "com.other", 2, CERT)));
        // Version 1 equals the installed version, which does not count as newer.
        assertRejected("APK_SAME_OR_OLDER_VERSION", install(apk(new File(dir, "same.apk"), PACKAGE, 1, CERT)));
        assertRejected("APK_SIGNATURE_MISMATCH", install(apk(new File(dir, "signed.apk"), PACKAGE, 2, new byte[] { 9 })));
        File notApk = new File(dir, "text.apk");
        Files.write(notApk.toPath(), "not an apk".getBytes());
        // No archive info is registered for text.apk, so the package manager gives nothing to
        // check.
        assertRejected("APK_PARSE_FAILED", install(notApk.getPath()));
        // Only the settings page from the first refusal was started; no refused install launched
        // the installer.
        assertEquals(1, host.started.size());
    }

    @Test
    public void openDownloadPageStartsTheBrowser() throws Exception {
        String url = "https://vendor.example/staff";
        // The leading space is trimmed: both the answer and the started intent carry the URL
        // without it.
        JSONObject data = host.call("openDownloadPage", new JSONObject().put("url", " " + url)).getJSONObject("data");
        assertTrue(data.getBoolean("opened"));
        assertEquals(url, data.getString("url"));
        assertEquals(Intent.ACTION_VIEW, host.started.get(0).getAction());
        assertEquals(Uri.parse(url), host.started.get(0).getData());

        // Plain http is refused.
        assertRejected("URL_INVALID", host.call("openDownloadPage", new JSONObject().put("url", "http://vendor.example/staff")));
    }

    @Test
    public void clearCacheRemovesTheCachedFiles() throws Exception {
        File dir = host.apkDir();
        dir.mkdirs();
        Files.write(new File(dir, "a.apk").toPath(), new byte[10]);
        Files.write(new File(dir, "b.apk.part").toPath(), new byte[5]);
        // getAppInfo counts every file in the folder, the .part file too: 10 + 5 = 15 bytes.
        assertEquals(15, host.call("getAppInfo", new JSONObject()).getJSONObject("data").getLong("cachedApkBytes"));

        // Both files are removed, the .part file included.
        assertEquals(2, host.call("clearCache", new JSONObject()).getJSONObject("data").getInt("removed"));
        assertEquals(0, dir.list().length);
    }
}
