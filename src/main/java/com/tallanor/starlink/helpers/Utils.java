package com.tallanor.starlink.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.tallanor.starlink.R;

/**
 * Static helpers shared by the screens.
 */
public class Utils {

    /**
     * Draws the count on the badge layer (R.id.ic_badge) of the cart icon: a red circle with the
     * number, or nothing at 0.
     */
    public static void setBadgeCount(Context context, LayerDrawable icon, int count) {
        BadgeDrawable badge;

        // Reuse the badge already drawn on this icon, if any.
        Drawable reuse = icon.findDrawableByLayerId(R.id.ic_badge);
        // Reusing the layer's badge when it is already one avoids making a new drawable on every
        // update.
        if (reuse instanceof BadgeDrawable) {
            badge = (BadgeDrawable) reuse;
        } else {
            badge = new BadgeDrawable(context);
        }

        badge.setCount(count);
        // Mutated first so changing a layer does not affect other uses of the same icon resource
        // that share its state.
        icon.mutate();
        // Replaces whatever drawable held the badge layer with this badge.
        icon.setDrawableByLayerId(R.id.ic_badge, badge);
    }

    /**
     * A red circle in the top right corner of its bounds with the count in white.
     */
    public static class BadgeDrawable extends Drawable {

        private final Paint mBadgePaint;
        private final Paint mTextPaint;
        private final Rect mTxtRect = new Rect();

        private String mCount = "";
        private boolean mWillDraw = false;

        public BadgeDrawable(Context context) {
            // 10 sp in pixels: with a scaledDensity of 3 the text is 30 px.
            float textSize = 10 * context.getResources().getDisplayMetrics().scaledDensity;

            mBadgePaint = new Paint();
            mBadgePaint.setColor(Color.RED);
            mBadgePaint.setAntiAlias(true);
            mBadgePaint.setStyle(Paint.Style.FILL);

            mTextPaint = new Paint();
            mTextPaint.setColor(Color.WHITE);
            mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
            mTextPaint.setTextSize(textSize);
            mTextPaint.setAntiAlias(true);
            mTextPaint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(Canvas canvas) {
            if (!mWillDraw) {
                return;
            }
            Rect bounds = getBounds();
            float width = bounds.right - bounds.left;
            float height = bounds.bottom - bounds.top;

            // The circle's diameter is 0.6 of the icon's shorter side, in its top right corner.
            float radius = Math.min(width, height) * 0.3f;
            float centerX = bounds.right - radius;
            float centerY = bounds.top + radius;
            canvas.drawCircle(centerX, centerY, radius, mBadgePaint);

            // The text is centred on the circle, vertically by its measured height.
            mTextPaint.getTextBounds(mCount, 0, mCount.length(), mTxtRect);
            float textHeight = mTxtRect.bottom - mTxtRect.top;
            // Text bounds are measured from the baseline, so putting the baseline half the text
            // height below the centre centres the glyphs: 22 px high text has its baseline 11
            // below the centre.
            float textY = centerY + (textHeight / 2f);
            canvas.drawText(mCount, centerX, textY, mTextPaint);
        }

        /**
         * Sets the number shown; 0 or less hides the badge.
         */
        public void setCount(int count) {
            // The text is not scaled, so a count such as 120 can spill past the circle.
            mCount = Integer.toString(count);
            mWillDraw = count > 0;
            invalidateSelf();
        }

        @Override
        public void setAlpha(int alpha) {
            mBadgePaint.setAlpha(alpha);
            mTextPaint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            mBadgePaint.setColorFilter(cf);
            mTextPaint.setColorFilter(cf);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            // Translucent, since outside the circle nothing is drawn and the icon shows through.
            return PixelFormat.TRANSLUCENT;
        }
    }

}
