/*
 * Shows a short toast containing savedPath once the crash log is written. It prepares and runs a
 * Looper on this thread because Toast needs one.
 */
package bos.consoar.imagestitch.support;

import android.os.Looper;
import android.widget.Toast;

class CrashLogSavedToastThread extends Thread {

    final CrashHandler handler;
    final String savedPath;

    CrashLogSavedToastThread(CrashHandler handler, String savedPath) {
        this.handler = handler;
        this.savedPath = savedPath;
    }

    @Override
    public void run() {
        Looper.prepare();
        Toast.makeText(handler.context, "崩溃日志保存成功，路径：" + savedPath,
                Toast.LENGTH_SHORT).show();
        Looper.loop();
    }

}
