/*
 * Saves web content into user-visible storage on Android. It can download an http(s) URL with
 * manually checked redirects, decode a data: URI, or write bytes the caller supplies. Results go
 * either into the shared Downloads collection through MediaStore or into a Uri the caller picked.
 * Names and types pass through resolveConcreteMimeType, replaceGenericExtensionIfNeeded and
 * sanitizeFileName so the stored name and MIME agree. All I/O runs on one shared worker thread,
 * and outcomes reach SaveCallback through the main looper. Two builders return WebView scripts:
 * one delays blob URL revocation, the other fetches a URL in-page and returns it as a data URL
 * over a JS bridge.
 */
package com.example;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class FileSaveManager {

    private static final String TAG = "RedClubsFileSave";

    /**
     * Generic type used whenever a MIME type is missing, blank or unrecognised;
     * resolveConcreteMimeType treats it like a wildcard and tries to replace it with something
     * concrete.
     */
    public static final String DEFAULT_MIME_TYPE = "application/octet-stream";


    /**
     * Both timeouts apply per hop of openValidatedConnection, since each redirect opens a fresh
     * connection; the read timeout bounds each blocking read, not the whole transfer.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    /**
     * Cap on bytes streamed by copyWithLimit: 50 × 1024 × 1024 = 52,428,800 bytes. decodeDataUri
     * also compares the encoded payload's character count against it.
     */
    private static final long MAX_DOWNLOAD_BYTES = 50L * 1024 * 1024;
    /**
     * Cap on decoded data-URI bytes, 25 × 1024 × 1024 = 26,214,400; a larger decode result makes
     * decodeDataUri return null.
     */
    private static final int MAX_DATA_URI_BYTES = 25 * 1024 * 1024;

    /**
     * Matches any character other than ASCII letters, digits, dot, underscore, space and hyphen;
     * sanitizeFileName replaces each match with '_', so "résumé?.pdf" becomes "r_sum__.pdf".
     */
    private static final Pattern UNSAFE_FILENAME_CHARS =
            Pattern.compile("[^A-Za-z0-9._ -]");

    /**
     * Captures the value after filename= or filename*=, skipping an optional UTF-8'' prefix or
     * opening quote and stopping at a quote, semicolon or line break. For attachment;
     * filename="report.pdf" group 1 is report.pdf. find() takes the first match, so whichever form
     * appears first in the header wins.
     */
    private static final Pattern CONTENT_DISPOSITION_FILENAME =
            Pattern.compile("filename\\*?=(?:UTF-8''|\"?)([^\";\\r\\n]+)\"?", Pattern.CASE_INSENSITIVE);

    /**
     * One worker thread shared by every async method, so saves and downloads run one at a time in
     * submission order and a slow download delays everything queued after it. Nothing here shuts
     * it down.
     */
    private static final ExecutorService IO_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Only static members are used; instances are never created.
     */
    private FileSaveManager() {}

    /**
     * Every async method reports through postSuccess or postError, so both methods run on the main
     * thread.
     */
    public interface SaveCallback {

        /**
         * Receives the requested display name: the sanitized name for Downloads saves, or the
         * caller's displayName unchanged for Uri saves.
         */
        void onSuccess(String fileName);

        /**
         * Receives the exception message when there is one, otherwise a short fixed text such as
         * "Download failed".
         */
        void onError(String reason);
    }

    /**
     * Result of decodeDataUri: the raw payload bytes plus the MIME type resolved from the data URI
     * header.
     */
    public static final class DecodedData {
        public final byte[] bytes;
        public final String mimeType;

        /**
         * Keeps the array reference as given; no copy is made here.
         */
        public DecodedData(byte[] bytes, String mimeType) {
            this.bytes = bytes;
            this.mimeType = mimeType;
        }
    }

    /** Resolves wildcard/generic MIME from server into a concrete type (e.g. application/octet-stream + .jpg → image/jpeg). */
    public static String resolveConcreteMimeType(String serverMimeType, String suggestedFileName) {
        // Parameters after ';' are dropped first, so "application/octet-stream; charset=binary"
        // still counts as generic.
        String normalized = normalizeMimeType(serverMimeType);
        boolean needsFallback = normalized.contains("*")
                || DEFAULT_MIME_TYPE.equals(normalized);

        if (!needsFallback) {
            return normalized;
        }

        // Example: a generic type with "photo.JPG" yields extension "jpg" and returns image/jpeg.
        // A trailing dot, as in "photo.", fails the length check and skips the lookup.
        if (suggestedFileName != null && suggestedFileName.contains(".")) {
            int dot = suggestedFileName.lastIndexOf('.');
            if (dot >= 0 && dot < suggestedFileName.length() - 1) {
                String ext = suggestedFileName.substring(dot + 1).toLowerCase(Locale.US);
                String fromExt = inferMimeTypeFromExtension(ext);
                if (fromExt != null) {
                    return fromExt;
                }
            }
        }

        if (normalized.startsWith("image/")) return "image/png";
        if (normalized.startsWith("text/")) return "text/plain";
        return DEFAULT_MIME_TYPE;
    }

    public static String inferMimeTypeFromExtension(String extension) {
        // Null and blank input return null so callers can tell "unknown" from a real type.
        if (extension == null || extension.trim().isEmpty()) return null;
        // Common types are mapped directly; this table mirrors inferExtensionFromMimeType, with
        // both jpg and jpeg mapping to image/jpeg.
        switch (extension.trim().toLowerCase(Locale.US)) {
            case "png": return "image/png";
            case "jpg":
            case "jpeg": return "image/jpeg";
            case "webp": return "image/webp";
            case "gif": return "image/gif";
            case "svg": return "image/svg+xml";
            case "pdf": return "application/pdf";
            case "txt": return "text/plain";
            case "csv": return "text/csv";
            case "json": return "application/json";
            case "apk": return "application/vnd.android.package-archive";
            case "zip": return "application/zip";
            default:
                // Other extensions go to the platform MimeTypeMap, which returns null when it has
                // no entry; any exception also becomes null.
                try {
                    return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                } catch (Exception ignored) {
                    return null;
                }
        }
    }

    /**
     * Produces a filesystem-safe name (no path parts, "..", leading dots or unusual characters).
     */
    public static String sanitizeFileName(String rawName, String mimeType) {
        // Null becomes empty, which later falls through to the timestamp-based name.
        String name = rawName != null ? rawName.trim() : "";

        // Keeps only the text after the last forward or back slash, so "../../a/b.txt" becomes
        // "b.txt" and no directory part reaches MediaStore.
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        if (slash >= 0) {
            name = name.substring(slash + 1);
        }

        // Runs after the slash cut, so any ".." left in the base name, e.g. "a..b", becomes "a_b".
        name = name.replace("..", "_");

        name = UNSAFE_FILENAME_CHARS.matcher(name).replaceAll("_").trim();

        // Strips leading dots so the result is never a hidden name: ".env" becomes "env".
        while (name.startsWith(".")) {
            name = name.substring(1).trim();
        }

        // A name made only of dots, underscores, spaces or hyphens, e.g. "_-_", carries no content
        // and is replaced by a timestamp-based name; an extension is added to it below.
        if (name.isEmpty() || name.replaceAll("[._\\s-]+", "").isEmpty()) {
            name = "RedClubs_" + System.currentTimeMillis();
        }

        // Caps length at 100 characters. A dot within the last 10 characters is treated as an
        // extension and kept: a 120-character name ending ".pdf" keeps its first 96 characters
        // plus ".pdf". Otherwise the name is simply cut at 100.
        if (name.length() > 100) {
            int dot = name.lastIndexOf('.');
            if (dot > 0 && dot >= name.length() - 10) {
                String ext = name.substring(dot);
                name = name.substring(0, 100 - ext.length()) + ext;
            } else {
                name = name.substring(0, 100);
            }
        }

        // The type is resolved against the cleaned name, and only an extension-less name gets one
        // appended: "report" with application/pdf becomes "report.pdf". A name that already has an
        // extension keeps it, even if it disagrees with the type.
        String concreteMime = resolveConcreteMimeType(mimeType, name);
        if (!name.contains(".")) {
            String ext = inferExtensionFromMimeType(concreteMime);
            if (ext != null && !ext.isEmpty()) {
                name = name + "." + ext;
            }
        }

        return name;
    }

    public static String inferExtensionFromMimeType(String mimeType) {
        if (mimeType == null) return null;
        // Normalizing first lets "image/JPEG; q=1" reach the "image/jpeg" case.
        String clean = normalizeMimeType(mimeType);
        switch (clean) {
            case "image/png": return "png";
            case "image/jpeg": return "jpg";
            case "image/webp": return "webp";
            case "image/gif": return "gif";
            case "image/svg+xml": return "svg";
            case "application/pdf": return "pdf";
            case "text/plain": return "txt";
            case "text/csv": return "csv";
            case "application/json": return "json";
            case "application/vnd.android.package-archive": return "apk";
            case "application/zip": return "zip";
            default:
                // Wildcards never produce an extension. Unknown types go to MimeTypeMap, and a
                // null result or any exception means no extension, which callers treat as leaving
                // the name alone.
                if (clean.contains("*")) return null;
                try {
                    return MimeTypeMap.getSingleton().getExtensionFromMimeType(clean);
                } catch (Exception ignored) {
                    return null;
                }
        }
    }


    public static String normalizeMimeType(String mimeType) {
        // Lowercases and removes parameters: " Text/HTML; charset=UTF-8 " becomes "text/html".
        // Null, blank or an empty remainder falls back to the generic type, so this never returns
        // null.
        if (mimeType == null || mimeType.trim().isEmpty()) {
            return DEFAULT_MIME_TYPE;
        }
        String clean = mimeType.trim().toLowerCase(Locale.US);
        int semi = clean.indexOf(';');
        if (semi > 0) {
            clean = clean.substring(0, semi).trim();
        }
        return clean.isEmpty() ? DEFAULT_MIME_TYPE : clean;
    }

    public static String parseFileNameFromContentDisposition(String contentDisposition) {
        // Returns null when the header is absent or has no filename parameter.
        if (contentDisposition == null || contentDisposition.trim().isEmpty()) {
            return null;
        }
        Matcher matcher = CONTENT_DISPOSITION_FILENAME.matcher(contentDisposition);
        if (matcher.find()) {
            String extracted = matcher.group(1);
            if (extracted != null) {
                try {
                    // Both filename forms are percent-decoded as UTF-8, so "a%20b.pdf" yields "a
                    // b.pdf", and URLDecoder also turns '+' into a space. If decoding throws, e.g.
                    // on a stray '%', the trimmed raw value is returned instead.
                    return URLDecoder.decode(extracted.trim(), StandardCharsets.UTF_8.name());
                } catch (Exception ignored) {
                    return extracted.trim();
                }
            }
        }
        return null;
    }


    public static boolean isDataUrl(String url) {
        // Both scheme checks ignore case and surrounding whitespace, so " DATA:text/plain,x"
        // counts as a data URL.
        return url != null && url.trim().toLowerCase(Locale.US).startsWith("data:");
    }

    public static boolean isBlobUrl(String url) {
        return url != null && url.trim().toLowerCase(Locale.US).startsWith("blob:");
    }

    public static DecodedData decodeDataUri(String dataUrl) {
        // Every failure returns null with no reason; callers only learn that decoding did not
        // succeed.
        if (!isDataUrl(dataUrl)) return null;

        String trimmed = dataUrl.trim();
        int comma = trimmed.indexOf(',');
        // The header starts after "data:" (5 characters), so the first comma must sit at index 5
        // or later; "data:,Hi" has it at exactly 5, with an empty header.
        if (comma < 5) return null;

        String meta = trimmed.substring(5, comma);
        String payload = trimmed.substring(comma + 1);

        // Rejects oversized input by character count before any decoding work is done.
        if (payload.length() > MAX_DOWNLOAD_BYTES) {
            return null;
        }

        // Only a ";base64" suffix on the header selects Base64; "image/png;base64" leaves MIME
        // part "image/png".
        boolean isBase64 = meta.toLowerCase(Locale.US).endsWith(";base64");
        String mimePart = isBase64
                ? meta.substring(0, meta.length() - ";base64".length())
                : meta;
        // An empty header means text/plain. No file name is passed, so a wildcard type here
        // resolves only by its family.
        String mimeType = resolveConcreteMimeType(
                mimePart.isEmpty() ? "text/plain" : mimePart,
                null
        );

        try {
            byte[] bytes;
            if (isBase64) {
                // URLDecoder turns '+' into spaces — keep it as part of the Base64 alphabet.
                String b64 = payload;
                // Only payloads containing '%' are percent-decoded; plain Base64 text is left as
                // it is.
                if (b64.contains("%")) {
                    b64 = URLDecoder.decode(b64.replace("+", "%2B"), StandardCharsets.UTF_8.name());
                }
                // Whitespace and line breaks are removed before decoding. Malformed Base64 makes
                // Base64.decode throw, and the catch below turns that into null.
                b64 = b64.replaceAll("\\s+", "");
                bytes = Base64.decode(b64, Base64.DEFAULT);
            } else {
                // Non-Base64 payloads are percent-decoded and stored as UTF-8 bytes:
                // "data:,Hello%20World" gives the 11 bytes of "Hello World". Here '+' also becomes
                // a space.
                String decoded = URLDecoder.decode(payload, StandardCharsets.UTF_8.name());
                bytes = decoded.getBytes(StandardCharsets.UTF_8);
            }

            // An empty result counts as failure, and the decoded size is bounded by
            // MAX_DATA_URI_BYTES.
            if (bytes == null || bytes.length == 0 || bytes.length > MAX_DATA_URI_BYTES) {
                return null;
            }
            return new DecodedData(bytes, mimeType);
        } catch (Exception e) {
            Log.e(TAG, "Failed to decode data URI", e);
            return null;
        }
    }


    public static void downloadUrlToPublicDownloadsAsync(
            Context context,
            String urlString,
            String userAgent,
            String referer,
            String fallbackFileName,
            String fallbackMimeType,
            SaveCallback callback
    ) {
        // Below Android 10 this class has no MediaStore Downloads path. Both early checks post an
        // error and return before anything is queued.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            postError(callback, "Use Save As on Android 9 and below.");
            return;
        }

        // The URL must pass ExternalIntentHandler.isAllowedWebUrl here, and again at every
        // redirect hop inside openValidatedConnection.
        if (!ExternalIntentHandler.isAllowedWebUrl(urlString)) {
            postError(callback, "Unsupported URL scheme.");
            return;
        }

        // The queued task holds only the application context, not the context passed in.
        Context appContext = context.getApplicationContext();
        IO_EXECUTOR.execute(() -> {
            ContentResolver resolver = appContext.getContentResolver();
            Uri itemUri = null;
            HttpURLConnection connection = null;

            try {
                connection = openValidatedConnection(urlString, userAgent, referer);
                // Headers come from the final 2xx response, after all redirects have been
                // validated.
                String serverMime = connection.getContentType();
                String disposition = connection.getHeaderField("Content-Disposition");
                String serverFileName = parseFileNameFromContentDisposition(disposition);

                // A Content-Disposition name beats the caller's fallback name; likewise the
                // server's Content-Type beats the fallback type whenever the header is present.
                String suggestedName = (serverFileName != null && !serverFileName.isEmpty())
                        ? serverFileName
                        : fallbackFileName;

                String mimeType = (serverMime != null && !serverMime.trim().isEmpty())
                        ? resolveConcreteMimeType(serverMime, suggestedName)
                        : resolveConcreteMimeType(fallbackMimeType, suggestedName);

                // The extension is corrected before sanitizing, so "file.bin" served as image/png
                // is stored as "file.png".
                String displayName = sanitizeFileName(
                        replaceGenericExtensionIfNeeded(suggestedName, mimeType),
                        mimeType
                );

                // The pending entry is inserted before any body bytes are read, so the body
                // streams straight into it. From here on, any failure must delete it.
                itemUri = createMediaStoreDownloadEntry(resolver, displayName, mimeType);

                if (itemUri == null) {
                    throw new IOException("Could not create entry in Downloads.");
                }

                // Try-with-resources closes the output before the entry is marked complete below.
                // The item therefore stops being pending only after every byte has been written
                // and flushed.
                try (InputStream in = new BufferedInputStream(connection.getInputStream());
                     OutputStream out = resolver.openOutputStream(itemUri)) {
                    if (out == null) {
                        throw new IOException("Unable to open Downloads output stream.");
                    }
                    copyWithLimit(in, out, MAX_DOWNLOAD_BYTES);
                }

                markMediaStorePendingComplete(resolver, itemUri);
                postSuccess(callback, displayName);
            } catch (Exception e) {
                Log.e(TAG, "downloadUrlToPublicDownloadsAsync failed for " + urlString, e);
                // Removes a partly written or empty pending entry; it does nothing if the entry
                // was never created.
                deleteQuietly(resolver, itemUri);
                postError(callback, e.getMessage() != null ? e.getMessage() : "Download failed");
            } finally {
                // Runs on every path, after the body stream has already been closed.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    public static void saveBytesToPublicDownloadsAsync(
            Context context,
            byte[] data,
            String suggestedName,
            String mimeType,
            SaveCallback callback
    ) {
        Context appContext = context.getApplicationContext();
        // Name and type are worked out on the calling thread, before the task is queued.
        String concreteMime = resolveConcreteMimeType(mimeType, suggestedName);
        String displayName = sanitizeFileName(
                replaceGenericExtensionIfNeeded(suggestedName, concreteMime),
                concreteMime
        );

        IO_EXECUTOR.execute(() -> {
            // Unlike the URL variant, this version check runs on the worker thread, so its error
            // arrives only after earlier queued work finishes.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                postError(callback, "Use Save As on Android 9 and below.");
                return;
            }

            ContentResolver resolver = appContext.getContentResolver();
            Uri itemUri = null;
            try {
                itemUri = createMediaStoreDownloadEntry(resolver, displayName, concreteMime);
                // A null insert result is reported directly without throwing; nothing exists to
                // delete in that case.
                if (itemUri == null) {
                    postError(callback, "Could not create file in Downloads.");
                    return;
                }
                try (OutputStream out = resolver.openOutputStream(itemUri)) {
                    if (out == null) {
                        throw new IOException("Unable to open destination stream.");
                    }
                    // The whole array is written in one call; no size cap applies to
                    // caller-supplied bytes.
                    out.write(data);
                    out.flush();
                }
                markMediaStorePendingComplete(resolver, itemUri);
                postSuccess(callback, displayName);
            } catch (Exception e) {
                Log.e(TAG, "saveBytesToPublicDownloadsAsync failed", e);
                deleteQuietly(resolver, itemUri);
                postError(callback, e.getMessage() != null ? e.getMessage() : "Write failed");
            }
        });
    }

    // ========================================================================
    // Save As (write to a caller-chosen Uri)
    // ========================================================================

    public static void saveBytesToUriAsync(
            Context context,
            byte[] data,
            Uri destinationUri,
            String displayName,
            SaveCallback callback
    ) {
        // Writes to the given Uri as it stands: no MediaStore entry, no pending flag and no
        // renaming. displayName is only echoed back to the callback.
        Context appContext = context.getApplicationContext();
        IO_EXECUTOR.execute(() -> {
            try {
                try (OutputStream out = appContext.getContentResolver().openOutputStream(destinationUri)) {
                    // A null stream from the resolver is reported as an error without throwing.
                    if (out == null) {
                        postError(callback, "Unable to open selected file.");
                        return;
                    }
                    out.write(data);
                    out.flush();
                    postSuccess(callback, displayName);
                }
            } catch (Exception e) {
                Log.e(TAG, "saveBytesToUriAsync failed", e);
                postError(callback, e.getMessage() != null ? e.getMessage() : "Write failed");
            }
        });
    }

    public static void downloadUrlToUriAsync(
            Context context,
            String urlString,
            String userAgent,
            String referer,
            Uri destinationUri,
            String displayName,
            SaveCallback callback
    ) {
        // The URL is checked up front as in the Downloads variant. There is no Android-version
        // check, since no MediaStore insert is needed.
        if (!ExternalIntentHandler.isAllowedWebUrl(urlString)) {
            postError(callback, "Unsupported URL scheme.");
            return;
        }

        Context appContext = context.getApplicationContext();
        IO_EXECUTOR.execute(() -> {
            HttpURLConnection connection = null;
            try {
                // Uses the same redirect-validated connection and 50 MiB cap as the Downloads
                // download, but writes to the caller's Uri.
                connection = openValidatedConnection(urlString, userAgent, referer);
                try (InputStream in = new BufferedInputStream(connection.getInputStream());
                     OutputStream out = appContext.getContentResolver().openOutputStream(destinationUri)) {
                    if (out == null) {
                        postError(callback, "Unable to open selected file.");
                        return;
                    }
                    copyWithLimit(in, out, MAX_DOWNLOAD_BYTES);
                }
                // Posted only after both streams have been closed.
                postSuccess(callback, displayName);
            } catch (Exception e) {
                Log.e(TAG, "downloadUrlToUriAsync failed for " + urlString, e);
                postError(callback, e.getMessage() != null ? e.getMessage() : "Download failed");
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    // ========================================================================
    // WebView integration scripts
    // ========================================================================

    /**
     * Delays URL.revokeObjectURL by 15 seconds so blob: URLs stay readable a little longer.
     */
    public static String buildBlobRetentionShimScript() {
        // The window flag makes repeated injection a no-op, so revokeObjectURL is wrapped only
        // once per page. The original is bound to window.URL so it still runs with the right
        // receiver, and errors from the delayed call are swallowed.
        return "(function(){"
                + "if(window.__redclubsBlobShimApplied){return;}"
                + "window.__redclubsBlobShimApplied=true;"
                + "if(window.URL&&typeof window.URL.revokeObjectURL==='function'){"
                + "var origRevoke=window.URL.revokeObjectURL.bind(window.URL);"
                + "window.URL.revokeObjectURL=function(u){setTimeout(function(){try{origRevoke(u);}catch(e){}},15000);};"
                + "}"
                + "})();";
    }

    /**
     * Injected JS: fetches the URL inside the WebView (with its credentials) and posts the
     * result as a data URL back through the RedClubsFileSaver JS bridge.
     */
    public static String buildWebViewFetchScript(
            String urlString,
            String requestId,
            String fallbackFileName,
            String fallbackMimeType
    ) {
        // Each Java value is embedded with JSONObject.quote, which escapes quotes and backslashes
        // so it stays inside its string literal. The request id is echoed to both bridge callbacks
        // so the native side can match results to requests. A non-2xx response rejects with text
        // like "Error: HTTP 404". The reported type prefers the blob's own type, then the
        // Content-Type header, then the fallback. Nothing is sent if the bridge object is absent.
        return "(function(){"
                + "var url=" + JSONObject.quote(urlString) + ";"
                + "var token=" + JSONObject.quote(requestId) + ";"
                + "var fileName=" + JSONObject.quote(fallbackFileName) + ";"
                + "var fallbackMime=" + JSONObject.quote(fallbackMimeType) + ";"
                + "fetch(url,{credentials:'include'})"
                + ".then(function(r){if(!r.ok){throw new Error('HTTP '+r.status);}"
                + "var ct=r.headers.get('content-type')||fallbackMime;"
                + "return r.blob().then(function(b){return {blob:b,ct:ct};});})"
                + ".then(function(res){var reader=new FileReader();"
                + "reader.onloadend=function(){if(window.RedClubsFileSaver){"
                + "window.RedClubsFileSaver.onPayloadReady(token,String(reader.result||''),fileName,res.blob.type||res.ct||fallbackMime);"
                + "}};"
                + "reader.onerror=function(){if(window.RedClubsFileSaver){"
                + "window.RedClubsFileSaver.onPayloadError(token,'Read failed');"
                + "}};"
                + "reader.readAsDataURL(res.blob);"
                + "}).catch(function(err){if(window.RedClubsFileSaver){"
                + "window.RedClubsFileSaver.onPayloadError(token,String(err||'Fetch failed'));"
                + "}});"
                + "})();";
    }

    private static HttpURLConnection openValidatedConnection(
            String urlString,
            String userAgent,
            String referer
    ) throws IOException {
        String targetUrl = urlString;
        HttpURLConnection connection = null;
        int redirectCount = 0;

        // Each pass makes one hop. A target that fails isAllowedWebUrl, including a redirect to
        // another scheme, ends the loop and throws "Unsupported URL scheme."
        while (ExternalIntentHandler.isAllowedWebUrl(targetUrl)) {
            URL url = new URL(targetUrl);
            connection = (HttpURLConnection) url.openConnection();
            // Automatic redirects are off so each Location can be checked and given its own
            // cookies before it is requested.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", userAgent);
            if (referer != null && !referer.trim().isEmpty()) {
                connection.setRequestProperty("Referer", referer);
            }

            // Include the WebView's cookies for each hop, since redirects are followed manually.
            String hopCookies = CookieManager.getInstance().getCookie(targetUrl);
            if (hopCookies != null && !hopCookies.isEmpty()) {
                connection.setRequestProperty("Cookie", hopCookies);
            }

            // getResponseCode sends the request and blocks for up to the configured timeouts.
            int status = connection.getResponseCode();
            // 301, 302, 303, 307 and 308 count as redirects; any other status is final.
            boolean isRedirect = status == HttpURLConnection.HTTP_MOVED_PERM
                    || status == HttpURLConnection.HTTP_MOVED_TEMP
                    || status == HttpURLConnection.HTTP_SEE_OTHER
                    || status == 307
                    || status == 308;

            if (!isRedirect) {
                // A 2xx connection is returned still open; the caller reads its body and must
                // disconnect it.
                if (status >= 200 && status < 300) {
                    return connection;
                }
                connection.disconnect();
                throw new IOException("HTTP error " + status);
            }

            String location = connection.getHeaderField("Location");
            connection.disconnect();
            // redirectCount is checked before it is incremented, so up to five redirects are
            // followed and the sixth throws; a missing Location raises the same error.
            if (location == null || location.trim().isEmpty() || redirectCount >= 5) {
                throw new IOException("Too many redirects.");
            }
            // Relative Locations resolve against the current URL, so a path like "/files/a.pdf"
            // keeps the current scheme and host.
            targetUrl = new URL(url, location).toString();
            redirectCount++;
        }

        throw new IOException("Unsupported URL scheme.");
    }

    // ========================================================================
    // Internals
    // ========================================================================

    private static Uri createMediaStoreDownloadEntry(
            ContentResolver resolver,
            String displayName,
            String mimeType
    ) {
        // Below Android 10 this returns null, which every caller treats as failure.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null;

        ContentValues values = new ContentValues();
        values.put(MediaStore.Downloads.DISPLAY_NAME, displayName);
        values.put(MediaStore.Downloads.MIME_TYPE, mimeType);
        values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
        // IS_PENDING set to 1 keeps the item hidden from other apps until
        // markMediaStorePendingComplete clears it.
        values.put(MediaStore.Downloads.IS_PENDING, 1);

        try {
            // If the insert throws IllegalArgumentException, it is retried once with the generic
            // type; a second exception propagates to the caller's catch.
            return resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        } catch (IllegalArgumentException e) {
            values.put(MediaStore.Downloads.MIME_TYPE, DEFAULT_MIME_TYPE);
            return resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        }
    }

    private static void markMediaStorePendingComplete(ContentResolver resolver, Uri itemUri) {
        // Must run after the output stream is closed; setting IS_PENDING to 0 makes the finished
        // file visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues completeValues = new ContentValues();
            completeValues.put(MediaStore.Downloads.IS_PENDING, 0);
            resolver.update(itemUri, completeValues, null, null);
        }
    }

    private static void deleteQuietly(ContentResolver resolver, Uri uri) {
        // Null means nothing was created. Delete errors are ignored so cleanup never replaces the
        // failure being reported.
        if (uri == null) return;
        try {
            resolver.delete(uri, null, null);
        } catch (Exception ignored) {
        }
    }

    private static void copyWithLimit(InputStream in, OutputStream out, long maxBytes) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            total += read;
            // The total is checked before each write, so at most maxBytes reach the output. With
            // the 52,428,800-byte cap, a body of exactly that size succeeds and one more byte
            // throws, leaving the earlier chunks already written.
            if (total > maxBytes) {
                throw new IOException("File exceeds maximum allowed size.");
            }
            out.write(buffer, 0, read);
        }
        out.flush();
    }

    static String replaceGenericExtensionIfNeeded(String fileName, String concreteMime) {
        // A null name is returned as it is; sanitizeFileName then gives it a timestamp name.
        if (fileName == null) return null;
        String lower = fileName.toLowerCase(Locale.US);
        String expectedExt = inferExtensionFromMimeType(concreteMime);
        // If the type has no known extension, the name is returned unchanged.
        if (expectedExt == null || expectedExt.isEmpty()) {
            return fileName;
        }

        // Server mislabeling — swap a .bin/.php/.htm/.html extension for the one matching the MIME type.
        if (lower.endsWith(".bin") || lower.endsWith(".php") || lower.endsWith(".htm") || lower.endsWith(".html")) {
            int dot = fileName.lastIndexOf('.');
            // dot > 0 leaves a bare ".html" untouched, while "download.php" with image/png becomes
            // "download.png".
            if (dot > 0) {
                return fileName.substring(0, dot) + "." + expectedExt;
            }
        }
        return fileName;
    }

    private static void postSuccess(SaveCallback callback, String fileName) {
        // Each call creates a main-looper Handler and posts to it, so the callback runs later on
        // the UI thread, even when the caller is already on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(fileName));
    }

    private static void postError(SaveCallback callback, String reason) {
        // Delivered the same way as postSuccess, so errors from the synchronous checks in the
        // download methods also arrive asynchronously.
        new Handler(Looper.getMainLooper()).post(() -> callback.onError(reason));
    }
}
