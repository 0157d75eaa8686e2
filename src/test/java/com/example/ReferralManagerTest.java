/*
 * Unit tests that pin down how ReferralManager accepts or rejects referral codes from APK file
 * names, clipboard text and raw input, and how it stores them and builds the launch URL.
 * Robolectric supplies an application Context so the storage test can use real SharedPreferences.
 */
package com.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The referral rules that the launch rests on. */
@RunWith(RobolectricTestRunner.class)
public class ReferralManagerTest {

    @Test
    public void apkFileNamesYieldTheCodeAfterTheLastMarker() {
        assertEquals("ABC12", ReferralManager.extractFromApkFilename("app_REF_ABC12.apk"));
        // The marker appears twice here, so this case fails unless the code is taken after the
        // last one.
        assertEquals("CODE", ReferralManager.extractFromApkFilename("a_REF_x_REF_CODE.apk"));
        // The marker and extension match in any case, outer spaces are trimmed, and underscores
        // stay in the code.
        assertEquals("Mixed_1", ReferralManager.extractFromApkFilename(" game_ref_Mixed_1.APK "));
        // A " (2)" suffix before the extension is dropped instead of failing the name.
        assertEquals("ABC12", ReferralManager.extractFromApkFilename("app_REF_ABC12 (2).apk"));
        assertNull(ReferralManager.extractFromApkFilename("app_REF_.apk"));
        assertNull(ReferralManager.extractFromApkFilename("app_REF_ABC12.zip"));
        assertNull(ReferralManager.extractFromApkFilename("app_ABC12.apk"));
        // Disallowed characters reject the whole code rather than truncating it.
        assertNull(ReferralManager.extractFromApkFilename("app_REF_A B!.apk"));
        assertNull(ReferralManager.extractFromApkFilename(null));
    }

    @Test
    public void clipboardTextMustBeExactlyAWinCode() {
        // Only surrounding whitespace is trimmed; the rest must be uppercase WIN plus exactly six
        // more characters.
        assertEquals("WIN1234AB", ReferralManager.extractFromClipboardText("  WIN1234AB\n"));
        assertEquals("WIN000012", ReferralManager.extractFromClipboardText("WIN000012"));
        assertNull(ReferralManager.extractFromClipboardText("win1234AB"));
        assertNull(ReferralManager.extractFromClipboardText("WIN123AB"));
        assertNull(ReferralManager.extractFromClipboardText("WIN1234ABC"));
        // The code must be the entire text, not found inside it.
        assertNull(ReferralManager.extractFromClipboardText("code: WIN1234AB"));
        assertNull(ReferralManager.extractFromClipboardText(null));
    }

    @Test
    public void sanitisingKeepsThreeToThirtyTwoSafeCharacters() {
        assertEquals("a-b_C9", ReferralManager.sanitizeReferralCode(" a-b_C9 "));
        assertEquals("abc", ReferralManager.sanitizeReferralCode("abc"));
        // The bounds are inclusive: 2 and 33 characters fail, 3 passes.
        assertNull(ReferralManager.sanitizeReferralCode("ab"));
        assertNull(ReferralManager.sanitizeReferralCode("x".repeat(33)));
        // The characters & and = fail, so a code cannot carry extra URL parameters.
        assertNull(ReferralManager.sanitizeReferralCode("abc&x=1"));
        assertNull(ReferralManager.sanitizeReferralCode("   "));
    }

    @Test
    public void onlyValidCodesAreSavedAndAppended() {
        Context context = RuntimeEnvironment.getApplication();
        ReferralManager.saveReferralCode(context, "GOOD1");
        // The invalid save is ignored and leaves GOOD1 in place.
        ReferralManager.saveReferralCode(context, "bad code");
        assertEquals("GOOD1", ReferralManager.getSavedReferralCode(context));
        // Writing directly bypasses saving, so the next line shows that values are validated again
        // when read.
        context.getSharedPreferences(ReferralManager.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(ReferralManager.KEY_SAVED_REF, "x").commit();
        assertNull(ReferralManager.getSavedReferralCode(context));

        assertEquals(ReferralManager.BASE_APP_URL + "&ref=GOOD1", ReferralManager.buildLaunchUrl(" GOOD1 "));
        assertEquals(ReferralManager.BASE_APP_URL, ReferralManager.buildLaunchUrl("a&b=c"));
        // A null or invalid code returns the base URL unchanged.
        assertEquals(ReferralManager.BASE_APP_URL, ReferralManager.buildLaunchUrl(null));
    }
}
