/*
 * Stores the picked row as the activity's stitch mode, which DoodleClickListener checks for 3, and
 * sets the stitch mode button text from the parent's items.
 */
package bos.consoar.imagestitch.ui;

import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

class StitchModeSelectListener implements MaterialDialog.ListCallback {
    final StitchModeClickListener parent;

    StitchModeSelectListener(StitchModeClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
        this.parent.activity.stitchMode = which;
        this.parent.activity.stitchModeButton.setText(this.parent.items[this.parent.activity.stitchMode]);
    }
}
