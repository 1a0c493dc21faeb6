package bos.consoar.imagestitch.ui;

import android.view.View;

import bos.consoar.imagestitch.support.util.DensityUtils;

class ApplySettingsClickListener implements View.OnClickListener {
    final MainActivity activity;

    ApplySettingsClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Slow progress 5 becomes a tolerance of 0.05. Fast progress 40 becomes 4000.
        this.activity.slowTolerance = ((double) this.activity.slowToleranceBar.getProgress()) * 0.01d;
        this.activity.fastTolerance = this.activity.fastToleranceBar.getProgress() * 100;
        this.activity.shadowHeightPx = this.activity.shadowHeightBar.getProgress();
        // The bar value is in dp and is converted in place to pixels.
        this.activity.shadowHeightPx = DensityUtils.dpToPx(this.activity.getApplicationContext(), this.activity.shadowHeightPx);
        this.activity.hideSettingsLayout();
    }
}
