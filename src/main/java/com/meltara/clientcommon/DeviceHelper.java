/*
 * Reports the running Android API level from Build.VERSION.SDK_INT.
 */
package com.meltara.clientcommon;

import android.os.Build;

public class DeviceHelper {

    public static int getAndroidOSVersion() {
        return Build.VERSION.SDK_INT;
    }
}
