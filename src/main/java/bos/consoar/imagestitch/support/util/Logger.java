package bos.consoar.imagestitch.support.util;

import android.util.Log;

/**
 * Debug logging with one tag per class.
 */
public final class Logger {

    private Logger() {
    }

    public static String getTag(Class<?> cls) {
        return cls.getSimpleName();
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
