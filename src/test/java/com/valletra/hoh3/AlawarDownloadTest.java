/*
 * Tests the download of the expansion file from the alawar source against a local HttpServer whose
 * URL is placed in the config through ShadowAppConfig.entry. Volatile fields let a test make the
 * server fail, ignore Range, or stall halfway through the body. Each test then checks the screen
 * text, the activity started next, the saved file and the Range headers the server saw. The zip
 * built here, its entry data and the file helpers are also used by ExpansionAssetsTest.
 */
package com.valletra.hoh3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.Helpers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AlawarDownloadTest {
    /**
     * The name under which the finished expansion file is saved and looked for.
     */
    static final String NAME = "main.23.com.valletra.hoh3.obb";
    /**
     * Bytes of the stored entry; zip() fills it, so it is only valid after zip() has run.
     */
    static final byte[] DATA = new byte[300000];

    /**
     * One entry per request, holding its Range header or "null" when there was none; it is
     * synchronized because the server thread appends to it.
     */
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
    /**
     * These are written by the test thread and read by the server's handler thread, so they are
     * volatile.
     */
    private volatile byte[] body;
    private volatile int status = 200;
    private volatile boolean ignoreRange;
    /**
     * When set, the handler sends half of the body and then waits here until the latch is counted
     * down.
     */
    private volatile CountDownLatch hold;
    private HttpServer server;
    private Activity activity;

    /**
     * Builds a zip whose first entry is deflated text and whose second, "a.bin", stores DATA
     * uncompressed. Seed 7 makes DATA the same on every call.
     */
    static byte[] zip() throws IOException {
        new Random(7).nextBytes(DATA);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ZipOutputStream z = new ZipOutputStream(bos);
        z.putNextEntry(new ZipEntry("b.txt"));
        z.write("deflated deflated deflated".getBytes("UTF-8"));
        ZipEntry e = new ZipEntry("a.bin");
        // A STORED entry needs its size and CRC before it is written, so both are set up front.
        e.setMethod(ZipEntry.STORED);
        e.setSize(DATA.length);
        CRC32 crc = new CRC32();
        crc.update(DATA);
        e.setCrc(crc.getValue());
        z.putNextEntry(e);
        z.write(DATA);
        z.close();
        return bos.toByteArray();
    }

    static File file(String name) {
        // The path where the downloader library saves the named file; its parent is created so
        // that writes succeed.
        File f = new File(Helpers.generateFileSavePath(RuntimeEnvironment.getApplication(), name));
        f.getParentFile().mkdirs();
        return f;
    }

    /**
     * Writes only the first len bytes, which lets a test fake a partial temp file.
     */
    static void write(File f, byte[] b, int len) throws IOException {
        FileOutputStream out = new FileOutputStream(f);
        out.write(b, 0, len);
        out.close();
    }

    @Before
    public void setUp() throws Exception {
        body = zip();
        // Port 0 picks a free port, which is read back below for the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String range = ex.getRequestHeaders().getFirst("Range");
                ranges.add(String.valueOf(range));
                try {
                    if (status != 200) {
                        ex.sendResponseHeaders(status, -1);
                        return;
                    }
                    // A header "bytes=N-" is cut to N by dropping its first six characters and the
                    // trailing "-", so "bytes=1000-" gives 1000; ignoreRange forces a full reply.
                    int from = range == null || ignoreRange ? 0 : Integer.parseInt(range.substring(6, range.length() - 1));
                    // The split point between the two halves; for a full reply of L bytes it is
                    // L/2.
                    int half = from + (body.length - from) / 2;
                    // 200 for a full reply and 206 for a partial one, with the declared length set
                    // to the bytes remaining from the offset.
                    ex.sendResponseHeaders(from == 0 ? 200 : 206, body.length - from);
                    OutputStream out = ex.getResponseBody();
                    out.write(body, from, half - from);
                    // Flushing lets the client receive the first half before a possible stall.
                    out.flush();
                    if (hold != null) {
                        hold.await(10, TimeUnit.SECONDS);
                    }
                    out.write(body, half, body.length - half);
                } catch (Exception e) {
                    // the client may hang up after the headers
                } finally {
                    ex.close();
                }
            }
        });
        server.start();
        // Selects the alawar source with a URL on the local server; the handler answers every path
        // the same way.
        ShadowAppConfig.entry = "{\"name\":\"t\",\"gameResourcesDownloadable\":true,\"gameResourcesDownloadSource\":\"alawar\","
                + "\"alawarResourcesDownloadUrl\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/x.obb\"}";
    }

    @After
    public void tearDown() {
        // Releases a stalled handler so its thread can finish before the server stops.
        if (hold != null) {
            hold.countDown();
        }
        ShadowAppConfig.entry = null;
        server.stop(0);
    }

    private void start() {
        activity = Robolectric.buildActivity(ExpansionDownloadActivity.class).setup().get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String button() {
        return text(R.id.pauseButton);
    }

    /**
     * Polls for up to 10 s and idles the main looper so posted UI updates are applied; the final
     * assert shows the actual text on timeout.
     */
    private void waitFor(int id, String expected) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!expected.equals(text(id)) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, text(id));
    }

    /**
     * Success means the validation-complete status, the game as the next activity, an expansion
     * file equal to the served body and no temp file left.
     */
    private void assertGameStarted() throws Exception {
        waitFor(R.id.statusText, activity.getString(R.string.text_validation_complete));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainCocosActivity.class.getName(), next.getComponent().getClassName());
        assertArrayEquals(body, Files.readAllBytes(file(NAME).toPath()));
        assertFalse(file("tmp_alawar." + NAME).exists());
    }

    @Test
    public void downloadsWithPauseAndResumeThenValidatesAndStartsGame() throws Exception {
        // Stalls the server mid-body so the pause button can be pressed while the download is
        // running.
        hold = new CountDownLatch(1);
        start();
        long deadline = System.currentTimeMillis() + 10000;
        // Progress text appearing shows that the download has started.
        while (text(R.id.progressAsPercentage).length() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        activity.findViewById(R.id.pauseButton).performClick();
        assertEquals(activity.getString(R.string.text_button_resume), button());
        // The server finishes only after the pause, and the status then shows a pause by request.
        hold.countDown();
        waitFor(R.id.statusText, activity.getString(R.string.state_paused_by_request));
        assertEquals(activity.getString(R.string.text_button_resume), button());
        activity.findViewById(R.id.pauseButton).performClick();
        assertEquals(activity.getString(R.string.text_button_pause), button());
        assertGameStarted();
        assertEquals("100%", text(R.id.progressAsPercentage));
        assertEquals(Helpers.getDownloadProgressString(body.length, body.length), text(R.id.progressAsFraction));
        // Despite the pause and resume there was only one request, and it had no Range header.
        assertEquals(Arrays.asList("null"), ranges);
    }

    @Test
    public void expansionFilePresentGoesStraightToGame() throws Exception {
        write(file(NAME), body, body.length);
        start();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainCocosActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // With the file already present, no request reaches the server.
        assertTrue(ranges.isEmpty());
    }

    @Test
    public void partialTempFileResumesWithRange() throws Exception {
        // A temp file holding a third of the body leads to a request without Range and then one
        // for "bytes=n-".
        int n = body.length / 3;
        write(file("tmp_alawar." + NAME), body, n);
        start();
        assertGameStarted();
        assertEquals(Arrays.asList("null", "bytes=" + n + "-"), ranges);
    }

    @Test
    public void fullReplyToARangeRequestReplacesThePartialFile() throws Exception {
        // The server answers the range request with the whole body and status 200; the file must
        // still equal the body, so the partial bytes must not stay at its head.
        ignoreRange = true;
        write(file("tmp_alawar." + NAME), body, body.length / 3);
        start();
        assertGameStarted();
        assertEquals(Arrays.asList("null", "bytes=" + body.length / 3 + "-"), ranges);
    }

    @Test
    public void completeTempFileIsRenamedWithoutDownload() throws Exception {
        // A complete temp file is renamed after one request without Range, with no ranged request.
        write(file("tmp_alawar." + NAME), body, body.length);
        start();
        assertGameStarted();
        assertEquals(Arrays.asList("null"), ranges);
    }

    @Test
    public void corruptZipFailsValidationAndOffersCancel() throws Exception {
        // The middle byte falls inside a.bin's stored data, so flipping one bit breaks its CRC
        // while the download itself still succeeds.
        body[body.length / 2] ^= 1;
        start();
        waitFor(R.id.statusText, activity.getString(R.string.text_validation_failed));
        // After a failed validation the button offers cancel, and pressing it finishes the
        // activity.
        assertEquals(activity.getString(android.R.string.cancel), button());
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.findViewById(R.id.pauseButton).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void badUrlShowsFailureAndRetryTriesAgain() throws Exception {
        // A 404 is sent with headers only and no body.
        status = 404;
        start();
        waitFor(R.id.statusText, activity.getString(R.string.state_failed));
        assertEquals(activity.getString(R.string.text_button_retry), button());
        activity.findViewById(R.id.pauseButton).performClick();
        long deadline = System.currentTimeMillis() + 10000;
        // This waits for the retry's request without idling the looper, since the server thread
        // counts it.
        while (ranges.size() < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // After the retry fails again, the button returns to retry.
        waitFor(R.id.pauseButton, activity.getString(R.string.text_button_retry));
        assertEquals(2, ranges.size());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void malformedUrlShowsFailureWithoutCrashOrGame() throws Exception {
        // Collects uncaught exceptions from any thread, so a crash on a background thread fails
        // the assertion below.
        final List<Throwable> uncaught = new ArrayList<Throwable>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                uncaught.add(e);
            }
        });
        try {
            // Replaces the whole URL with a string that has no scheme.
            ShadowAppConfig.entry = ShadowAppConfig.entry.replaceFirst("http://[^\"]*", "no-url");
            start();
            waitFor(R.id.statusText, activity.getString(R.string.state_failed));
            // Gives any late background failure time to surface before the checks.
            Thread.sleep(200);
            assertEquals(activity.getString(R.string.text_button_retry), button());
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertEquals(Collections.emptyList(), uncaught);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
