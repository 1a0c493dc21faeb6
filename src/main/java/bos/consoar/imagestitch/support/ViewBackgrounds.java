/*
 * Sets a view's background through View.setBackground when VersionUtil.hasJellyBean() is true, and
 * through setBackgroundDrawable otherwise. The newer call sits in the nested Api16Impl under
 * @TargetApi(16), so only that version check reaches it.
 */
package bos.consoar.imagestitch.support;

import android.annotation.TargetApi;
import android.graphics.drawable.Drawable;
import android.view.View;

import bos.consoar.imagestitch.support.util.VersionUtil;

public class ViewBackgrounds {
    public static void setBackground(View view, Drawable drawable) {
        if (VersionUtil.hasJellyBean()) {
            Api16Impl.setBackground(view, drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    static class Api16Impl {
        @TargetApi(16)
        public static void setBackground(View view, Drawable drawable) {
            view.setBackground(drawable);
        }
    }
}
