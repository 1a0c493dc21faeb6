/*
 * Replaces the default uncaught-exception handler with one that writes a crash report and then
 * ends the process. install must run first: it stores the context used for the toasts and the
 * package lookup, and it keeps the previous handler. On a crash, handleException starts a toast
 * thread and gathers the app version and Build's declared fields into deviceInfo. It then writes
 * these, with the crash time and stack traces, to a file on external storage, and starts a second
 * toast showing the path or reporting the failure.
 */
package bos.consoar.imagestitch.support;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import bos.consoar.imagestitch.support.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.Thread.UncaughtExceptionHandler;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CrashHandler implements UncaughtExceptionHandler {

    private static final String TAG = Logger.getTag(CrashHandler.class);

    private static CrashHandler instance = null;

    private UncaughtExceptionHandler defaultHandler;

    /**
     * This field is package-visible because the toast threads read it to build their toasts.
     */
    Context context;

    /**
     * A HashMap, so the order of the key lines in the report is unspecified.
     */
    private Map<String, String> deviceInfo = new HashMap<String, String>();

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    private CrashHandler() {
    }

    public synchronized static CrashHandler getInstance() {
        if (null == instance) {
            instance = new CrashHandler();
        }
        return instance;
    }

    public void install(Context context) {
        this.context = context;
        // The previous handler is kept so that a throwable handleException declines can still be
        // passed on to it.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // handleException returns false only for a null throwable. Every other crash takes the
        // else branch, which waits 4 seconds so the toast threads can run, then kills the process.
        if (!handleException(ex) && defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        } else {
            try {
                Thread.sleep(4000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            android.os.Process.killProcess(android.os.Process.myPid());// 结束进程之前可以把你程序的注销或者退出代码放在这段代码之前
            System.exit(1);
        }
    }

    public boolean handleException(Throwable ex) {
        if (ex == null) {
            return false;
        } else {
            // The first toast starts before the slower collection and file write. Each toast
            // thread runs its own Looper.
            new CrashSavingToastThread(this).start();
            collectDeviceInfo(context);
            String logPath = saveCrashLog(ex);
            if (logPath != null) {
                new CrashLogSavedToastThread(this, logPath).start();
            } else {
                new CrashLogSaveFailedToastThread(this).start();
            }
            return true;
        }
    }

    public void collectDeviceInfo(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                String versionName = pi.versionName == null ? "null"
                        : pi.versionName;
                String versionCode = pi.versionCode + "";
                deviceInfo.put("versionName", versionName);
                deviceInfo.put("versionCode", versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Build's fields are read by reflection. A field whose read throws
        // IllegalArgumentException or IllegalAccessException is logged and skipped.
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                deviceInfo.put(field.getName(), field.get("").toString());
                Log.d(TAG, field.getName() + ":" + field.get(""));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the report as key=value lines ending in CRLF, then a CRASHTIME line in the
     * yyyy-MM-dd-HH-mm-ss pattern, then the stack traces. It returns the file path, or null when
     * external storage is not mounted or the write throws.
     */
    private String saveCrashLog(Throwable ex) {
        StringBuffer sb = new StringBuffer();
        for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            sb.append(key + "=" + value + "\r\n");
        }
        String time = dateFormat.format(new Date());
        sb.append("CRASHTIME=" + time + "\r\n");
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
        Throwable cause = ex.getCause();
        // Walks the cause chain and prints each cause's trace in turn, until getCause returns
        // null.
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();
        String result = writer.toString();
        sb.append(result);
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            try {
                File userDir = new File(Environment
                        .getExternalStorageDirectory().getPath(), "ImageStitch");
                File crashDir = new File(userDir, "crash");
                // The file name is fixed and the stream opens without append, so each crash
                // overwrites the previous report.
                File crashLog = new File(crashDir, "crash-imagestitch.txt");
                if (!crashDir.exists()) {
                    crashDir.mkdirs();
                }
                FileOutputStream fos = new FileOutputStream(crashLog);
                try {
                    fos.write(sb.toString().getBytes());
                } finally {
                    // Closing in finally releases the file even when the write throws an
                    // IOException.
                    fos.close();
                }
                return crashLog.toString();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
