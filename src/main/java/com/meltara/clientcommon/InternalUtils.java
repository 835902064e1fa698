/*
 * Process-wide client settings and helpers used around requests. init stores the server number and
 * host in static fields, which getServer and getHost return until the next init; before any init
 * they are 0 and null. Manifest meta-data lookups and the package name and version return null
 * instead of throwing when the value or package cannot be found. The remaining methods build
 * project and user-agent strings and unpack gzip responses, either as a wrapping stream or into a
 * temp file in the cache dir.
 */
package com.meltara.clientcommon;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

/**
 * Server selection, the app's manifest values and stream helpers for the requests. The app sets
 * the server and host once at start with {@link #init(int, String)}.
 */
public class InternalUtils {

    /**
     * Names of <meta-data> entries in the app manifest, read through obtainMetaData.
     */
    public static final String META_PROJECT_NAME = "PROJECT_NAME";
    public static final String META_CHANNEL = "UMENG_CHANNEL";
    public static final String META_PRIVATE_KEY = "PRIVATE_KEY";

    /** 0 test, 1 beta, 2 gray */
    private static int sServer;
    /** the API base URL */
    private static String sHost;

    /**
     * Plain static writes with no synchronization; call it at startup, before other threads read
     * the values.
     */
    public static void init(int server, String host) {
        sServer = server;
        sHost = host;
    }

    public static int getServer() {
        return sServer;
    }

    public static String getHost() {
        return sHost;
    }

    public static String obtainProjectName(Context context) {
        return obtainMetaData(context, META_PROJECT_NAME);
    }

    public static String obtainChannel(Context context) {
        return obtainMetaData(context, META_CHANNEL);
    }

    public static String obtainPrivateKey(Context context) {
        return obtainMetaData(context, META_PRIVATE_KEY);
    }

    private static String obtainMetaData(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // A missing bundle and a missing key both give null.
            if (metaData == null || metaData.get(name) == null) {
                return null;
            }
            // The manifest can yield Integer, Boolean or Float values, so String.valueOf turns a
            // numeric value 100 into "100".
            return String.valueOf(metaData.get(name));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String obtainClientPackage(Context context) {
        PackageInfo info = obtainPackageInfo(context);
        return info == null ? null : info.packageName;
    }

    public static String obtainClientVersion(Context context) {
        PackageInfo info = obtainPackageInfo(context);
        return info == null ? null : info.versionName;
    }

    private static PackageInfo obtainPackageInfo(Context context) {
        try {
            // Flags 0 are enough, because only packageName and versionName are read.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String constructProject(String projectName, String channel) {
        // Example: ("shop", "google") gives "shop_google".
        return projectName + "_" + channel;
    }

    /**
     * Joins the values in order with '/'.
     */
    public static String constructUA(String... values) {
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            // Puts the separator only between values: ("app", "1.0", "Pixel") gives
            // "app/1.0/Pixel", and no values give "".
            if (sb.length() > 0) {
                sb.append('/');
            }
            sb.append(value);
        }
        return sb.toString();
    }

    public static String extractHost(String url) {
        return Uri.parse(url).getHost();
    }

    public static InputStream unZIP(InputStream is) throws IOException {
        // GZIPInputStream reads the gzip header in its constructor, so a non-gzip stream fails
        // here with an IOException.
        return new GZIPInputStream(is);
    }

    /**
     * Unzips the stream into a new file under the cache dir.
     */
    public static File cacheZipStream(Context context, InputStream is) throws IOException {
        // A unique name in the cache dir; the caller owns the returned file and must delete it.
        File file = File.createTempFile("cache_zip", ".tmp", context.getCacheDir());
        InputStream in = unZIP(is);
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // out is closed first so all bytes reach the file before it is returned. Closing in
            // also closes the wrapped stream is.
            CommonUtils.silentClose(out);
            CommonUtils.silentClose(in);
        }
        return file;
    }
}
