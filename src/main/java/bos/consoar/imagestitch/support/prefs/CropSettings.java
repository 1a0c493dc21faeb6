package bos.consoar.imagestitch.support.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * Reads the options that SettingsActivity writes (res/xml/settings.xml uses the same keys). Every
 * switch starts off; the save folder starts at the ImageStitch folder on external storage, the
 * one that also holds the crash log.
 */
public class CropSettings {
    private final SharedPreferences prefs;

    public CropSettings(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean isMultiThreadEnabled() {
        return prefs.getBoolean("multi_thread", false);
    }

    public boolean isTopInsetEnabled() {
        return prefs.getBoolean("top_inset", false);
    }

    public boolean isBottomInsetEnabled() {
        return prefs.getBoolean("bottom_inset", false);
    }

    public boolean isCropEnabled() {
        return prefs.getBoolean("crop", false);
    }

    public boolean isTopCropEnabled() {
        return prefs.getBoolean("top_crop", false);
    }

    public boolean isBottomCropEnabled() {
        return prefs.getBoolean("bottom_crop", false);
    }

    public boolean isDeleteOriginalEnabled() {
        return prefs.getBoolean("delete_original", false);
    }

    public String getPath() {
        return prefs.getString("save_path",
                new File(Environment.getExternalStorageDirectory(), "ImageStitch").getPath());
    }
}
