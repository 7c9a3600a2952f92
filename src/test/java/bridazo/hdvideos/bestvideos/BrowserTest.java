/*
 * Exercises MainActivity and VideoBash against a loopback HTTP server. The server thread reads
 * each request's Host header and answers with the body stored for that host in PAGES, or closes
 * the socket unanswered. Before each test the JVM's http proxy properties are set to that server
 * and PAGES is reset to answer google.com with "yes". Each test then fills PAGES, starts a screen,
 * and calls settle() so queued background tasks and their main-thread callbacks run before the
 * test checks the dialogs, downloads and history through Robolectric shadows. PAGES must be filled
 * before start(), because setup already starts the screen's checks.
 */
package bridazo.hdvideos.bestvideos;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.webkit.WebView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * The two browser screens against a local server that stands in for google.com, keepvid.com and
 * www.videobash.com: the JVM's http proxy setting points the code's fixed hosts at it.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    /**
     * Maps a Host header value to its response body. It is a ConcurrentHashMap because the accept
     * thread reads it while test threads change it.
     */
    static final Map<String, String> PAGES = new ConcurrentHashMap<>();
    static ServerSocket server;

    /**
     * Two links, each with its format before the closing span and its quality in the 50px span;
     * the YouTube test expects the rows "MP4 - 720p" and "WebM - 360p" in that order.
     */
    static final String KEEPVID = "<html>\n<div class=\"j\">Full Video"
            + " <a href=\"https://r4---sn-aa.googlevideo.com/v?id=1\"><img alt=\"\"/>MP4</span>"
            + "<span style=\"width:50px;\">720p</span></a>"
            + " <a href=\"https://r5---sn-bb.googlevideo.com/v?id=2\"><img alt=\"\"/>WebM</span>"
            + "<span style=\"width:50px;\">360p</span></a></div>\n</html>\n";

    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 lets the system choose a free port, which pointHostsAtServer reads back; binding
        // to loopback keeps the server local.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            // Once stopServer closes the socket, the blocked accept throws, the catch swallows it,
            // and this check then ends the loop.
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));
                    String host = "";
                    // Reads header lines up to the blank line that ends them, or end of stream; a
                    // later Host line overrides an earlier one. substring(5) drops "host:" in any
                    // case, so "Host: keepvid.com" gives "keepvid.com".
                    for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                        if (line.toLowerCase().startsWith("host:")) {
                            host = line.substring(5).trim();
                        }
                    }
                    // Leaving the try closes the socket with nothing written, so the client gets
                    // no page; tests use this to simulate a site with no answer.
                    if (!PAGES.containsKey(host)) {
                        continue; // an unknown host gets no answer
                    }
                    byte[] body = PAGES.get(host).getBytes(UTF_8);
                    OutputStream out = socket.getOutputStream();
                    // Content-Length counts the UTF-8 bytes of the body, not its characters.
                    // Connection: close matches the one-request-per-socket loop.
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + body.length
                            + "\r\nConnection: close\r\n\r\n").getBytes(UTF_8));
                    out.write(body);
                } catch (IOException e) {
                    // the next request gets a fresh connection
                }
            }
        });
        // A daemon thread stays blocked in accept without keeping the JVM alive.
        accept.setDaemon(true);
        accept.start();
    }

    @AfterClass
    public static void stopServer() throws IOException {
        server.close();
    }

    @Before
    public void pointHostsAtServer() {
        // Set again before every test so each screen created afterwards sends its http requests to
        // the server's current address and port.
        System.setProperty("http.proxyHost", server.getInetAddress().getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
        PAGES.clear();
        PAGES.put("google.com", "yes\n");
    }

    /** Waits until the background tasks started so far are done, then runs their results. */
    static void settle() throws InterruptedException {
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this countdown only runs after
        // every task queued there before it. The 20-second limit fails the test instead of
        // hanging. Idling the main looper afterwards delivers the results those tasks posted back.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper();
    }

    static <T extends Activity> T start(Class<T> screen) throws InterruptedException {
        // setup() drives the activity through create, start and resume, which is where its startup
        // work begins; settle() then waits for it.
        T activity = Robolectric.buildActivity(screen).setup().get();
        settle();
        return activity;
    }

    static WebView webView(Activity activity) {
        return (WebView) activity.findViewById(R.id.webView);
    }

    /** Presses Download, checks the spinner, and returns the choice dialog. */
    static AlertDialog download(Activity activity) throws InterruptedException {
        // The ProgressDialog must already be the latest dialog right after the click, before the
        // background fetch has run.
        activity.findViewById(R.id.button).performClick();
        AlertDialog spinner = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(spinner instanceof ProgressDialog);
        assertEquals("Fetching Video...", shadowOf(spinner).getMessage().toString());
        settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Once the fetch has settled, the spinner is gone and a different dialog, the list of
        // choices, is showing.
        assertFalse(spinner.isShowing());
        assertTrue(dialog.isShowing());
        return dialog;
    }

    static List<String> rows(AlertDialog dialog) {
        // The dialog's list items as strings, in display order.
        return Arrays.stream(shadowOf(dialog).getItems()).map(Object::toString).collect(Collectors.toList());
    }

    @Test
    public void youtubeDownloadListsKeepvidLinksAndEnqueuesTheChosenOne() throws Exception {
        PAGES.put("keepvid.com", KEEPVID);
        MainActivity activity = start(MainActivity.class);
        AlertDialog dialog = download(activity);

        String title = "https://www.youtube.com".substring(0, 13);
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(Arrays.asList("MP4 - 720p", "WebM - 360p"), rows(dialog));

        // Row 1 is the second link, the WebM one. activity.downloadId holds the id of the latest
        // enqueued request and is used to look it up.
        shadowOf(dialog).clickOnItem(1);
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(downloads).getRequest(activity.downloadId);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals("https://r5---sn-bb.googlevideo.com/v?id=2", shadowOf(request).getUri().toString());
        assertEquals(title, shadowOf(request).getTitle().toString());
        assertEquals("Saving in Downloads Folder", shadowOf(request).getDescription().toString());
        String destination = shadowOf(request).getDestination().getPath();
        assertTrue(destination, destination.endsWith("/Download/https:__www.y.mp4"));
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
                shadowOf(request).getNotificationVisibility());
        assertEquals("Download Started, Check the Status bar!!", ShadowToast.getTextOfLatestToast());

        // With keepvid.com gone the server no longer answers, and a second Download offers only
        // the "No Videos Found" row.
        PAGES.remove("keepvid.com");
        assertEquals(Arrays.asList("No Videos Found"), rows(download(activity)));
    }

    @Test
    public void pageWithoutVideosOffersOneRowThatOnlyClosesTheDialog() throws Exception {
        PAGES.put("keepvid.com", "<html>\n<p>nothing here</p>\n</html>\n");
        MainActivity activity = start(MainActivity.class);
        AlertDialog dialog = download(activity);

        assertEquals(Arrays.asList("No Videos Found"), rows(dialog));
        shadowOf(dialog).clickOnItem(0);
        // Tapping the only row just closes the dialog; the request count stays at zero.
        assertFalse(dialog.isShowing());
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(0, shadowOf(downloads).getRequestCount());
    }

    @Test
    public void videoBashDownloadListsThePagesMp4Links() throws Exception {
        // One body serves both the startup check, whose first line "yes" lets the site load, and
        // the video lookup. Of its three mp4 references, the meta tag's content is not listed,
        // giving three rows.
        PAGES.put("www.videobash.com", "yes\n<video>\n"
                + "<source src=\"http://cdn.videobash.com/a.mp4?k=1&amp;e=2\" type=\"video/mp4\">\n"
                + "<a href=\"http://cdn.videobash.com/b.mp4\">b</a>\n<a href=\"/v/c.mp4\">c</a>\n</video>\n"
                + "<meta property=\"og:video:type\" content=\"video/mp4\">\n");
        VideoBash activity = start(VideoBash.class);
        AlertDialog dialog = download(activity);

        assertEquals(Arrays.asList("Download Mp4 - 360p", "Download Mp4 - 360p", "Download Mp4 - 360p"), rows(dialog));
        shadowOf(dialog).clickOnItem(0);
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(downloads).getRequest(activity.downloadId);
        // The &amp; in the page's source attribute must come back as a plain "&" in the download
        // address.
        assertEquals("http://cdn.videobash.com/a.mp4?k=1&e=2", shadowOf(request).getUri().toString());
        String destination = shadowOf(request).getDestination().getPath();
        // As on the YouTube screen, the file name comes from the start of the page address with
        // slashes as underscores.
        assertTrue(destination, destination.endsWith("/Download/http:__www.vid.mp4"));

        // The same dialog can be used again. Row 2 is the relative "/v/c.mp4", which must be
        // resolved against the page's host, and downloadId now refers to this newer request.
        shadowOf(dialog).clickOnItem(2);
        request = shadowOf(downloads).getRequest(activity.downloadId);
        assertEquals("http://www.videobash.com/v/c.mp4", shadowOf(request).getUri().toString());

        // A host with no entry in PAGES gets no reply, so only the "No Videos Found" row is
        // offered.
        webView(activity).loadUrl("http://down.videobash.com/video");
        assertEquals(Arrays.asList("No Videos Found"), rows(download(activity)));
    }

    @Test
    public void startupCheckBlocksTheSiteOnNoAndLoadsItOtherwise() throws Exception {
        PAGES.put("google.com", "no\n");
        PAGES.put("www.videobash.com", "no\n");
        MainActivity youtube = start(MainActivity.class);
        assertTrue(youtube.youtubeBlocked);
        assertEquals("https://www.google.com", shadowOf(webView(youtube)).getLastLoadedUrl());
        VideoBash videoBash = start(VideoBash.class);
        assertTrue(videoBash.blockSearch);

        // With "yes" the YouTube page loads. After the page-load callbacks and a looper pass, the
        // screen's title follows a newly loaded address.
        PAGES.put("google.com", "yes\n");
        youtube = start(MainActivity.class);
        assertFalse(youtube.youtubeBlocked);
        assertEquals("https://www.youtube.com", shadowOf(webView(youtube)).getLastLoadedUrl());
        shadowOf(webView(youtube)).performSuccessfulPageLoadClientCallbacks();
        webView(youtube).loadUrl("https://www.youtube.com/watch?v=1");
        ShadowLooper.idleMainLooper();
        assertEquals("https://www.youtube.com/watch?v=1", youtube.getTitle().toString());
    }

    @Test
    public void menuRefreshesThePageAndOpensTheDownloadFolder() throws Exception {
        for (Class<? extends Activity> screen : Arrays.asList(MainActivity.class, VideoBash.class)) {
            Activity activity = start(screen);
            shadowOf(webView(activity)).pushEntryToHistory("https://example.com/watch");
            assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
            assertEquals("https://example.com/watch", shadowOf(webView(activity)).getLastLoadedUrl());

            assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings1));
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            assertEquals("video/*", pick.getType());
            assertTrue(pick.getData().toString().endsWith("/Download/"));
        }
    }

    @Test
    public void backWalksTheHistoryThenClosesUnlessRated() throws Exception {
        List<Class<? extends Activity>> screens = Arrays.asList(MainActivity.class, VideoBash.class);
        for (Class<? extends Activity> screen : screens) {
            Activity activity = start(screen);
            // With two history entries, the first Back steps back once and keeps the screen open;
            // the second, with nowhere left to go back to, finishes it.
            shadowOf(webView(activity)).pushEntryToHistory("https://example.com/a");
            shadowOf(webView(activity)).pushEntryToHistory("https://example.com/b");
            activity.onBackPressed();
            assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
            assertFalse(activity.isFinishing());
            activity.onBackPressed();
            assertTrue(activity.isFinishing());
        }

        Context app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the next activities see "rated" in the preferences
        // named after the package; Back then no longer finishes either screen.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("rated", true).commit();
        for (Class<? extends Activity> screen : screens) {
            Activity rated = start(screen);
            rated.onBackPressed();
            assertFalse(rated.isFinishing());
        }
    }
}
