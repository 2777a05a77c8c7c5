/*
 * Stateless static helpers for the kind of device, HTML text, the account's expiry date and a
 * clamped long-to-int conversion.
 */
package com.zenvizo.xtreamproiptv.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.text.Html;
import android.text.Spanned;

import java.text.DateFormat;
import java.util.Date;

import app.data.UserSession;

public final class CommonUtils {
    private CommonUtils() {
    }

    public static boolean isTv(Context context) {
        int uiMode = context.getResources().getConfiguration().uiMode;
        // The mask keeps only the type bits of uiMode and drops the night-mode bits.
        return (uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static Spanned toHtml(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }

    /** The saved account's expiry as a readable date, or null when it has none. */
    public static String getExpiryDate(Context context) {
        String expiry = UserSession.instance.getAccount().getString(UserSession.KEY_EXPIRY, null);
        if (expiry == null || expiry.isEmpty()) {
            return null;
        }
        try {
            // exp_date is in seconds and Date takes milliseconds, so "86400" becomes 86400000; the
            // result is formatted in the default locale and time zone.
            return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(Long.parseLong(expiry) * 1000L));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Clamps to the int range. */
    public static int longToInt(long value) {
        // For example, 3000000000 becomes Integer.MAX_VALUE and -5 stays -5.
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, value));
    }
}
