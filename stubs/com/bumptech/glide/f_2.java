package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

/**
 * Stand-in for Glide's builder under the short name GlideConfiguration uses
 * (com.bumptech.glide.f_2): it holds the options a module chooses, which
 * com.bumptech.glide.d.a hands on to the real com.bumptech.glide.GlideBuilder.
 */
public class f_2 {

    /** The bitmap format to decode to; null leaves Glide's default. */
    public DecodeFormat g;
}
