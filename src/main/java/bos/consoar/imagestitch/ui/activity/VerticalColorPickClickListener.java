/*
 * Opens the dash color picker over the vertical doodle screen, offering the activity's colors with
 * the current paintColor preselected. It then attaches a VerticalColorPickCallback that applies
 * the user's choice.
 */
package bos.consoar.imagestitch.ui.activity;

import android.view.View;

import bos.consoar.imagestitch.R;
import bos.consoar.imagestitch.support.dashclockpicker.ColorPickerDialogDash;

class VerticalColorPickClickListener implements View.OnClickListener {

    final DoodleImageVerticalActivity activity;

    VerticalColorPickClickListener(DoodleImageVerticalActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        ColorPickerDialogDash colorPickerDialog = ColorPickerDialogDash.newInstance(R.string.app_name, activity.colors,
                activity.paintColor, 4);
        colorPickerDialog.show(activity.getFragmentManager(), "colorpick");
        // The listener is set just after show(), which for a dialog fragment commits
        // asynchronously, so it is in place before any tap can be handled.
        colorPickerDialog.setColorPickListener(new VerticalColorPickCallback(this));
    }
}
