package com.aldelia.plugin;

import android.os.Handler;
import android.os.Looper;

public class AldeLia {

    public static void runOnMainThread(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /** The game's thread: with no engine here, the main looper stands for it. */
    public static void runOnGLThread(Runnable task) {
        runOnMainThread(task);
    }
}
