/*
 * Robolectric tests check three behaviours: AspectRatioImageView sizing, DetachingRecyclerView
 * dropping its adapter when its activity is destroyed, and the Glide options applied by modules
 * declared in the manifest. The image tests build each view through image(), which gives it a
 * 200x100 drawable, then measure it with exact bounds in assertMeasured. The other two tests drive
 * a real activity or a GlideBuilder, using the shared harness for the application context.
 */
package com.mivorio.dev886230.app1022159;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The views AspectRatioImageView and DetachingRecyclerView, and the Glide module.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewsAndGlideTest {
    private final AppHarness harness = new AppHarness();

    @Test
    public void aspectRatioImageKeepsItsDrawableShapeWithinItsBounds() {
        // With exact 300x500 bounds, the 2:1 drawable gives 300 wide and 150 high, whether one
        // side or both are fixed.
        assertMeasured(300, 150, image("width|height"), 300, 500);
        assertMeasured(300, 150, image("width"), 300, 500);

        // The ancestor's 400 px width times 0.5 bounds the width to 200.
        AspectRatioImageView bounded = image("width|height", "@android:id/content", "0.5");
        // The ancestor's id matches the "@android:id/content" reference that image() sets as
        // parentViewId.
        FrameLayout ancestor = new FrameLayout(harness.app);
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        ancestor.addView(bounded);
        // At 200 wide, the 2:1 drawable gives 100 high, even though the exact spec offers 300.
        assertMeasured(200, 100, bounded, 300, 500);
    }

    @Test
    public void trackListDropsItsAdapterWhenItsScreenIsDestroyed() throws Exception {
        ActivityController<Audio584274> screen = Robolectric.buildActivity(Audio584274.class).setup();
        harness.runServices();
        RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.recycler);
        // The class is compared exactly, so a plain RecyclerView in the layout fails here.
        assertEquals(DetachingRecyclerView.class, list.getClass());
        assertNotNull(list.getAdapter());

        // The adapter is expected to stay set through pause and stop and to be gone only after
        // destroy.
        screen.pause().stop().destroy();
        assertNull(list.getAdapter());
    }

    @Test
    public void glideModuleFromTheManifestDecodesInArgb8888() {
        GlideBuilder builder = new GlideBuilder(harness.app);
        // Every module declared in the manifest applies its options to one builder before Glide is
        // created.
        for (GlideModule module : new ManifestParser(harness.app).parse()) {
            module.applyOptions(harness.app, builder);
        }
        // createGlide and getDecodeFormat are called by reflection, so a renamed Glide method
        // fails only at run time.
        Glide glide = ReflectionHelpers.callInstanceMethod(builder, "createGlide");
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.callInstanceMethod(glide, "getDecodeFormat"));
    }

    /** An image of a 200x100 drawable, inflated from the given attributes. */
    private AspectRatioImageView image(String fixedSide, String... parentIdAndWidthRatio) {
        AttributeSetBuilder attributes = Robolectric.buildAttributeSet().addAttribute(R.attr.fixedSide, fixedSide);
        if (parentIdAndWidthRatio.length > 0) {
            // When extra arguments are given, they must be exactly two, because index 1 is read
            // without a length check.
            attributes.addAttribute(R.attr.parentViewId, parentIdAndWidthRatio[0]).addAttribute(R.attr.widthRatio, parentIdAndWidthRatio[1]);
        }
        AspectRatioImageView image = new AspectRatioImageView(harness.app, attributes.build());
        GradientDrawable drawable = new GradientDrawable();
        // This fixed size makes the drawable 2:1, and every expected size in the tests depends on
        // that ratio.
        drawable.setSize(200, 100);
        image.setImageDrawable(drawable);
        return image;
    }

    private static void assertMeasured(int width, int height, View view, int boundsWidth, int boundsHeight) {
        view.measure(View.MeasureSpec.makeMeasureSpec(boundsWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(boundsHeight, View.MeasureSpec.EXACTLY));
        // Width and height are compared as one "WxH" string, so a failure shows both dimensions.
        assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }
}
