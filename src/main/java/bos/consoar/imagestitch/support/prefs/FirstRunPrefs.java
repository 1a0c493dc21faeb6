package bos.consoar.imagestitch.support.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One flag per first-run hint; each starts true and is cleared once its hint has shown.
 */
public class FirstRunPrefs {
    private final SharedPreferences prefs;
    private final String key;

    public FirstRunPrefs(Context context) {
        this(context, "first_run");
    }

    public FirstRunPrefs(Context context, String key) {
        this.prefs = context.getSharedPreferences("first_run", Context.MODE_PRIVATE);
        this.key = key;
    }

    public boolean isFirstRun() {
        return prefs.getBoolean(key, true);
    }

    public void setFirstRun(boolean firstRun) {
        prefs.edit().putBoolean(key, firstRun).apply();
    }
}
