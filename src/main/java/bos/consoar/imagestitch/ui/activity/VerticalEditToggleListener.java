/*
 * Toggles edit mode on the vertical doodle screen, using the button's own text as the state.
 */
package bos.consoar.imagestitch.ui.activity;

import android.view.View;

class VerticalEditToggleListener implements View.OnClickListener {

    final DoodleImageVerticalActivity activity;

    VerticalEditToggleListener(DoodleImageVerticalActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // A label of 查看 switches editing on and relabels the button 编辑; any other text switches
        // editing off.
        if (activity.editModeButton.getText().toString().equals("查看")) {
            activity.editModeButton.setText("编辑");
            activity.editMode = true;
        } else {
            activity.editModeButton.setText("查看");
            activity.editMode = false;
        }
        // The view is updated after either branch, so it always matches editMode.
        activity.doodleView.setEditModeEnabled(activity.editMode);
    }
}
