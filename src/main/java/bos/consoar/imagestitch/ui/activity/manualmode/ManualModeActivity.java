/*
 * Stitches a list of images vertically, each cut to its own crop rectangle, and then previews or
 * saves the result. The images and their order come from the shared ImageBox list held by
 * AppApplication. Each crop rect starts as the full upright image and is later replaced by rects
 * returned from another activity. The toolbar's preview and save items both run StitchTask, which
 * copies every crop's pixels into one tall bitmap in the background. Preview shows a height-capped
 * copy in a TouchImageView, while save writes the bitmap, stores a small preview in AppApplication
 * and finishes with RESULT_OK.
 */
package bos.consoar.imagestitch.ui.activity.manualmode;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import bos.consoar.imagestitch.AppApplication;
import bos.consoar.imagestitch.R;
import bos.consoar.imagestitch.adapter.ManualModeImagesAdapter;
import bos.consoar.imagestitch.model.ImageBox;
import bos.consoar.imagestitch.support.BitmapCache;
import bos.consoar.imagestitch.support.DividerItemDecoration;
import bos.consoar.imagestitch.support.prefs.FirstRunPrefs;
import bos.consoar.imagestitch.support.util.BitmapLoader;
import bos.consoar.imagestitch.support.util.BitmapUtils;
import bos.consoar.imagestitch.support.util.DensityUtils;
import bos.consoar.imagestitch.support.util.Logger;
import bos.consoar.imagestitch.support.util.VersionUtil;
import bos.consoar.imagestitch.support.view.TouchImageView;
import bos.consoar.imagestitch.ui.base.BaseActivity;

import com.github.amlcurran.showcaseview.ShowcaseView;

import java.util.List;

public class ManualModeActivity extends BaseActivity {
    private static final String TAG = Logger.getTag(ManualModeActivity.class);
    /**
     * Chooses the menu labels, what item 2 does, and whether StitchTask rebuilds the stitched
     * bitmap or reuses the one already shown.
     */
    private boolean previewMode = false;
    RecyclerView recyclerView;
    List<ImageBox> images;
    private ManualModeImagesAdapter adapter;

    private RecyclerView.LayoutManager layoutManager;
    private ItemTouchHelper touchHelper;
    private BitmapCache bitmapCache;
    private TouchImageView previewImage;
    private Bitmap previewBitmap;
    /**
     * Full-size result of the last stitch; kept between tasks so that saving from preview mode
     * writes it without stitching again.
     */
    private Bitmap stitchedBitmap;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // loadImages must run before setupToolbar, because setupRecyclerView hands the images list
        // to the adapter.
        loadImages();
        setupToolbar();

        FirstRunPrefs firstRunPrefs = new FirstRunPrefs(getApplicationContext(), "first_run_manual_mode");
        // The flag is cleared before the hint is shown, so the hint appears only once per install.
        // recyclerView already exists here because setupToolbar created it, and it is hidden while
        // the hint covers the screen.
        if (firstRunPrefs.isFirstRun()) {
            firstRunPrefs.setFirstRun(false);
            recyclerView.setVisibility(View.INVISIBLE);
            showFirstRunHint();
        }
    }

    private void showFirstRunHint() {
        ShowcaseView hintView = new ShowcaseView.Builder(this, false)
                .setContentTitle(getString(R.string.first_run_hint))
                .setContentText(Html.fromHtml(getString(R.string.first_run_manualMode_hint_body)))
                .build();
        hintView.setButtonText(getString(R.string.ok));
        hintView.setOnShowcaseEventListener(new VisibilityTransitionListener(this));
    }

    private void loadImages() {
        // When the shared list is null, nothing is loaded: images and bitmapCache both stay null.
        if (AppApplication.getInstance().getImageBoxes() != null) {
            bitmapCache = BitmapCache.getInstance();
            images = AppApplication.getInstance().getImageBoxes();
            for (int i = 0; i < images.size(); i++) {
                // Each crop rect starts as the whole upright image, read from the file's bounds
                // only, without decoding pixels.
                BitmapFactory.Options opts = BitmapLoader.decodeUprightBounds(images.get(i).getPath());
                // Bounds come from the upright decode, so they match the rotated bitmaps that
                // loadBitmap later produces.
                Rect rect = new Rect(0, 0, opts.outWidth, opts.outHeight);
                images.get(i).setCropRect(rect);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setupToolbar() {
        Toolbar toolbar = getToolbar();
        if (VersionUtil.isLollipopOrAbove()) {
            toolbar.setElevation(DensityUtils.dpToPx(getApplicationContext(), 4.0F));
        }

        setupRecyclerView();
        setupPreview();
    }

    private void setupPreview() {
        previewImage = (TouchImageView) findViewById(R.id.preview_image);
        previewImage.setMaxZoom(6f);
    }

    private void setupRecyclerView() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(getApplicationContext(), null));
        adapter = new ManualModeImagesAdapter(getApplicationContext(), images);
        adapter.setOnItemClickListener(new ImageItemClickListener(this));
        touchHelper = new ItemTouchHelper(new ItemDragSwipeCallback(this));
        touchHelper.attachToRecyclerView(recyclerView);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_manual;
    }

    @Override
    protected int getTitleResId() {
        return R.string.manual_mode;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt on every invalidateOptionsMenu call. Item 2 toggles its label with
        // previewMode, and item 3 is the save action.
        menu.clear();
        if (!previewMode) {
            menu.add(0, 2, 0, "预览").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            menu.add(0, 2, 0, "退出预览").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        menu.add(0, 3, 0, "保存").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Leaving by the up button reports RESULT_CANCELED, so the caller can tell it
                // apart from a completed save.
                setResult(Activity.RESULT_CANCELED);
                finish();
                break;

            case 2:
                if (!previewMode) {
                    // Outside preview mode, item 2 stitches without saving. In preview mode it
                    // only swaps the views back and rebuilds the menu, with no task.
                    new StitchTask().execute(false);
                } else {
                    previewMode = false;
                    recyclerView.setVisibility(View.VISIBLE);
                    previewImage.setVisibility(View.GONE);
                    invalidateOptionsMenu();
                }
                break;

            case 3:
                // Save always passes true. In preview mode the task then skips stitching and saves
                // the existing stitchedBitmap.
                new StitchTask().execute(true);
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    public class StitchTask extends AsyncTask<Boolean, Integer, Boolean> {

        final ManualModeActivity activity = ManualModeActivity.this;
        /**
         * Set when the background work throws OutOfMemoryError. onPostExecute uses it to tell a
         * memory failure from a plain preview result.
         */
        boolean outOfMemory;

        protected void onPreExecute() {
            progressDialog = new ProgressDialog(ManualModeActivity.this);
            // In preview mode the task can only have been started by save, so the dialog shows the
            // saving message. Otherwise it shows the stitching message.
            if (previewMode)
                progressDialog.setMessage("正在保存图片，请稍等……");
            else
                progressDialog.setMessage("正在拼接图片，请稍等……");
            progressDialog.setCancelable(false);
            progressDialog.show();
            // Asks for a collection before the large canvas allocation that follows.
            System.gc();
            outOfMemory = false;
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            Boolean result = false;
            try {
                long startTime = System.currentTimeMillis();
                long taskStartTime = startTime;

                boolean saveImage = params[0];

                // In preview mode stitchedBitmap already holds the current crops, so the rebuild
                // is skipped.
                if (!previewMode) {
                    // The canvas width is the widest crop's width, and its height is the sum of all
                    // crop heights. Crops of 1080x500 and 1080x700 give 1080x1200.
                    int width = images.get(0).getCropRect().width();
                    int height = 0;
                    for (int i = 0; i < images.size(); i++) {
                        width = Math.max(width, images.get(i).getCropRect().width());
                        height = height + images.get(i).getCropRect().height();
                    }

                    // The previous stitch is released before a new canvas is allocated, which
                    // keeps two full-size bitmaps from being held at once.
                    if (stitchedBitmap != null) {
                        stitchedBitmap.recycle();
                    }
                    stitchedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Logger.log(TAG, "SaveImage Width " + width + " Height " + height);
                    //保存目前绘制到的高度
                    int tempHeight = 0;

                    //绘制所有图片内容
                    for (int k = 0; k < images.size(); k++) {

                        Bitmap image = loadBitmap(images.get(k).getPath());

                        Rect cropRect = images.get(k).getCropRect();
                        Logger.log(TAG, "k " + k + " cropRect " + cropRect);

                        // Every crop is drawn at x = 0 directly below the one before it. With crop
                        // heights 500 and 700, the second crop starts at y = 500. The area to the
                        // right of a crop narrower than the canvas is not written by this loop.
                        Rect destRect = new Rect(0, tempHeight, cropRect.width(), tempHeight + cropRect.height());
                        tempHeight = tempHeight + cropRect.height();

                        int[] imagePixels = new int[cropRect.width() * cropRect.height()];

                        // The crop region is copied into a packed array, using the crop width as
                        // stride, and then written at the destination offset. This moves only the
                        // cropped pixels, with no scaling.
                        image.getPixels(imagePixels, 0, cropRect.width(), cropRect.left, cropRect.top, cropRect.width(), cropRect.height());
                        stitchedBitmap.setPixels(imagePixels, 0, cropRect.width(), destRect.left, destRect.top, destRect.width(), destRect.height());
                    }
                    long drawImageTime = System.currentTimeMillis() - startTime;
                    // startTime is reset after each phase so that each logged time covers one
                    // phase, while taskStartTime measures the whole task.
                    startTime = System.currentTimeMillis();
                    Logger.log(TAG, "TimeCount: drawImageTime " + drawImageTime);
                }

                if (saveImage) {
                    // Posted to the UI thread because doInBackground runs off it and cannot touch
                    // views directly.
                    runOnUiThread(new SaveProgressRunnable(this));

                    BitmapLoader.saveBitmap(getApplicationContext(), stitchedBitmap);

                    long saveImageTime = System.currentTimeMillis() - startTime;
                    startTime = System.currentTimeMillis();

                    Logger.log(TAG, "TimeCount: saveImageTime " + saveImageTime);
                    int previewWidth = DensityUtils.dpToPx(getApplicationContext(), 240.0F);

                    // Decodes the file that was just written, using a width of 240dp and the 4096
                    // limit, and hands it to AppApplication for the caller to show. This local
                    // shadows the field, so the field is left untouched.
                    Bitmap previewBitmap = BitmapLoader.decodeScaled(
                            BitmapLoader.getOutputPath(getApplicationContext()), previewWidth, 4096);

                    Logger.log(TAG, "PreviewBitmap Width " + previewBitmap.getWidth() + " Height " + previewBitmap.getHeight());
                    AppApplication.getInstance().setResultBitmap(previewBitmap);

                    long processPreviewImageTime = System.currentTimeMillis() - startTime;
                    startTime = System.currentTimeMillis();
                    Logger.log(TAG, "TimeCount: processPreviewImageTime " + processPreviewImageTime);

                } else {
                    // The old preview is recycled only when it is a separate scaled copy. When it
                    // is the same object as stitchedBitmap, it must not be recycled here.
                    if (previewBitmap != stitchedBitmap) {
                        if (previewBitmap != null) {
                            previewBitmap.recycle();
                        }
                    }

                    // Tall results are scaled to a height of 4096 with the aspect ratio kept. For
                    // example, 1080x8192 becomes 540x4096. Shorter results are shown directly,
                    // with no copy.
                    if (stitchedBitmap.getHeight() > 4096) {
                        previewBitmap = BitmapUtils.scale(stitchedBitmap, (int) (4096f * stitchedBitmap.getWidth() / stitchedBitmap.getHeight()), 4096);
                    } else {
                        previewBitmap = stitchedBitmap;
                    }
                    Logger.log(TAG, "PreviewBitmap Width " + previewBitmap.getWidth() + " Height " + previewBitmap.getHeight());
                }
                long totTime = System.currentTimeMillis() - taskStartTime;
                Logger.log(TAG, "TimeCount: totTime " + totTime);

                // The task returns true only when a save finished, and onPostExecute uses that to
                // finish the activity. A preview run returns false.
                result = saveImage;
            } catch (OutOfMemoryError e) {
                // The task catches only OutOfMemoryError. result stays false, so onPostExecute
                // shows the memory hint rather than entering preview.
                outOfMemory = true;
            }
            return result;
        }


        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The dialog is dismissed first in every branch, because onPreExecute made it
            // non-cancelable.
            progressDialog.dismiss();
            if (!result && outOfMemory) {
                Toast.makeText(ManualModeActivity.this, getString(R.string.oom_error_hint), Toast.LENGTH_SHORT).show();
            } else if (result) {
                setResult(RESULT_OK);
                finish();
            } else {
                // Reached after a successful preview run: the recycler list is swapped for the
                // zoomable preview, the zoom is reset, and the menu is rebuilt so item 2 shows its
                // exit label.
                previewMode = true;
                previewImage.resetZoom();
                previewImage.setImageBitmap(previewBitmap);
                recyclerView.setVisibility(View.GONE);
                previewImage.setVisibility(View.VISIBLE);
                invalidateOptionsMenu();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only request code 1. The result carries the image path under "uri" and the new
        // crop under "cropRect".
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            String path = data.getStringExtra("uri");
            Rect cropRect = data.getParcelableExtra("cropRect");
            int position = 0;
            // The image is matched by path. If no path matches, position stays 0 and the first
            // image receives the rect.
            for (int i = 0; i < images.size(); i++) {
                if (images.get(i).getPath().equals(path)) {
                    position = i;
                    break;
                }
            }
            images.get(position).setCropRect(cropRect);
            // The rows are refreshed so they reflect the new crop. The next stitch will read it
            // from the ImageBox.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        if (adapter != null) {
            // The adapter's bitmaps and listeners are released before the adapter is detached from
            // the RecyclerView.
            adapter.recycleBitmaps();
            adapter.setOnItemClickListener(null);
            adapter.setOnItemLongClickListener(null);
            adapter = null;
        }
        if (recyclerView != null) {
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
        if (previewBitmap != null) {
            previewBitmap.recycle();
            previewBitmap = null;
        }
        if (stitchedBitmap != null) {
            stitchedBitmap.recycle();
            stitchedBitmap = null;
        }
        touchHelper = null;
        layoutManager = null;
        // A dialog still showing is dismissed so that it is not left attached to a window that is
        // being destroyed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        System.gc();
        super.onDestroy();
    }

    private Bitmap loadBitmap(String path) {
        // Bitmaps are cached by path, so repeated stitches decode each file only once. On a miss,
        // the file is decoded, turned upright by its stored rotation, and then cached.
        Bitmap bitmap = bitmapCache.getBitmap(path);
        if (bitmap == null) {
            bitmap = BitmapLoader.decodeFile(path);
            int degree = BitmapUtils.readRotation(path);
            if (degree != 0) {
                bitmap = BitmapUtils.rotate(bitmap, degree);
            }
            bitmapCache.putBitmap(path, bitmap);
        }
        return bitmap;
    }
}
