/*
 * Opens a list dialog of stitch modes from a resource array. StitchModeSelectListener indexes
 * items with the picked row, so items needs at least as many entries as that list.
 */
package bos.consoar.imagestitch.ui;

import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import bos.consoar.imagestitch.R;

class StitchModeClickListener implements View.OnClickListener {
    final MainActivity activity;
    final String[] items;
    StitchModeClickListener(MainActivity activity, String[] items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public void onClick(View v) {
        new MaterialDialog.Builder(activity).items(R.array.stitch_mode_values).itemsCallback(new StitchModeSelectListener(this)).show();
    }
}
