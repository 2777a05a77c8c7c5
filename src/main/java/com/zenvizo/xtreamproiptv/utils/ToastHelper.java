/*
 * Shows short toasts from any code through the application context, so callers need no Activity.
 * The success and error variants both end in the static showToast, so they look the same on
 * screen. The shared instance exists only to reach those two methods.
 */
package com.zenvizo.xtreamproiptv.utils;

import android.widget.Toast;

import com.zenvizo.xtreamproiptv.player.DemoApplication;

/** Toasts through the application context. */
public final class ToastHelper {
    public static final ToastHelper instance = new ToastHelper();

    private ToastHelper() {
    }

    public static void showToast(String message) {
        Toast.makeText(DemoApplication.getAppContext(), message, Toast.LENGTH_SHORT).show();
    }

    public void showSuccess(String message) {
        showToast(message);
    }

    public void showError(String message) {
        showToast(message);
    }
}
