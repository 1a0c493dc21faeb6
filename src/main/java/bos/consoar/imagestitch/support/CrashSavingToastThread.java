/*
 * Shows the first crash toast, started before device info is collected. It prepares and runs its
 * own Looper so Toast can work off the main thread.
 */
package bos.consoar.imagestitch.support;

import android.os.Looper;
import android.widget.Toast;

class CrashSavingToastThread extends Thread {

    final CrashHandler handler;

    CrashSavingToastThread(CrashHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        Toast.makeText(handler.context, "崩溃了%>_<%，保存日志中……",
                Toast.LENGTH_SHORT).show();
        Looper.loop();
    }

}
