/*
 * Hides the settings panel without reading the seek bars, so the activity's tolerance and shadow
 * fields keep their earlier values.
 */
package bos.consoar.imagestitch.ui;

import android.view.View;

class CancelSettingsClickListener implements View.OnClickListener {
    final MainActivity activity;

    CancelSettingsClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        this.activity.hideSettingsLayout();
    }
}
