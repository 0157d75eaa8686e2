/*
 * Finds a referral code from downloaded file names or the clipboard, keeps it in private
 * preferences, and appends it to the launch URL. Download scanning looks for names like
 * name_REF_CODE.apk. On Android 10 and later it queries MediaStore first, then falls back to
 * listing the public Downloads folder; both take the newest file first. Stored and appended codes
 * always pass sanitizeReferralCode, while clipboard codes must match a stricter fixed pattern.
 * Callers choose which source to try and when; every lookup returns null when nothing valid is
 * found.
 */
package com.example;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;

public final class ReferralManager {
    public static final String PREFS_NAME = "redclubs_prefs";
    public static final String KEY_SAVED_REF = "saved_ref";
    public static final String BASE_APP_URL = "https://referral-portal.example/index.php?app=kodular";

    private static final String REF_MARKER = "_REF_";
    private static final String APK_EXTENSION = ".apk";
    /**
     * WIN, then four digits, then two uppercase letters or digits, e.g. WIN1234AB; the match is
     * case-sensitive.
     */
    private static final Pattern CLIPBOARD_REF_PATTERN =
            Pattern.compile("^WIN[0-9]{4}[A-Z0-9]{2}$");
    private static final Pattern SAFE_REF_PATTERN =
            Pattern.compile("^[A-Za-z0-9_-]{3,32}$");
    /**
     * Strips a trailing counter such as " (1)" that a repeated download adds before the extension,
     * so "ABC (1)" becomes ABC.
     */
    private static final Pattern DUPLICATE_DOWNLOAD_SUFFIX =
            Pattern.compile("\\s*\\(\\d+\\)$");

    private ReferralManager() {
    }

    public static String getSavedReferralCode(Context context) {
        SharedPreferences preferences =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The stored value is re-validated on read, so a missing or malformed entry yields null.
        return sanitizeReferralCode(preferences.getString(KEY_SAVED_REF, ""));
    }

    public static void saveReferralCode(Context context, String referralCode) {
        String sanitizedReferralCode = sanitizeReferralCode(referralCode);
        if (sanitizedReferralCode == null) {
            // An invalid code is dropped silently, leaving any previously stored code untouched.
            return;
        }

        SharedPreferences preferences =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        preferences.edit().putString(KEY_SAVED_REF, sanitizedReferralCode).apply();
    }

    public static String scanDownloadsForReferralCode(Context context) {
        // A MediaStore hit wins; the directory scan still runs when the query finds nothing or
        // fails, on every API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String referralCodeFromMediaStore =
                    scanMediaStoreDownloads(context.getContentResolver());
            if (referralCodeFromMediaStore != null) {
                return referralCodeFromMediaStore;
            }
        }

        return scanPublicDownloadsDirectory();
    }

    private static String scanMediaStoreDownloads(ContentResolver resolver) {
        // Repeats the caller's guard because the Downloads collection only exists from Q onward.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return null;
        }

        String[] projection = new String[]{
                MediaStore.Downloads.DISPLAY_NAME,
                MediaStore.Downloads.DATE_MODIFIED
        };
        String selection = MediaStore.Downloads.DISPLAY_NAME + " LIKE ?";
        // LIKE only pre-filters rows; each name is still parsed and validated, and the first valid
        // one in newest-first order wins.
        String[] selectionArgs = new String[]{"%" + REF_MARKER + "%" + APK_EXTENSION};
        String sortOrder = MediaStore.Downloads.DATE_MODIFIED + " DESC";

        try (Cursor cursor = resolver.query(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                sortOrder
        )) {
            if (cursor == null) {
                return null;
            }

            int displayNameColumnIndex =
                    cursor.getColumnIndex(MediaStore.Downloads.DISPLAY_NAME);
            // getColumnIndex returns -1 when the column is absent.
            if (displayNameColumnIndex < 0) {
                return null;
            }

            while (cursor.moveToNext()) {
                String displayName = cursor.getString(displayNameColumnIndex);
                String extractedReferralCode = extractFromApkFilename(displayName);
                if (extractedReferralCode != null) {
                    return extractedReferralCode;
                }
            }
        } catch (SecurityException | IllegalArgumentException ignored) {
        }

        return null;
    }

    private static String scanPublicDownloadsDirectory() {
        try {
            File downloadsDirectory =
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (downloadsDirectory == null
                    || !downloadsDirectory.exists()
                    || !downloadsDirectory.isDirectory()) {
                return null;
            }

            File[] downloadedFiles = downloadsDirectory.listFiles();
            if (downloadedFiles == null || downloadedFiles.length == 0) {
                return null;
            }

            // Newest first, so the most recently modified matching APK supplies the code when
            // several exist.
            Arrays.sort(downloadedFiles, (firstFile, secondFile) ->
                    Long.compare(secondFile.lastModified(), firstFile.lastModified()));

            for (File downloadedFile : downloadedFiles) {
                // Skips directories; the listing is not recursive.
                if (downloadedFile == null || !downloadedFile.isFile()) {
                    continue;
                }

                String extractedReferralCode =
                        extractFromApkFilename(downloadedFile.getName());
                if (extractedReferralCode != null) {
                    return extractedReferralCode;
                }
            }
        } catch (SecurityException ignored) {
        }

        return null;
    }

    public static String checkClipboardForReferralCode(Context context) {
        try {
            ClipboardManager clipboardManager =
                    (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboardManager == null || !clipboardManager.hasPrimaryClip()) {
                return null;
            }

            ClipData clipData = clipboardManager.getPrimaryClip();
            if (clipData == null || clipData.getItemCount() == 0) {
                return null;
            }

            // Only the first clip item is examined.
            ClipData.Item item = clipData.getItemAt(0);
            if (item == null) {
                return null;
            }

            CharSequence clipboardText = item.coerceToText(context);
            return extractFromClipboardText(clipboardText);
        } catch (Exception ignored) {
            return null;
        }
    }

    public static String extractFromApkFilename(String fileName) {
        if (fileName == null) {
            return null;
        }

        String trimmedFileName = fileName.trim();
        // Case-insensitive extension check, so .APK also passes.
        if (!trimmedFileName.toLowerCase(Locale.US).endsWith(APK_EXTENSION)) {
            return null;
        }

        String uppercaseFileName = trimmedFileName.toUpperCase(Locale.US);
        // lastIndexOf picks the final marker, and searching the uppercased copy makes _ref_ match
        // too; for a_REF_x_REF_CODE.apk the code is CODE.
        int markerIndex = uppercaseFileName.lastIndexOf(REF_MARKER);
        if (markerIndex < 0) {
            return null;
        }

        int referralCodeStartIndex = markerIndex + REF_MARKER.length();
        // Example: app_REF_ABC12.apk has length 17 and the marker at 3, so start is 8, end is 17 -
        // 4 = 13, and the code is ABC12.
        int referralCodeEndIndex = trimmedFileName.length() - APK_EXTENSION.length();
        // A name like x_REF_.apk leaves nothing between the marker and the extension.
        if (referralCodeStartIndex >= referralCodeEndIndex) {
            return null;
        }

        // Cut from the original name, so the code keeps its letter case even though the marker
        // match ignored case.
        String rawReferralCode =
                trimmedFileName.substring(referralCodeStartIndex, referralCodeEndIndex).trim();
        String withoutAndroidDuplicateSuffix =
                DUPLICATE_DOWNLOAD_SUFFIX.matcher(rawReferralCode).replaceAll("").trim();
        return sanitizeReferralCode(withoutAndroidDuplicateSuffix);
    }

    public static String extractFromClipboardText(CharSequence clipboardText) {
        if (clipboardText == null) {
            return null;
        }

        String trimmedText = clipboardText.toString().trim();
        // The whole trimmed text must match, so a code embedded in a longer message is rejected.
        if (CLIPBOARD_REF_PATTERN.matcher(trimmedText).matches()) {
            return trimmedText;
        }

        return null;
    }

    public static String sanitizeReferralCode(String referralCode) {
        if (referralCode == null) {
            return null;
        }

        String trimmedReferralCode = referralCode.trim();
        if (trimmedReferralCode.isEmpty()) {
            return null;
        }

        // Accepts only 3 to 32 letters, digits, underscores or hyphens; spaces, punctuation or an
        // unstripped "(1)" make it null.
        if (SAFE_REF_PATTERN.matcher(trimmedReferralCode).matches()) {
            return trimmedReferralCode;
        }

        return null;
    }

    public static String buildLaunchUrl(String referralCode) {
        String sanitizedReferralCode = sanitizeReferralCode(referralCode);
        if (sanitizedReferralCode == null) {
            // Without a valid code, the base URL is returned unchanged.
            return BASE_APP_URL;
        }

        Uri baseUri = Uri.parse(BASE_APP_URL);
        Uri.Builder uriBuilder = baseUri.buildUpon();
        // appendQueryParameter encodes the value and adds it after the existing query, giving the
        // base URL followed by &ref=ABC12.
        uriBuilder.appendQueryParameter("ref", sanitizedReferralCode);
        return uriBuilder.build().toString();
    }
}
