/*
 * Decides which URLs should leave the in-app web content for another app, and which are ordinary
 * web links, then starts an external viewer for the first kind. isExternalAppUrl accepts a fixed
 * set of custom schemes, plus http(s) links to two chat hosts. isAllowedWebUrl accepts any http or
 * https URL. launchExternalUrl repeats the external check before firing an ACTION_VIEW intent, so
 * callers need not check first. All three trim their input and compare scheme and host
 * case-insensitively.
 */
package com.example;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class ExternalIntentHandler {
    /**
     * Matched against the lowercased scheme, so entries must stay lowercase.
     */
    private static final Set<String> EXTERNAL_PAYMENT_AND_CHAT_SCHEMES = new HashSet<>(Arrays.asList(
            "upi",
            "tez",
            "phonepe",
            "paytmmp",
            "whatsapp"
    ));

    private ExternalIntentHandler() {
    }

    public static boolean isExternalAppUrl(String url) {
        if (url == null || url.trim().isEmpty()) {
            return false;
        }

        Uri uri = Uri.parse(url.trim());
        String scheme = uri.getScheme();
        if (scheme == null) {
            return false;
        }

        String schemeLowerCase = scheme.toLowerCase(Locale.US);
        if (EXTERNAL_PAYMENT_AND_CHAT_SCHEMES.contains(schemeLowerCase)) {
            return true;
        }

        if ("https".equals(schemeLowerCase) || "http".equals(schemeLowerCase)) {
            String host = uri.getHost();
            if (host == null) {
                return false;
            }

            String hostLowerCase = host.toLowerCase(Locale.US);
            return "wa.me".equals(hostLowerCase) || "api.whatsapp.com".equals(hostLowerCase);
        }

        return false;
    }

    public static boolean isAllowedWebUrl(String url) {
        if (url == null || url.trim().isEmpty()) {
            return false;
        }

        Uri uri = Uri.parse(url.trim());
        String scheme = uri.getScheme();
        if (scheme == null) {
            return false;
        }

        String schemeLowerCase = scheme.toLowerCase(Locale.US);
        return "https".equals(schemeLowerCase) || "http".equals(schemeLowerCase);
    }

    public static boolean launchExternalUrl(Context context, String url) {
        if (!isExternalAppUrl(url)) {
            return false;
        }

        try {
            // Trimmed again because isExternalAppUrl validated the trimmed form; BROWSABLE limits
            // targets to activities that accept links.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException ignored) {
            return false;
        }
    }
}
