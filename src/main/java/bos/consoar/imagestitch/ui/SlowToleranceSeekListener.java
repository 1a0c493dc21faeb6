/*
 * Shows the slow-tolerance seek bar's raw progress in its label as the bar moves; the touch start
 * and stop callbacks do nothing.
 */
package bos.consoar.imagestitch.ui;

import android.widget.SeekBar;

import bos.consoar.imagestitch.R;

class SlowToleranceSeekListener implements SeekBar.OnSeekBarChangeListener {
    final MainActivity activity;

    SlowToleranceSeekListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The label shows the integer progress, not the 0.01-scaled value the apply listener
        // stores, so it reads 5 while 0.05 gets stored.
        this.activity.slowToleranceLabel.setText(this.activity.getString(R.string.setting_tolerance_slow_label) + progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
