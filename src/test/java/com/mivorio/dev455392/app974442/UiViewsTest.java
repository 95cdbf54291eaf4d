/*
 * Builds each custom view directly on a plain Activity, with attribute sets made by Robolectric.
 * The tests then check how AspectRatioImageView measures, TintableImageView's tint filter,
 * SlidingPanel ending as GONE, the texture limits MaxTextureSizeLinearLayout records,
 * DetachingRecyclerView dropping its adapter, and that the manifest declares one Glide module.
 * JUnit makes a new instance per test, so each test gets its own activity.
 */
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
import android.graphics.RecordingCanvas;
import android.graphics.RenderNode;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The custom views' rules, with their attributes from res/values/attrs.xml, and the Glide module. */
@RunWith(RobolectricTestRunner.class)
public class UiViewsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AspectRatioImageView aspectView(String mode) {
        // The adjust mode is given by flag name, and several flags are joined with "|".
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjustMode, mode).build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        // A 200×100 bitmap gives the view a drawable with a 2:1 ratio.
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return view;
    }

    @Test
    public void aspectRatioImageViewSizesFromItsDrawable() {
        AspectRatioImageView view = aspectView("heightFromWidth");
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // An exact width of 300 and an unconstrained height give 300 × 100 / 200 = 150.
        assertEquals(150, view.getMeasuredHeight());

        view = aspectView("heightFromWidth|widthFromHeight");
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        // With both sides AT_MOST 300, width 300 and height 150 keep the 2:1 ratio inside both
        // limits.
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void tintableImageViewTintsWithItsAttribute() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#ff00ff00").build();
        TintableImageView view = new TintableImageView(activity, attrs);
        // "#ff00ff00" is opaque green, equal to Color.GREEN, applied with SRC_IN.
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    @Test
    public void slidingPanelFadesOutToGone() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.duration, "200").build();
        SlidingPanel panel = new SlidingPanel(activity, attrs);
        // Ending the animation by hand, with a null animation, is enough to hide the panel.
        panel.animationListener.onAnimationEnd(null);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void maxTextureSizeLayoutRecordsTheLimitOnItsFirstHardwareDraw() {
        // The limits are static, so they are zeroed so that only this test's draws decide them.
        MaxTextureSize.maxWidth = 0;
        MaxTextureSize.maxHeight = 0;
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, null);
        layout.layout(0, 0, 10, 10);
        // A software canvas knows no texture limit.
        layout.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertEquals(0, MaxTextureSize.maxWidth);
        // The layout starts with drawing off, so the software draw records nothing.
        assertTrue(layout.willNotDraw());

        // Drawing is switched on so the layout's draw runs on the recording canvas. After
        // recording the limits, it switches drawing off again, as the last assertion checks.
        layout.setWillNotDraw(false);
        RenderNode node = new RenderNode("test");
        node.setPosition(0, 0, 10, 10);
        RecordingCanvas canvas = node.beginRecording();
        layout.draw(canvas);
        node.endRecording();
        // The recorded width must equal what the hardware canvas reports as its largest bitmap
        // width.
        assertEquals(canvas.getMaximumBitmapWidth(), MaxTextureSize.maxWidth);
        assertTrue(MaxTextureSize.maxHeight > 0);
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterOnDetach() {
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // Only the row layout is given, so the adapter has no list or listeners.
        list.setAdapter(new AudioListAdapter(activity, null, null, null, android.R.layout.simple_list_item_1));
        root.addView(list);
        // Removing the list from the window detaches it, which must clear its adapter.
        root.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideFindsItsConfigurationInTheManifest() {
        List<GlideModule> modules = new ManifestParser(activity).parse();
        // Exactly one module may be declared in the manifest.
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
    }
}
