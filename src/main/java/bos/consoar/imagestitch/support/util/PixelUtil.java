package bos.consoar.imagestitch.support.util;

import android.graphics.Color;

/**
 * Colour distance of two ARGB pixels, alpha ignored.
 */
public final class PixelUtil {

    private PixelUtil() {
    }

    /**
     * Sum of the absolute red, green and blue differences, 0 to 765.
     */
    public static int diffSum(int pixel1, int pixel2) {
        return Math.abs(Color.red(pixel1) - Color.red(pixel2))
                + Math.abs(Color.green(pixel1) - Color.green(pixel2))
                + Math.abs(Color.blue(pixel1) - Color.blue(pixel2));
    }

    /**
     * diffSum as a fraction of 765, 0 to 1.
     */
    public static double diffRatio(int pixel1, int pixel2) {
        return diffSum(pixel1, pixel2) / 765.0;
    }
}
