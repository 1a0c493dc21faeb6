/*
 * Keeps the fast-tolerance label in step with its seek bar while it moves; the touch start and
 * stop callbacks do nothing.
 */
package bos.consoar.imagestitch.ui;

import android.widget.SeekBar;

import bos.consoar.imagestitch.R;

class FastToleranceSeekListener implements SeekBar.OnSeekBarChangeListener {
    final MainActivity activity;

    FastToleranceSeekListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Shows progress times 100, the same scaling the apply listener stores, so progress 40
        // reads as 4000.
        this.activity.fastToleranceLabel.setText(this.activity.getString(R.string.setting_tolerance_fast_label) + (progress * 100));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
