/*
 * Small screen queries on the context's resources: a tablet test by smallest width in dp, and the
 * current display width in pixels.
 */
package com.elreza.trainsounds;

import android.content.Context;

final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * A tablet has a smallest screen width of 600dp or more.
     */
    static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
