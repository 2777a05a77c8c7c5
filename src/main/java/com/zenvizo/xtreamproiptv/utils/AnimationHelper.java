/*
 * Makes a new animation on each call, scaled to the screen.
 */
package com.zenvizo.xtreamproiptv.utils;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;

public final class AnimationHelper {
    public static final AnimationHelper instance = new AnimationHelper();

    private AnimationHelper() {
    }

    /** A short sideways shake for a field in error. */
    public Animation createAnimation(Context context) {
        // 8 dp in pixels, for example 16 px at density 2.
        float offset = 8 * context.getResources().getDisplayMetrics().density;
        Animation shake = new TranslateAnimation(0, offset, 0, 0);
        shake.setDuration(400);
        // Four back-and-forth cycles over 400 ms, each lasting 100 ms, ending where it started.
        shake.setInterpolator(new CycleInterpolator(4));
        return shake;
    }
}
