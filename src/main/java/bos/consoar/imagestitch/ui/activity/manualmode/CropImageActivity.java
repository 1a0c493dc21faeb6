/*
 * Lets the user adjust the crop of one image in the shared ImageBox list while the image before
 * it, already cropped, is shown as reference, then returns the new rectangle. loadImages reads the
 * uri and both crop rectangles from the intent and finds the image's place in the list. It then
 * gives CropImageView half-screen-width previews and full-size cached bitmaps. The options menu
 * drives the modes: view or edit, and within edit at most one of top or bottom pixel fine-tuning.
 * Save returns the uri and cropRect with RESULT_OK, and home returns RESULT_CANCELED.
 */
package bos.consoar.imagestitch.ui.activity.manualmode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import bos.consoar.imagestitch.AppApplication;
import bos.consoar.imagestitch.R;
import bos.consoar.imagestitch.model.ImageBox;
import bos.consoar.imagestitch.support.BitmapCache;
import bos.consoar.imagestitch.support.util.BitmapLoader;
import bos.consoar.imagestitch.support.util.BitmapUtils;
import bos.consoar.imagestitch.support.util.Logger;
import bos.consoar.imagestitch.ui.base.BaseActivity;

import java.util.List;

/**
 * 图片裁切控制器
 */
public class CropImageActivity extends BaseActivity {

    private final static String TAG = Logger.getTag(CropImageActivity.class);
    private CropImageView cropImageView;
    private Bitmap currentBitmap;
    private BitmapCache bitmapCache;
    /**
     * Scaled, cropped copy of the previous image; it stays null for the first image in the list or
     * when its decode fails.
     */
    private Bitmap preBitmap = null;
    /**
     * Position of imageUri in the ImageBox list. It keeps its default 0 when no path matches,
     * which means no previous image is loaded.
     */
    private int index;
    private String imageUri;//当前图片路径

    private Rect cropRect;//当前图片的裁切数据
    /**
     * Used to crop the previous image for its preview, and its bottom edge is passed to
     * setOriginalBitmaps.
     */
    private Rect preBitmapCropRect;//前一张图片的裁切数据


    /**
     * bottomPixelMode and topPixelMode are never both true: each menu branch refuses to start one
     * while the other is on, and leaving edit mode clears both.
     */
    private boolean bottomPixelMode;
    private boolean topPixelMode;
    private boolean editMode;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_manual_crop;
    }


    @Override
    protected int getTitleResId() {
        return R.string.crop_image;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loadImages();

    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt from editMode and the two pixel flags on each call, so every state
        // change below calls invalidateOptionsMenu to redraw it. Item ids 2 to 5 are the ones
        // handled in onOptionsItemSelected.
        menu.clear();
        if (editMode) {
            // The toggle's label names the mode now active, not the one a tap would switch to.
            menu.add(0, 2, 0, "编辑").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            menu.add(0, 2, 0, "查看").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        menu.add(0, 3, 0, "保存").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);


        // Fine-tuning entries exist only in edit mode, and each shows an exit label while its own
        // mode is on.
        if (editMode) {
            if (!topPixelMode) {
                menu.add(0, 4, 0, "顶部微调").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            } else {
                menu.add(0, 4, 0, "顶部微调退出").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
            if (!bottomPixelMode) {
                menu.add(0, 5, 0, "底部微调").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            } else {
                menu.add(0, 5, 0, "底部微调退出").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case 2:
                //进入或退出编辑模式
                if (!editMode) {
                    editMode = true;
                    cropImageView.setMode(CropOverlay.DragMode.Grow);
                } else {
                    // Leaving edit mode also ends any fine-tuning, so re-entering edit mode starts
                    // in plain Grow dragging.
                    editMode = false;
                    bottomPixelMode = false;
                    topPixelMode = false;
                    cropImageView.setMode(CropOverlay.DragMode.None);
                    cropImageView.exitPixelMode();
                }
                invalidateOptionsMenu();
                break;
            case 3:
                // The rectangle from getOriginalCropRect is what the caller receives under the
                // cropRect extra, next to the uri it applies to.
                Rect cropRect = cropImageView.getOriginalCropRect();
                Logger.log(TAG, "cropRect " + cropRect);
                Intent intent = new Intent();
                intent.putExtra("uri", imageUri);
                intent.putExtra("cropRect", cropRect);
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            case 4:
                //顶部微调
                if (bottomPixelMode) {
                    Toast.makeText(this, "请先退出底部微调~", Toast.LENGTH_SHORT).show();
                } else {
                    if (!topPixelMode) {
                        topPixelMode = true;
                        cropImageView.setMode(CropOverlay.DragMode.TopPixel);
                        cropImageView.startTopPixelMode();
                        invalidateOptionsMenu();
                    } else {
                        //退出顶部微调，进入拖拽模式
                        topPixelMode = false;
                        cropImageView.exitPixelMode();
                        cropImageView.setMode(CropOverlay.DragMode.Grow);
                        invalidateOptionsMenu();

                    }
                }

                break;
            case 5:
                //底部微调
                if (topPixelMode) {
                    Toast.makeText(this, "请先退出顶部微调~", Toast.LENGTH_SHORT).show();
                } else {
                    if (!bottomPixelMode) {
                        bottomPixelMode = true;
                        cropImageView.setMode(CropOverlay.DragMode.BottomPixel);
                        cropImageView.startBottomPixelMode();
                        invalidateOptionsMenu();
                    } else {
                        bottomPixelMode = false;
                        cropImageView.exitPixelMode();
                        cropImageView.setMode(CropOverlay.DragMode.Grow);
                        invalidateOptionsMenu();

                    }
                }
                break;
            case android.R.id.home:
                setResult(Activity.RESULT_CANCELED);
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }


    @Override
    protected void onDestroy() {
        // Recycles the two previews this activity built. The bitmaps stored in BitmapCache by
        // loadBitmap are not recycled by this method.
        if (currentBitmap != null) {
            currentBitmap.recycle();
            currentBitmap = null;
        }
        if (preBitmap != null) {
            preBitmap.recycle();
            preBitmap = null;
        }
        super.onDestroy();
    }

    private void loadImages() {
        bitmapCache = BitmapCache.getInstance();

        imageUri = getIntent().getStringExtra("uri");
        // preBitmapCropRect must be present whenever the image is not first in the list. If it is
        // missing, the previous preview comes back null, reading its bottom below throws, and the
        // catch shows the not-found toast.
        cropRect = getIntent().getParcelableExtra("cropRect");
        preBitmapCropRect = getIntent().getParcelableExtra("preBitmapCropRect");

        cropImageView = (CropImageView) findViewById(R.id.cropImageView);
        // The view starts with no dragging, matching editMode's default of false.
        cropImageView.setMode(CropOverlay.DragMode.None);


        List<ImageBox> imageBoxes = AppApplication.getInstance().getImageBoxes();


        // This is a linear search on the exact path string, and the first match wins if a path
        // appears twice.
        for (int i = 0; i < imageBoxes.size(); i++) {
            if (imageBoxes.get(i).getPath().equals(imageUri)) {
                index = i;
                break;
            }
        }

        try {
            currentBitmap = decodeScaledBitmap(imageUri);
            String prePath = null;
            // Index 0 has no predecessor, so preBitmap stays null and setOriginalBitmaps receives
            // nulls and 0.
            if (index > 0) {
                prePath = imageBoxes.get(index - 1).getPath();
                preBitmap = decodePreBitmap(prePath);
            }

            // decodeScaledBitmap returns null instead of throwing, so both this check and the
            // catch below end in the same toast and finish().
            if (null == currentBitmap) {
                Toast.makeText(this, "没有找到图片！", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            setCropBitmaps(preBitmap, currentBitmap, cropRect);

            if (prePath != null) {
                // These are the full-size, rotation-corrected bitmaps from loadBitmap, unlike the
                // half-width previews given to setCropBitmaps, together with the previous crop's
                // bottom edge.
                cropImageView.setOriginalBitmaps(loadBitmap(imageUri), loadBitmap(prePath), preBitmapCropRect.bottom);
            } else {
                cropImageView.setOriginalBitmaps(null, null, 0);
            }

        } catch (Exception e) {
            Toast.makeText(this, "没有找到图片！", Toast.LENGTH_SHORT).show();
            finish();
        }

    }

    private void setCropBitmaps(Bitmap preBitmap, Bitmap bitmap, Rect cropRect) {
        cropImageView.setBitmaps(preBitmap, bitmap, imageUri, cropRect);

    }

    /***
     * 读取图片，并缩放到屏幕宽度的一半
     */
    public Bitmap decodeScaledBitmap(String uri) {

        Bitmap scaledBitmap = null;
        try {

            // Reads only the upright image dimensions, so no pixel memory is allocated yet.
            BitmapFactory.Options options = BitmapLoader.decodeUprightBounds(uri);

            int actualWidth = options.outWidth;
            int actualHeight = options.outHeight;

            // Example: on a 1080 px wide screen, scaledWidth is 540, and a 2000×3000 image gives
            // scaledHeight (int)(3000 × 0.27) = 810, keeping the aspect ratio.
            int scaledWidth = AppApplication.getInstance().getScreenWidth() / 2;
            int scaledHeight = (int) (actualHeight * ((float) scaledWidth / actualWidth));

            // The pixels come from loadBitmap, which may be cached, while the size comes from the
            // bounds read above. Any exception is swallowed, and null is returned.
            scaledBitmap = BitmapUtils.scale(loadBitmap(uri), scaledWidth, scaledHeight);
        } catch (Exception e) {
        }

        return scaledBitmap;
    }

    /***
     * 按裁切数据裁切上一张图片，并缩放到屏幕宽度的一半
     */
    public Bitmap decodePreBitmap(String uri) {
        Bitmap croppedBitmap = null;
        try {
            // The preview keeps the crop's aspect ratio. Example: a 1000×400 crop on a 1080 px
            // screen is scaled to 540 wide and (int)(540 / 1000 × 400) = 216 high.
            int width = preBitmapCropRect.width();
            int height = preBitmapCropRect.height();

            int scaledWidth = AppApplication.getInstance().getScreenWidth() / 2;

            Bitmap bitmap = loadBitmap(uri);

            croppedBitmap = BitmapUtils.crop(bitmap, preBitmapCropRect);

            Bitmap tempBitmap = croppedBitmap;
            croppedBitmap = BitmapUtils.scale(croppedBitmap, scaledWidth, (int) ((float) scaledWidth / width * height));

            // Only the intermediate crop is recycled once the scaled copy exists; the source from
            // loadBitmap stays in the cache.
            tempBitmap.recycle();

        } catch (Exception e) {
            croppedBitmap = null;
        }
        return croppedBitmap;
    }

    /***
     * 读取一张图片（优先从缓存中取），并进行旋转矫正
     */
    private Bitmap loadBitmap(String uri) {

        // On a cache hit, both decoding and rotation are skipped, so entries must already be
        // upright when stored.
        Bitmap bitmap = bitmapCache.getBitmap(uri);
        if (bitmap == null) {
            //根据路径获取图片转换成bitmap
            bitmap = BitmapLoader.decodeFile(uri);

            //读取图片旋转角度
            int degrees = BitmapUtils.readRotation(uri);

            //进行旋转矫正
            if (degrees != 0) {
                bitmap = BitmapUtils.rotate(bitmap, degrees);
            }
            // The rotated bitmap, not the raw decode, is stored, so later hits for this uri get
            // the corrected orientation.
            bitmapCache.putBitmap(uri, bitmap);
        }
        return bitmap;
    }

}
