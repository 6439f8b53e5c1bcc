/*
 * Reads the device's total memory from ActivityManager and returns it in megabytes.
 */
package com.renlalin.fclcore.util.platform;

import android.app.ActivityManager;
import android.content.Context;

public final class MemoryUtils {
    private MemoryUtils() {
    }

    /** Total memory of the device in MB. */
    public static int getTotalDeviceMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        // Integer division by 1048576 bytes per MB drops any remainder: 8589934592 bytes gives
        // 8192.
        return (int) (info.totalMem / 1048576L);
    }
}
