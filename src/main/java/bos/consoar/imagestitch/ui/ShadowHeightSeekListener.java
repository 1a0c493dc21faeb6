/*
 * Updates the shadow-height label with the seek bar's raw progress and a DP suffix as the bar
 * moves; the start and stop callbacks do nothing.
 */
package bos.consoar.imagestitch.ui;

import android.widget.SeekBar;

import bos.consoar.imagestitch.R;

class ShadowHeightSeekListener implements SeekBar.OnSeekBarChangeListener {
    final MainActivity activity;

    ShadowHeightSeekListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The label shows dp; conversion to pixels happens only when the apply listener stores
        // shadowHeightPx.
        this.activity.shadowHeightLabel.setText(this.activity.getString(R.string.setting_shadowHeight_label) + progress + "DP");
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
