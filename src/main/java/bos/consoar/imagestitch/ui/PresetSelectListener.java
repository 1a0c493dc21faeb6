/*
 * Applies the preset picked in the dialog by setting both tolerance seek bars, then rewrites both
 * labels from the bars' new progress.
 */
package bos.consoar.imagestitch.ui;

import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import bos.consoar.imagestitch.R;

class PresetSelectListener implements MaterialDialog.ListCallback {
    final PresetDialogClickListener host;

    PresetSelectListener(PresetDialogClickListener host) {
        this.host = host;
    }

    @Override
    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
        // Row 0 and any unknown row give 5 and 40, row 1 gives 5 and 80, row 2 gives 3 and 20.
        // These calls only move the bars; the activity fields change only when the apply button
        // runs.
        switch (which) {
            case 0:
                this.host.activity.slowToleranceBar.setProgress(5);
                this.host.activity.fastToleranceBar.setProgress(40);
                break;
            case 1:
                this.host.activity.slowToleranceBar.setProgress(5);
                this.host.activity.fastToleranceBar.setProgress(80);
                break;
            case 2:
                this.host.activity.slowToleranceBar.setProgress(3);
                this.host.activity.fastToleranceBar.setProgress(20);
                break;
            default:
                this.host.activity.slowToleranceBar.setProgress(5);
                this.host.activity.fastToleranceBar.setProgress(40);
                break;
        }
        // Labels are set directly here because a bar's change listener does not fire when
        // setProgress gets the value the bar already has. The fast label again shows progress
        // times 100, so 80 reads as 8000.
        StringBuilder sb = new StringBuilder();
        sb.append(this.host.activity.getString(R.string.setting_tolerance_slow_label));
        sb.append(this.host.activity.slowToleranceBar.getProgress());
        this.host.activity.slowToleranceLabel.setText(sb.toString());
        StringBuilder sb2 = new StringBuilder();
        sb2.append(this.host.activity.getString(R.string.setting_tolerance_fast_label));
        sb2.append(this.host.activity.fastToleranceBar.getProgress() * 100);
        this.host.activity.fastToleranceLabel.setText(sb2.toString());
    }
}
