package com.zenroZo;

import android.content.Context;

/**
 * The app's name as the share text gives it.
 */
public class AppInfo {

    /** The string resource of the app's name (its label), or 0 when the label is plain text. */
    public static int getShareNameIndex(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name, from the resource getShareNameIndex gave, else from the app's label. */
    public static String getAppName(Context context, int nameIndex) {
        if (nameIndex > 0) {
            return context.getString(nameIndex);
        }
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
