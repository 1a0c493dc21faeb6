package bos.consoar.imagestitch.ui.activity;

import bos.consoar.imagestitch.R;
import bos.consoar.imagestitch.support.dashclockpicker.ColorPickerDialogDash;

/**
 * Applies a colour chosen in the picker to the horizontal doodle screen: the stored paint colour,
 * the doodle view and the picker button.
 */
class HorizontalColorPickCallback implements ColorPickerDialogDash.ColorPickListener {

    final ColorPickerClickListener owner;

    HorizontalColorPickCallback(ColorPickerClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onColorSelected(int color) {
        owner.activity.paintColor = color;
        owner.activity.doodleView.setColor(color);
        // -1 is the colour int 0xFFFFFFFF, opaque white, so the button gets dark text to stay
        // readable.
        if(color == -1){
            owner.activity.colorPickerButton.setBackgroundColor(color);
            owner.activity.colorPickerButton.setTextColor(owner.activity.getResources().getColor(R.color.material_black_87));

        }else {
            owner.activity.colorPickerButton.setBackgroundColor(color);
            owner.activity.colorPickerButton.setTextColor(owner.activity.getResources().getColor(R.color.material_white_87));

        }
    }
}
