package com.mivorio.dev455392.app974442;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The custom views' rules, with their attributes from res/values/attrs.xml. */
@RunWith(RobolectricTestRunner.class)
public class UiViewsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AspectRatioImageView aspectView(String mode) {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjustMode, mode).build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return view;
    }

    @Test
    public void aspectRatioImageViewSizesFromItsDrawable() {
        AspectRatioImageView view = aspectView("heightFromWidth");
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(150, view.getMeasuredHeight());

        view = aspectView("heightFromWidth|widthFromHeight");
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void tintableImageViewTintsWithItsAttribute() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#ff00ff00").build();
        TintableImageView view = new TintableImageView(activity, attrs);
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    @Test
    public void slidingPanelFadesOutToGone() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.duration, "200").build();
        SlidingPanel panel = new SlidingPanel(activity, attrs);
        panel.animationListener.onAnimationEnd(null);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void maxTextureSizeLayoutStopsDrawingAfterItsFirstDraw() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, null);
        layout.layout(0, 0, 10, 10);
        layout.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        // A software canvas knows no texture limit.
        assertEquals(0, MaxTextureSize.maxWidth);
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterOnDetach() {
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new AudioListAdapter(activity, null, null, null, android.R.layout.simple_list_item_1));
        root.addView(list);
        root.removeView(list);
        assertNull(list.getAdapter());
    }
}
