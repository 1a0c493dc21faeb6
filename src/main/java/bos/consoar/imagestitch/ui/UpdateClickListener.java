package bos.consoar.imagestitch.ui;

import android.view.View;

class UpdateClickListener implements View.OnClickListener {
    final MainActivity activity;

    UpdateClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Closes settings without reading the bars, so the tolerance and shadow fields keep their
        // previous values.
        this.activity.hideSettingsLayout();
    }
}
