/*
 * Application subclass that installs the crash handler, publishes itself and its application
 * context through static getters, and measures the display once at startup. It also holds state
 * shared between screens: the current list of image boxes and the current result bitmap. The
 * static getters return null until onCreate has run, so nothing may call them earlier.
 */
package bos.consoar.imagestitch;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import bos.consoar.imagestitch.model.ImageBox;
import bos.consoar.imagestitch.support.CrashHandler;
import bos.consoar.imagestitch.support.util.Logger;

import java.util.List;

public final class AppApplication extends Application {
    public Bitmap getResultBitmap() {
        return resultBitmap;
    }

    public void setResultBitmap(Bitmap resultBitmap) {
        // Replacing the result recycles the old bitmap first, so no caller may keep drawing or
        // reading a previous result after setting a new one.
        if (this.resultBitmap != null){
            this.resultBitmap.recycle();
            this.resultBitmap = null;
        }
        this.resultBitmap = resultBitmap;
    }

    private static final String TAG = Logger.getTag(AppApplication.class);

    private Bitmap resultBitmap;
    private boolean initialized = false;

    private List<ImageBox> imageBoxes;

    private int screenWidth;
    private int screenHeight;
    private float density;
    private int densityDpi;

    private static AppApplication instance = null;
    private static Context appContext;

    public static AppApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CrashHandler.getInstance().install(this);

        // Assigned after the crash handler is installed, so getInstance stays null while the
        // handler installs.
        instance = this;
        appContext = getApplicationContext();

        initDisplayMetrics();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    private void initDisplayMetrics(){
        // Reads the metrics of the default display once; they are not refreshed on rotation, which
        // is why the swap below fixes the orientation.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        // width is always the shorter side, regardless of orientation
        if (screenWidth > screenHeight){
            // Example: a landscape 1920x1080 reading is stored as width 1080 and height 1920.
            screenWidth = displayMetrics.heightPixels;
            screenHeight = displayMetrics.widthPixels;
        }

        density = displayMetrics.density;
        densityDpi = displayMetrics.densityDpi;

        Logger.log(TAG, "Display Width: "+screenWidth);
        Logger.log(TAG, "Display Height: "+screenHeight);
        Logger.log(TAG, "Display Density: "+densityDpi);
    }

    public List<ImageBox> getImageBoxes() {
        return imageBoxes;
    }

    public void setImageBoxes(List<ImageBox> imageBoxes) {
        this.imageBoxes = imageBoxes;
    }
}
