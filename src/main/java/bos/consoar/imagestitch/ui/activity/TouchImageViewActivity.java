/*
 * Shows one image in a zoomable TouchImageView with up to 6x zoom, reading it from the file path
 * in the "uri" extra. The file is decoded and rotated by the degrees BitmapUtils.readRotation
 * reports. Images taller than 3840 px are shrunk to that height before display. Both bitmaps are
 * recycled in onDestroy.
 */
package bos.consoar.imagestitch.ui.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;

import bos.consoar.imagestitch.R;
import bos.consoar.imagestitch.support.util.BitmapLoader;
import bos.consoar.imagestitch.support.util.BitmapUtils;
import bos.consoar.imagestitch.support.view.TouchImageView;
import bos.consoar.imagestitch.ui.base.BaseActivity;

public class TouchImageViewActivity extends BaseActivity {

    private TouchImageView imageView;
    private Bitmap originalBitmap;
    private Bitmap scaledBitmap;
    @Override
    protected int getTitleResId() {
        return R.string.manual_preview;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_touchimage;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // 得到参数
        imageView = (TouchImageView) findViewById(R.id.touchimageview);

        String uri = getIntent().getStringExtra("uri");

        // 初始设置
        imageView.setMaxZoom(6f);

        // 加载图片
        originalBitmap = loadBitmap(uri);
        if (originalBitmap != null) {
            // Height alone decides. For a 2000x7680 image the width becomes 2000 * 3840.0 / 7680 =
            // 1000, keeping the aspect ratio. The double math avoids integer division, and the
            // cast drops any fraction.
            if (originalBitmap.getHeight() > 3840) {
                int width = (int)(originalBitmap.getWidth() * 3840.0 / originalBitmap.getHeight());
                scaledBitmap = BitmapUtils.scale(originalBitmap, width, 3840);
                imageView.setImageBitmap(scaledBitmap);
            } else {
                imageView.setImageBitmap(originalBitmap);
            }
        } else {
            // If decoding failed there is nothing to show, so the screen closes.
            finish();
        }

    }

    @Override
    protected void onDestroy() {
        // originalBitmap is kept even when the scaled copy is displayed, so both need recycling
        // here.
        if (originalBitmap != null) {
            originalBitmap.recycle();
            originalBitmap = null;
        }
        if (scaledBitmap != null) {
            scaledBitmap.recycle();
            scaledBitmap = null;
        }

        super.onDestroy();
    }


    /**
     * Rotates by the degrees readRotation reports for the file. With 0, the decoded bitmap is
     * returned unrotated.
     */
    private Bitmap loadBitmap(String path) {
        Bitmap bitmap = BitmapLoader.decodeFile(path);
        int degree = BitmapUtils.readRotation(path);
        // Skipping the rotate call for 0 degrees avoids creating a second bitmap.
        if (degree != 0) {
            bitmap = BitmapUtils.rotate(bitmap, degree);
        }
        return bitmap;
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean superResult = true;
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;

            default:
                superResult = super.onOptionsItemSelected(item);
                break;
        }

        return superResult;
    }
}
