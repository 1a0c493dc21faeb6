/*
 * Shows a short toast, using the CrashHandler's stored context, when saveCrashLog returned null.
 * Looper.prepare gives this worker thread the Looper that Toast needs.
 */
package bos.consoar.imagestitch.support;

import android.os.Looper;
import android.widget.Toast;

class CrashLogSaveFailedToastThread extends Thread {

    final CrashHandler handler;

    CrashLogSaveFailedToastThread(CrashHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        Toast.makeText(handler.context, "保存失败",
                Toast.LENGTH_SHORT).show();
        Looper.loop();
    }

}
