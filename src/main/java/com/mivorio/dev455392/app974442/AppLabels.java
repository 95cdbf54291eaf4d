package com.mivorio.dev455392.app974442;

import android.content.Context;

/**
 * The app's label, as the screens name it in shared text.
 */
public final class AppLabels {

    /**
     * The string resource of the application's label, or 0 when the label is not a resource.
     */
    public static int getLabelResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The label from resId; without one, the label the package manager shows.
     */
    public static String getLabel(Context context, int resId) {
        if (resId > 0) {
            return context.getString(resId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
