/*
 * Opens a list dialog of the paint_size_values entries when the vertical screen's size button is
 * clicked. The picked row goes to a VerticalPaintSizeSelectListener, which reads the activity and
 * labels kept here.
 */
package bos.consoar.imagestitch.ui.activity;

import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import bos.consoar.imagestitch.R;

class VerticalPaintSizeClickListener implements View.OnClickListener {

    final DoodleImageVerticalActivity activity;
    /**
     * Button captions are indexed by the dialog's row number, so they must line up with
     * paint_size_values.
     */
    final String[] labels;

    VerticalPaintSizeClickListener(DoodleImageVerticalActivity activity, String[] labels) {
        this.activity = activity;
        this.labels = labels;
    }

    @Override
    public void onClick(View v) {
        new MaterialDialog.Builder(activity)
                .items(R.array.paint_size_values)
                .itemsCallback(new VerticalPaintSizeSelectListener(this))
                .show();
    }
}
