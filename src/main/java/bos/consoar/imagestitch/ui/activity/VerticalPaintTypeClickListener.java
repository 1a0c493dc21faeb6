/*
 * Opens a list dialog of the paint_type_values entries when the vertical screen's shape button is
 * clicked. The picked row goes to a VerticalPaintTypeSelectListener, which reads the activity and
 * labels kept here.
 */
package bos.consoar.imagestitch.ui.activity;

import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import bos.consoar.imagestitch.R;

class VerticalPaintTypeClickListener implements View.OnClickListener {

    final DoodleImageVerticalActivity activity;
    /**
     * Button captions are indexed by the dialog's row number, so they must line up with
     * paint_type_values.
     */
    final String[] labels;

    VerticalPaintTypeClickListener(DoodleImageVerticalActivity activity, String[] labels) {
        this.activity = activity;
        this.labels = labels;
    }

    @Override
    public void onClick(View v) {
        new MaterialDialog.Builder(activity)
                .items(R.array.paint_type_values)
                .itemsCallback(new VerticalPaintTypeSelectListener(this))
                .show();
    }
}
