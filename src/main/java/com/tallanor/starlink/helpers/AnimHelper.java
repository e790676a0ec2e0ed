package com.tallanor.starlink.helpers;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

/**
 * Open and close animations of a collapsible section below its header.
 */
public class AnimHelper {

    /**
     * Closing: the section fades out while sliding up under its header. Called just before the
     * section is set GONE; a parent still draws a child while it has an animation.
     */
    public static void slide_up(Context ctx, View section, TextView header) {
        // Slides by the header's current height, so the header must already be laid out; before
        // layout getHeight() is 0 and only the fade shows.
        Animation animation = sectionAnimation(ctx, 0f, -header.getHeight(), 1f, 0f);
        // Clearing first stops an open or close still running, so quick toggles do not stack two
        // animations.
        section.clearAnimation();
        section.startAnimation(animation);
    }

    /**
     * Opening: the section slides down from under its header while fading in. Called just after
     * the section is set VISIBLE.
     */
    public static void slide_down(Context ctx, View section, TextView header) {
        Animation animation = sectionAnimation(ctx, -header.getHeight(), 0f, 0f, 1f);
        section.clearAnimation();
        section.startAnimation(animation);
    }

    private static Animation sectionAnimation(Context ctx, float fromY, float toY,
                                              float fromAlpha, float toAlpha) {
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(new TranslateAnimation(0f, 0f, fromY, toY));
        set.addAnimation(new AlphaAnimation(fromAlpha, toAlpha));
        // The duration is the platform's short animation time, not a fixed number.
        set.setDuration(ctx.getResources().getInteger(android.R.integer.config_shortAnimTime));
        return set;
    }

}
