/*
 * Glide reads this module's options while it builds its instance. The only option set is the
 * decode format, and no components are registered.
 */
package com.zenroZo;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Glide module that makes Glide prefer the ARGB_8888 bitmap format.
 */
public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // ARGB_8888 keeps full colour and alpha at four bytes per pixel, which is twice the memory
        // of RGB_565.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps its own loaders.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }

}
