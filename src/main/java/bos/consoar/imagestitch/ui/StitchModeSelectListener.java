package bos.consoar.imagestitch.ui;

import android.view.View;

class StitchModeSelectListener implements com.afollestad.materialdialogs.e.e_2 {
    final StitchModeClickListener parent;

    StitchModeSelectListener(StitchModeClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void a(com.afollestad.materialdialogs.e dialog, View itemView, int which, CharSequence text) {
        // which is stored as stitchMode. DoodleClickListener treats mode 3 as horizontal and every
        // other mode as vertical.
        this.parent.activity.stitchMode = which;
        this.parent.activity.stitchModeButton.setText(this.parent.items[this.parent.activity.stitchMode]);
    }
}
