/*
 * Records the hardware canvas's maximum bitmap width and height into TextureLimits on this
 * layout's first draw, then turns its own drawing back off.
 */
package com.evnotro.gharsenikaltehi;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A LinearLayout normally skips onDraw, so this forces one draw pass to happen.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // If we're hardware accelerated, record the Canvas' max bitmap size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && canvas.isHardwareAccelerated()) {
            // On a software canvas or below API 14 these fields keep whatever they already held.
            TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
        }

        // only the first draw is needed, so stop drawing afterwards
        setWillNotDraw(true);
    }
}
