/*
 * Exposes the generated AspectRatioImageView styleable array under a fixed name for the custom
 * views' constructors.
 */
package com.zenroZo;

/**
 * Attribute sets of the app's custom views, in the index order their constructors read.
 */
public class ViewAttributes {

    public static final class Styleable {

        /** 0 fit flags (width=1, height=2), 1 height ratio, 2 ancestor id, 3 width ratio. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
