package bos.consoar.imagestitch.ui.activity;

import android.view.View;

import bos.consoar.imagestitch.R;
import bos.consoar.imagestitch.support.dashclockpicker.ColorPickerDialogDash;

class ColorPickerClickListener implements View.OnClickListener {
    final DoodleImageHorizontalActivity activity;

    ColorPickerClickListener(DoodleImageHorizontalActivity activity) {
        this.activity=activity;
    }

    @Override
    public void onClick(View v) {
        // Offers the colors built from the secondary resource ids, starting from the current
        // paintColor. The final 4 goes to the dialog unchanged.
        ColorPickerDialogDash dialog = ColorPickerDialogDash.newInstance(R.string.app_name, activity.colors, activity.paintColor, 4);
        dialog.show(activity.getFragmentManager(), "colorpick");

        // Set right after show(). Picks arrive on the main thread only after this method returns,
        // so no selection is missed.
        dialog.setColorPickListener(new HorizontalColorPickCallback(this));
    }
}
