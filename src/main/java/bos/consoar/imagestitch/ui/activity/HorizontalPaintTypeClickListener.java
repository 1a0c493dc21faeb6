/*
 * Opens a list dialog of the paint_type_values entries when the shape button is clicked. The
 * picked row goes to a HorizontalPaintTypeSelectListener, which reads the activity and labels kept
 * here.
 */
package bos.consoar.imagestitch.ui.activity;

import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import bos.consoar.imagestitch.R;

class HorizontalPaintTypeClickListener implements View.OnClickListener {

    final DoodleImageHorizontalActivity activity;
    /**
     * Button captions are indexed by the row number the dialog reports, so they must line up with
     * paint_type_values.
     */
    final String[] labels;

    HorizontalPaintTypeClickListener(DoodleImageHorizontalActivity activity, String[] labels) {
        this.activity = activity;
        this.labels = labels;
    }

    @Override
    public void onClick(View v) {
        new MaterialDialog.Builder(activity)
                .items(R.array.paint_type_values)
                .itemsCallback(new HorizontalPaintTypeSelectListener(this))
                .show();
    }
}
