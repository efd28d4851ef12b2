/*
 * Runs the AppUpdater download job through the bridge against a local HTTPS server that serves one
 * fixed block of random bytes as the APK and lives for the whole class. Each test gets a new
 * AppHost with ample free storage, posts download messages and checks three things: the answer,
 * the file left in the app's apk cache folder and the progress events. The request path picks the
 * server's behaviour: a full body, a short body, a 404, or a full body held back until the shared
 * latch opens.
 */
package com.dorririo.staff;

import static com.dorririo.staff.AppHost.assertRejected;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** Downloads through the bridge from vendor.example, an HTTPS server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * 300,000 bytes, filled once from a fixed seed, so the server and every expected hash see the
     * same content.
     */
    private static final byte[] APK = new byte[300_000];
    /**
     * Holds each /slow.apk request until counted down; once open it stays open for the rest of the
     * class.
     */
    private static final CountDownLatch RELEASE = new CountDownLatch(1);
    private static HttpsServer server;
    private AppHost host;

    @BeforeClass
    public static void startServer() throws Exception {
        new Random(7).nextBytes(APK);
        char[] password = "changeit".toCharArray();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The server's key comes from the keystore file that the javax.net.ssl.trustStore property
        // names, the same file the default JSSE trust manager reads.
        keys.init(KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.trustStore")), password), password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try (OutputStream body = exchange.getResponseBody()) {
                if (path.equals("/slow.apk")) {
                    // Blocks this exchange's server thread until the waiting test or stopServer
                    // opens the latch.
                    RELEASE.await();
                }
                if (path.equals("/short.apk")) {
                    // A length of 0 makes HttpServer send a chunked body, so the client gets only
                    // the 150,000 bytes written against the 300,000 promised in sizeBytes.
                    exchange.sendResponseHeaders(200, 0);
                    body.write(APK, 0, APK.length / 2);
                } else if (path.endsWith("app.apk") || path.equals("/slow.apk")) {
                    exchange.sendResponseHeaders(200, APK.length);
                    body.write(APK);
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        // Opening the latch first lets a handler still blocked on /slow.apk return before the
        // server stops.
        RELEASE.countDown();
        server.stop(0);
    }

    @Before
    public void startApp() {
        host = new AppHost(null);
        // At 4 KiB a block this is about 4 GB, far above the 300,000-byte APK, so space fails no
        // download unless a test lowers it.
        host.setFreeBlocks(1_000_000);
    }

    private static String url(String path) {
        return "https://vendor.example:" + server.getAddress().getPort() + path;
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private JSONObject download(String path, String sha256) throws Exception {
        // "staff-2" becomes staff-2.apk in the apk folder, and sizeBytes always claims the full
        // APK length.
        return new JSONObject().put("url", url(path)).put("sha256", sha256).put("fileName", "staff-2")
                .put("sizeBytes", APK.length);
    }

    @Test
    public void downloadsWithProgressAndVerifies() throws Exception {
        // addListener gets no answer, so its callbackId is not awaited; it is handled while the
        // looper runs during the call below.
        host.send("addListener", new JSONObject().put("eventName", "downloadProgress"));
        // The hash is sent upper-case and comes back lower-case, so the comparison must not depend
        // on case.
        JSONObject answer = host.call("download", download("/app.apk", sha256(APK).toUpperCase()));

        assertTrue(answer.toString(), answer.getBoolean("success"));
        JSONObject data = answer.getJSONObject("data");
        File file = new File(data.getString("path"));
        assertEquals(new File(host.apkDir(), "staff-2.apk"), file);
        assertEquals(APK.length, data.getLong("bytes"));
        assertEquals(sha256(APK), data.getString("sha256"));
        assertArrayEquals(APK, Files.readAllBytes(file.toPath()));
        // A single file means no partial file was left beside the finished APK.
        assertEquals(1, host.apkDir().list().length);

        // Progress events are the messages flagged save; the last must show 100 percent, with
        // received and total both at 300,000.
        List<JSONObject> events = host.received.stream().filter(m -> m.optBoolean("save")).map(m -> m.optJSONObject("data"))
                .collect(Collectors.toList());
        assertTrue(events.toString(), events.size() >= 2);
        JSONObject last = events.get(events.size() - 1);
        assertEquals(100, last.getInt("percent"));
        assertEquals(APK.length, last.getLong("received"));
        assertEquals(APK.length, last.getLong("total"));
    }

    @Test
    public void rejectsWhatFailsTheChecks() throws Exception {
        // The hash of one zero byte cannot match, and the emptied folder shows the failed file was
        // removed.
        assertRejected("APK_HASH_MISMATCH", host.call("download", download("/app.apk", sha256(new byte[1]))));
        assertEquals(0, host.apkDir().list().length);
        assertRejected("APK_SIZE_MISMATCH", host.call("download", download("/short.apk", "")));
        assertRejected("APK_HTTP_ERROR", host.call("download", download("/gone.apk", "")));
        // A host other than vendor.example is refused as APK_URL_INVALID, while a blank url counts
        // as bad arguments.
        assertRejected("APK_URL_INVALID", host.call("download",
                download("", "").put("url", "https://badvendor.example/app.apk")));
        assertRejected("INVALID_ARGS", host.call("download", download("", "").put("url", " ")));
        // 10 blocks are 40,960 bytes, less than the 300,000 announced.
        host.setFreeBlocks(10);
        assertRejected("APK_NO_SPACE", host.call("download", download("/app.apk", "")));
    }

    @Test
    public void takesOneDownloadAtATime() throws Exception {
        // send does not wait, so this download stays held on the latch while the second one is
        // posted.
        String first = host.send("download", download("/slow.apk", sha256(APK)));
        assertRejected("DOWNLOAD_IN_PROGRESS", host.call("download", download("/app.apk", sha256(APK))));
        RELEASE.countDown();
        // Once released, the first download still succeeds after the second was turned away.
        assertTrue(host.await(first).getBoolean("success"));
    }
}
