/*
 * Robolectric tests that drive MainActivity through launch, a typed-link download, bad input,
 * shared links and an engine update. A local HttpServer plays the video site: it serves the VIDEO
 * bytes at /clip.mp4 and a 404 everywhere else. launch() routes the first MediaStore insert to the
 * gallery buffer, so a download's bytes can be compared with what the server sent. The card,
 * field, button and status helpers find views by child position. waitUntil() pumps the main looper
 * while background work runs, so each test follows the order: act, wait, then assert.
 */
package com.norvalio.videodownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

/** The app's jobs through MainActivity; a web server on 127.0.0.1 stands in for the video sites. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Must match exactly the status text shown once the engine has finished initialising;
     * launchReady and several tests poll for it.
     */
    private static final String READY = "جاهز ✅ الصق رابط فيديو عام";
    /**
     * Filled with a non-constant pattern so that comparing whole arrays catches truncated or
     * reordered data, not just the length.
     */
    private static final byte[] VIDEO = new byte[50_000];

    static {
        // Each byte is i*31 cut to eight bits; for example, i = 9 gives 279, which is stored as
        // 23.
        for (int i = 0; i < VIDEO.length; i++) VIDEO[i] = (byte) (i * 31);
    }

    private HttpServer server;
    private String site;
    private ActivityController<MainActivity> controller;
    /**
     * JUnit creates a new test instance per method, so every test starts with an empty buffer;
     * launch() registers it as the target of the first gallery insert.
     */
    private final ByteArrayOutputStream gallery = new ByteArrayOutputStream();

    @Before
    public void startSite() throws Exception {
        // Port 0 asks the system for a free port, and site is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the exact path /clip.mp4 succeeds; any other path gets a 404 with length -1,
            // meaning no body, which the download path must report as a failure.
            boolean found = exchange.getRequestURI().getPath().equals("/clip.mp4");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? VIDEO.length : -1);
            if (found) exchange.getResponseBody().write(VIDEO);
            exchange.close();
        });
        server.start();
        site = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopSite() {
        server.stop(0);
    }

    @Test
    public void launchShowsReadyStatusOnGradient() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals("com.norvalio.videodownloader", activity.getPackageName());

        // Relies on the view tree being content, then a ScrollView, then a root LinearLayout whose
        // background carries the gradient.
        ScrollView scroll = (ScrollView) ((ViewGroup) activity.findViewById(android.R.id.content))
                .getChildAt(0);
        assertTrue(scroll.isFillViewport());
        LinearLayout root = (LinearLayout) scroll.getChildAt(0);
        int[] colors = ((GradientDrawable) root.getBackground()).getColors();
        assertEquals(Color.parseColor("#7b2ff7"), colors[0]);
        assertEquals(Color.parseColor("#f107a3"), colors[1]);

        // The ready text only appears after engine setup has run, so the main looper is pumped
        // until then.
        waitUntil(() -> status(activity).getText().toString().equals(READY));
    }

    @Test
    public void downloadsTypedLinkIntoGallery() throws Exception {
        MainActivity activity = launchReady();
        // The link is surrounded by other text, so the activity has to pull the URL out before
        // passing it on.
        field(activity).setText("شوف ده " + site + "/clip.mp4 حلو");
        button(activity).performClick();
        // Checked before any looper pumping: the button is disabled as soon as the click starts
        // the work.
        assertFalse(button(activity).isEnabled());
        waitUntil(() -> button(activity).isEnabled());

        ProgressBar progress = (ProgressBar) card(activity).getChildAt(4);
        // The server sends a Content-Length, so progress is reported as a percentage; at 50,000 of
        // 50,000 bytes it reaches 100.
        assertEquals(100, progress.getProgress());
        assertEquals("تم التحميل ✅ في معرض الصور (Movies/VideoDL)",
                status(activity).getText().toString());
        assertEquals("تم التحميل بنجاح", ShadowToast.getTextOfLatestToast());
        // Fails unless exactly one MediaStore insert was made.
        ContentValues entry = onlyGalleryEntry(activity);
        assertEquals("clip.mp4", entry.getAsString(MediaStore.Video.Media.DISPLAY_NAME));
        assertEquals("video/mp4", entry.getAsString(MediaStore.Video.Media.MIME_TYPE));
        assertEquals("Movies/VideoDL", entry.getAsString(MediaStore.Video.Media.RELATIVE_PATH));
        assertArrayEquals(VIDEO, gallery.toByteArray());
    }

    @Test
    public void downloadRefusesMissingLinkAndReportsServerError() throws Exception {
        MainActivity activity = launchReady();
        field(activity).setText("مفيش رابط هنا");
        button(activity).performClick();
        // No URL is found, so only a toast appears and the status stays at the ready text.
        assertEquals("الصق رابط صحيح الأول", ShadowToast.getTextOfLatestToast());
        assertEquals(READY, status(activity).getText().toString());

        field(activity).setText(site + "/missing.mp4");
        button(activity).performClick();
        waitUntil(() -> button(activity).isEnabled());
        assertTrue(status(activity).getText().toString().startsWith("فشل التحميل: "));
        // The 404 reaches the status through the engine's error message for the failed request.
        assertTrue(status(activity).getText().toString().contains("404"));
        assertEquals("فشل التحميل", ShadowToast.getTextOfLatestToast());
        // A failed download must not leave a gallery entry behind.
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
    }

    @Test
    public void sharedLinkIsTakenAndDownloaded() throws Exception {
        Intent share = share("شوف الفيديو ده " + site + "/clip.mp4");
        // Confirms that a text/plain ACTION_SEND intent resolves to MainActivity.
        assertEquals(MainActivity.class.getName(), launchReady().getPackageManager()
                .resolveActivity(share, 0).activityInfo.name);

        MainActivity activity = controller.get();
        // newIntent delivers the share to the activity that is already running, as a second share
        // would.
        controller.newIntent(share("نص من غير رابط"));
        assertEquals("مفيش رابط في المشاركة", ShadowToast.getTextOfLatestToast());

        controller.newIntent(share);
        // The field keeps only the URL, not the surrounding text of the share.
        assertEquals(site + "/clip.mp4", field(activity).getText().toString());
        // showedToast is used because later toasts can replace the latest one.
        assertTrue(ShadowToast.showedToast("تم استلام الرابط"));
        waitUntil(() -> button(activity).isEnabled());
        onlyGalleryEntry(activity);
        assertArrayEquals(VIDEO, gallery.toByteArray());
    }

    @Test
    public void sharedLinkAtColdStartWaitsForEngine() throws Exception {
        MainActivity activity = launch(share(site + "/clip.mp4"));
        assertEquals(site + "/clip.mp4", field(activity).getText().toString());
        // At cold start the share arrives before engine setup has finished, so the link is filled
        // in but reported as waiting.
        assertEquals("المحرك لسه بيتجهز، بجرب تجهيزه تاني", ShadowToast.getTextOfLatestToast());

        waitUntil(() -> status(activity).getText().toString().equals(READY));
        // After the ready text appears, the test starts the download with its own click.
        download(activity);
        onlyGalleryEntry(activity);
    }

    @Test
    public void updatesEngineThenDownloads() throws Exception {
        MainActivity activity = launchReady();
        // Child 6 of the card is the update control; its status text is checked before the looper
        // runs the update.
        card(activity).getChildAt(6).performClick();
        assertEquals("جاري تحديث المحرك...", status(activity).getText().toString());
        waitUntil(() -> status(activity).getText().toString().equals("تم تحديث المحرك ✅"));

        field(activity).setText(site + "/clip.mp4");
        download(activity);
        assertArrayEquals(VIDEO, gallery.toByteArray());
    }

    private MainActivity launch(Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so engine setup
        // may already have been started.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        ShadowContentResolver resolver = shadowOf(controller.get().getContentResolver());
        // The next insert gets id 1, and the URI for that id is mapped to gallery; this must be
        // set before any download so the activity's output stream lands in the buffer.
        resolver.setNextDatabaseIdForInserts(1);
        resolver.registerOutputStream(ContentUris.withAppendedId(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1), gallery);
        return controller.get();
    }

    /**
     * Returns only once the ready text is shown, so every test built on it starts with the engine
     * initialised.
     */
    private MainActivity launchReady() throws InterruptedException {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        waitUntil(() -> status(activity).getText().toString().equals(READY));
        return activity;
    }

    private static void download(MainActivity activity) throws InterruptedException {
        button(activity).performClick();
        waitUntil(() -> button(activity).isEnabled());
        // The success toast shows the download finished rather than failed.
        assertEquals("تم التحميل بنجاح", ShadowToast.getTextOfLatestToast());
    }

    private static ContentValues onlyGalleryEntry(MainActivity activity) {
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        assertEquals(1, resolver.getInsertStatements().size());
        return resolver.getInsertStatements().get(0).getContentValues();
    }

    private static Intent share(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text);
    }

    /**
     * The card is the first child of the root. The field, button, progress bar, status and update
     * control are at positions 2 to 6, so changing the layout order breaks these helpers.
     */
    private static LinearLayout card(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup scroll = (ViewGroup) content.getChildAt(0);
        return (LinearLayout) ((ViewGroup) scroll.getChildAt(0)).getChildAt(0);
    }

    private static TextView field(MainActivity activity) {
        return (TextView) card(activity).getChildAt(2);
    }

    private static Button button(MainActivity activity) {
        return (Button) card(activity).getChildAt(3);
    }

    private static TextView status(MainActivity activity) {
        return (TextView) card(activity).getChildAt(5);
    }

    /**
     * Each turn runs pending main-thread work posted by background threads, then checks the
     * condition. It fails after 10 seconds and otherwise sleeps 10 ms before the next turn.
     */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
