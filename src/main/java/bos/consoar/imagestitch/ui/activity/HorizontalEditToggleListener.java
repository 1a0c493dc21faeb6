/*
 * Toggles the horizontal doodle screen between view and edit mode. The button's own label serves
 * as the current state, and the resulting editMode flag is passed to the doodle view.
 */
package bos.consoar.imagestitch.ui.activity;

import android.view.View;

class HorizontalEditToggleListener implements View.OnClickListener {
    final DoodleImageHorizontalActivity activity;

    HorizontalEditToggleListener(DoodleImageHorizontalActivity activity) {
        this.activity=activity;
    }

    @Override
    public void onClick(View v) {
        // Any label other than 查看 leads to the else branch, which turns edit mode off.
        if (activity.editModeButton.getText().toString().equals("查看")) {
            activity.editModeButton.setText("编辑");
            activity.editMode = true;
        } else {
            activity.editModeButton.setText("查看");
            activity.editMode = false;
        }
        activity.doodleView.setEditModeEnabled(activity.editMode);
    }
}
