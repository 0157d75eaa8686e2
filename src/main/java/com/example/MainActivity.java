/*
 * Hosts a full-screen WebView that loads a launch URL built from a referral code, and manages
 * splash, progress and offline overlays around page loads. Download events, long-pressed images
 * and navigations to blob or data URLs all go through handleDownloadRequest, then a save dialog,
 * then either public Downloads or a document the user creates with ACTION_CREATE_DOCUMENT. Blob
 * URLs cannot be read natively, so fetchViaWebView runs a script in the page and BlobSaveBridge
 * resumes the chosen action from shared volatile fetch fields that are matched by a random token.
 * Only the latest fetch and the latest save-as request are tracked; a newer one replaces an older
 * one. The splash is dismissed once, by whichever comes first: page finish, 85% progress, a
 * main-frame error, or the ten-second timeout.
 */
package com.example;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.SystemBarStyle;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.snackbar.Snackbar;

import java.util.UUID;

/**
 * WebView container activity that loads the web app, resolves a referral code for the
 * launch URL and saves downloads, blob URLs and data URIs either to public Downloads or
 * to a location picked through the Storage Access Framework.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Sent both by the WebView and by the native download calls, so the server sees one agent
     * string for page loads and file fetches.
     */
    private static final String CUSTOM_USER_AGENT =
            "Mozilla/5.0 (Linux; Android 13) KodularArenaApp";

    /**
     * Fade length used by dismissSplashOverlay when it animates.
     */
    private static final long SPLASH_FADE_DURATION_MS = 260L;
    /**
     * Upper bound on splash time after the initial load starts; splashTimeoutRunnable then
     * dismisses it with the fade.
     */
    private static final long SPLASH_MAX_WAIT_MS = 10_000L;
    /**
     * How long resolveReferralAndLoad waits for window focus before loading with only the saved
     * referral code.
     */
    private static final long CLIPBOARD_FOCUS_FALLBACK_DELAY_MS = 450L;
    /**
     * Action codes stored in pendingFetchAction; they tell BlobSaveBridge what to do with bytes
     * fetched inside the page. SHOW_DIALOG is the default.
     */
    private static final int FETCH_ACTION_SHOW_DIALOG = 0;
    private static final int FETCH_ACTION_SAVE_DOWNLOADS = 1;
    private static final int FETCH_ACTION_SAVE_AS_PICKER = 2;
    /**
     * WRITE_TO_URI is only honoured when pendingFetchTargetUri is non-null; otherwise the bridge
     * falls through to the Downloads path.
     */
    private static final int FETCH_ACTION_WRITE_TO_URI = 3;

    /**
     * Main-thread handler used for the delayed referral fallback, the splash timeout, and moving
     * bridge callbacks back onto the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private View rootContainer;
    private SwipeRefreshLayout swipeRefreshLayout;
    private WebView webView;
    private LinearProgressIndicator pageProgressBar;
    private View splashOverlay;
    private View errorOverlay;
    private MaterialButton retryButton;

    /**
     * Callback handed over by onShowFileChooser; each held callback is answered exactly once, with
     * a result or null, and then cleared.
     */
    private ValueCallback<Uri[]> pendingFilePathCallback;

    /**
     * Request waiting for the create-document result. It is set in launchSaveAsPicker and read and
     * cleared in createDocumentLauncher, so only one save-as can be pending. It is handed on to
     * the new instance when the activity is recreated.
     */
    private PendingSaveRequest pendingSaveRequest;

    /**
     * Volatile because these fields are written on the main thread and read on the JavaScript
     * bridge thread. The token names the latest in-page fetch and is null when none is
     * outstanding.
     */
    private volatile String pendingFetchToken;
    private volatile int pendingFetchAction = FETCH_ACTION_SHOW_DIALOG;
    private volatile boolean pendingFetchIsImage = false;
    private volatile Uri pendingFetchTargetUri;

    /**
     * Guards dispatchInitialWebLoad so that only the first of the immediate, focus-driven or
     * fallback paths starts the load.
     */
    private boolean initialLoadDispatched = false;

    /**
     * Keeps the splash dismissal one-shot; it also decides whether page progress drives the
     * progress bar or the splash.
     */
    private boolean initialSplashDismissed = false;

    /**
     * Set by main-frame errors and cleared at page start, on refresh and on retry. It stops
     * onPageFinished from hiding the error overlay and stops progress from dismissing the splash.
     */
    private boolean hasMainFrameError = false;

    /**
     * Target for retry and refresh. It is replaced by the built launch URL and by every allowed
     * navigation or page start.
     */
    private String lastRequestedUrl = "https://portal.example/index.php?app=kodular";

    /**
     * Registered as a field initializer so registration happens before the activity starts.
     * OpenDocument yields one Uri, or null on cancel, and a null result is passed to the page as
     * null.
     */
    private final ActivityResultLauncher<String[]> fileChooserLauncher =
            registerForActivityResult(new ActivityResultContracts.OpenDocument(), uri -> {
                if (pendingFilePathCallback != null) {
                    Uri[] results = uri != null ? new Uri[]{uri} : null;
                    pendingFilePathCallback.onReceiveValue(results);
                    pendingFilePathCallback = null;
                }
            });

        /**
         * The pending request is taken and cleared before the result is checked, so a cancelled or
         * failed pick never leaves a stale request for a later pick.
         */
        private final ActivityResultLauncher<Intent> createDocumentLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                PendingSaveRequest request = pendingSaveRequest;
                pendingSaveRequest = null;

                if (request == null || result.getResultCode() != Activity.RESULT_OK) {
                    return;
                }

                Intent data = result.getData();
                Uri targetUri = data != null ? data.getData() : null;
                if (targetUri == null) {
                    return;
                }

                executeSaveToUserUri(request, targetUri);
            });

    /**
     * Runs only if window focus has not started the load within the delay; it uses the saved code
     * alone and does not read the clipboard.
     */
    private final Runnable clipboardFocusFallbackRunnable = () -> {
        if (!initialLoadDispatched) {
            dispatchInitialWebLoad(ReferralManager.getSavedReferralCode(this));
        }
    };

    /**
     * Splash safety net, removed by every dismissSplashOverlay call.
     */
    private final Runnable splashTimeoutRunnable = () -> dismissSplashOverlay(true);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The color is read before EdgeToEdge.enable so the system bars use the same dark
        // background, and enable is called before super.onCreate.
        int darkBgColor = ContextCompat.getColor(this, R.color.redclubs_bg_dark);
        EdgeToEdge.enable(
                this,
                SystemBarStyle.dark(darkBgColor),
                SystemBarStyle.dark(darkBgColor));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        pendingSaveRequest = (PendingSaveRequest) getLastCustomNonConfigurationInstance();

        // Setup order matters: views must be bound before insets, WebView, refresh and back
        // handling use them.
        configureSystemBars(darkBgColor);
        bindViews();
        applyWindowInsets();
        configureWebView();
        configureSwipeRefresh();
        configureBackNavigation();

        // restoreState returns null when the bundle holds no WebView state. On success the
        // restored page is shown at once, with no referral lookup and no splash fade.
        if (savedInstanceState != null && webView.restoreState(savedInstanceState) != null) {
            initialLoadDispatched = true;
            dismissSplashOverlay(false);
        } else {
            // Fresh start: find a referral code, then load the launch URL.
            resolveReferralAndLoad();
        }
    }

    private void configureSystemBars(int darkBgColor) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // Bar colors are set again here in addition to the EdgeToEdge styles.
        getWindow().setStatusBarColor(darkBgColor);
        getWindow().setNavigationBarColor(darkBgColor);

        WindowInsetsControllerCompat controller =
                new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        // false asks for light icons, which suit the dark bar background.
        controller.setAppearanceLightStatusBars(false);
        controller.setAppearanceLightNavigationBars(false);
    }

    private void bindViews() {
        rootContainer = findViewById(R.id.rootContainer);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        webView = findViewById(R.id.webView);
        pageProgressBar = findViewById(R.id.pageProgressBar);
        splashOverlay = findViewById(R.id.splashOverlay);
        errorOverlay = findViewById(R.id.errorOverlay);
        retryButton = findViewById(R.id.retryButton);

        retryButton.setOnClickListener(v -> retryLoad());
    }

    private void applyWindowInsets() {
        // Pads the root by the union of system bars, display cutout and keyboard insets, so
        // content and focused inputs stay visible above the IME. Returning CONSUMED stops children
        // from applying the same insets again.
        ViewCompat.setOnApplyWindowInsetsListener(rootContainer, (view, windowInsets) -> {
            Insets systemBars = windowInsets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                            | WindowInsetsCompat.Type.displayCutout()
                            | WindowInsetsCompat.Type.ime());
            view.setPadding(
                    systemBars.left,
                    systemBars.top,
                    systemBars.right,
                    systemBars.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
    }

    private void configureWebView() {
        webView.setBackgroundColor(ContextCompat.getColor(this, R.color.redclubs_bg_dark));

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // File access stays on, but file URLs may not read other files or other origins.
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Lets page scripts open windows without a user gesture.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setUserAgentString(CUSTOM_USER_AGENT);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are accepted for this WebView, for embedded content that relies on
        // them.
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        // The bridge name must match what the fetch script calls; onDestroy removes the interface
        // under the same name.
        webView.addJavascriptInterface(new BlobSaveBridge(), "RedClubsFileSaver");

        webView.setWebViewClient(new RedClubsWebViewClient());
        webView.setWebChromeClient(new RedClubsWebChromeClient());
        // The content length is ignored; the URL, disposition and MIME type feed the shared save
        // flow.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
                handleDownloadRequest(url, contentDisposition, mimeType, false));
        // Long-pressing an image offers to save it.
        webView.setOnLongClickListener(v -> {
            // The hit test describes the last touched element; for image types the extra holds the
            // image URL, which may be http(s), data or blob.
            WebView.HitTestResult hitTestResult = webView.getHitTestResult();
            int type = hitTestResult.getType();
            String extra = hitTestResult.getExtra();
            if ((type == WebView.HitTestResult.IMAGE_TYPE
                    || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)
                    && extra != null
                    && !extra.trim().isEmpty()) {
                // Returning true consumes the long press, so no default context action follows.
                handleDownloadRequest(extra, null, "image/*", true);
                return true;
            }
            return false;
        });
    }

    private void configureSwipeRefresh() {
        swipeRefreshLayout.setColorSchemeResources(R.color.redclubs_crimson);
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.redclubs_surface_dark);
        // Pull-to-refresh only starts when the page itself is scrolled to the top; any scroll
        // offset hands the gesture to the WebView.
        swipeRefreshLayout.setOnChildScrollUpCallback((parent, child) -> webView.getScrollY() > 0);
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // Offline: stop the spinner and show the error overlay instead of reloading.
            if (!isNetworkAvailable()) {
                swipeRefreshLayout.setRefreshing(false);
                showOfflineOverlay();
                return;
            }
            hasMainFrameError = false;
            // With no current URL, for example after the initial load failed, load the last
            // requested URL instead of reloading nothing.
            if (webView.getUrl() != null && !webView.getUrl().isEmpty()) {
                webView.reload();
            } else {
                webView.loadUrl(lastRequestedUrl);
            }
        });
    }

    private void configureBackNavigation() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // While the error overlay covers the page, Back goes straight to the exit dialog
                // instead of walking the hidden history.
                if (errorOverlay.getVisibility() == View.VISIBLE) {
                    showExitConfirmationDialog();
                    return;
                }
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    showExitConfirmationDialog();
                }
            }
        });
    }

    /**
     * Looks for a referral code in saved preferences, the Downloads folder and the
     * clipboard. If none is found yet, the load waits for window focus (when the
     * clipboard can be read) or for a short fallback delay.
     */
    private void resolveReferralAndLoad() {
        // Lookup order is saved preference, then the Downloads scan, then the clipboard. A code
        // found in the last two is saved, so later launches take the first branch.
        String savedReferralCode = ReferralManager.getSavedReferralCode(this);
        if (savedReferralCode != null) {
            dispatchInitialWebLoad(savedReferralCode);
            return;
        }

        String downloadsReferralCode = ReferralManager.scanDownloadsForReferralCode(this);
        if (downloadsReferralCode != null) {
            ReferralManager.saveReferralCode(this, downloadsReferralCode);
            dispatchInitialWebLoad(downloadsReferralCode);
            return;
        }

        String immediateClipboardCode = ReferralManager.checkClipboardForReferralCode(this);
        if (immediateClipboardCode != null) {
            ReferralManager.saveReferralCode(this, immediateClipboardCode);
            dispatchInitialWebLoad(immediateClipboardCode);
            return;
        }

        // No code yet. Either onWindowFocusChanged or this delayed fallback triggers the load,
        // whichever runs first.
        mainHandler.postDelayed(clipboardFocusFallbackRunnable, CLIPBOARD_FOCUS_FALLBACK_DELAY_MS);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs only for the first focus gain before the load starts. It cancels the fallback,
        // retries the clipboard now that the window is focused, and loads even when no code is
        // found.
        if (hasFocus && !initialLoadDispatched) {
            mainHandler.removeCallbacks(clipboardFocusFallbackRunnable);
            String effectiveCode = ReferralManager.getSavedReferralCode(this);
            if (effectiveCode == null) {
                String clipboardCode = ReferralManager.checkClipboardForReferralCode(this);
                if (clipboardCode != null) {
                    ReferralManager.saveReferralCode(this, clipboardCode);
                    effectiveCode = clipboardCode;
                }
            }
            dispatchInitialWebLoad(effectiveCode);
        }
    }

    /**
     * A null referral code is passed to buildLaunchUrl as it is.
     */
    private void dispatchInitialWebLoad(@Nullable String referralCode) {
        if (initialLoadDispatched) {
            return;
        }

        // The flag is set before the network check, so an offline start still counts as
        // dispatched; retry and refresh then reuse lastRequestedUrl.
        initialLoadDispatched = true;
        mainHandler.removeCallbacks(clipboardFocusFallbackRunnable);
        lastRequestedUrl = ReferralManager.buildLaunchUrl(referralCode);

        if (!isNetworkAvailable()) {
            dismissSplashOverlay(true);
            showOfflineOverlay();
            return;
        }

        hideOfflineOverlay();
        // The splash timeout is armed only when a load actually starts.
        mainHandler.postDelayed(splashTimeoutRunnable, SPLASH_MAX_WAIT_MS);
        webView.loadUrl(lastRequestedUrl);
    }

    private void retryLoad() {
        if (!isNetworkAvailable()) {
            Snackbar.make(rootContainer, R.string.offline_title, Snackbar.LENGTH_SHORT).show();
            return;
        }

        hasMainFrameError = false;
        hideOfflineOverlay();
        pageProgressBar.setVisibility(View.VISIBLE);
        // Shows immediate partial progress before the WebView reports any.
        pageProgressBar.setProgress(15);
        webView.loadUrl(lastRequestedUrl);
    }

    private void showOfflineOverlay() {
        errorOverlay.setVisibility(View.VISIBLE);
        pageProgressBar.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
    }

    private void hideOfflineOverlay() {
        errorOverlay.setVisibility(View.GONE);
    }

    /**
     * The timeout is removed before the one-shot check, so it cannot fire after any dismissal,
     * even a repeated one.
     */
    private void dismissSplashOverlay(boolean animate) {
        mainHandler.removeCallbacks(splashTimeoutRunnable);

        if (initialSplashDismissed) {
            return;
        }
        initialSplashDismissed = true;

        // The non-animated path hides the splash at once, as when state was restored.
        if (!animate) {
            splashOverlay.setVisibility(View.GONE);
            return;
        }

        // After fading, the overlay is set GONE and its alpha is put back to 1, so it would show
        // at full opacity if made visible again.
        splashOverlay.animate()
                .alpha(0f)
                .setDuration(SPLASH_FADE_DURATION_MS)
                .withEndAction(() -> {
                    splashOverlay.setVisibility(View.GONE);
                    splashOverlay.setAlpha(1f);
                })
                .start();
    }

    private void showExitConfirmationDialog() {
        new MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_RedClubs_AlertDialog)
                .setTitle(R.string.exit_dialog_title)
                .setMessage(R.string.exit_dialog_message)
                .setPositiveButton(R.string.action_exit, (dialog, which) -> finish())
                .setNegativeButton(R.string.action_cancel, (dialog, which) -> dialog.dismiss())
                .setCancelable(true)
                .show();
    }

    /**
     * True when the active network has the internet capability or uses any of the listed
     * transports. Validation is not checked, so Wi-Fi without working internet still counts as
     * available.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }

        Network activeNetwork = connectivityManager.getActiveNetwork();
        if (activeNetwork == null) {
            return false;
        }

        NetworkCapabilities capabilities =
                connectivityManager.getNetworkCapabilities(activeNetwork);
        // Example: a cellular network missing NET_CAPABILITY_INTERNET still returns true through
        // the TRANSPORT_CELLULAR check.
        return capabilities != null && (
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Writes in-memory cookies to persistent storage before the app may be stopped.
        CookieManager.getInstance().flush();
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return pendingSaveRequest;
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView history so onCreate can restore it after recreation.
        webView.saveState(outState);
    }

    @Override
    protected void onDestroy() {
        // Pending runnables are removed so they cannot touch a destroyed activity.
        mainHandler.removeCallbacks(clipboardFocusFallbackRunnable);
        mainHandler.removeCallbacks(splashTimeoutRunnable);
        // Answers an open file chooser with null so the page is not left waiting.
        if (pendingFilePathCallback != null) {
            pendingFilePathCallback.onReceiveValue(null);
            pendingFilePathCallback = null;
        }
        if (webView != null) {
            // Teardown order: detach from the view tree, drop the bridge, stop loading, swap out
            // both clients so late callbacks do not reach this activity, then destroy.
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }
            webView.removeJavascriptInterface("RedClubsFileSaver");
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(new WebViewClient());
            webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Routes a download request to the blob URL, data URI or web URL save flow,
     * ignoring empty URLs and rejecting unsupported schemes.
     */
    private void handleDownloadRequest(@Nullable String rawUrl,
                                       @Nullable String contentDisposition,
                                       @Nullable String mimeType,
                                       boolean imageContextMenuOrigin) {
        // Null or blank URLs are dropped silently; all other checks use the trimmed value.
        if (rawUrl == null || rawUrl.trim().isEmpty()) {
            return;
        }

        String url = rawUrl.trim();
        // Only allowed web URLs, data URIs and blob URLs get past this point; every other scheme
        // only shows a snackbar.
        if (!ExternalIntentHandler.isAllowedWebUrl(url)
                && !FileSaveManager.isDataUrl(url)
                && !FileSaveManager.isBlobUrl(url)) {
            Snackbar.make(rootContainer, R.string.file_save_unsupported, Snackbar.LENGTH_SHORT).show();
            return;
        }

        // The MIME type comes from the reported type, with the parsed file name or else the URL as
        // a hint.
        String parsedFileName = FileSaveManager.parseFileNameFromContentDisposition(contentDisposition);
        String resolvedMimeType = FileSaveManager.resolveConcreteMimeType(mimeType,
                parsedFileName != null ? parsedFileName : url);

        if (FileSaveManager.isBlobUrl(url)) {
            // Blob URLs are JavaScript-owned object URLs that cannot be fetched from
            // native Java code, so we must round-trip through the WebView bridge.
            String initialName = parsedFileName != null
                    ? parsedFileName
                    : (imageContextMenuOrigin ? "Vault_Image_" : "Vault_File_") + System.currentTimeMillis();
            // The name is sanitized against the resolved MIME type. Bytes are not known yet, so
            // the request carries no rawBytes.
            String sanitizedInlineName = FileSaveManager.sanitizeFileName(initialName, resolvedMimeType);
            PendingSaveRequest request = new PendingSaveRequest(url, sanitizedInlineName, resolvedMimeType, null);
            // SHOW_DIALOG makes the bridge open the save dialog once the page has returned the
            // bytes.
            fetchViaWebView(request, FETCH_ACTION_SHOW_DIALOG, imageContextMenuOrigin, null);
            return;
        }

        if (FileSaveManager.isDataUrl(url)) {
            // Data URIs are decoded now, and their bytes travel inside the request, so later steps
            // never decode again.
            FileSaveManager.DecodedData decoded = FileSaveManager.decodeDataUri(url);
            if (decoded == null) {
                Snackbar.make(rootContainer, R.string.file_save_failed, Snackbar.LENGTH_LONG).show();
                return;
            }
            // With no disposition name, the fallback is an image or file prefix plus the current
            // time in milliseconds.
            String inlineName = parsedFileName != null
                    ? parsedFileName
                    : (imageContextMenuOrigin ? "Vault_Image_" : "Vault_File_") + System.currentTimeMillis();
            String sanitizedInlineName = FileSaveManager.sanitizeFileName(inlineName, decoded.mimeType);
            PendingSaveRequest inlineRequest = new PendingSaveRequest(url, sanitizedInlineName, decoded.mimeType, decoded.bytes);
            showSaveFileDialog(inlineRequest, imageContextMenuOrigin);
            return;
        }

        // Re-derive the MIME type from the guessed file name, then replace a generic
        // extension so that it matches that MIME type.
        String guessedFileName = parsedFileName != null
            ? parsedFileName
            : URLUtil.guessFileName(url, contentDisposition, resolvedMimeType);
        resolvedMimeType = FileSaveManager.resolveConcreteMimeType(mimeType, guessedFileName);
        String sanitizedFileName = FileSaveManager.sanitizeFileName(
            FileSaveManager.replaceGenericExtensionIfNeeded(guessedFileName, resolvedMimeType),
            resolvedMimeType);
        PendingSaveRequest request = new PendingSaveRequest(url, sanitizedFileName, resolvedMimeType, null);
        showSaveFileDialog(request, imageContextMenuOrigin);
    }

    /** Asks whether to save to Downloads or to a location picked by the user. */
    private void showSaveFileDialog(PendingSaveRequest request, boolean imageSave) {
        // Skipped when the activity is going away, because the bridge can call this after a delay.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        // Long-pressed images get the image title; every other source gets the generic file title.
        int titleRes = imageSave ? R.string.save_image_dialog_title : R.string.save_file_dialog_title;

        new MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_RedClubs_AlertDialog)
                .setTitle(titleRes)
                .setMessage(getString(R.string.save_file_dialog_message, request.fileName))
                .setPositiveButton(R.string.action_save_downloads, (dialog, which) ->
                    saveToDownloadsOrFallback(request))
                .setNeutralButton(R.string.action_save_as, (dialog, which) ->
                        launchSaveAsPicker(request))
                .setNegativeButton(R.string.action_cancel, (dialog, which) -> dialog.dismiss())
                .setCancelable(true)
                .show();
    }

    /**
     * Saves the request to the public Downloads collection on Android 10+, and falls
     * back to the Save As picker on older versions or when saving bytes fails.
     */
    private void saveToDownloadsOrFallback(PendingSaveRequest request) {
        // In-memory bytes go to Downloads on API level Q and above; on older levels the Save As
        // picker is used. createDownloadsSaveCallback falls back to the picker on failure.
        if (request.rawBytes != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                FileSaveManager.saveBytesToPublicDownloadsAsync(
                        this,
                        request.rawBytes,
                        request.fileName,
                        request.mimeType,
                        createDownloadsSaveCallback(request));
            } else {
                launchSaveAsPicker(request);
            }
            return;
        }

        // A blob without bytes is fetched in the page first; the bridge re-enters this method with
        // the bytes through its default branch.
        if (FileSaveManager.isBlobUrl(request.url)) {
            fetchViaWebView(request, FETCH_ACTION_SAVE_DOWNLOADS, false, null);
            return;
        }

        // A data URI without bytes is decoded and re-entered with bytes, so the recursion ends in
        // the first branch.
        if (FileSaveManager.isDataUrl(request.url)) {
            FileSaveManager.DecodedData decoded = FileSaveManager.decodeDataUri(request.url);
            if (decoded == null) {
                Snackbar.make(rootContainer, R.string.file_save_failed, Snackbar.LENGTH_LONG).show();
                return;
            }
            String sanitizedInlineName = FileSaveManager.sanitizeFileName(request.fileName, decoded.mimeType);
            PendingSaveRequest inlineRequest = new PendingSaveRequest(request.url, sanitizedInlineName, decoded.mimeType, decoded.bytes);
            saveToDownloadsOrFallback(inlineRequest);
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Below Android 10, let the user pick the destination instead.
            launchSaveAsPicker(request);
            return;
        }

        Snackbar.make(rootContainer,
                getString(R.string.file_save_started, request.fileName),
                Snackbar.LENGTH_SHORT).show();
        // The current page URL is sent as referer, or a fixed portal address when the WebView is
        // gone.
        String referer = webView != null ? webView.getUrl() : "https://portal.example/index.php?app=kodular";
        FileSaveManager.downloadUrlToPublicDownloadsAsync(
            this,
            request.url,
            CUSTOM_USER_AGENT,
            referer,
            request.fileName,
            request.mimeType,
            new FileSaveManager.SaveCallback() {
            @Override public void onSuccess(String displayName) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                Snackbar.make(rootContainer,
                    getString(R.string.file_save_downloads_success, displayName),
                    Snackbar.LENGTH_LONG).show();
            }

            @Override public void onError(String message) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // If the native download fails, the same URL is fetched inside the page and the
                // bytes come back through the bridge to this method.
                fetchViaWebView(request, FETCH_ACTION_SAVE_DOWNLOADS, false, null);
            }
            });
    }

    private void launchSaveAsPicker(PendingSaveRequest request) {
        // Blob without bytes: fetch it in the page, and the bridge calls this method again with
        // the bytes.
        if (request.rawBytes == null && FileSaveManager.isBlobUrl(request.url)) {
            fetchViaWebView(request, FETCH_ACTION_SAVE_AS_PICKER, false, null);
            return;
        }

        // A data URI is decoded here so the chosen document can be written from memory.
        if (request.rawBytes == null && FileSaveManager.isDataUrl(request.url)) {
            FileSaveManager.DecodedData decoded = FileSaveManager.decodeDataUri(request.url);
            if (decoded == null) {
                Snackbar.make(rootContainer, R.string.file_save_failed, Snackbar.LENGTH_LONG).show();
                return;
            }
            String sanitizedInlineName = FileSaveManager.sanitizeFileName(request.fileName, decoded.mimeType);
            request = new PendingSaveRequest(request.url, sanitizedInlineName, decoded.mimeType, decoded.bytes);
        }

        // Give the document picker a concrete MIME type rather than a generic one.
        String safMimeType = FileSaveManager.resolveConcreteMimeType(request.mimeType, request.fileName);
        // Only one save-as request is kept; a new picker launch replaces an earlier one that has
        // not returned.
        pendingSaveRequest = new PendingSaveRequest(request.url, request.fileName, safMimeType, request.rawBytes);
        Intent createIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        createIntent.addCategory(Intent.CATEGORY_OPENABLE);
        createIntent.setType(safMimeType);
        createIntent.putExtra(Intent.EXTRA_TITLE, pendingSaveRequest.fileName);
        // Launch can throw, for example when no app handles ACTION_CREATE_DOCUMENT. The pending
        // request is then cleared and a failure is shown.
        try {
            createDocumentLauncher.launch(createIntent);
        } catch (Exception failure) {
            pendingSaveRequest = null;
            Snackbar.make(rootContainer, R.string.file_save_failed, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Writes the request into a document the user picked, from memory or by downloading the URL.
     */
    private void executeSaveToUserUri(PendingSaveRequest request, Uri targetUri) {
        Snackbar.make(rootContainer,
                getString(R.string.file_save_started, request.fileName),
                Snackbar.LENGTH_SHORT).show();

        FileSaveManager.SaveCallback saveCallback = new FileSaveManager.SaveCallback() {
            @Override public void onSuccess(String displayName) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                Snackbar.make(rootContainer,
                        getString(R.string.file_save_success, displayName),
                        Snackbar.LENGTH_LONG).show();
            }

            @Override public void onError(String message) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // A failed URL download into the chosen document is retried once through an
                // in-page fetch that targets the same Uri. Requests that already hold bytes, or
                // whose URL is not an allowed web URL, just report failure, so the retry cannot
                // loop.
                if (request.rawBytes == null && ExternalIntentHandler.isAllowedWebUrl(request.url)) {
                    fetchViaWebView(request, FETCH_ACTION_WRITE_TO_URI, false, targetUri);
                    return;
                }
                Snackbar.make(rootContainer, R.string.file_save_failed, Snackbar.LENGTH_LONG).show();
            }
        };

        // Write in-memory bytes directly, otherwise download the URL into the chosen document.
        if (request.rawBytes != null) {
            FileSaveManager.saveBytesToUriAsync(this, request.rawBytes, targetUri, request.fileName, saveCallback);
        } else {
            String referer = webView != null ? webView.getUrl() : "https://portal.example/index.php?app=kodular";
            FileSaveManager.downloadUrlToUriAsync(
                this,
                request.url,
                CUSTOM_USER_AGENT,
                referer,
                targetUri,
                request.fileName,
                saveCallback);
        }
    }

    private void fetchViaWebView(PendingSaveRequest request, int action, boolean imageOrigin,
                                 @Nullable Uri targetUri) {
        // A new token makes any earlier outstanding fetch obsolete, because its bridge reply will
        // no longer match.
        String token = UUID.randomUUID().toString();
        pendingFetchToken = token;
        pendingFetchAction = action;
        pendingFetchIsImage = imageOrigin;
        pendingFetchTargetUri = targetUri;
        // The fetch script carries the URL, token, name and type; the bridge reports back with the
        // same token.
        String script = FileSaveManager.buildWebViewFetchScript(request.url, token, request.fileName, request.mimeType);
        // The fetch runs inside the page; the result comes back through BlobSaveBridge
        // and is matched against the token.
        webView.evaluateJavascript(script, null);
    }

    /**
     * Used for in-memory saves to Downloads; any error opens the Save As picker with the same
     * request.
     */
    private FileSaveManager.SaveCallback createDownloadsSaveCallback(PendingSaveRequest fallbackRequest) {
        return new FileSaveManager.SaveCallback() {
            @Override public void onSuccess(String displayName) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                Snackbar.make(rootContainer,
                        getString(R.string.file_save_downloads_success, displayName),
                        Snackbar.LENGTH_LONG).show();
            }

            @Override public void onError(String message) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                launchSaveAsPicker(fallbackRequest);
            }
        };
    }

    private final class BlobSaveBridge {
        @JavascriptInterface
        public void onPayloadReady(String token, String dataUri, String reportedFileName, String reportedMimeType) {
            // A reply for an older or unknown token, or one arriving after the fetch was cleared,
            // is ignored.
            String expected = pendingFetchToken;
            if (expected == null || !expected.equals(token)) {
                return;
            }
            // Clearing the token first means a second reply with the same token is dropped.
            pendingFetchToken = null;
            int action = pendingFetchAction;
            boolean imageOrigin = pendingFetchIsImage;
            Uri pendingUri = pendingFetchTargetUri;
            pendingFetchTargetUri = null;

            // Decoding happens on the bridge thread, before posting, so a large payload is not
            // decoded on the UI thread.
            FileSaveManager.DecodedData decoded = FileSaveManager.decodeDataUri(dataUri);
            mainHandler.post(() -> {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (decoded == null) {
                    Snackbar.make(rootContainer, R.string.file_save_failed, Snackbar.LENGTH_LONG).show();
                    return;
                }

                // When the decoded payload only has a generic octet-stream type, fall back
                // to the MIME type and file name reported by the page.
                String resolvedMimeType = !FileSaveManager.DEFAULT_MIME_TYPE.equals(decoded.mimeType)
                    ? decoded.mimeType
                    : FileSaveManager.resolveConcreteMimeType(reportedMimeType, reportedFileName);

                // Falls back to a timestamped name when the page reports none; the extension is
                // then fixed to match the MIME type and the name sanitized.
                String resolvedFileName = reportedFileName != null ? reportedFileName : "Vault_" + System.currentTimeMillis();
                resolvedFileName = FileSaveManager.replaceGenericExtensionIfNeeded(resolvedFileName, resolvedMimeType);
                resolvedFileName = FileSaveManager.sanitizeFileName(resolvedFileName, resolvedMimeType);

                // The empty URL plus non-null bytes sends every later step down the in-memory
                // path, so no fetch is repeated.
                PendingSaveRequest inlineRequest = new PendingSaveRequest("", resolvedFileName, resolvedMimeType, decoded.bytes);
                // Example: a fetch started with WRITE_TO_URI but a null Uri reaches the final
                // branch and saves to Downloads.
                if (action == FETCH_ACTION_SHOW_DIALOG) {
                    showSaveFileDialog(inlineRequest, imageOrigin);
                } else if (action == FETCH_ACTION_SAVE_AS_PICKER) {
                    launchSaveAsPicker(inlineRequest);
                } else if (action == FETCH_ACTION_WRITE_TO_URI && pendingUri != null) {
                    executeSaveToUserUri(inlineRequest, pendingUri);
                } else {
                    saveToDownloadsOrFallback(inlineRequest);
                }
            });
        }

        @JavascriptInterface
        public void onPayloadError(String token, String reason) {
            // Same token check as onPayloadReady; only the failure snackbar is posted back to the
            // main thread.
            String expected = pendingFetchToken;
            if (expected == null || !expected.equals(token)) {
                return;
            }
            pendingFetchToken = null;
            pendingFetchTargetUri = null;
            mainHandler.post(() -> {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                Snackbar.make(rootContainer, R.string.file_save_failed, Snackbar.LENGTH_LONG).show();
            });
        }
    }

    /**
     * Routes navigations to external apps or the save flow, tracks the last allowed URL, and
     * drives overlays from page events.
     */
    private final class RedClubsWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri requestUri = request.getUrl();
            String url = requestUri != null ? requestUri.toString() : null;
            return handleUrlNavigation(url);
        }

        /**
         * Older signature, kept for platform versions that still call it; both forms share
         * handleUrlNavigation.
         */
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrlNavigation(url);
        }

        /**
         * Returning true stops the WebView from loading the URL. External app URLs are launched,
         * data and blob URLs go to saving, other disallowed URLs are blocked silently, and only
         * allowed web URLs load.
         */
        private boolean handleUrlNavigation(@Nullable String url) {
            if (url == null || url.trim().isEmpty()) {
                return false;
            }

            if (ExternalIntentHandler.isExternalAppUrl(url)) {
                boolean launched = ExternalIntentHandler.launchExternalUrl(MainActivity.this, url);
                if (!launched) {
                    Snackbar.make(rootContainer, R.string.error_no_external_app, Snackbar.LENGTH_LONG).show();
                }
                return true;
            }

            if (FileSaveManager.isDataUrl(url) || FileSaveManager.isBlobUrl(url)) {
                handleDownloadRequest(url, null, null, false);
                return true;
            }

            if (!ExternalIntentHandler.isAllowedWebUrl(url)) {
                return true;
            }

            // Recorded so retry and refresh return to the page the user was heading to.
            lastRequestedUrl = url;
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Each new page starts without an error; a later main-frame error sets the flag again.
            hasMainFrameError = false;
            if (url != null && ExternalIntentHandler.isAllowedWebUrl(url)) {
                lastRequestedUrl = url;
            }
            // While the splash is showing, the progress bar stays hidden.
            if (initialSplashDismissed) {
                pageProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Ends any pull-to-refresh spinner, whether or not the load succeeded.
            swipeRefreshLayout.setRefreshing(false);
            pageProgressBar.setVisibility(View.GONE);
            CookieManager.getInstance().flush();
            // The overlay is hidden and the blob retention script injected only after error-free
            // loads; after an error the offline overlay stays.
            if (!hasMainFrameError) {
                hideOfflineOverlay();
                view.evaluateJavascript(FileSaveManager.buildBlobRetentionShimScript(), null);
            }
            // The splash is dismissed even after an error, so the error overlay becomes visible.
            dismissSplashOverlay(true);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Only main-frame failures mark an error and show the overlay; failed subresources are
            // ignored.
            if (request != null && request.isForMainFrame()) {
                hasMainFrameError = true;
                dismissSplashOverlay(true);
                showOfflineOverlay();
            }
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The activity is recreated to get a fresh WebView, and true reports that the loss was
            // handled. When finishing or destroyed, the superclass result is returned instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && !isFinishing()
                    && !isDestroyed()) {
                recreate();
                return true;
            }
            return super.onRenderProcessGone(view, detail);
        }
    }

    private final class RedClubsWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // After the splash, progress drives the bar, which hides at 100. Before that, 85%
            // progress on an error-free load dismisses the splash early.
            if (initialSplashDismissed) {
                if (newProgress >= 100) {
                    pageProgressBar.setVisibility(View.GONE);
                } else {
                    pageProgressBar.setVisibility(View.VISIBLE);
                    pageProgressBar.setProgressCompat(newProgress, true);
                }
            } else if (newProgress >= 85 && !hasMainFrameError) {
                dismissSplashOverlay(true);
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView,
                                         ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            // An earlier chooser that never got a result is answered with null before being
            // replaced.
            if (pendingFilePathCallback != null) {
                pendingFilePathCallback.onReceiveValue(null);
            }

            pendingFilePathCallback = filePathCallback;
            String[] acceptTypes = fileChooserParams != null
                    ? fileChooserParams.getAcceptTypes()
                    : null;
            String[] mimeTypes = acceptTypes != null
                    && acceptTypes.length > 0
                    && acceptTypes[0] != null
                    && !acceptTypes[0].isEmpty()
                    ? acceptTypes
                    : new String[]{"*/*"};

            try {
                fileChooserLauncher.launch(mimeTypes);
                return true;
            } catch (Exception exception) {
                // If the picker cannot launch, the callback is dropped and false is returned, so
                // this chooser request is not handled here.
                pendingFilePathCallback = null;
                return false;
            }
        }
    }

    /** Immutable container describing a pending save operation. */
    private static final class PendingSaveRequest {
        final String url;
        final String fileName;
        final String mimeType;
        /**
         * Non-null when the content is already in memory; the url is then kept only for reference
         * and may be empty.
         */
        @Nullable final byte[] rawBytes;

        PendingSaveRequest(String url,
                           String fileName,
                           @Nullable String mimeType,
                           @Nullable byte[] rawBytes) {
            this.url = url;
            this.fileName = fileName;
            this.mimeType = mimeType;
            this.rawBytes = rawBytes;
        }
    }
}
