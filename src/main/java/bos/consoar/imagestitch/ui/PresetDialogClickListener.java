/*
 * Shows a list dialog of tolerance presets and passes the chosen row to a PresetSelectListener.
 * That listener reaches the activity back through this object's activity field.
 */
package bos.consoar.imagestitch.ui;

import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import bos.consoar.imagestitch.R;

class PresetDialogClickListener implements View.OnClickListener {
    final MainActivity activity;

    PresetDialogClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        new MaterialDialog.Builder(activity)
                .items(R.array.preset_type_values)
                .itemsCallback(new PresetSelectListener(this))
                .show();
    }
}
