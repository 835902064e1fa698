/*
 * Small static helpers: a blank-string test, quiet closing of streams and connections, the device
 * model, whitespace stripping, building request URLs and reading a stream fully as UTF-8 text.
 */
package com.meltara.clientcommon;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

public class CommonUtils {

    /**
     * @return true for null or blank
     */
    public static boolean isStringInvalid(String str) {
        return str == null || str.trim().length() == 0;
    }

    /**
     * Ignores null and swallows a failing close, so it can sit in a finally block without
     * replacing an earlier exception.
     */
    public static void silentClose(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    public static void closeConnection(HttpURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
        }
    }

    public static String getDevModel() {
        return Build.MODEL;
    }

    /**
     * Drops spaces, tabs, carriage returns and line feeds.
     */
    public static String replaceBlank(String str) {
        // Removes only these four characters; other whitespace, such as a form feed, stays.
        return str == null ? null : str.replaceAll("[ \t\r\n]", "");
    }

    /**
     * host + path; a host without a scheme gets https://.
     */
    public static String fixRequestHttpsUrl(String host, String path) {
        if (host == null) {
            return null;
        }
        if (!host.startsWith("http://") && !host.startsWith("https://")) {
            host = "https://" + host;
        }
        return host + path;
    }

    /**
     * Reads the whole stream as UTF-8.
     */
    public static String parse2string(InputStream is) throws IOException {
        // Reads until read returns -1 and leaves the stream open for the caller. Decoding happens
        // once at the end, so a multibyte character split across two 4096-byte reads stays whole.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = is.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
