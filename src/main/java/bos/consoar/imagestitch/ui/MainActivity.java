/*
 * Main screen of the stitcher. It keeps the images to join in imageItems, which is the same list
 * object handed to AppApplication, and shows them in a three-column grid. The images come from a
 * share intent, from the multi-image selector, or from drag reordering. A settings panel edits
 * tolerances, shadow height and modes, and a result panel shows the joined bitmap read back from
 * AppApplication. Starting a stitch checks image sizes for the chosen mode, then either starts a
 * worker thread that reports through MessageHandler or opens ManualModeActivity. The stitching
 * flag blocks a second start until a finish, an error or the manual-mode return clears it.
 */
package bos.consoar.imagestitch.ui;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import bos.consoar.imagestitch.AppApplication;
import bos.consoar.imagestitch.R;
import bos.consoar.imagestitch.model.ImageBox;
import bos.consoar.imagestitch.model.ImageGeometry;
import bos.consoar.imagestitch.adapter.ImagesGridAdapter;
import bos.consoar.imagestitch.stitch.HorizontalStitchThread;
import bos.consoar.imagestitch.stitch.StitchThread;
import bos.consoar.imagestitch.stitch.VerticalStitchThread;
import bos.consoar.imagestitch.support.prefs.CropSettings;
import bos.consoar.imagestitch.support.prefs.FirstRunPrefs;
import bos.consoar.imagestitch.support.BitmapCache;
import bos.consoar.imagestitch.support.util.BitmapLoader;
import bos.consoar.imagestitch.support.util.DensityUtils;
import bos.consoar.imagestitch.support.util.Logger;
import bos.consoar.imagestitch.support.util.UriUtil;
import bos.consoar.imagestitch.support.util.VersionUtil;
import bos.consoar.imagestitch.support.view.FlatButton;
import bos.consoar.imagestitch.ui.activity.SettingsActivity;
import bos.consoar.imagestitch.ui.activity.manualmode.ManualModeActivity;
import bos.consoar.imagestitch.ui.base.BaseActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoCacheClearer;
import com.daimajia.numberprogressbar.NumberProgressBar;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

public class MainActivity extends BaseActivity {
    private static final String TAG = Logger.getTag(MainActivity.class);

    private BitmapCache bitmapCache;
    /**
     * Created during activity construction on the main thread, so messages posted by worker
     * threads are handled on that thread and may touch views.
     */
    private MessageHandler messageHandler = new MessageHandler(this);

    RecyclerView imageGrid;
    /**
     * Registered with AppApplication in initRecyclerView. Change its contents with clear and add
     * rather than assigning a new list, or AppApplication keeps pointing at the old one.
     */
    List<ImageBox> imageItems;
    ImagesGridAdapter imagesAdapter;

    private RecyclerView.LayoutManager gridLayoutManager;

    private ItemTouchHelper dragHelper;

    /**
     * Set from the start of a run until a finish, an error or the manual-mode return. While it is
     * true, startStitching only shows the stitching_hint toast.
     */
    private boolean stitching;
    private TextView progressHint;
    private NumberProgressBar progressBar;

    private ImageView verticalResultImage;
    private ScrollView verticalResultScroll;
    private ImageView horizontalResultImage;
    private HorizontalScrollView horizontalResultScroll;
    private ImageButton resultSaveButton;
    private ImageButton resultCancelButton;
    private ImageButton resultDoodleButton;

    private View resultLayout;

    /**
     * Package-private, so the listener classes in this package that receive this activity can read
     * and update these controls and the values below.
     */
    SeekBar slowToleranceBar;
    TextView slowToleranceLabel;
    SeekBar fastToleranceBar;
    TextView fastToleranceLabel;
    SeekBar shadowHeightBar;
    TextView shadowHeightLabel;
    FlatButton stitchModeButton;
    FlatButton statusbarModeButton;
    FlatButton imageLinkButton;
    private View settingsLayout;
    private FlatButton settingsSaveButton;
    private FlatButton settingsCancelButton;
    private FlatButton settingsPresetButton;

    /**
     * Index into stitch_mode_values. The labels in showSettingsLayout name 0 automatic vertical, 1
     * manual vertical, 2 simple vertical and 3 simple horizontal, matching the branches of
     * startStitching.
     */
    int stitchMode = 0;
    /**
     * Defaults are set in initDefaults. The settings panel shows slowTolerance in steps of 0.01
     * and fastTolerance in steps of 100.
     */
    double slowTolerance;
    double fastTolerance;
    int shadowHeightPx;
    /**
     * Also an index into statusbar_mode_values. Only the value 1 makes automatic mode pass the
     * status bar height as topPadding.
     */
    int statusbarMode = 1;
    /**
     * Index into image_link_priority_values for the button label; automatic mode copies it into
     * ImageGeometry.setLinkPriority.
     */
    int imageLinkPriority = 1;

    CropSettings cropSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs only when an action bar exists, and turns off the home and up affordance.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);

            // Reads the toolbar's private mNavButtonView by reflection to make the navigation
            // button unclickable. If the field is absent or inaccessible, the stack trace is
            // printed and setup continues.
            try {
                Field navButtonField = getToolbar().getClass().getDeclaredField("mNavButtonView");
                navButtonField.setAccessible(true);
                View navButtonView = (View) navButtonField.get(getToolbar());
                navButtonView.setClickable(false);
            } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
                e.printStackTrace();
            }
            // After the button is disabled, its icon is removed as well.
            getToolbar().setNavigationIcon(null);
        }

        bitmapCache = BitmapCache.getInstance();
        cropSettings = new CropSettings(getApplicationContext());
        // Views and defaults are set before the intent is read, because loadSharedImage and
        // loadSharedImages write into imageItems and imagesAdapter, which initViews creates.
        initViews();
        initDefaults();

        // 获取 APP 外部引入的图片
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        // Only image MIME types are accepted. A send with no type, or any other action, leaves the
        // initially empty grid as it is.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                loadSharedImage(intent);
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                loadSharedImages(intent);
            }
        }

        FirstRunPrefs firstRunPrefs = new FirstRunPrefs(getApplicationContext());
        // The first-run flag is cleared before the hint is shown, so the showcase appears at most
        // once.
        if (firstRunPrefs.isFirstRun()) {
            firstRunPrefs.setFirstRun(false);
            showFirstRunHint();
        }
    }

    @SuppressWarnings("deprecation")
    private void showFirstRunHint() {
        new ShowcaseView.Builder(this, false)
                .setContentTitle(getString(R.string.first_run_hint))
                .setContentText(Html.fromHtml(getString(R.string.first_run_app_hint_body)))
                .build()
                .setButtonText(getString(R.string.ok));
    }

    // 加载 APP 外部分享的单张图片
    void loadSharedImage(Intent intent) {
        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // Replaces whatever is in the grid with this one image. A missing EXTRA_STREAM leaves the
        // list unchanged.
        if (imageUri != null) {
            ImageBox imageBox = new ImageBox();
            // 把 Uri 转化为文件路径
            String path = UriUtil.getPath(getApplicationContext(), imageUri);
            imageBox.setPath(path);

            // Update UI to reflect image being shared
            imageItems.clear();
            imageItems.add(imageBox);
            imagesAdapter.notifyDataSetChanged();
        }
    }

    // 加载 APP 外部分享的多张图片
    void loadSharedImages(Intent intent) {
        ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (imageUris != null) {
            // Uses the same cap of 99 that the selector gets through max_select_count. With, for
            // example, 100 URIs, only the toast is shown and the current list is kept.
            if (imageUris.size() > 99) {
                Toast.makeText(MainActivity.this, "超过最大支持导入图片数量！", Toast.LENGTH_SHORT).show();
            } else {
                imageItems.clear();
                for (int i = 0; i < imageUris.size(); i++) {
                    ImageBox imageBox = new ImageBox();
                    // 把 Uri 转化为文件路径
                    String path = UriUtil.getPath(getApplicationContext(), imageUris.get(i));
                    imageBox.setPath(path);
                    imageItems.add(imageBox);
                }
                // Sorted after every item is added, so the grid order comes from
                // LastModifiedComparator and not from the order the sender listed.
                Collections.sort(imageItems, new LastModifiedComparator(MainActivity.this));
                imagesAdapter.notifyDataSetChanged();
            }
        }
    }

    private void initDefaults() {
        stitching = false;
        // Starting values in the units the settings panel converts: 0.05 maps to slow bar step 5,
        // 4000 to fast bar step 40, and the 6 dp shadow height is stored in pixels.
        slowTolerance = 0.05;
        fastTolerance = 4000;
        shadowHeightPx = DensityUtils.dpToPx(getApplicationContext(), 6.0F);
    }

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initViews() {
        Toolbar toolbar = getToolbar();
        if (VersionUtil.isLollipopOrAbove()) {
            // Elevation is set only where the platform supports it, which is the reason for the
            // TargetApi annotation.
            toolbar.setElevation(DensityUtils.dpToPx(getApplicationContext(), 4.0F));
        }

        initRecyclerView();

        // 设置界面相关
        settingsLayout = findViewById(R.id.main_stitch_setting_layout);
        settingsSaveButton = (FlatButton) findViewById(R.id.main_stitch_setting_save);
        settingsSaveButton.setOnClickListener(new ApplySettingsClickListener(this));
        settingsCancelButton = (FlatButton) findViewById(R.id.main_stitch_setting_cancel);
        settingsCancelButton.setOnClickListener(new CancelSettingsClickListener(this));
        settingsPresetButton = (FlatButton) findViewById(R.id.main_stitch_setting_preset);
        settingsPresetButton.setOnClickListener(new PresetDialogClickListener(this));

        // 慢速参数滚动条初始化
        slowToleranceBar = (SeekBar) findViewById(R.id.main_tolerance_slow_bar);
        slowToleranceLabel = (TextView) findViewById(R.id.main_tolerance_slow_label);
        // The initial positions 5, 40 and 6 match initDefaults. showSettingsLayout recomputes them
        // from the fields each time the panel opens.
        slowToleranceBar.setProgress(5);
        slowToleranceBar.setOnSeekBarChangeListener(new SlowToleranceSeekListener(this));

        // 快速参数滚动条初始化
        fastToleranceBar = (SeekBar) findViewById(R.id.main_tolerance_fast_bar);
        fastToleranceLabel = (TextView) findViewById(R.id.main_tolerance_fast_label);
        fastToleranceBar.setProgress(40);
        fastToleranceBar.setOnSeekBarChangeListener(new FastToleranceSeekListener(this));

        // 搜索区域高度参数滚动条初始化
        shadowHeightBar = (SeekBar) findViewById(R.id.main_shadowHeight_bar);
        shadowHeightLabel = (TextView) findViewById(R.id.main_shadowHeight_label);
        shadowHeightBar.setProgress(6);
        shadowHeightBar.setOnSeekBarChangeListener(new ShadowHeightSeekListener(this));

        // 拼长图模式选择初始化
        final String[] modes = getResources().getStringArray(R.array.stitch_mode_values);
        stitchModeButton = (FlatButton) findViewById(R.id.main_stitch_mode_button);
        stitchModeButton.setOnClickListener(new StitchModeClickListener(this, modes));
        // The button text is the array entry at the current index, so the default stitchMode 0
        // shows the first entry.
        stitchModeButton.setText(modes[stitchMode]);

        // 保留顶部 title 栏选择初始化
        final String[] statusbarModes = getResources().getStringArray(R.array.statusbar_mode_values);
        statusbarModeButton = (FlatButton) findViewById(R.id.main_statusbar_mode_button);
        statusbarModeButton.setOnClickListener(new StatusBarModeClickListener(this, statusbarModes));
        // statusbarMode starts at 1, so this button starts on the second entry.
        statusbarModeButton.setText(statusbarModes[statusbarMode]);

        // 连接顺序优先初始化
        final String[] priorityValues = getResources().getStringArray(R.array.image_link_priority_values);
        imageLinkButton = (FlatButton) findViewById(R.id.main_imagelink_button);
        imageLinkButton.setOnClickListener(new ImageLinkClickListener(this, priorityValues));
        // imageLinkPriority also starts at 1, so this label is the second priority entry.
        imageLinkButton.setText(priorityValues[imageLinkPriority]);

        // 结果界面相关
        resultLayout = findViewById(R.id.main_result_layout);
        verticalResultScroll = (ScrollView) findViewById(R.id.main_resultImage_layout_vertical);
        verticalResultImage = (ImageView) findViewById(R.id.main_resultImage_vertical);
        horizontalResultScroll = (HorizontalScrollView) findViewById(R.id.main_resultImage_layout_horizontal);
        horizontalResultImage = (ImageView) findViewById(R.id.main_resultImage_horizontal);
        resultSaveButton = (ImageButton) findViewById(R.id.result_save);
        resultCancelButton = (ImageButton) findViewById(R.id.result_cancel);
        resultDoodleButton = (ImageButton) findViewById(R.id.result_doodle);

        resultCancelButton.setOnClickListener(new ClearCacheClickListener(this));
        // Both result images get the same listener, so clicking whichever scroll view is visible
        // opens the output the same way.
        verticalResultImage.setOnClickListener(new OpenOutputClickListener(this));
        horizontalResultImage.setOnClickListener(new OpenOutputClickListener(this));
        resultSaveButton.setOnClickListener(new SaveAndDeleteClickListener(this));
        resultDoodleButton.setOnClickListener(new DoodleClickListener(this));

        progressHint = (TextView) findViewById(R.id.progress_hint);
        progressBar = (NumberProgressBar) findViewById(R.id.number_progress_bar);
        // The progress bar starts hidden at 0; startStitching makes it visible for each run.
        progressBar.setProgress(0);
        progressBar.setVisibility(View.INVISIBLE);
    }

    private void initRecyclerView() {
        imageGrid = (RecyclerView) findViewById(R.id.recyclerView);
        gridLayoutManager = new GridLayoutManager(getApplicationContext(), 3);// 每行显示的列数
        imageGrid.setLayoutManager(gridLayoutManager);
        imageGrid.setItemAnimator(new DefaultItemAnimator()); // set animator

        imageItems = new ArrayList<>();
        // This exact list object is registered with AppApplication before the adapter receives it,
        // so both hold one shared list.
        AppApplication.getInstance().setImageBoxes(imageItems);
        imagesAdapter = new ImagesGridAdapter(getApplicationContext(), imageItems);
        imagesAdapter.setOnItemClickListener(new ImageItemClickListener(this));

        // Dragging is driven by ImageDragCallback, which is bound to this activity, and is
        // attached to the grid before the adapter is set.
        ImageDragCallback callback = new ImageDragCallback(this);

        dragHelper = new ItemTouchHelper(callback);
        dragHelper.attachToRecyclerView(imageGrid);

        imageGrid.setAdapter(imagesAdapter);
    }

    /**
     * Package-visible so listeners can close the result panel. The view is hidden and then plays
     * slide_out.
     */
    final void hideResultLayout() {
        resultLayout.setVisibility(View.INVISIBLE);
        resultLayout.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.slide_out));
    }

    private void showResultLayout() {
        // The result and settings panels are never shown together: opening either one hides the
        // other first.
        if (settingsLayout.getVisibility() == View.VISIBLE) {
            hideSettingsLayout();
        }

        resultLayout.setVisibility(View.VISIBLE);
        resultLayout.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.slide_in));
    }

    final void hideSettingsLayout() {
        settingsLayout.setVisibility(View.INVISIBLE);
        settingsLayout.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.slide_out));
    }

    private void showSettingsLayout() {
        if (resultLayout.getVisibility() == View.VISIBLE) {
            hideResultLayout();
        }

        // Recomputes the bar positions from the stored values. Slow: 0.05 / 0.01 gives about 5,
        // and the int cast drops any fraction. Fast: 4000 / 100 = 40, which the label shows as 40
        // * 100 = 4000. Shadow: the pixel value goes back through DensityUtils.px2dp for both the
        // bar and the label.
        slowToleranceBar.setProgress((int) (slowTolerance / 0.01));
        slowToleranceLabel.setText(getString(R.string.setting_tolerance_slow_label) + slowToleranceBar.getProgress());
        fastToleranceBar.setProgress((int) (fastTolerance / 100));
        fastToleranceLabel.setText(getString(R.string.setting_tolerance_fast_label) + fastToleranceBar.getProgress() * 100);
        shadowHeightBar.setProgress(DensityUtils.px2dp(getApplicationContext(), shadowHeightPx));
        shadowHeightLabel.setText(getString(R.string.setting_shadowHeight_label) + shadowHeightBar.getProgress() + "DP");

        // Any stitchMode outside 0..3 falls back to the automatic vertical label.
        switch (stitchMode) {
            case 0:
                stitchModeButton.setText(getString(R.string.setting_stitch_mode_auto_vertical));
                break;
            case 1:
                stitchModeButton.setText(getString(R.string.setting_stitch_mode_manual_vertical));
                break;
            case 2:
                stitchModeButton.setText(getString(R.string.setting_stitch_mode_simple_vertical));
                break;
            case 3:
                stitchModeButton.setText(getString(R.string.setting_stitch_mode_simple_horizontal));
                break;
            default:
                stitchModeButton.setText(getString(R.string.setting_stitch_mode_auto_vertical));
        }

        settingsLayout.setVisibility(View.VISIBLE);
        settingsLayout.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.slide_in));
    }

    private void startStitching() {
        // At least one image is needed; with none, only the image_less_than_one_hint toast is
        // shown.
        if (imageItems.size() >= 1) {
            if (!stitching) {
                // The cache is cleared and the run is marked before any branch. Each path below
                // must therefore either start work or reset stitching, or later starts stay
                // blocked.
                bitmapCache.clearCache();
                stitching = true;

                progressHint.setVisibility(View.VISIBLE);
                progressHint.setText("");
                progressBar.setVisibility(View.VISIBLE);
                // Alpha is restored because earlier runs end by fading the bar to 0 while leaving
                // it visible.
                progressBar.setAlpha(1f);
                progressBar.setProgress(0);

                // A single image always goes to VerticalStitchThread, whatever stitchMode is. The
                // size checks below apply only to two or more images.
                if (imageItems.size() == 1) {
                    PicassoCacheClearer.clear(Picasso.with(this));
                    new VerticalStitchThread(
                            getApplicationContext(),
                            messageHandler,
                            imageItems).start();
                    Toast.makeText(MainActivity.this, getString(R.string.simplevertical_mode_start_hint), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Modes 2 and 3 start their threads at once, with no size check.
                if (stitchMode == 2) {
                    PicassoCacheClearer.clear(Picasso.with(this));
                    new VerticalStitchThread(
                            getApplicationContext(),
                            messageHandler,
                            imageItems).start();
                    Toast.makeText(MainActivity.this, getString(R.string.simplevertical_mode_start_hint), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (stitchMode == 3) {
                    PicassoCacheClearer.clear(Picasso.with(this));
                    new HorizontalStitchThread(
                            getApplicationContext(),
                            messageHandler,
                            imageItems).start();
                    Toast.makeText(MainActivity.this, getString(R.string.simplehorizontal_mode_start_hint), Toast.LENGTH_SHORT).show();
                    return;
                }

                // 手动垂直拼接所有图片的宽度必须一致检测
                if (stitchMode == 1) {
                    // Each image's upright bounds are compared with the first image's. At the
                    // first mismatch a toast is shown, the bar fades out, stitching is reset and
                    // the loop stops. For example, widths 1080, 1080 and 720 fail at index 2.
                    BitmapFactory.Options options = BitmapLoader.decodeUprightBounds(imageItems.get(0).getPath());
                    boolean canNext = true;
                    for (int i = 1; i < imageItems.size(); i++) {
                        BitmapFactory.Options otherOptions = BitmapLoader.decodeUprightBounds(imageItems.get(i).getPath());
                        if (otherOptions.outWidth == options.outWidth) {
                            continue;
                        } else {
                            Toast.makeText(MainActivity.this, getString(R.string.manualvertical_mode_imagecheck_hint), Toast.LENGTH_SHORT).show();
                            // The fade leaves the bar visible but transparent, which is why
                            // startStitching resets alpha to 1.
                            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(progressBar, "alpha", new float[]{1F, 0F});
                            alphaAnimator.setDuration(300);
                            alphaAnimator.setInterpolator(new DecelerateInterpolator());
                            alphaAnimator.start();
                            stitching = false;
                            canNext = false;
                            break;
                        }
                    }

                    // On success the bar is hidden and stitching stays true. onActivityResult with
                    // request code 3 clears it when ManualModeActivity returns.
                    if (canNext) {
                        progressBar.setProgress(0);
                        progressBar.setVisibility(View.INVISIBLE);
                        Intent intent = new Intent();
                        intent.setClass(MainActivity.this, ManualModeActivity.class);// 跳转到手动校正界面
                        startActivityForResult(intent, 3);
                        Toast.makeText(MainActivity.this, getString(R.string.manualvertical_mode_start_hint), Toast.LENGTH_SHORT).show();
                    }
                    return;
                }

                // Automatic mode also requires equal heights. For example, 1080x1920 and 1080x2160
                // are rejected even though the widths match.
                if (stitchMode == 0) {
                    PicassoCacheClearer.clear(Picasso.with(this));
                    // 智能垂直拼接所有图片的宽度和高度必须一致检测
                    BitmapFactory.Options options = BitmapLoader.decodeUprightBounds(imageItems.get(0).getPath());
                    boolean canNext = true;
                    for (int i = 1; i < imageItems.size(); i++) {
                        BitmapFactory.Options otherOptions = BitmapLoader.decodeUprightBounds(imageItems.get(i).getPath());
                        if (otherOptions.outWidth == options.outWidth && otherOptions.outHeight == options.outHeight) {
                            continue;
                        } else {
                            Toast.makeText(this, getString(R.string.autovertical_mode_imagecheck_hint), Toast.LENGTH_SHORT).show();
                            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(progressBar, "alpha", new float[]{1F, 0F});
                            alphaAnimator.setDuration(300);
                            alphaAnimator.setInterpolator(new DecelerateInterpolator());
                            alphaAnimator.start();
                            stitching = false;
                            canNext = false;
                            break;
                        }
                    }

                    if (canNext) {
                        // The status bar height is passed as topPadding only when statusbarMode is
                        // 1; otherwise 0 is passed.
                        int topPadding = 0;
                        if (statusbarMode == 1) {
                            topPadding = DensityUtils.getStatusBarHeight(getApplicationContext());
                        }
                        // All tuning values reach the thread in one ImageGeometry, and the thread
                        // reports back through messageHandler.
                        ImageGeometry imageGeometry = new ImageGeometry();
                        imageGeometry.setFastTolerance(fastTolerance);
                        imageGeometry.setSlowTolerance(slowTolerance);
                        imageGeometry.setTopPadding(topPadding);
                        imageGeometry.setLinkPriority(imageLinkPriority);
                        imageGeometry.setShadowHeight(shadowHeightPx);
                        new StitchThread(
                                getApplicationContext(),
                                messageHandler,
                                imageItems,
                                imageGeometry).start();
                        Toast.makeText(MainActivity.this, getString(R.string.autovertical_mode_start_hint), Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                Toast.makeText(MainActivity.this, getString(R.string.stitching_hint), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(MainActivity.this, getString(R.string.image_less_than_one_hint), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Static, with a weak reference, so queued messages do not keep the activity reachable. Once
     * the activity is collected, get returns null and the message is ignored.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<MainActivity> activityRef;

        public MessageHandler(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            if (activity != null) {
                // Message codes: 0 finished, 1 progress, 2 shows calculate_error_hint, 3 shows
                // oom_error_hint. Each code except 1 clears stitching.
                switch (msg.what) {
                    case 0:
                        activity.progressHint.setText("完成");
                        activity.progressHint.setVisibility(View.GONE);
                        activity.progressBar.setProgress(100);
                        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(activity.progressBar, "alpha", new float[]{1F, 0F});
                        alphaAnimator.setDuration(300);
                        alphaAnimator.setInterpolator(new DecelerateInterpolator());
                        alphaAnimator.start();
                        activity.stitching = false;
                        // stitching is cleared before showStitchResult reads the result bitmap
                        // from AppApplication and opens the result panel.
                        activity.showStitchResult();
                        break;
                    case 1:
                        // Progress is read under the key "process". A missing key yields -1, which
                        // leaves the bar as it is and matches none of the hint ranges below.
                        int progress = msg.getData().getInt("process", -1);
                        if (progress != -1) {
                            activity.progressBar.setProgress(progress);
                        }
                        // Automatic mode has an extra first phase: 0-59 calculating, 60-89
                        // drawing, 90-98 thumbnail, 99 finishing. Other modes start at drawing for
                        // 0-89. A value of 100 matches no range, so the last hint stays until code
                        // 0 arrives.
                        if (activity.stitchMode == 0) {
                            if (progress < 60 && progress >= 0) {
                                activity.progressHint.setText("正在计算拼接参数");
                            } else if (progress < 90 && progress >= 60) {
                                activity.progressHint.setText("正在绘制结果");
                            } else if (progress < 99 && progress >= 90) {
                                activity.progressHint.setText("正在生成略缩图");
                            } else if (progress < 100 && progress >= 99) {
                                activity.progressHint.setText("正在进行收尾扫除");
                            }
                        } else {
                            if (progress < 90 && progress >= 0) {
                                activity.progressHint.setText("正在绘制结果");
                            } else if (progress < 99 && progress >= 90) {
                                activity.progressHint.setText("正在生成略缩图");
                            } else if (progress < 100 && progress >= 99) {
                                activity.progressHint.setText("正在进行收尾扫除");
                            }
                        }
                        break;
                    case 2:
                        // Errors end the run like completion but show no result: the bar is
                        // filled, faded out and stitching is cleared.
                        activity.progressHint.setVisibility(View.GONE);
                        activity.progressBar.setProgress(100);
                        Toast.makeText(activity, activity.getString(R.string.calculate_error_hint), Toast.LENGTH_SHORT).show();
                        alphaAnimator = ObjectAnimator.ofFloat(activity.progressBar, "alpha", new float[]{1F, 0F});
                        alphaAnimator.setDuration(300);
                        alphaAnimator.setInterpolator(new DecelerateInterpolator());
                        alphaAnimator.start();
                        activity.stitching = false;
                        System.gc();
                        break;
                    case 3:
                        activity.progressHint.setVisibility(View.GONE);
                        activity.progressBar.setProgress(100);
                        Toast.makeText(activity, activity.getString(R.string.oom_error_hint), Toast.LENGTH_SHORT).show();
                        alphaAnimator = ObjectAnimator.ofFloat(activity.progressBar, "alpha", new float[]{1F, 0F});
                        alphaAnimator.setDuration(300);
                        alphaAnimator.setInterpolator(new DecelerateInterpolator());
                        alphaAnimator.start();
                        activity.stitching = false;
                        System.gc();
                        break;
                }
            }
        }
    }

    private void showStitchResult() {
        Bitmap outBmp = AppApplication.getInstance().getResultBitmap();

        // Both scroll views return to the top first. Mode 3 shows the horizontal view and every
        // other mode the vertical one. A null result bitmap leaves the previous image in place,
        // but the panel still opens.
        verticalResultScroll.scrollTo(0, 0);
        horizontalResultScroll.scrollTo(0, 0);
        if (stitchMode == 3) {
            verticalResultScroll.setVisibility(View.INVISIBLE);
            horizontalResultScroll.setVisibility(View.VISIBLE);
            if (outBmp != null) {
                horizontalResultImage.setImageBitmap(outBmp);
            }
        } else {
            verticalResultScroll.setVisibility(View.VISIBLE);
            horizontalResultScroll.setVisibility(View.INVISIBLE);
            if (outBmp != null) {
                verticalResultImage.setImageBitmap(outBmp);
            }
        }

        showResultLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Clears the links between the adapter, its listeners and the grid, then empties
        // BitmapCache and the Picasso cache.
        if (imagesAdapter != null) {
            imagesAdapter.setOnItemClickListener(null);
            imagesAdapter.setOnItemLongClickListener(null);
            imagesAdapter = null;
        }
        if (imageGrid != null) {
            imageGrid.setItemAnimator(null);
            imageGrid.setAdapter(null);
            imageGrid = null;
        }
        dragHelper = null;
        gridLayoutManager = null;
        bitmapCache.clearCache();
        PicassoCacheClearer.clear(Picasso.with(this));

        // The result bitmap is recycled and removed from AppApplication, and the shared image list
        // is emptied and unregistered. All of this happens before super.onDestroy.
        if (AppApplication.getInstance().getResultBitmap() != null) {
            AppApplication.getInstance().getResultBitmap().recycle();
            AppApplication.getInstance().setResultBitmap(null);
        }
        if (AppApplication.getInstance().getImageBoxes() != null) {
            AppApplication.getInstance().getImageBoxes().clear();
            AppApplication.getInstance().setImageBoxes(null);
        }
        super.onDestroy();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) { // 从多图选择器返回
            if (resultCode == Activity.RESULT_OK) {
                // The selector's paths replace the grid contents and are sorted the same way as
                // shared images.
                List<String> selectPaths = data.getStringArrayListExtra("select_result");
                imageItems.clear();
                for (int i = 0; i < selectPaths.size(); i++) {
                    ImageBox imageBox = new ImageBox();
                    imageBox.setPath(selectPaths.get(i));
                    imageItems.add(imageBox);
                }
                Collections.sort(imageItems, new LastModifiedComparator(MainActivity.this));
                imagesAdapter.notifyDataSetChanged();
            }
        } else if (requestCode == 2) {
            // Request 2 only refreshes the result panel while it is visible, using the current
            // AppApplication bitmap. It picks the scroll view by stitchMode, as showStitchResult
            // does; if the panel is hidden, nothing changes.
            if (resultCode == Activity.RESULT_OK) {
                if (resultLayout.getVisibility() == View.VISIBLE) {
                    if (stitchMode == 3) {
                        verticalResultScroll.setVisibility(View.INVISIBLE);
                        horizontalResultScroll.setVisibility(View.VISIBLE);
                        if (AppApplication.getInstance().getResultBitmap() != null) {
                            horizontalResultImage.setImageBitmap(AppApplication.getInstance().getResultBitmap());
                        }
                    } else {
                        verticalResultScroll.setVisibility(View.VISIBLE);
                        horizontalResultScroll.setVisibility(View.INVISIBLE);
                        if (AppApplication.getInstance().getResultBitmap() != null) {
                            verticalResultImage.setImageBitmap(AppApplication.getInstance().getResultBitmap());
                        }
                    }
                }
            }
        } else if (requestCode == 3) {
            // Request 3 is the return from ManualModeActivity. A result of OK shows its output;
            // any other result refreshes the grid. Both paths clear the stitching flag that
            // startStitching left set.
            if (resultCode == Activity.RESULT_OK) {
                showStitchResult();
            } else {
                imagesAdapter.notifyDataSetChanged();
            }
            stitching = false;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected int getTitleResId() {
        return R.string.app_name;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; any other id goes to the superclass.
        boolean result = true;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.action_choice_image:
                // The result panel closes before new images are picked. The selector allows up to
                // 99 picks without the camera and answers with request code 1.
                if (resultLayout.getVisibility() == View.VISIBLE) {
                    hideResultLayout();
                }

                intent = new Intent(MainActivity.this, MultiImageSelectorActivity.class);
                intent.putExtra("show_camera", false);
                intent.putExtra("max_select_count", 99);
                intent.putExtra("select_count_mode", 1);
                startActivityForResult(intent, 1);
                break;
            case R.id.action_stitch_start:
                startStitching();
                break;
            case R.id.action_settings:
                // The settings item toggles the panel. Opening it hides the result panel and
                // reloads the controls from the fields.
                if (settingsLayout.getVisibility() == View.VISIBLE) {
                    hideSettingsLayout();
                } else {
                    showSettingsLayout();
                }
                break;
            case R.id.action_other_settings:
                intent = new Intent();
                intent.setClass(MainActivity.this, SettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.action_help:
                new MaterialDialog.Builder(this)
                        .title(R.string.help)
                        .positiveText(R.string.ok)
                        .content(Html.fromHtml(getString(R.string.help_body)))
                        .show();
                break;
            case R.id.action_about:
                new MaterialDialog.Builder(this)
                        .title(R.string.about)
                        .positiveText(R.string.ok)
                        .content(Html.fromHtml(getString(R.string.about_body)))
                        .show();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
