/*
 * Applies a color chosen in the dash color picker to the horizontal doodle screen. It stores the
 * color in the activity's paintColor and passes it to the drawing view. It also repaints the color
 * button with that color as its background and a readable text color.
 */
package bos.consoar.imagestitch.ui.activity;

import android.graphics.Color;

import bos.consoar.imagestitch.R;
import bos.consoar.imagestitch.support.dashclockpicker.ColorPickerDialogDash;

class HorizontalColorPickCallback implements ColorPickerDialogDash.ColorPickListener {

    final HorizontalColorPickClickListener owner;

    HorizontalColorPickCallback(HorizontalColorPickClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onColorSelected(int color) {
        owner.activity.paintColor = color;
        owner.activity.doodleView.setColor(color);
        // White gets dark text on the button to stay readable.
        if(color == Color.WHITE){
            // Only an exact match with opaque Color.WHITE takes this branch, so near-white colors
            // still get the light text.
            owner.activity.colorPickerButton.setBackgroundColor(color);
            owner.activity.colorPickerButton.setTextColor(owner.activity.getResources().getColor(R.color.material_black_87));

        }else {
            owner.activity.colorPickerButton.setBackgroundColor(color);
            owner.activity.colorPickerButton.setTextColor(owner.activity.getResources().getColor(R.color.material_white_87));

        }
    }
}
