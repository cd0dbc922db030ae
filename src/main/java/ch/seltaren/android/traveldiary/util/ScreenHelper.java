package ch.seltaren.android.traveldiary.util;

import android.content.Context;

/**
 * Helper class for screen related functions.
 */
public class ScreenHelper {

    /**
     * The width of the display in pixels.
     */
    public static Integer getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
