/*
 * Shows the app's preferences under the toolbar. BaseActivity inflates the layout and sets the
 * title from the two overrides, and onCreate adds an up arrow handled by
 * SettingsBackClickListener. The preference fragment goes into settings_container. The fragment
 * loads the preference XML and fills the save_path field from CropSettings.
 */
package bos.consoar.imagestitch.ui.activity;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;

import bos.consoar.imagestitch.R;
import bos.consoar.imagestitch.support.prefs.CropSettings;
import bos.consoar.imagestitch.ui.base.BaseActivity;

/**
 * The options CropSettings reads, as a preference screen under the toolbar.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_settings;
    }

    @Override
    protected int getTitleResId() {
        return R.string.settings;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getToolbar().setNavigationOnClickListener(new SettingsBackClickListener(this));
        // On recreation the fragment manager restores the earlier fragment itself, so replacing it
        // again would build a second SettingsFragment for nothing.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, new SettingsFragment())
                    .commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings);
            // The folder field starts at the folder CropSettings falls back to.
            EditTextPreference path = (EditTextPreference) findPreference("save_path");
            path.setText(new CropSettings(getActivity()).getPath());
        }
    }
}
