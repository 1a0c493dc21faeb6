/*
 * Copies the three settings seek bars into the activity's tolerance and shadow fields when
 * clicked, then hides the settings panel.
 */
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
        // Slow tolerance is progress times 0.01, so 5 gives 0.05. Fast tolerance is progress times
        // 100, so 40 gives 4000.
        this.activity.slowTolerance = this.activity.slowToleranceBar.getProgress() * 0.01d;
        this.activity.fastTolerance = this.activity.fastToleranceBar.getProgress() * 100;
        // The bar value is in dp and is converted to pixels.
        this.activity.shadowHeightPx = DensityUtils.dpToPx(this.activity.getApplicationContext(), this.activity.shadowHeightBar.getProgress());
        this.activity.hideSettingsLayout();
    }
}
