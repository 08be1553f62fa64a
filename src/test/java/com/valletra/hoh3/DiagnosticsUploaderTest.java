/*
 * Tests that starting the game uploads crash dumps over HTTPS to a local server. setUp makes a
 * self-signed certificate with keytool, serves it, and points the JVM default trust store at the
 * same file. The server returns 500 for bodies containing "KEEP", so one dump is accepted and one
 * rejected. The test then checks the requests, which dump files remain and the library entries
 * written to shared preferences.
 */
package com.valletra.hoh3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.*;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;

// The JVM's own TLS reads the test's trust store; Conscrypt's would not
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DiagnosticsUploaderTest {
    /**
     * A Vector, because the server's handler thread adds to it.
     */
    private final List<String> requests = new Vector<String>();
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpsServer server;

    // A self-signed certificate for 127.0.0.1 that the server shows and the uploader's client trusts
    @Before
    public void setUp() throws Exception {
        File store = new File(app.getCacheDir(), "diag.p12");
        // Removes a store left by an earlier run so keytool does not find an existing alias.
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", store.getPath(), "-storepass", "secret", "-alias", "s", "-keyalg", "RSA",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream(store);
        keys.load(in, "secret".toCharArray());
        in.close();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "secret".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Null trust managers and random source select the defaults; the server only needs its
        // key.
        ssl.init(kmf.getKeyManagers(), null, null);
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
                requests.add(ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("Content-Type") + "\n" + body);
                // 500 for "KEEP" bodies and 200 otherwise, with -1 meaning no response body.
                ex.sendResponseHeaders(body.contains("KEEP") ? 500 : 200, -1);
                ex.close();
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        ShadowAppConfig.entry = null;
        // Clears the trust store properties so later tests in this JVM use the default trust.
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        server.stop(0);
    }

    private File dump(String name, String content) throws Exception {
        File f = new File(app.getFilesDir(), "crash_dumps/" + name);
        f.getParentFile().mkdirs();
        java.nio.file.Files.write(f.toPath(), content.getBytes("UTF-8"));
        return f;
    }

    @Test
    public void gameUploadsDumpsAndMarksLibs() throws Exception {
        File a = dump("a.dmp", "DUMP-A");
        File b = dump("b.dmp", "KEEP-B");
        // Seeds a library entry with the value 1 so the test can check that existing entries are
        // left alone.
        app.getSharedPreferences("diag_upload_prefs", 0).edit().putInt("/system/lib/libc.so", 1).commit();
        int port = server.getAddress().getPort();
        // Lenient JSON with unquoted keys; the host value includes the server port.
        ShadowAppConfig.entry = "{name:d,diagnosticsApiKey:KEY-1,diagnosticsHostAddr:'127.0.0.1:" + port + "'}";
        Robolectric.buildActivity(MainCocosActivity.class).setup();
        long end = System.currentTimeMillis() + 10000;
        // Polls the log until the uploader reports SendLibs completed, idling the main looper
        // between checks and failing after 10 s.
        while (!ShadowLog.getLogsForTag("DiagnosticsUploader").toString().contains("SendLibs completed")) {
            assertTrue("timeout", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        String r = requests.toString();
        // Exactly two requests, both multipart posts to /ucd carrying the dumps, the API key and
        // the package name, with none to /ucl.
        assertEquals(r, 2, requests.size());
        assertTrue(r, r.startsWith("[/ucd multipart/form-data; boundary=") && r.contains("DUMP-A")
                && r.contains("a.dmp") && r.contains("KEY-1") && r.contains("com.valletra.hoh3") && !r.contains("/ucl"));
        // The dump answered with 200 is deleted, and the one answered with 500 is kept.
        assertTrue(!a.exists() && b.exists());
        Map<String, ?> libs = app.getSharedPreferences("diag_upload_prefs", 0).getAll();
        assertEquals(6, libs.size());
        for (String lib : libs.keySet()) {
            Object st = libs.get(lib);
            // The seeded libc entry stays at 1; every other entry names a file that exists or is
            // marked 100.
            assertTrue(lib, lib.endsWith("libc.so") ? st.equals(1) : new File(lib).exists() || st.equals(100));
        }
    }
}
