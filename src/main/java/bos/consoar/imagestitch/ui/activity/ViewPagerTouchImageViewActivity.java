/*
 * Pages through every image in the application's ImageBox list, opening at the one whose path
 * equals the "uri" extra. loadImages finds that index. initPager sets the adapter, jumps to the
 * index, writes a 1-based title, and registers ViewPagerPageChangeListener for later page changes.
 * Each page is a TouchImageView filled by Picasso from the image's file.
 */
package bos.consoar.imagestitch.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import bos.consoar.imagestitch.AppApplication;
import bos.consoar.imagestitch.R;
import bos.consoar.imagestitch.model.ImageBox;
import bos.consoar.imagestitch.support.view.ExtendedViewPager;
import bos.consoar.imagestitch.support.view.TouchImageView;
import bos.consoar.imagestitch.ui.base.BaseActivity;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

/**
 * 预览多张图片
 */
public class ViewPagerTouchImageViewActivity extends BaseActivity {
    private List<ImageBox> images;
    private String imageUri;
    @Override
    protected int getTitleResId() {
        // No title resource is given. The title is set in initPager from the current position.
        return 0;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_touchimages;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // ViewPagerPageChangeListener writes the page title into it.
        toolbar = getToolbar();

        // 得到参数
        imageUri = getIntent().getStringExtra("uri");
        if (imageUri == null) {
            finish();
        }
        loadImages();
        initPager();
    }

    /**
     * 当前要选择的照片位置
     */
    private int currentPosition;
    Toolbar toolbar;

    private void loadImages() {
        // The adapter receives this same list reference, so page count and order follow this list.
        images = AppApplication.getInstance().getImageBoxes();
        for (int i = 0; i < images.size(); i++) {
            // The first matching path wins. If none matches, currentPosition keeps its default 0
            // and the pager opens on the first image.
            if (images.get(i).getPath().equals(imageUri)) {
                currentPosition = i;
                break;
            }
        }
    }
    private void initPager(){
        ExtendedViewPager pager = (ExtendedViewPager) findViewById(R.id.view_pager);
        pager.setAdapter(new ImagePagerAdapter(this,images));
        // Must follow setAdapter, since a pager without an adapter has no pages to move to.
        pager.setCurrentItem(currentPosition);
        // The title counts from 1. For example, position 0 shows "第1张图". It goes through the
        // activity title, which the action bar shows again after onCreate; a title set on the
        // toolbar alone would be replaced by the app name then.
        setTitle("第" + (currentPosition + 1) + "张图");
        // Added after setCurrentItem and the initial title, so that first jump does not reach the
        // listener.
        pager.addOnPageChangeListener(new ViewPagerPageChangeListener(this));
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * 照片预览
     */
    class ImagePagerAdapter extends PagerAdapter {
        private Context context;
        private List<ImageBox> images;
        private LayoutInflater inflater;
        public ImagePagerAdapter(Context context, List<ImageBox> images) {
            this.context = context;
            this.images = images;
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            return createPage(view, position);
        }
        /**
         * Inflated with attachToRoot false and then added by hand, so the returned layout is
         * exactly the view placed in the container. That same object is the page key, which
         * isViewFromObject compares by identity and destroyItem removes.
         */
        public View createPage(ViewGroup view, int position) {
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View imageLayout = inflater.inflate(R.layout.viewpager_image_item, view, false);
            TouchImageView imageView = (TouchImageView) imageLayout.findViewById(R.id.image);
            imageView.setOnDoubleTapListener(new DoubleTapListener(this));
            File file = new File(images.get(position).getPath());
            // fit() with centerInside() loads the file at the view's size rather than full
            // resolution. default_error is shown both while loading and on failure.
            Picasso.with(context).load(file).placeholder(R.drawable.default_error).error(R.drawable.default_error).centerInside().fit().into(imageView);
            view.addView(imageLayout);
            return imageLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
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
