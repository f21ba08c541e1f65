/*
 * Checks three custom views by building them directly in a bare Activity and calling their
 * measure, draw or detach paths by hand. AspectRatioImageView is measured around a 200x100
 * drawable under fixed specs. MaxTextureSizeLinearLayout is drawn onto a software canvas and then
 * onto a faked accelerated one. DetachingRecyclerView is removed from its parent.
 */
package com.evnotro.gharsenikaltehi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Measures a view of a drawable of 200x100 with these attributes and tells its measured size. */
    private String measure(int widthSpec, int heightSpec, String... attributes) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        // Attributes are given by position in this order, and a null entry leaves that attribute
        // unset.
        int[] ids = { R.attr.autoFitMode, R.attr.heightRatio, R.attr.ratioParent, R.attr.widthRatio };
        for (int i = 0; i < attributes.length; i++)
            if (attributes[i] != null)
                builder.addAttribute(ids[i], attributes[i]);
        AspectRatioImageView view = new AspectRatioImageView(activity, builder.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        // Padding of 10 on each side adds 20 to each measured size, so the expected numbers are
        // content size plus 20.
        view.setPadding(10, 10, 10, 10);
        FrameLayout parent = new FrameLayout(activity);
        // The parent carries R.id.root at 400x400, so a ratioParent of @id/root has a size to use.
        parent.setId(R.id.root);
        parent.addView(view);
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void aspectRatioImageViewMeasuresFromTheDrawablesRatio() {
        int exactly320 = MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY);
        int atMost620 = MeasureSpec.makeMeasureSpec(620, MeasureSpec.AT_MOST);
        // The drawable is 2:1. An exact 320 leaves 300 of content, half of that is 150, and plus
        // 20 gives 170. An exact 220 leaves 200, doubled to 400, and plus 20 gives 420. With both
        // modes and an exact width it acts as heightFromWidth. With no mode the drawable's own
        // height of 100 gives 120. In the last case the capped 180 width gives 90 of height, hence
        // 200x110.
        assertEquals(List.of("320x170", "420x220", "320x170", "320x120"), List.of(
                measure(exactly320, atMost620, "heightFromWidth"),
                measure(atMost620, MeasureSpec.makeMeasureSpec(220, MeasureSpec.EXACTLY), "widthFromHeight"),
                measure(exactly320, atMost620, "heightFromWidth|widthFromHeight"),
                measure(exactly320, atMost620, (String) null)));
        // the root's 400 by 0.5, less the padding, caps the width at 180
        assertEquals("200x110", measure(exactly320, atMost620, "heightFromWidth|widthFromHeight", null, "@id/root", "0.5"));
    }

    @Test
    public void maxTextureSizeLinearLayoutRecordsTheFirstAcceleratedCanvasThenStopsDrawing() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, null);
        // The limits are static, so they are reset to 0 first. Still being 0 afterwards shows the
        // software canvas recorded nothing.
        TextureLimits.maxWidth = 0;
        layout.onDraw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertEquals(0, TextureLimits.maxWidth);
        // Drawing is switched off even though nothing was recorded.
        assertTrue(layout.willNotDraw());

        layout = new MaxTextureSizeLinearLayout(activity, null);
        assertFalse(layout.willNotDraw());
        // A Canvas subclass fakes a hardware canvas that reports 4096 by 2048 as its limits.
        layout.onDraw(new Canvas() {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return 4096;
            }

            @Override
            public int getMaximumBitmapHeight() {
                return 2048;
            }
        });
        assertEquals(List.of(4096, 2048), List.of(TextureLimits.maxWidth, TextureLimits.maxHeight));
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(list);
        // An empty adapter suffices because only its presence is checked, and with zero items no
        // rows are created.
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return null;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 0;
            }
        });
        assertNotNull(list.getAdapter());
        ((ViewGroup) list.getParent()).removeView(list);
        // Removing the list from the content view detaches it, and the adapter is gone afterwards.
        assertNull(list.getAdapter());
    }
}
