/*
 * Stores the picked row index as the activity's statusbar mode and sets the mode button text to
 * the parent's items entry at that index.
 */
package bos.consoar.imagestitch.ui;

import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

class StatusBarModeSelectListener implements MaterialDialog.ListCallback {
    final StatusBarModeClickListener parent;

    StatusBarModeSelectListener(StatusBarModeClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
        // The row index is stored unchanged, so mode numbers follow the order of the
        // statusbar_mode_values resource.
        this.parent.activity.statusbarMode = which;
        this.parent.activity.statusbarModeButton.setText(this.parent.items[this.parent.activity.statusbarMode]);
    }
}
