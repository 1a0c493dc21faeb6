/*
 * Applies a color chosen in the dash color picker to the vertical doodle screen. It stores the
 * color in the activity's paintColor, passes it to the drawing view, and recolors the picker
 * button's background and text.
 */
package bos.consoar.imagestitch.ui.activity;

import android.graphics.Color;

import bos.consoar.imagestitch.R;
import bos.consoar.imagestitch.support.dashclockpicker.ColorPickerDialogDash;

class VerticalColorPickCallback implements ColorPickerDialogDash.ColorPickListener {

    final VerticalColorPickClickListener parent;

    VerticalColorPickCallback(VerticalColorPickClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onColorSelected(int color) {
        // Storing paintColor matters because VerticalColorPickClickListener passes it to the
        // picker as the preselected color on the next open.
        parent.activity.paintColor = color;
        parent.activity.doodleView.setColor(color);
        // White gets dark text on the button instead of light text.
        if(color == Color.WHITE){
            parent.activity.colorPickerButton.setBackgroundColor(color);
            parent.activity.colorPickerButton.setTextColor(parent.activity.getResources().getColor(R.color.material_black_87));

        }else {
            parent.activity.colorPickerButton.setBackgroundColor(color);
            parent.activity.colorPickerButton.setTextColor(parent.activity.getResources().getColor(R.color.material_white_87));

        }
    }
}
