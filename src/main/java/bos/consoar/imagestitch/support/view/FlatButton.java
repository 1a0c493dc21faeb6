package bos.consoar.imagestitch.support.view;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * A borderless button; its look comes from the layout's style.
 */
public class FlatButton extends AppCompatButton {

    public FlatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
