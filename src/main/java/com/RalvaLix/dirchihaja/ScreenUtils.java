/*
 * Reads two screen facts from the context's resources: whether the smallest width in dp is under
 * 600, and the current width in pixels.
 */
package com.RalvaLix.dirchihaja;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts that ColumnGridLayoutManager fits its columns to.
 */
public final class ScreenUtils {
    /**
     * Screens whose smallest width is at least this many dp are tablets.
     */
    private static final int TABLET_SMALLEST_WIDTH_DP = 600;

    private ScreenUtils() {
    }

    public static boolean isPhone(final Context context) {
        final Configuration configuration = context.getResources().getConfiguration();
        // Smallest width does not change with rotation, so a phone whose smallest width is 411 dp
        // counts as a phone in landscape too.
        return configuration.smallestScreenWidthDp < TABLET_SMALLEST_WIDTH_DP;
    }

    /**
     * The width of the screen in pixels, in its current orientation.
     */
    public static int getScreenWidth(final Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
