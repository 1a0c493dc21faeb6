/*
 * Starts the launcher activity the manifest declares, found through the package manager rather
 * than by class name. With -Dimages it first turns the folder's PNG and JPEG files into an
 * ACTION_SEND_MULTIPLE share aimed at that same activity. It gives the main looper time to settle,
 * then draws the decor view into a bitmap saved as target/start.png.
 */
package bos.consoar.imagestitch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The app's start under Robolectric: `mvn test -Dtest=StartApp [-Dimages=FOLDER]`. It starts the
 * launcher activity that the manifest names, shares FOLDER's images into it when given, and
 * writes the screen to target/start.png. Not part of the plain test run (the name has no Test).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Limiting the query to the app's own package resolves the launcher activity from the
        // merged manifest.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launcher, 0);
        Intent intent = launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        String folder = System.getProperty("images");
        if (folder != null) {
            ArrayList<Uri> uris = new ArrayList<>();
            // Lists only the folder's top level. matches needs the whole name to fit, so the
            // case-insensitive pattern accepts names ending in .png, .jpg or .jpeg.
            for (File file : new File(folder).listFiles()) {
                if (file.getName().matches("(?i).*\\.(png|jpe?g)")) {
                    uris.add(Uri.fromFile(file));
                }
            }
            // The share keeps the resolved component, so the launcher activity itself receives the
            // streams.
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                    .setComponent(intent.getComponent())
                    .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Lets Picasso's delayed batches land before the screen is drawn.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        View root = activity.getWindow().getDecorView();
        // Sized from the decor view after setup has laid it out at the configured screen
        // qualifiers.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The path is relative, so it resolves against the working directory the test runs in.
        File out = new File("target/start.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen written to " + out.getAbsolutePath());
    }
}
