/*
 * Lets the user draw over one image on a DoodleSurfaceViewVertical and save the drawing. onCreate
 * takes the file path from the "uri" extra, fills in default paint settings, attaches the toolbar
 * button listeners, and starts LoadImageTask. That task decodes the image on a worker thread, then
 * passes it and the paint settings to the view. The save menu item runs SaveImageTask, which
 * writes the view's bitmap, keeps a reduced preview on the application object and finishes with
 * RESULT_OK. Home and cancel finish with RESULT_CANCELED.
 */
package bos.consoar.imagestitch.ui.activity;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import bos.consoar.imagestitch.AppApplication;
import bos.consoar.imagestitch.R;
import bos.consoar.imagestitch.support.ResourceIds;
import bos.consoar.imagestitch.support.util.BitmapLoader;
import bos.consoar.imagestitch.support.util.DensityUtils;
import bos.consoar.imagestitch.support.util.Logger;
import bos.consoar.imagestitch.support.view.FlatButton;
import bos.consoar.imagestitch.support.view.doodle.DoodleSurfaceViewVertical;
import bos.consoar.imagestitch.ui.base.BaseActivity;

/**
 * 垂直涂鸦
 */
public class DoodleImageVerticalActivity extends BaseActivity {

    private static final String TAG = Logger.getTag(DoodleImageVerticalActivity.class);
    /**
     * One dialog field serves both tasks. Each onPreExecute creates a new dialog, and it is
     * dismissed in onPostExecute or onDestroy.
     */
    private ProgressDialog progressDialog;
    FlatButton editModeButton;
    FlatButton colorPickerButton;
    FlatButton paintSizeButton;
    /**
     * 形状
     */
    FlatButton shapePickerButton;
    /**
     * 橡皮擦
     */
    private FlatButton eraserButton;
    /**
     * 撤销
     */
    private FlatButton undoButton;
    DoodleSurfaceViewVertical doodleView;
    private Bitmap backgroundBitmap;
    boolean editMode;
    /**
     * 尺寸
     */
    int paintSizeIndex;
    /**
     * 形状索引
     */
    int paintTypeIndex;
    /**
     * Empty until initPaintDefaults fills it with one resolved color per secondary resource id, in
     * the same order as the id table.
     */
    int[] colors = new int[0];
    /**
     * Current stroke color, black by default, copied into the view by showImage.
     */
    int paintColor;
    private int paintSize;
    private DoodleSurfaceViewVertical.PaintType paintType;
    private String imageUri;

    @Override
    protected int getTitleResId() {
        return R.string.doodle;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_doodle_vertical;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        imageUri = getIntent().getStringExtra("uri");
        if (TextUtils.isEmpty(imageUri)) {
            finish();
        }

        // initViews labels its buttons with paintSizeIndex and paintTypeIndex, and showImage uses
        // doodleView plus the paint fields. Defaults, views and loading must therefore run in this
        // order.
        initPaintDefaults();
        initViews();

        new LoadImageTask().execute();
    }

    private void initPaintDefaults() {
        // 尺寸索引
        paintSizeIndex = 0;
        // 形状
        paintTypeIndex = 0;

        // The default stroke is 5 dp converted by DensityUtils.dpToPx, with the Path type and
        // black color set below. showImage copies all three into the view.
        paintSize = DensityUtils.dpToPx(getApplicationContext(), 5);
        paintType = DoodleSurfaceViewVertical.PaintType.Path;

        paintColor = getResources().getColor(R.color.material_black);

        // 副颜色
        int[] resIds = ResourceIds.secondaryResourceIds;
        colors = new int[resIds.length];
        for (int i = 0; i < resIds.length; i++) {
            colors[i] = getResources().getColor(resIds[i]);
        }
    }

    private void initViews() {
        doodleView = (DoodleSurfaceViewVertical) findViewById(R.id.doodle_surfaceview_vertical);
        // Edit mode starts off, matching editMode's default of false.
        doodleView.setEditModeEnabled(false);

        editModeButton = (FlatButton) findViewById(R.id.edit_mode_switch);
        colorPickerButton = (FlatButton) findViewById(R.id.color_picker);
        paintSizeButton = (FlatButton) findViewById(R.id.paint_picker);
        shapePickerButton = (FlatButton) findViewById(R.id.shape_picker);
        eraserButton = (FlatButton) findViewById(R.id.eraser_picker);
        undoButton = (FlatButton) findViewById(R.id.undo);

        // The listeners receive the activity itself, which gives them access to its
        // package-private fields.
        editModeButton.setOnClickListener(new VerticalEditToggleListener(this));

        colorPickerButton.setOnClickListener(new VerticalColorPickClickListener(this));

        colorPickerButton.setBackgroundColor(getResources().getColor(R.color.material_black));
        colorPickerButton.setTextColor(getResources().getColor(R.color.material_white_87));

        String[] paintSizes = getResources().getStringArray(R.array.paint_size_values);
        paintSizeButton.setOnClickListener(new VerticalPaintSizeClickListener(this, paintSizes));
        // Both labels start at index 0, consistent with the indices zeroed in initPaintDefaults.
        paintSizeButton.setText(paintSizes[paintSizeIndex]);

        final String[] paintTypes = getResources().getStringArray(R.array.paint_type_values);
        shapePickerButton.setOnClickListener(new VerticalPaintTypeClickListener(this, paintTypes));
        shapePickerButton.setText(paintTypes[paintTypeIndex]);

        undoButton.setOnClickListener(new VerticalClearClickListener(this));

        eraserButton.setOnClickListener(new EraserClickListener(doodleView));
    }

    /**
     * Only the height is compared with 7680. An 8000-px-tall file goes to decodeSampled with 7680
     * as its limit, while a 7680-px-tall one, or a wide but short one, is decoded in full by
     * decodeFile.
     */
    private Bitmap decodeBitmap(String path) {
        int maxSize = 7680;
        Bitmap resultBitmap;
        BitmapFactory.Options opts = BitmapLoader.decodeBounds(path);
        if (opts.outHeight > maxSize) {
            resultBitmap = BitmapLoader.decodeSampled(path, maxSize);
        } else {
            resultBitmap = BitmapLoader.decodeFile(path);
        }
        return resultBitmap;
    }

    @Override
    protected void onDestroy() {
        // The decoded background is recycled to free its pixels at once. The field is nulled so
        // later code sees null instead of a recycled bitmap.
        if (null != backgroundBitmap) {
            backgroundBitmap.recycle();
            backgroundBitmap = null;
        }
        doodleView.release();
        // Dismissing a dialog that is still showing keeps its window from leaking when the
        // activity goes away.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        System.gc();
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_doodle, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean superResult = true;
        // Handled items return true, and anything else goes to the base class.
        switch (item.getItemId()) {

            case android.R.id.home: {
                // 通知用户已返回
                setResult(RESULT_CANCELED);
                finish();
                break;
            }

            case R.id.action_save:
                // The activity keeps running while saving. RESULT_OK and finish come from the task
                // once the save is done.
                new SaveImageTask().execute();
                break;

            case R.id.action_cancel:
                // 通知用户已返回
                setResult(RESULT_CANCELED);
                finish();
                break;

            default:
                superResult = super.onOptionsItemSelected(item);
                break;
        }

        return superResult;
    }


    public class LoadImageTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(DoodleImageVerticalActivity.this);
            progressDialog.setMessage("正在初始化相关数据，请稍等……");
            // The dialog cannot be cancelled, which blocks the screen until decoding ends.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... urls) {
            // Assigned on the worker thread. AsyncTask delivers onPostExecute on the main thread
            // only after this returns, so showImage sees the result.
            backgroundBitmap = decodeBitmap(imageUri);
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(String url) {
            // The argument is always null. showImage reads the imageUri field, not its parameter.
            showImage(url);
        }

        protected void showImage(String uri) {
            doodleView.setSize(paintSize);
            doodleView.setColor(paintColor);
            doodleView.setType(paintType);
            doodleView.setImagePath(imageUri);
            // If decoding failed, the view gets no background and an error toast appears. The
            // dialog is dismissed either way.
            if (null != backgroundBitmap) {
                doodleView.setBackground(backgroundBitmap);
            } else {
                Toast.makeText(getApplicationContext(), "读取图片错误！", Toast.LENGTH_SHORT).show();
            }
            progressDialog.dismiss();
        }
    }

    public class SaveImageTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(DoodleImageVerticalActivity.this);
            progressDialog.setMessage("正在保存，请稍等……");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... urls) {
            // execute() passes no arguments, so urls is empty, and saveDoodle ignores it.
            saveDoodle(urls);
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(String url) {
            finishSave(url);
        }

        protected void saveDoodle(String... urls) {
            // The preview comes from BitmapLoader.loadSavedBitmap, not from doodleBitmap.
            // doodleBitmap is recycled after both saving and reloading are done.
            Bitmap doodleBitmap = doodleView.getBitmap();
            BitmapLoader.saveBitmap(getApplicationContext(), doodleBitmap);

            int width = DensityUtils.dpToPx(getApplicationContext(), 240);
            Bitmap savedBitmap = BitmapLoader.loadSavedBitmap(getApplicationContext());
            // Here 240 dp goes in the second argument and 4096 in the third, the reverse of the
            // horizontal screen.
            Bitmap previewBitmap = BitmapLoader.scaleToFit(savedBitmap, width, 4096);
            // Stored on the application object so it outlives this activity, which finishes right
            // after the task.
            AppApplication.getInstance().setResultBitmap(previewBitmap);
            if (doodleBitmap != null) {
                doodleBitmap.recycle();
            }
        }

        protected void finishSave(String uri) {
            // Runs on the main thread after saveDoodle. The dialog goes before finish so no window
            // stays open.
            progressDialog.dismiss();
            setResult(RESULT_OK);
            finish();
        }
    }
}
