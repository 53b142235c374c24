package com.zenroZo;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad service, which is not rebuilt: it shows no ad, so the screens' ad
 * slot stays empty.
 */
public class AdManager {

    /** Would load an ad into adLayout (which may be null); shows none. */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    /** Would fetch fresh ads; there are none. */
    public static void refresh() {
    }
}
