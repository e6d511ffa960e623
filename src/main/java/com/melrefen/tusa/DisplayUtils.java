package com.melrefen.tusa;

import android.content.Context;
import android.content.res.Configuration;

final class DisplayUtils {
    private DisplayUtils() {
    }

    static boolean isLargeScreen(final Context context) {
        final int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The width, in pixels, that the grid's columns are laid out for. */
    static int getGridWidth(final Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.grid_width);
    }
}
