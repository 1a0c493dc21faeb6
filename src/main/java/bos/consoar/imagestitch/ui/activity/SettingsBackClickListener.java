/*
 * Closes the settings screen when its back control is clicked, by calling finish() on
 * SettingsActivity.
 */
package bos.consoar.imagestitch.ui.activity;

import android.view.View;

class SettingsBackClickListener implements View.OnClickListener {

    final SettingsActivity activity;

    SettingsBackClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
