package bos.consoar.imagestitch.ui.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import bos.consoar.imagestitch.R;

/**
 * Every screen's layout holds a Toolbar with the id toolbar, which becomes the action bar.
 */
public abstract class BaseActivity extends AppCompatActivity {
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getTitleResId() != 0) {
            setTitle(getTitleResId());
        }
    }

    protected abstract int getLayoutId();

    /**
     * 0 keeps the default title.
     */
    protected int getTitleResId() {
        return 0;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }
}
