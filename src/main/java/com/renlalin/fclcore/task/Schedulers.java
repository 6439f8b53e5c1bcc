/*
 * Provides two shared executors: a cached pool of daemon threads named FCL IO for background work,
 * and one that posts runnables to the Android main looper. The UI executor is created on first use
 * under the class lock, so every caller gets the same instance.
 */
package com.renlalin.fclcore.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Schedulers {
    private static final ExecutorService IO = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "FCL IO");
        t.setDaemon(true);
        return t;
    });
    private static Executor ui;

    private Schedulers() {
    }

    public static ExecutorService io() {
        return IO;
    }

    public static synchronized Executor androidUIThread() {
        if (ui == null) ui = new Handler(Looper.getMainLooper())::post;
        return ui;
    }
}
