/*
 * Applies a stroke width picked in the size dialog on the vertical screen. It records the row in
 * paintSizeIndex, shows the matching caption on the size button, then sets the drawing view's
 * size.
 */
package bos.consoar.imagestitch.ui.activity;

import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import bos.consoar.imagestitch.support.util.DensityUtils;

class VerticalPaintSizeSelectListener implements MaterialDialog.ListCallback {

    final VerticalPaintSizeClickListener parent;

    VerticalPaintSizeSelectListener(VerticalPaintSizeClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence charSequence) {
        parent.activity.paintSizeIndex = which;
        parent.activity.paintSizeButton.setText(parent.labels[parent.activity.paintSizeIndex]);
        // Rows 0, 1 and 2 pass DensityUtils.dpToPx of 5, 10 and 15 to setSize. Any other row
        // updates the index and caption, but the size stays as it was.
        switch (which) {
            case 0:
                //细
                parent.activity.doodleView.setSize(DensityUtils.dpToPx(parent.activity.getApplicationContext(), 5));
                break;
            case 1:
                //中
                parent.activity.doodleView.setSize(DensityUtils.dpToPx(parent.activity.getApplicationContext(), 10));
                break;
            case 2:
                //粗
                parent.activity.doodleView.setSize(DensityUtils.dpToPx(parent.activity.getApplicationContext(), 15));
                break;

        }
    }
}
