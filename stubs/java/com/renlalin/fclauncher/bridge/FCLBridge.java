/*
 * Stand-in for the native bridge that runs the game (the game, its JVM and its renderer are the
 * host and are not rebuilt; the renderer is taken and not used). launch writes the launch
 * arguments to the game log, reports the first frame and counts frames at a set rate on the
 * Android clock until exitGame ends the game with an exit code, as the game's own exit would.
 */
package com.renlalin.fclauncher.bridge;

import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class FCLBridge {
    public interface Callback {
        void onFirstFrame();

        void onExit(int code);
    }

    private static Callback callback;
    private static long framesBefore;
    private static long since;
    private static int frameRate = 60;
    private static boolean running;

    /** Starts a game: its log is logFile, its arguments are written there first. */
    public static synchronized void launch(File logFile, String renderer, List<String> args, Callback cb) throws IOException {
        logFile.getParentFile().mkdirs();
        String log = "[FCLBridge] Arguments: " + String.join(" ", args) + "\n";
        Files.write(logFile.toPath(), log.getBytes(StandardCharsets.UTF_8));
        callback = cb;
        running = true;
        framesBefore = 0;
        since = SystemClock.elapsedRealtime();
        cb.onFirstFrame();
    }

    /** Frames drawn since the game started. */
    public static synchronized long getFramesTotal() {
        if (!running) return framesBefore;
        return framesBefore + (SystemClock.elapsedRealtime() - since) * frameRate / 1000;
    }

    public static synchronized void setFrameRate(int fps) {
        framesBefore = getFramesTotal();
        since = SystemClock.elapsedRealtime();
        frameRate = fps;
    }

    /** The game ends with this exit code. */
    public static void exitGame(int code) {
        Callback cb;
        synchronized (FCLBridge.class) {
            framesBefore = getFramesTotal();
            running = false;
            cb = callback;
            callback = null;
        }
        if (cb != null) cb.onExit(code);
    }
}
