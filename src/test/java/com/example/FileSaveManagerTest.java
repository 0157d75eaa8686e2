/*
 * Calls FileSaveManager's static helpers directly with concrete inputs and expected outputs:
 * file-name sanitizing, MIME type and extension reconciliation, Content-Disposition parsing and
 * data: URI decoding. The last two tests run downloadUrlToUriAsync against a local HttpServer on a
 * free loopback port. startServer builds the routes, and download registers a fake output document
 * with the shadow content resolver, then polls until the callback fills in the outcome. The server
 * field is shared with stopServer, which runs after every test so no port or server thread
 * outlives it.
 */
package com.example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** The naming, typing, decoding and download rules that saving rests on. */
@RunWith(RobolectricTestRunner.class)
public class FileSaveManagerTest {
    /**
     * Set only by startServer, so it stays null in the tests that never download; stopServer
     * checks for that.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void fileNamesAreStrippedOfPathsAndUnsafeCharacters() {
        // Everything up to the last slash or backslash is dropped, so traversal paths and drive
        // paths leave only the final segment.
        assertEquals("b.txt", FileSaveManager.sanitizeFileName("../../a/b.txt", "text/plain"));
        assertEquals("c.pdf", FileSaveManager.sanitizeFileName("C:\\dir\\c.pdf", null));
        // A run of dots inside the name becomes a single underscore, so no '..' survives.
        assertEquals("a_b.zip", FileSaveManager.sanitizeFileName("a..b.zip", null));
        // Each non-ASCII letter and each '?' become an underscore, and the extension is kept: two
        // 'é' and one '?' give r_sum__.pdf.
        assertEquals("r_sum__.pdf", FileSaveManager.sanitizeFileName("résumé?.pdf", null));
        // The leading dot is removed, and because no extension is then left, one is taken from the
        // MIME type: '.env' with text/plain gives env.txt.
        assertEquals("env.txt", FileSaveManager.sanitizeFileName(".env", "text/plain"));
        // Surrounding spaces are trimmed before the extension for the type is appended.
        assertEquals("report.pdf", FileSaveManager.sanitizeFileName(" report ", "application/pdf"));
        // An existing extension is kept even when it disagrees with the MIME type.
        assertEquals("photo.png", FileSaveManager.sanitizeFileName("photo.png", "image/jpeg"));
        // A name with no letters or digits is replaced by a generated one: a fixed prefix, digits,
        // and the extension for the type.
        assertTrue(FileSaveManager.sanitizeFileName("_-_", "image/jpeg").matches("RedClubs_\\d+\\.jpg"));
        // The length is capped at 100 by cutting the stem, not the extension: 120 x plus '.pdf'
        // becomes 96 x plus '.pdf'.
        String longName = FileSaveManager.sanitizeFileName("x".repeat(120) + ".pdf", null);
        assertEquals(100, longName.length());
        assertTrue(longName.endsWith("x.pdf"));
        // An unknown type adds no extension, so 130 y are cut to the first 100.
        assertEquals("y".repeat(100), FileSaveManager.sanitizeFileName("y".repeat(130), "application/x-unknown"));
    }

    @Test
    public void genericTypesAndExtensionsAreMadeToAgree() {
        assertEquals("image/jpeg", FileSaveManager.resolveConcreteMimeType("application/octet-stream; x=1", "p.JPG"));
        assertEquals("application/pdf", FileSaveManager.resolveConcreteMimeType("*/*", "a.pdf"));
        // A concrete declared type wins over the extension and is lower-cased with its parameters
        // removed.
        assertEquals("text/html", FileSaveManager.resolveConcreteMimeType(" Text/HTML; charset=UTF-8", "a.png"));
        assertEquals("image/png", FileSaveManager.resolveConcreteMimeType("image/*", "photo."));
        assertEquals("text/plain", FileSaveManager.resolveConcreteMimeType("text/*", null));
        assertEquals(FileSaveManager.DEFAULT_MIME_TYPE, FileSaveManager.resolveConcreteMimeType(null, "noext"));
        // image/jpeg maps to jpg, not jpeg, and a wildcard type has no extension, so null comes
        // back.
        assertEquals("jpg", FileSaveManager.inferExtensionFromMimeType("image/JPEG; q=1"));
        assertNull(FileSaveManager.inferExtensionFromMimeType("image/*"));
        // Script and .bin extensions, in any case, are swapped for the extension of the type, but
        // a name that is only an extension, or a real extension that disagrees, is left alone.
        assertEquals("download.png", FileSaveManager.replaceGenericExtensionIfNeeded("download.php", "image/png"));
        assertEquals("file.pdf", FileSaveManager.replaceGenericExtensionIfNeeded("file.BIN", "application/pdf"));
        assertEquals(".html", FileSaveManager.replaceGenericExtensionIfNeeded(".html", "image/png"));
        assertEquals("a.jpg", FileSaveManager.replaceGenericExtensionIfNeeded("a.jpg", "image/png"));
        // A null name passes through unchanged, and sanitizing then builds the generated name with
        // .png.
        assertTrue(FileSaveManager.sanitizeFileName(FileSaveManager.replaceGenericExtensionIfNeeded(null, "image/png"),
                "image/png").matches("RedClubs_\\d+\\.png"));
    }

    @Test
    public void contentDispositionGivesTheDecodedFileName() {
        // Both the quoted filename form and the filename* form are read, the latter
        // percent-decoded after its charset prefix; the parameter name matches in any case and
        // later parameters are ignored.
        assertEquals("report.pdf", FileSaveManager.parseFileNameFromContentDisposition("attachment; filename=\"report.pdf\""));
        assertEquals("a b.pdf", FileSaveManager.parseFileNameFromContentDisposition("attachment; filename*=UTF-8''a%20b.pdf"));
        assertEquals("x.zip", FileSaveManager.parseFileNameFromContentDisposition("inline;FILENAME=x.zip; size=3"));
        // A plain filename is not percent-decoded, so a literal '%' survives.
        assertEquals("100%.txt", FileSaveManager.parseFileNameFromContentDisposition("attachment; filename=\"100%.txt\""));
        // A header without any filename parameter, or no header at all, gives null.
        assertNull(FileSaveManager.parseFileNameFromContentDisposition("attachment"));
        assertNull(FileSaveManager.parseFileNameFromContentDisposition(null));
    }

    @Test
    public void dataUrisDecodeFromBase64OrPercentEncoding() {
        // The scheme matches in any case, surrounding spaces are trimmed, and the newline inside
        // the base64 payload is skipped.
        FileSaveManager.DecodedData png = FileSaveManager.decodeDataUri(" DATA:image/png;base64,iVBO\nRw0K ");
        assertEquals("image/png", png.mimeType);
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n'}, png.bytes);
        // An empty media type defaults to text/plain. The payload is percent-decoded before
        // base64, so '%2F' becomes '/' while '+' stays a base64 digit: '++//' decodes to 0xFB 0xEF
        // 0xFF.
        FileSaveManager.DecodedData plus = FileSaveManager.decodeDataUri("data:;base64,++%2F%2F");
        assertEquals("text/plain", plus.mimeType);
        assertArrayEquals(new byte[]{(byte) 0xFB, (byte) 0xEF, (byte) 0xFF}, plus.bytes);
        // Without ;base64 the payload is percent-decoded as text, and '+' becomes a space.
        assertEquals("Hello World", new String(FileSaveManager.decodeDataUri("data:,Hello%20World").bytes, StandardCharsets.UTF_8));
        assertEquals("a b", new String(FileSaveManager.decodeDataUri("data:text/csv,a+b").bytes, StandardCharsets.UTF_8));
        // Invalid base64, an empty payload, a missing comma and a non-data URL all give null
        // rather than empty bytes.
        assertNull(FileSaveManager.decodeDataUri("data:text/plain;base64,@@@"));
        assertNull(FileSaveManager.decodeDataUri("data:text/plain,"));
        assertNull(FileSaveManager.decodeDataUri("data:text/plain"));
        assertNull(FileSaveManager.decodeDataUri("https://app.example/a.png"));
    }

    @Test
    public void downloadsFollowFiveRedirectsAtMostAndOnlyToWebUrls() throws Exception {
        // /hop/5 takes five redirects before reaching /body and is accepted, while /hop/6 needs a
        // sixth and is refused. A redirect to ftp: is rejected by its scheme, and a 404 is
        // reported with its status.
        String base = startServer(6, 10);
        assertEquals("saved", download(base + "/hop/5"));
        assertEquals("Too many redirects.", download(base + "/hop/6"));
        assertEquals("Unsupported URL scheme.", download(base + "/ftp"));
        assertEquals("HTTP error 404", download(base + "/absent"));
    }

    @Test
    public void downloadsStopPastFiftyMebibytes() throws Exception {
        // The body is one byte over 50 MiB (52,428,801 bytes), so the download must stop and
        // report the size error.
        String base = startServer(0, 50L * 1024 * 1024 + 1);
        assertEquals("File exceeds maximum allowed size.", download(base + "/body"));
    }

    /** Serves /hop/N (N redirects before the body), /ftp (a redirect to ftp:) and /body. */
    private String startServer(int hops, long bodySize) throws Exception {
        // Port 0 lets the system pick a free port, which is read back into the returned base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/hop/", exchange -> {
            // substring(5) skips '/hop/' to read the hop count; each hop points at the next lower
            // number, and hop 1 points at /body.
            int left = Integer.parseInt(exchange.getRequestURI().getPath().substring(5));
            exchange.getResponseHeaders().add("Location", left > 1 ? "/hop/" + (left - 1) : "/body");
            // Even counts answer 307 and odd ones 301, so both redirect codes are followed; -1
            // means no response body.
            exchange.sendResponseHeaders(left % 2 == 0 ? 307 : 301, -1);
            exchange.close();
        });
        server.createContext("/ftp", exchange -> {
            exchange.getResponseHeaders().add("Location", "ftp://127.0.0.1/file");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/body", exchange -> {
            // The declared length equals bodySize, and the body is sent in 64 KiB chunks with the
            // last one trimmed; a 10-byte body is a single partial write.
            exchange.sendResponseHeaders(200, bodySize);
            try (OutputStream body = exchange.getResponseBody()) {
                byte[] chunk = new byte[64 * 1024];
                for (long sent = 0; sent < bodySize; sent += chunk.length) {
                    body.write(chunk, 0, (int) Math.min(chunk.length, bodySize - sent));
                }
            } catch (java.io.IOException ignored) {
                // The client stops reading at the limit.
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Downloads into a registered document and returns "saved" or the error reason. */
    private String download(String url) throws InterruptedException {
        // Each URL gets its own content URI, registered with a fresh stream so the save has
        // somewhere to write.
        Uri document = Uri.parse("content://documents/doc/" + url.hashCode());
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerOutputStream(document, new ByteArrayOutputStream());
        // A one-element array lets the anonymous callback store its result; null means no callback
        // has arrived yet.
        String[] outcome = new String[1];
        FileSaveManager.downloadUrlToUriAsync(RuntimeEnvironment.getApplication(), url, "agent", null, document, "f",
                new FileSaveManager.SaveCallback() {
                    @Override public void onSuccess(String fileName) { outcome[0] = "saved"; }
                    @Override public void onError(String reason) { outcome[0] = reason; }
                });
        // Polls up to 500 times at 20 ms, about ten seconds, idling the main looper each pass so
        // work posted to it can run; a null return means the wait ran out.
        for (int i = 0; i < 500 && outcome[0] == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return outcome[0];
    }
}
