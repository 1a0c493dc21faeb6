package bos.consoar.imagestitch.support.dashclockpicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import bos.consoar.imagestitch.support.ViewBackgrounds;
import bos.consoar.imagestitch.support.util.DensityUtils;

/**
 * Grid of colour swatches, the selected one marked with a check. Picking a swatch hands its
 * colour to the listener and closes the dialog.
 */
public class ColorPickerDialogDash extends DialogFragment {

    public interface ColorPickListener {
        void onColorSelected(int color);
    }

    private ColorPickListener colorPickListener;

    public static ColorPickerDialogDash newInstance(int titleResId, int[] colors, int selectedColor, int columns) {
        Bundle args = new Bundle();
        args.putInt("title_id", titleResId);
        args.putIntArray("colors", colors);
        args.putInt("selected_color", selectedColor);
        args.putInt("columns", columns);
        ColorPickerDialogDash dialog = new ColorPickerDialogDash();
        dialog.setArguments(args);
        return dialog;
    }

    public void setColorPickListener(ColorPickListener colorPickListener) {
        this.colorPickListener = colorPickListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        int selected = args.getInt("selected_color");
        int side = DensityUtils.dpToPx(getActivity(), 48);
        int margin = DensityUtils.dpToPx(getActivity(), 4);
        GridLayout grid = new GridLayout(getActivity());
        grid.setColumnCount(args.getInt("columns"));
        grid.setPadding(margin * 4, margin * 4, margin * 4, margin * 4);
        for (final int color : args.getIntArray("colors")) {
            // A grey rim keeps white visible on the white dialog.
            GradientDrawable swatchShape = new GradientDrawable();
            swatchShape.setColor(color);
            swatchShape.setStroke(Math.max(1, margin / 4), Color.GRAY);
            TextView swatch = new TextView(getActivity());
            ViewBackgrounds.setBackground(swatch, swatchShape);
            swatch.setGravity(Gravity.CENTER);
            if (color == selected) {
                swatch.setText("✓");
                swatch.setTextColor(color == Color.WHITE ? Color.BLACK : Color.WHITE);
            }
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (colorPickListener != null) {
                        colorPickListener.onColorSelected(color);
                    }
                    dismiss();
                }
            });
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = side;
            params.height = side;
            params.setMargins(margin, margin, margin, margin);
            grid.addView(swatch, params);
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getInt("title_id"))
                .setView(grid)
                .create();
    }
}
