/*
 * Looks up the app's display name through the label resource declared for the application.
 */
package com.zenroZo;

import android.content.Context;

/**
 * The app's name as the share text gives it.
 */
public class AppInfo {

    /** The string resource of the app's name (its label). */
    public static int getAppNameResId(Context context) {
        // labelRes is 0 when the label is plain text rather than a string resource.
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name, from the resource getAppNameResId gave. */
    public static String getAppName(Context context, int nameResId) {
        return context.getString(nameResId);
    }
}
