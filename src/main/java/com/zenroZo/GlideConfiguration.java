package com.zenroZo;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide module that makes Glide prefer the ARGB_8888 bitmap format.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a {

    @Override
    public final void a(f_2 builder) {
        // No other builder option is changed by this module.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }

}
