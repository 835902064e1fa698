/*
 * Builds the parts of a crash log. These are a text block of device and app version facts, the
 * crash folder under the app's external files dir and a timestamped file name. writeStackTrace
 * puts the device text above the full stack trace in a given file. logWriteDir and logFileName
 * supply the folder and name for that file.
 */
package com.meltara.log;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 崩溃日志: where crash files go, their names and their content.
 */
public class LogUtils {

    private static final String CRASH_DIR = "crash";

    public static String getDeviceInfo(Context context) throws Exception {
        // Throws NameNotFoundException when the package cannot be found; versionCode is the plain
        // int field.
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        return "Brand: " + Build.BRAND + "\n"
                + "Model: " + Build.MODEL + "\n"
                + "Android: " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")\n"
                + "Package: " + info.packageName + "\n"
                + "Version: " + info.versionName + " (" + info.versionCode + ")";
    }

    /**
     * The crash folder under the app's external files dir, created when missing.
     *
     * @return null when there is no external files dir
     */
    public static String logWriteDir(Context context) {
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            return null;
        }
        File dir = new File(root, CRASH_DIR);
        // The mkdirs result is ignored, so an existing folder is fine.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static String logFileName(Context context) {
        // Locale.US keeps the digits ASCII, and millisecond precision separates crashes logged
        // within the same second.
        return "crash_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".log";
    }

    /**
     * Writes the device info, then the whole stack trace with its causes.
     */
    public static void writeStackTrace(Context context, File file, String deviceInfo, Throwable throwable) {
        // try-with-resources flushes and closes the writer; FileOutputStream truncates any
        // existing file.
        try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
            if (deviceInfo != null) {
                writer.println(deviceInfo);
            }
            // printStackTrace also prints every "Caused by" and suppressed exception.
            throwable.printStackTrace(writer);
        } catch (IOException e) {
            // A failure to open the file is only printed, so crash handling continues.
            e.printStackTrace();
        }
    }
}
