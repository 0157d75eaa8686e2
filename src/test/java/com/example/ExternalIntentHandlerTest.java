/*
 * Pins down the two URL checks that decide where a link goes: isExternalAppUrl accepts payment and
 * chat schemes plus two chat web hosts, after trimming and ignoring case, while isAllowedWebUrl
 * accepts only http and https. The last test, run under Robolectric, shows that launchExternalUrl
 * returns false and starts no activity for a plain web URL.
 */
package com.example;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The URL classes that link routing rests on. */
@RunWith(RobolectricTestRunner.class)
public class ExternalIntentHandlerTest {

    @Test
    public void paymentAndChatLinksAreExternal() {
        for (String url : new String[]{"upi://pay?pa=x@y", " TEZ://upi/pay ", "phonepe://pay", "paytmmp://pay",
                "whatsapp://send?text=hi", "https://wa.me/1555", "http://API.WhatsApp.com/send?phone=1"}) {
            assertTrue(url, ExternalIntentHandler.isExternalAppUrl(url));
        }
        // A host that only begins with the short chat domain and another subdomain of the chat
        // service are both rejected, so the host must match exactly, not by prefix; blank, null
        // and scheme-only inputs also give false.
        for (String url : new String[]{"https://web.whatsapp.com/", "https://wa.me.example.com/", "intent://x",
                "mailto:a@b.c", "/relative/path", "https://", "", null}) {
            assertFalse(String.valueOf(url), ExternalIntentHandler.isExternalAppUrl(url));
        }
    }

    @Test
    public void onlyHttpAndHttpsAreWebUrls() {
        assertTrue(ExternalIntentHandler.isAllowedWebUrl(" HTTPS://app.example/a "));
        assertTrue(ExternalIntentHandler.isAllowedWebUrl("http://127.0.0.1:8080/"));
        assertFalse(ExternalIntentHandler.isAllowedWebUrl("file:///sdcard/a"));
        assertFalse(ExternalIntentHandler.isAllowedWebUrl("javascript:alert(1)"));
        // A host written without a scheme is refused, so a bare domain is never treated as a web
        // URL.
        assertFalse(ExternalIntentHandler.isAllowedWebUrl("app.example/a"));
        assertFalse(ExternalIntentHandler.isAllowedWebUrl(null));
    }

    @Test
    public void launchStartsNothingForNonExternalUrls() {
        assertFalse(ExternalIntentHandler.launchExternalUrl(RuntimeEnvironment.getApplication(), "https://app.example/"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
