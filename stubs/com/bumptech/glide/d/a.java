package com.bumptech.glide.d;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.f_2;
import com.bumptech.glide.module.GlideModule;

/**
 * Stand-in for Glide's module interface under the short name GlideConfiguration implements
 * (com.bumptech.glide.d.a). It is a real GlideModule, so Glide's ManifestParser loads the
 * implementing class from the manifest; the options it sets on f_2 are handed on to Glide's
 * GlideBuilder.
 */
public interface a extends GlideModule {

    void a(f_2 builder);

    @Override
    default void applyOptions(Context context, GlideBuilder builder) {
        f_2 options = new f_2();
        a(options);
        if (options.g != null) {
            builder.setDecodeFormat(options.g);
        }
    }

    @Override
    default void registerComponents(Context context, Glide glide) {
    }
}
