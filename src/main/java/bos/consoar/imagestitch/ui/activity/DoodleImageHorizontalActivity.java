/*
 * Lets the user draw over one image on a DoodleSurfaceViewHorizontal and save the result. onCreate
 * reads the image file path from the "uri" extra, sets default paint values, and wires the toolbar
 * buttons to listener classes that read and write this activity's package-private fields. It then
 * starts LoadImageTask, which decodes the bitmap off the main thread and hands it, along with the
 * paint settings, to the view. The save menu item runs SaveImageTask, which writes the view's
 * bitmap, keeps a small preview on the application object and finishes with RESULT_OK. Home and
 * cancel finish with RESULT_CANCELED.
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
import bos.consoar.imagestitch.support.view.doodle.DoodleSurfaceViewHorizontal;
import bos.consoar.imagestitch.ui.base.BaseActivity;

public class DoodleImageHorizontalActivity extends BaseActivity {

    private static final String TAG = Logger.getTag(DoodleImageHorizontalActivity.class);
    /**
     * Shared by both tasks. Each onPreExecute replaces it, and it is dismissed in onPostExecute or
     * in onDestroy.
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
    DoodleSurfaceViewHorizontal doodleView;
    private Bitmap backgroundBitmap;
    /**
     * Mirrors the edit switch. HorizontalEditToggleListener flips it and passes the new value to
     * doodleView.
     */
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
     * Starts as an empty array rather than null. initPaintDefaults fills it with one resolved
     * color per secondary resource id, and the color picker offers exactly these colors.
     */
    int[] colors = new int[0];
    /**
     * Current stroke color, black by default. The color picker also opens with this entry
     * preselected.
     */
    int paintColor;
    private int paintSize;
    private DoodleSurfaceViewHorizontal.PaintType paintType;
    private String imageUri;

    @Override
    protected int getTitleResId() {
        return R.string.doodle;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_doodle_horizontal;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The extra is used as a file path, both for decoding and for doodleView.setImagePath.
        imageUri = getIntent().getStringExtra("uri");
        if (TextUtils.isEmpty(imageUri)) {
            finish();
        }

        // Order matters. initViews reads paintSizeIndex and paintTypeIndex to label its buttons,
        // and showImage needs doodleView from initViews plus the paint fields set here.
        initPaintDefaults();
        initViews();

        new LoadImageTask().execute();
    }

    private void initPaintDefaults() {
        // 尺寸索引
        paintSizeIndex = 0;
        // 形状
        paintTypeIndex = 0;

        paintSize = DensityUtils.dpToPx(getApplicationContext(), 5);
        paintType = DoodleSurfaceViewHorizontal.PaintType.Path;

        paintColor = getResources().getColor(R.color.material_black);

        // 副颜色
        int[] resIds = ResourceIds.secondaryResourceIds;
        colors = new int[resIds.length];
        for (int i = 0; i < resIds.length; i++) {
            colors[i] = getResources().getColor(resIds[i]);
        }
    }

    private void initViews() {
        doodleView = (DoodleSurfaceViewHorizontal) findViewById(R.id.doodle_surfaceview_horizontal);
        // The view starts in view-only mode, matching editMode's default of false.
        // HorizontalEditToggleListener keeps the two in step.
        doodleView.setEditModeEnabled(false);

        editModeButton = (FlatButton) findViewById(R.id.edit_mode_switch);
        colorPickerButton = (FlatButton) findViewById(R.id.color_picker);
        paintSizeButton = (FlatButton) findViewById(R.id.paint_picker);
        shapePickerButton = (FlatButton) findViewById(R.id.shape_picker);
        eraserButton = (FlatButton) findViewById(R.id.eraser_picker);
        undoButton = (FlatButton) findViewById(R.id.undo);

        // HorizontalEditToggleListener and HorizontalColorPickClickListener act directly on
        // editMode, editModeButton, doodleView, colors and paintColor, so those fields need
        // package access.
        editModeButton.setOnClickListener(new HorizontalEditToggleListener(this));

        colorPickerButton.setOnClickListener(new HorizontalColorPickClickListener(this));

        colorPickerButton.setBackgroundColor(getResources().getColor(R.color.material_black));
        colorPickerButton.setTextColor(getResources().getColor(R.color.material_white_87));

        String[] paintSizes = getResources().getStringArray(R.array.paint_size_values);
        paintSizeButton.setOnClickListener(new HorizontalPaintSizeClickListener(this, paintSizes));
        // Labels start at index 0 of each resource array, in step with the indices zeroed in
        // initPaintDefaults.
        paintSizeButton.setText(paintSizes[paintSizeIndex]);

        final String[] paintTypes = getResources().getStringArray(R.array.paint_type_values);
        shapePickerButton.setOnClickListener(new HorizontalPaintTypeClickListener(this, paintTypes));
        shapePickerButton.setText(paintTypes[paintTypeIndex]);

        undoButton.setOnClickListener(new HorizontalClearClickListener(this));

        eraserButton.setOnClickListener(new EraserClickListener(doodleView));
    }

    /**
     * Only the height is checked against 7680. A 9000-px-tall file goes through decodeSampled with
     * 7680 as its limit, while a 7680-px-tall one, or a very wide but short one, is decoded in
     * full by decodeFile.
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
        // Recycling frees the decoded pixels at once. Nulling the field means later code sees null
        // rather than a recycled bitmap.
        if (null != backgroundBitmap) {
            backgroundBitmap.recycle();
            backgroundBitmap = null;
        }
        doodleView.release();
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // dismissed here.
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
        // Returns true for the items handled here and defers anything else to the base class.
        switch (item.getItemId()) {

            case android.R.id.home: {
                // 通知用户已返回
                setResult(RESULT_CANCELED);
                finish();
                break;
            }

            case R.id.action_save:
                // No result is set here. The activity stays open while the task runs, and
                // SaveImageTask sets RESULT_OK and finishes only after saving.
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
            // Not cancelable, so the screen stays blocked until decoding ends.
            progressDialog = new ProgressDialog(DoodleImageHorizontalActivity.this);
            progressDialog.setMessage("正在初始化相关数据，请稍等……");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... urls) {
            // Runs on a worker thread. AsyncTask calls onPostExecute on the main thread only after
            // this returns, so showImage sees the assigned bitmap.
            backgroundBitmap = decodeBitmap(imageUri);
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(String url) {
            // url is always null, since doInBackground returns null. showImage reads the imageUri
            // field instead of its parameter.
            showImage(url);
        }

        protected void showImage(String uri) {
            doodleView.setSize(paintSize);
            doodleView.setColor(paintColor);
            doodleView.setType(paintType);
            doodleView.setImagePath(imageUri);
            // A failed decode leaves backgroundBitmap null. The view then gets no background and a
            // short error toast is shown, but the dialog is still dismissed.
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
            progressDialog = new ProgressDialog(DoodleImageHorizontalActivity.this);
            progressDialog.setMessage("正在保存，请稍等……");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... urls) {
            // execute() is called without arguments, so urls is empty, and saveDoodle does not
            // read it.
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
            // The preview is built from BitmapLoader.loadSavedBitmap rather than from
            // doodleBitmap. doodleBitmap is recycled once both saving and reloading are done.
            Bitmap doodleBitmap = doodleView.getBitmap();
            BitmapLoader.saveBitmap(getApplicationContext(), doodleBitmap);

            int height = DensityUtils.dpToPx(getApplicationContext(), 240);
            Bitmap savedBitmap = BitmapLoader.loadSavedBitmap(getApplicationContext());
            // Passes 4096 px as the second argument and 240 dp as the third. The vertical screen
            // passes them in the reverse order.
            Bitmap previewBitmap = BitmapLoader.scaleToFit(savedBitmap, 4096, height);
            // Stored on the application object so the preview outlives this activity, which
            // finishes right after the task.
            AppApplication.getInstance().setResultBitmap(previewBitmap);
            if (doodleBitmap != null) {
                doodleBitmap.recycle();
            }
        }

        protected void finishSave(String uri) {
            // Runs on the main thread after saveDoodle returns. The dialog is dismissed before
            // finish so no window stays open.
            progressDialog.dismiss();
            setResult(RESULT_OK);
            finish();
        }
    }
}
