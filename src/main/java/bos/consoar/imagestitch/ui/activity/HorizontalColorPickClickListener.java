package bos.consoar.imagestitch.ui.activity;

import android.view.View;

import bos.consoar.imagestitch.R;
import bos.consoar.imagestitch.support.dashclockpicker.ColorPickerDialogDash;

class HorizontalColorPickClickListener implements View.OnClickListener {
    final DoodleImageHorizontalActivity activity;

    HorizontalColorPickClickListener(DoodleImageHorizontalActivity activity) {
        this.activity=activity;
    }

    @Override
    public void onClick(View v) {
        // Offers the colors built from the secondary resource ids in four columns, starting from
        // the current paintColor.
        ColorPickerDialogDash dialog = ColorPickerDialogDash.newInstance(R.string.app_name, activity.colors, activity.paintColor, 4);
        dialog.show(activity.getFragmentManager(), "colorpick");

        // Set right after show(). Picks arrive on the main thread only after this method returns,
        // so no selection is missed.
        dialog.setColorPickListener(new HorizontalColorPickCallback(this));
    }
}
