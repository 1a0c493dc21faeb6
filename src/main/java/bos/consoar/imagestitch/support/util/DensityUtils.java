package bos.consoar.imagestitch.support.util;

import android.content.Context;
import android.content.res.Resources;

/**
 * Converts between dp and pixels, and reads the system bar heights that screenshots carry at their
 * top and bottom.
 */
public final class DensityUtils {

    private DensityUtils() {
    }

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int px2dp(Context context, float px) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    public static int getStatusBarHeight(Context context) {
        return systemDimension(context, "status_bar_height");
    }

    public static int getBottomBarHeight(Context context) {
        return systemDimension(context, "navigation_bar_height");
    }

    /**
     * 0 when the system does not declare the dimension.
     */
    private static int systemDimension(Context context, String name) {
        Resources res = context.getResources();
        int id = res.getIdentifier(name, "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
