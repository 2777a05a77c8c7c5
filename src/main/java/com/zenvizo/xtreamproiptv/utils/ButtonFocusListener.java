/*
 * One listener serves one button. Gaining focus saves the button's current background and paints
 * the highlight color; losing focus puts back whatever was saved at the last gain.
 */
package com.zenvizo.xtreamproiptv.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import shotime.stream.com.R;

/** Highlights the button while it has focus and gives it back its own background after. */
public class ButtonFocusListener implements View.OnFocusChangeListener {
    private final Button button;
    private final Context context;
    private Drawable background;

    public ButtonFocusListener(Button button, Context context) {
        this.button = button;
        this.context = context;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            // Saved on each gain, so a background set while the button lacked focus is the one
            // restored.
            background = button.getBackground();
            button.setBackgroundColor(ContextCompat.getColor(context, R.color.focus_highlight));
        } else {
            button.setBackground(background);
        }
    }
}
