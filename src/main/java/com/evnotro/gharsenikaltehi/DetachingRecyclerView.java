/*
 * Drops the adapter whenever this RecyclerView leaves the window, so a detached list no longer
 * keeps its adapter or item views.
 */
package com.evnotro.gharsenikaltehi;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The true flag makes RecyclerView remove and recycle its current child views instead of
     * keeping them.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Remove the adapter from the view any time it's detached from the window
        swapAdapter(null, true);
    }
}
