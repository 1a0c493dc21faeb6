/*
 * Maps the row picked in the paint type dialog onto a DoodleSurfaceViewVertical.PaintType. It
 * stores the row in paintTypeIndex, shows the matching caption on shapePickerButton, then sets the
 * drawing view's type so later strokes use that tool.
 */
package bos.consoar.imagestitch.ui.activity;

import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import bos.consoar.imagestitch.support.view.doodle.DoodleSurfaceViewVertical;

class VerticalPaintTypeSelectListener implements MaterialDialog.ListCallback {

    final VerticalPaintTypeClickListener parent;


    VerticalPaintTypeSelectListener(VerticalPaintTypeClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence charSequence) {
        // The index and caption are set from the raw row before the switch, so they keep that
        // number even when the default branch is taken.
        parent.activity.paintTypeIndex = which;
        parent.activity.shapePickerButton.setText(parent.labels[parent.activity.paintTypeIndex]);
        // The case order must stay in step with paint_type_values. Rows 0 to 7 give Path, Line,
        // Rect, Circle, FilledRect, FilledCircle, Mosaic and Blur, in that order.
        switch (which) {
            case 0:
                //画笔
                parent.activity.doodleView.setType(DoodleSurfaceViewVertical.PaintType.Path);
                break;
            case 1:
                //直线
                parent.activity.doodleView.setType(DoodleSurfaceViewVertical.PaintType.Line);
                break;
            case 2:
                //矩形
                parent.activity.doodleView.setType(DoodleSurfaceViewVertical.PaintType.Rect);
                break;
            case 3:
                //圆
                parent.activity.doodleView.setType(DoodleSurfaceViewVertical.PaintType.Circle);
                break;
            case 4:
                //实心矩形
                parent.activity.doodleView.setType(DoodleSurfaceViewVertical.PaintType.FilledRect);
                break;
            case 5:
                //实心圆
                parent.activity.doodleView.setType(DoodleSurfaceViewVertical.PaintType.FilledCircle);
                break;
            case 6:
                //马赛克
                parent.activity.doodleView.setType(DoodleSurfaceViewVertical.PaintType.Mosaic);
                break;
            case 7:
                //模糊
                parent.activity.doodleView.setType(DoodleSurfaceViewVertical.PaintType.Blur);
                break;
            // Any row outside 0 to 7 falls back to Path, while paintTypeIndex keeps the
            // out-of-range number.
            default:
                parent.activity.doodleView.setType(DoodleSurfaceViewVertical.PaintType.Path);
                break;

        }
    }
}
