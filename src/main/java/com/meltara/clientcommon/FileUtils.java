/*
 * File-location and file-naming helpers for app storage and uploads.
 */
package com.meltara.clientcommon;

import android.content.Context;

import java.io.File;
import java.util.UUID;

public class FileUtils {

    /**
     * The app's external files dir, else its internal files dir.
     */
    public static String getRootPath(Context context) {
        File dir = context.getExternalFilesDir(null);
        // getExternalFilesDir gives null when shared storage is unavailable, hence the internal
        // fallback.
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    /**
     * A new unique object name that keeps the file's extension.
     */
    public static String genKeyForUrl(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // dot > 0 skips a leading dot, so ".nomedia" gets no extension, and "a.tar.gz" keeps only
        // ".gz".
        String extension = dot > 0 ? name.substring(dot) : "";
        // A random UUID without dashes gives 32 hex characters, followed by the extension.
        return UUID.randomUUID().toString().replace("-", "") + extension;
    }
}
