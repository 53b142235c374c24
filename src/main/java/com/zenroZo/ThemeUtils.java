/*
 * Static helpers over a Context's theme. Values are read through Theme.resolveAttribute or
 * obtainStyledAttributes, and each TypedArray is recycled right after its one value is read.
 * getPrimaryTextColor and getTintColor expect a themed context, such as one from
 * createThemedContext.
 */
package com.zenroZo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the screen's theme.
 */
public class ThemeUtils {

    /** The resource id a theme attribute points at (a style, for example), or 0 for none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references to the final value; an attribute the theme does not
        // define returns false, and 0 is given.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context drawn in the given theme on top of the context's own theme. */
    public static Context createThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour. */
    public static int getPrimaryTextColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The colour faded the way the theme fades inactive things (its disabledAlpha), used for
     * controls that are off.
     */
    public static int getTintColor(Context themed, int color) {
        TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        // 0.5 is used when the theme gives no disabledAlpha.
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Only alpha is scaled: an opaque colour (alpha 255) with disabledAlpha 0.5 gets alpha
        // round(127.5) = 128, with red, green and blue unchanged.
        return Color.argb(Math.round(Color.alpha(color) * alpha),
                Color.red(color), Color.green(color), Color.blue(color));
    }

    /** The colour a theme attribute gives, or 0 (transparent) when the theme gives none. */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        // 0 is transparent black, so an undefined attribute draws nothing.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
