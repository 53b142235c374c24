/*
 * Robolectric tests for the app's own views and its Glide setup. The image helper builds an
 * AspectRatioImageView from attributes and gives it a 200×100 bitmap, and measure applies AT_MOST
 * specs. The first two tests use these to check measured sizes against the drawable's 2:1 ratio,
 * both alone and under a capping ancestor. The others inflate audio_main to check that its
 * recycler list drops its adapter once removed from the window, and parse the manifest to check
 * that the one Glide module found is GlideConfiguration and asks for ARGB_8888 decoding.
 */
package com.zenroZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * Robolectric's application context, shared by every view and by the Glide checks.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private AspectRatioImageView image(String fit, String parentId, String widthRatio) {
        // Robolectric's builder makes an AttributeSet that the view's constructor reads as if it
        // came from XML; fit is always set.
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit);
        if (parentId != null) {
            // parentId and widthRatio are only ever added together, so a view has either both or
            // neither.
            attrs.addAttribute(R.attr.parentId, parentId).addAttribute(R.attr.widthRatio, widthRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
        // The 200×100 bitmap gives the 2:1 ratio that every size check below relies on.
        view.setImageDrawable(new BitmapDrawable(context.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        view.getDrawable().setBounds(0, 0, 200, 100);
        return view;
    }

    private static void measure(View view, int width, int height) {
        // AT_MOST lets the view choose any size up to the limits, so its own ratio decides the
        // smaller side.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
    }

    private static int intrinsic(View view) {
        // The cast means this helper works only for AspectRatioImageView.
        return ((AspectRatioImageView) view).getDrawable().getIntrinsicWidth();
    }

    @Test
    public void aspectRatioImageViewFitsItsDrawableBothWays() {
        AspectRatioImageView view = image("width|height", null, null);
        // The bitmap's intrinsic size depends on the density; scale the spec to it.
        int w = intrinsic(view);
        // With w = 200 the spec is 300×300 and the expected size is 300×150: the width fills the
        // limit and the height follows at 2:1, which the w * 3 / 4 assertion assumes from the
        // drawable's shape.
        measure(view, w * 3 / 2, w * 3 / 2);
        assertEquals(w * 3 / 2, view.getMeasuredWidth());
        assertEquals(w * 3 / 4, view.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewIsCappedByTheMatchingAncestorOnly() {
        // The expected cap is that ancestor's width times 0.5.
        AspectRatioImageView capped = image("width", "@android:id/content", "0.5");
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(android.R.id.content);
        // middle has no id, so the view has to look past its direct parent to reach the ancestor.
        FrameLayout middle = new FrameLayout(context);
        ancestor.addView(middle, new ViewGroup.LayoutParams(400, 400));
        middle.addView(capped);
        // Neither frame is ever measured, so these LayoutParams are the only source of the 400
        // behind the expected cap of 200.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        int w = intrinsic(capped);
        measure(capped, 300, 300);
        // 400 * 0.5 = 200 wide at most, so the height follows 200 at the drawable's ratio.
        assertEquals(Math.round(200f * capped.getDrawable().getIntrinsicHeight() / w), capped.getMeasuredHeight());

        // No ancestor has the id: walking past the window's root view caps nothing.
        AspectRatioImageView free = image("width", "@android:id/list", "0.5");
        // The content frame carries id content, not list, so the search climbs to the window's
        // root without a match.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(free);
        measure(free, 300, 300);
        // With w = 200 and an intrinsic height of 100, the 300 limit holds: 300 * 100 / 200 = 150
        // high.
        assertEquals(Math.round(300f * free.getDrawable().getIntrinsicHeight() / w), free.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The layout is inflated as the app does it, so the recycler list is of whatever class
        // audio_main names.
        activity.setContentView(R.layout.audio_main);
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // A minimal three-item adapter; only its presence is checked.
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        assertNotNull(list.getAdapter());
        ((ViewGroup) list.getParent()).removeView(list);
        // Removing the list from its attached parent dispatches onDetachedFromWindow, and the list
        // is expected to have cleared its adapter there.
        assertNull(list.getAdapter());
    }

    @Test
    public void glideLoadsGlideConfigurationFromTheManifestAndDecodesArgb8888() throws Exception {
        // ManifestParser reads the GlideModule entries declared as meta-data in the merged
        // manifest; exactly one is expected.
        List<GlideModule> modules = new ManifestParser(context).parse();
        assertEquals(1, modules.size());
        assertEquals(GlideConfiguration.class, modules.get(0).getClass());
        GlideBuilder builder = new GlideBuilder(context);
        // applyOptions writes the module's settings into this builder, which is then inspected
        // instead of building Glide.
        modules.get(0).applyOptions(context, builder);
        // GlideBuilder offers no getter for the decode format, so reflection reads its private
        // decodeFormat field; the test throws if that field is renamed.
        Field format = GlideBuilder.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(builder));
    }
}
