package com.renlalin.fclauncher.utils;

import android.content.Context;

import java.io.File;

/** The app's folders, set from the Context when the process starts. */
public final class FCLPath {
    public static String FILES_DIR;
    public static String CACHE_DIR;
    public static String CONTROLLER_DIR;

    private FCLPath() {
    }

    public static void loadPaths(Context context) {
        FILES_DIR = context.getFilesDir().getAbsolutePath();
        CACHE_DIR = context.getCacheDir().getAbsolutePath() + "/fcl";
        CONTROLLER_DIR = FILES_DIR + "/control";
        new File(CONTROLLER_DIR).mkdirs();
    }
}
