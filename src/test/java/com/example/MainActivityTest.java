/*
 * Drives MainActivity end to end under Robolectric. Each test launches it through an
 * ActivityController, then pokes the WebView's shadow clients, its download listener, the
 * JavaScript bridge and dialogs, and checks loaded URLs, overlay visibility, started intents and
 * written bytes. launch and bind set the shared controller, activity and webView fields, so they
 * must run before any helper that reads them. Saves finish asynchronously, so await polls while
 * idling the main looper. Local HttpServer routes serve the downloads and record request headers,
 * registered output streams capture what the content resolver writes, and stopServer closes any
 * server after each test.
 */
package com.example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Every job of the app, driven through MainActivity as Robolectric hosts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Prefix of every referral launch URL; tests append the expected code to it.
     */
    private static final String REF_URL = ReferralManager.BASE_APP_URL + "&ref=";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private HttpServer server;
    /**
     * Written from the server's handler threads and read by the test thread, hence a copy-on-write
     * list; each request to /files/ adds two entries, User-Agent then Cookie.
     */
    private final List<String> requestHeaders = new java.util.concurrent.CopyOnWriteArrayList<>();

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void launch() {
        // setup runs the lifecycle up to resume, and the window then gains focus, the moment a
        // clipboard lookup can wait for.
        controller = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        bind(controller.get());
    }

    private void bind(MainActivity launched) {
        activity = launched;
        // The view is looked up again on each bind because a recreated activity has its own view
        // tree.
        webView = activity.findViewById(R.id.webView);
        idle(0);
    }

    /** Advances the main looper in frame-sized steps, so view animations run to their end. */
    private static void idle(long millis) {
        ShadowLooper.idleMainLooper();
        // Steps of 10 ms: idle(400) runs 40 steps, which passes timers due within 400 ms but not
        // one due at 500.
        for (long step = 0; step < millis; step += 10) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
    }

    private ShadowWebView shadowWebView() {
        return shadowOf(webView);
    }

    private WebViewClient client() {
        return shadowWebView().getWebViewClient();
    }

    private WebChromeClient chromeClient() {
        return shadowWebView().getWebChromeClient();
    }

    private static WebResourceRequest mainFrameRequest(String url) {
        // A dynamic proxy answers getUrl with the parsed URL and every other method with TRUE, so
        // main-frame and gesture checks read true; callers may only use getUrl and the boolean
        // getters.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> "getUrl".equals(method.getName()) ? Uri.parse(url) : Boolean.TRUE);
    }

    private void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Toggles the shadow's default-network flag, which the offline tests use to switch what
        // the activity sees as connectivity.
        shadowOf(manager).setDefaultNetworkActive(online);
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Depth-first search for a TextView whose text equals the string exactly; a partial match does
     * not count.
     */
    private static boolean containsText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (containsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Waits up to five seconds for the save worker thread, running main-looper posts meanwhile. */
    private static boolean await(BooleanSupplier done) throws InterruptedException {
        // Up to 250 polls of 20 ms; the final check is returned, so a timeout gives false instead
        // of throwing.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(0);
        }
        return done.getAsBoolean();
    }

    private boolean shows(int resId, Object... args) throws InterruptedException {
        // Formats the resource with the same arguments the activity would use, so the text must
        // match the shown message exactly.
        return await(() -> containsText(activity.getWindow().getDecorView(), activity.getString(resId, args)));
    }

    private AlertDialog dialog(int titleRes) {
        // Only the most recent dialog is checked, so an earlier dialog with the same title is no
        // longer found once a newer one shows.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertTrue(containsText(dialog.getWindow().getDecorView(), activity.getString(titleRes)));
        return (AlertDialog) dialog;
    }

    private void click(AlertDialog dialog, int which) {
        // Idling afterwards lets whatever the button posts, such as a save or a picker launch, run
        // before the caller asserts.
        dialog.getButton(which).performClick();
        idle(0);
    }

    private void download(String url, String mimeType) {
        // Passes a null content disposition and length 0, then idles so the listener's dialog or
        // message is posted.
        shadowWebView().getDownloadListener().onDownloadStart(url, "agent", null, mimeType, 0);
        idle(0);
    }

    private String startServer(byte[] body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // /start redirects to a .php path under /files/, so the tests can check that the server's
        // Content-Disposition name and a concrete type replace the generic name and octet-stream
        // type.
        server.createContext("/start", exchange -> {
            exchange.getResponseHeaders().add("Location", "/files/download.php");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/files/", exchange -> {
            // Headers are recorded before the response is sent, two entries per request.
            requestHeaders.add(exchange.getRequestHeaders().getFirst("User-Agent"));
            requestHeaders.add(exchange.getRequestHeaders().getFirst("Cookie"));
            exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
            exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"report.pdf\"");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/missing", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** FileSaveManager writes through the application's resolver; the first insert gets id 1. */
    private static ByteArrayOutputStream capture(Uri uri) {
        // Bytes written to this URI through the application's resolver land in the returned
        // stream.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(uri, bytes);
        return bytes;
    }

    private static ByteArrayOutputStream captureFirstDownloadsEntry() {
        // Relies on the first insert into the Downloads collection getting id 1.
        return capture(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"));
    }

    private android.content.ContentValues firstInsert() throws InterruptedException {
        // Waits because the insert happens on the save worker thread.
        assertTrue(await(() -> !shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty()));
        return shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
    }

    /** Waits for a failed native download to fall back to the in-page fetch. */
    private String awaitScript(String part) throws InterruptedException {
        // Only the last evaluated script is seen; the '\/' in callers' fragments matches the
        // escaped slashes the generated script contains.
        assertTrue(await(() -> String.valueOf(shadowWebView().getLastEvaluatedJavascript()).contains(part)));
        return shadowWebView().getLastEvaluatedJavascript();
    }

    private String lastFetchToken() {
        // Pulls the quoted token out of the fetch script; bridge callbacks must echo it back to be
        // accepted.
        Matcher matcher = Pattern.compile("var token=\"([^\"]+)\"").matcher(shadowWebView().getLastEvaluatedJavascript());
        assertTrue(matcher.find());
        return matcher.group(1);
    }

    private void bridge(String methodName, Object... args) throws Exception {
        // Finds the bridge by its registered JavaScript name and invokes every public method with
        // the given name by reflection, as page script would; setAccessible is needed when the
        // bridge's class is not public.
        Object bridge = shadowWebView().getJavascriptInterface("RedClubsFileSaver");
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(methodName)) {
                method.setAccessible(true);
                method.invoke(bridge, args);
            }
        }
        idle(0);
    }

    // Job 1 and the start: layout, theme, launch URL and the exit dialog.
    @Test
    public void launchWithSavedCodeLoadsReferralUrlAndBackOffersExit() {
        // A code saved before launch goes into the first loaded URL, while the splash still covers
        // the page.
        ReferralManager.saveReferralCode(RuntimeEnvironment.getApplication(), "ABC12");
        launch();

        assertEquals(R.style.Theme_RedClubs, (int) shadowOf(activity).callGetThemeResId());
        assertEquals(View.VISIBLE, visibility(R.id.splashOverlay));
        assertEquals(REF_URL + "ABC12", shadowWebView().getLastLoadedUrl());

        // With no history, back shows the exit dialog: the negative button keeps the activity and
        // the positive one finishes it.
        activity.getOnBackPressedDispatcher().onBackPressed();
        click(dialog(R.string.exit_dialog_title), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        click(dialog(R.string.exit_dialog_title), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launchTakesNewestDownloadsApkCodeAndSavesIt() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertTrue(downloads.mkdirs() || downloads.isDirectory());
        // The newer modification time wins, and the ' (1)' suffix a duplicate download adds is not
        // part of the code.
        File older = new File(downloads, "game_REF_OLD01.apk");
        File newer = new File(downloads, "game_REF_NEW02 (1).apk");
        assertTrue(older.createNewFile() && newer.createNewFile());
        // setLastModified must succeed, because the choice rests on timestamps, not on the names.
        assertTrue(older.setLastModified(1_000_000L) && newer.setLastModified(2_000_000L));

        launch();

        assertEquals(REF_URL + "NEW02", shadowWebView().getLastLoadedUrl());
        assertEquals("NEW02", ReferralManager.getSavedReferralCode(activity));
    }

    /** The device's media provider: answers the Downloads query with the given names, newest first. */
    public static class MediaProvider extends android.content.ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; the test sets the names before
         * registering it.
         */
        static String[] newestFirst = new String[0];

        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(Uri uri, String[] projection, String selection,
                                                       String[] selectionArgs, String sortOrder) {
            // Each row fills two columns, the name and 0, so the activity's query must project
            // exactly two columns.
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
            for (String name : newestFirst) {
                cursor.addRow(new Object[]{name, 0});
            }
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void launchPrefersTheFirstValidMediaStoreDownloadOverTheFolder() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertTrue((downloads.mkdirs() || downloads.isDirectory()) && new File(downloads, "a_REF_FOLDER1.apk").createNewFile());
        // The first name has a space in its code and is skipped; the next valid one, MEDIA1, is
        // used even though MEDIA0 follows and a file also sits in the Downloads folder.
        MediaProvider.newestFirst = new String[]{"x_REF_bad code.apk", "club_REF_MEDIA1.apk", "club_REF_MEDIA0.apk"};
        // Registers the provider under the media authority so MediaStore queries reach it.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);

        launch();

        assertEquals(REF_URL + "MEDIA1", shadowWebView().getLastLoadedUrl());
    }

    @Test
    public void launchTakesClipboardCodeNowOrOnFirstWindowFocus() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // Surrounding spaces are trimmed before the code is accepted.
        clipboard.setPrimaryClip(ClipData.newPlainText("code", " WIN1234AB "));
        launch();
        assertEquals(REF_URL + "WIN1234AB", shadowWebView().getLastLoadedUrl());

        // Clears the code saved by the first launch so the second launch has to look again.
        activity.getSharedPreferences(ReferralManager.PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
        clipboard.setPrimaryClip(ClipData.newPlainText("code", "no code yet"));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        bind(controller.get());
        // Text without a code loads nothing at first; the code copied before the first focus is
        // then used and saved.
        assertNull(shadowWebView().getLastLoadedUrl());
        clipboard.setPrimaryClip(ClipData.newPlainText("code", "WIN7777CD"));
        controller.windowFocusChanged(true);
        assertEquals(REF_URL + "WIN7777CD", shadowWebView().getLastLoadedUrl());
        assertEquals("WIN7777CD", ReferralManager.getSavedReferralCode(activity));
    }

    @Test
    public void launchWithoutCodeLoadsBaseUrlAfterTheFallbackDelay() {
        ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("code", "win1234ab"));
        bind(Robolectric.buildActivity(MainActivity.class).setup().get());
        // A lower-case code is not accepted, so the base URL loads only when the fallback timer
        // fires, between 400 and 500 ms after setup, and no code is saved.
        idle(400);
        assertNull(shadowWebView().getLastLoadedUrl());
        idle(100);
        assertEquals(ReferralManager.BASE_APP_URL, shadowWebView().getLastLoadedUrl());
        assertNull(ReferralManager.getSavedReferralCode(activity));
    }

    // Job 2
    @Test
    public void offlineLaunchShowsOverlayAndRetryReloadsOnceOnline() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class);
        activity = controller.get();
        // Connectivity is switched off between building and setup, so the very first load already
        // sees no network.
        setOnline(false);
        controller.setup();
        bind(controller.get());
        // After a second the splash is gone, the error overlay is up, and nothing has been loaded.
        idle(1000);
        assertEquals(View.GONE, visibility(R.id.splashOverlay));
        assertEquals(View.VISIBLE, visibility(R.id.errorOverlay));
        assertNull(shadowWebView().getLastLoadedUrl());

        // Retrying while still offline keeps the offline message and loads nothing.
        activity.findViewById(R.id.retryButton).performClick();
        assertTrue(shows(R.string.offline_title));
        assertNull(shadowWebView().getLastLoadedUrl());

        setOnline(true);
        // Once online, retry hides the overlay and loads the base URL, since no code was found.
        activity.findViewById(R.id.retryButton).performClick();
        assertEquals(View.GONE, visibility(R.id.errorOverlay));
        assertEquals(ReferralManager.BASE_APP_URL, shadowWebView().getLastLoadedUrl());
    }

    @Test
    public void mainFrameErrorAndOfflineRefreshShowOverlayOnlineRefreshReloads() throws Exception {
        launch();
        // A main-frame host-lookup error brings up the error overlay and hides the splash.
        client().onReceivedError(webView, mainFrameRequest(ReferralManager.BASE_APP_URL), new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        idle(1000);
        assertEquals(View.GONE, visibility(R.id.splashOverlay));
        assertEquals(View.VISIBLE, visibility(R.id.errorOverlay));

        // The refresh listener has no public getter, so it is read from SwipeRefreshLayout's
        // private mListener field.
        java.lang.reflect.Field listenerField = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listenerField.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener refresh = (SwipeRefreshLayout.OnRefreshListener)
                listenerField.get(activity.findViewById(R.id.swipeRefreshLayout));
        // The overlay is hidden first so that its return proves the offline refresh showed it.
        activity.findViewById(R.id.errorOverlay).setVisibility(View.GONE);
        setOnline(false);
        // An offline refresh shows the overlay without reloading, and an online one reloads
        // exactly once.
        refresh.onRefresh();
        assertEquals(View.VISIBLE, visibility(R.id.errorOverlay));
        assertEquals(0, shadowWebView().getReloadInvocations());

        setOnline(true);
        refresh.onRefresh();
        assertEquals(1, shadowWebView().getReloadInvocations());
    }

    // Job 3
    @Test
    public void splashGoesOnceOnPageFinishThenProgressDrivesTheBar() {
        launch();
        LinearProgressIndicator progress = activity.findViewById(R.id.pageProgressBar);
        // Progress before the first page finishes leaves the bar hidden while the splash covers
        // loading.
        chromeClient().onProgressChanged(webView, 60);
        assertEquals(View.GONE, progress.getVisibility());
        client().onPageFinished(webView, ReferralManager.BASE_APP_URL);
        idle(1000);
        assertEquals(View.GONE, visibility(R.id.splashOverlay));
        // Finishing the page injects the blob retention shim, which is the last script evaluated.
        assertEquals(FileSaveManager.buildBlobRetentionShimScript(), shadowWebView().getLastEvaluatedJavascript());

        // A later page start shows the bar, progress values set it, and 100 hides it, while the
        // splash stays gone.
        client().onPageStarted(webView, "https://app.example/next", null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        chromeClient().onProgressChanged(webView, 40);
        assertEquals(40, progress.getProgress());
        chromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.GONE, visibility(R.id.splashOverlay));
    }

    @Test
    public void splashGoesAtEightyFivePercentOrAfterTheTimeout() {
        launch();
        // 84 keeps the splash up; 85 dismisses it.
        chromeClient().onProgressChanged(webView, 84);
        idle(1000);
        assertEquals(View.VISIBLE, visibility(R.id.splashOverlay));
        chromeClient().onProgressChanged(webView, 85);
        idle(1000);
        assertEquals(View.GONE, visibility(R.id.splashOverlay));

        // A fresh launch with no progress still shows the splash after 9 s but not after 11 s, so
        // the timeout falls in between.
        launch();
        idle(9_000);
        assertEquals(View.VISIBLE, visibility(R.id.splashOverlay));
        idle(2_000);
        assertEquals(View.GONE, visibility(R.id.splashOverlay));
    }

    // Job 4
    @Test
    public void linksGoToOutsideAppsSavingBlockingOrTheWebView() throws Exception {
        launch();
        // External app URLs are consumed and started as ACTION_VIEW intents carrying the URL
        // unchanged, upper-case host included.
        assertTrue(client().shouldOverrideUrlLoading(webView, mainFrameRequest("upi://pay?pa=club@bank")));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("upi://pay?pa=club@bank", started.getDataString());
        assertTrue(client().shouldOverrideUrlLoading(webView, mainFrameRequest("https://WA.me/15550100")));
        assertEquals("https://WA.me/15550100", shadowOf(activity).getNextStartedActivity().getDataString());

        // With activity checking on, an intent no activity resolves cannot start, and the no-app
        // message shows instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client().shouldOverrideUrlLoading(webView, mainFrameRequest("whatsapp://send?text=hi")));
        assertTrue(shows(R.string.error_no_external_app));

        // intent: and file: URLs are consumed but start nothing.
        assertTrue(client().shouldOverrideUrlLoading(webView, mainFrameRequest("intent://scan#Intent;end")));
        assertTrue(client().shouldOverrideUrlLoading(webView, mainFrameRequest("file:///sdcard/a.txt")));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A data: navigation is consumed and offered through the save dialog.
        assertTrue(client().shouldOverrideUrlLoading(webView, mainFrameRequest("data:,Hi")));
        idle(0);
        dialog(R.string.save_file_dialog_title);

        // An ordinary web URL is left to the WebView, and a later retry reloads it, so it is
        // remembered as the current URL.
        assertFalse(client().shouldOverrideUrlLoading(webView, mainFrameRequest("https://app.example/lobby")));
        activity.findViewById(R.id.retryButton).performClick();
        assertEquals("https://app.example/lobby", shadowWebView().getLastLoadedUrl());
    }

    // Job 5
    @Test
    public void webDownloadIsSavedToDownloadsAfterRedirectWithServerName() throws Exception {
        byte[] body = "%PDF-1.4 report".getBytes(StandardCharsets.US_ASCII);
        String base = startServer(body);
        launch();
        // The cookie set for the server's origin must be forwarded with the native request.
        android.webkit.CookieManager.getInstance().setCookie(base, "session=abc");
        ByteArrayOutputStream saved = captureFirstDownloadsEntry();

        // The redirect leads to download.php served as octet-stream with a Content-Disposition
        // name; the saved entry is named report.pdf, typed application/pdf and holds the exact
        // body, and the request carries the app's fixed user agent and the cookie.
        download(base + "/start", "application/octet-stream");
        AlertDialog dialog = dialog(R.string.save_file_dialog_title);
        click(dialog, AlertDialog.BUTTON_POSITIVE);

        assertTrue(shows(R.string.file_save_downloads_success, "report.pdf"));
        assertArrayEquals(body, saved.toByteArray());
        assertEquals("application/pdf", firstInsert().getAsString(MediaStore.Downloads.MIME_TYPE));
        assertEquals("Mozilla/5.0 (Linux; Android 13) KodularArenaApp", requestHeaders.get(0));
        assertEquals("session=abc", requestHeaders.get(1));
    }

    @Test
    public void failedOrUnsupportedDownloadsFallBackOrReport() throws Exception {
        String base = startServer(new byte[0]);
        launch();
        // An ftp: download is refused at once with the unsupported message.
        download("ftp://files.example/a.zip", null);
        assertTrue(shows(R.string.file_save_unsupported));

        // A 404 from the native download does not end the save; it falls back to an in-page fetch
        // script for the same URL.
        download(base + "/missing", "application/pdf");
        click(dialog(R.string.save_file_dialog_title), AlertDialog.BUTTON_POSITIVE);
        assertTrue(awaitScript("\\/missing").contains("fetch(url"));
    }

    // Job 6
    @Test
    public void saveAsWritesThePickedDocumentAndCancelDoesNothing() throws Exception {
        byte[] body = "%PDF-1.4 report".getBytes(StandardCharsets.US_ASCII);
        String base = startServer(body);
        launch();
        download(base + "/files/report.pdf", "application/pdf");
        // The neutral button is Save As: it opens a create-document picker with the resolved type
        // and file name.
        click(dialog(R.string.save_file_dialog_title), AlertDialog.BUTTON_NEUTRAL);

        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals("application/pdf", picker.intent.getType());
        assertEquals("report.pdf", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        // Recreating before the result arrives checks that the pending save survives into the new
        // activity instance.
        controller.recreate();
        bind(controller.get());
        Uri document = Uri.parse("content://documents/doc/7");
        ByteArrayOutputStream written = capture(document);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document));
        assertTrue(shows(R.string.file_save_success, "report.pdf"));
        assertArrayEquals(body, written.toByteArray());

        // Cancelling the picker starts no save, so no started message appears for the suggested
        // title.
        download("data:text/plain,Hello", null);
        click(dialog(R.string.save_file_dialog_title), AlertDialog.BUTTON_NEUTRAL);
        picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        idle(0);
        assertFalse(containsText(activity.getWindow().getDecorView(),
                activity.getString(R.string.file_save_started, picker.intent.getStringExtra(Intent.EXTRA_TITLE))));
    }

    @Test
    public void failedSaveAsDownloadIsFetchedInPageIntoThePickedDocumentAndNoPickerFails() throws Exception {
        String base = startServer(new byte[0]);
        launch();
        // Save As with a 404 falls back to an in-page fetch, and the payload handed back through
        // the bridge is decoded and written to the picked document.
        download(base + "/missing", "application/pdf");
        click(dialog(R.string.save_file_dialog_title), AlertDialog.BUTTON_NEUTRAL);
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        Uri document = Uri.parse("content://documents/doc/9");
        ByteArrayOutputStream written = capture(document);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document));
        awaitScript("\\/missing");
        bridge("onPayloadReady", lastFetchToken(), "data:application/pdf;base64,JVBERg==", "missing.pdf", "application/pdf");
        assertTrue(shows(R.string.file_save_success, "missing.pdf"));
        assertEquals("%PDF", written.toString("UTF-8"));

        // With activity checking on, no picker can start, so Save As reports failure.
        shadowOf(activity.getApplication()).checkActivities(true);
        download("data:text/plain,Hello", null);
        click(dialog(R.string.save_file_dialog_title), AlertDialog.BUTTON_NEUTRAL);
        assertTrue(shows(R.string.file_save_failed));
    }

    // Job 7
    @Test
    public void dataUriIsDecodedOfferedAndSavedOrReportedWhenUndecodable() throws Exception {
        launch();
        ByteArrayOutputStream saved = captureFirstDownloadsEntry();
        // A decodable data URI is offered and then saved under a generated name with the extension
        // for its type.
        download("data:text/plain;base64,SGVsbG8gV29ybGQ=", null);
        click(dialog(R.string.save_file_dialog_title), AlertDialog.BUTTON_POSITIVE);
        String name = firstInsert().getAsString(MediaStore.Downloads.DISPLAY_NAME);
        assertTrue(name, name.matches("Vault_File_\\d+\\.txt"));
        assertTrue(shows(R.string.file_save_downloads_success, name));
        assertEquals("Hello World", saved.toString("UTF-8"));

        // An undecodable data URI ends in the failure message.
        download("data:text/plain;base64,!!!", null);
        assertTrue(shows(R.string.file_save_failed));
    }

    // Job 8
    @Test
    public void blobUrlIsFetchedInPageAndOnlyTheCurrentTokenCarriesOn() throws Exception {
        launch();
        // A blob URL is handed to an injected fetch script carrying a fresh token, with the URL's
        // slashes escaped.
        download("blob:https://app.example/5f1c", "image/png");
        String token = lastFetchToken();
        assertTrue(shadowWebView().getLastEvaluatedJavascript().contains("app.example\\/5f1c"));

        // A payload with a stale token is ignored; only the current token leads to the dialog
        // naming the file.
        bridge("onPayloadReady", "stale", "data:image/png;base64,iVBORw0KGgo=", "pic.png", "image/png");
        assertNull(ShadowDialog.getLatestDialog());
        bridge("onPayloadReady", token, "data:image/png;base64,iVBORw0KGgo=", "pic.png", "image/png");
        assertTrue(containsText(dialog(R.string.save_file_dialog_title).getWindow().getDecorView(),
                activity.getString(R.string.save_file_dialog_message, "pic.png")));

        download("blob:https://app.example/77aa", null);
        // A page-side error reported with the current token ends in the failure message.
        bridge("onPayloadError", lastFetchToken(), "HTTP 404");
        assertTrue(shows(R.string.file_save_failed));
    }

    // Job 9
    @Test
    public void longPressedImageOffersTheSaveImageDialog() {
        launch();
        // Long-pressing an image hit consumes the event and offers the save-image dialog.
        shadowWebView().setHitTestResult(ShadowWebView.createHitTestResult(
                WebView.HitTestResult.IMAGE_TYPE, "https://cdn.example/img/prize.jpg"));
        assertTrue(shadowWebView().getOnLongClickListener().onLongClick(webView));
        idle(0);
        dialog(R.string.save_image_dialog_title);
    }

    // Job 10
    @Test
    public void fileInputOpensPickerAndPageGetsPickedUriOrNull() {
        launch();
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> callback = answers::add;
        assertTrue(chromeClient().onShowFileChooser(webView, callback, chooserParams("image/*")));
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertArrayEquals(new String[]{"image/*"}, picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        Uri picked = Uri.parse("content://documents/image/3");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, answers.get(0));

        assertTrue(chromeClient().onShowFileChooser(webView, callback, chooserParams("")));
        picker = shadowOf(activity).getNextStartedActivityForResult();
        assertArrayEquals(new String[]{"*/*"}, picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        // Cancelling delivers null to the page's callback.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
        assertNull(answers.get(1));

        // Opening a second chooser while one is pending answers the first with null, and
        // destroying the activity answers the one still pending with null, so each callback gets
        // exactly one answer.
        chromeClient().onShowFileChooser(webView, callback, chooserParams("application/pdf"));
        chromeClient().onShowFileChooser(webView, callback, chooserParams("application/pdf"));
        assertNull(answers.get(2));
        controller.pause().stop().destroy();
        assertEquals(4, answers.size());
        assertNull(answers.get(3));
    }

    private static WebChromeClient.FileChooserParams chooserParams(String acceptType) {
        // Minimal parameters: open mode, one accept type, no capture and no intent of their own.
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{acceptType}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    // Job 11
    @Test
    public void backWalksHistoryThenOffersExitAndAlwaysWhileTheErrorShows() {
        launch();
        // With two history entries, back goes back once and shows no dialog.
        shadowWebView().pushEntryToHistory(ReferralManager.BASE_APP_URL);
        shadowWebView().pushEntryToHistory("https://app.example/lobby");
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowWebView().getGoBackInvocations());
        assertNull(ShadowDialog.getLatestDialog());

        shadowWebView().pushEntryToHistory("https://app.example/table");
        // While the error overlay shows, back skips history and offers exit even though history
        // exists.
        activity.findViewById(R.id.errorOverlay).setVisibility(View.VISIBLE);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowWebView().getGoBackInvocations());
        dialog(R.string.exit_dialog_title);
    }

    // Job 12
    @Test
    public void recreationRestoresWebViewWithoutReferralLookupOrSplash() {
        launch();
        shadowWebView().pushEntryToHistory(ReferralManager.BASE_APP_URL);
        Context context = RuntimeEnvironment.getApplication();
        ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("code", "WIN5555ZZ"));
        // Recreation restores the WebView state with no splash and the same URL, and the clipboard
        // code copied meanwhile is neither looked up nor saved.
        controller.recreate();
        bind(controller.get());
        assertEquals(View.GONE, visibility(R.id.splashOverlay));
        assertEquals(ReferralManager.BASE_APP_URL, webView.getUrl());
        assertNull(ReferralManager.getSavedReferralCode(activity));

        MainActivity before = activity;
        // A crashed renderer is reported as handled, and the activity is then recreated or
        // destroyed instead of reusing the WebView.
        assertTrue(client().onRenderProcessGone(webView, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        }));
        idle(0);
        assertTrue(before.isChangingConfigurations() || before.isDestroyed());
    }
}
