/*
 * Routes every uncaught exception to an AbstractExceptionHandler, installed as the process default
 * handler. For a crash on the main thread it also calls mayBeBlackScreen and enterSafeMode, then
 * restarts the main looper inside the handler so the UI thread keeps processing messages. Each
 * later throwable escaping Looper.loop goes to bandageExceptionHappened, and the loop restarts.
 */
package com.meltara.crash;

import android.os.Looper;

/**
 * 安装异常捕获处理器: every uncaught exception goes to the handler; after one on the main thread
 * the main looper is kept running, and each later exception there goes to the handler too.
 */
public final class CrashHandlerInstaller {

    private CrashHandlerInstaller() {
    }

    public static void install(final AbstractExceptionHandler handler) {
        // Replaces any default handler set earlier; a second install replaces this one.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                handler.uncaughtExceptionHappened(thread, throwable);
                // A crash on a background thread only notifies the handler, and that thread ends.
                if (thread == Looper.getMainLooper().getThread()) {
                    handler.mayBeBlackScreen(throwable);
                    handler.enterSafeMode();
                    // Never returns, so the main thread goes on inside this call instead of dying.
                    keepMainLooping(handler);
                }
            }
        });
    }

    private static void keepMainLooping(AbstractExceptionHandler handler) {
        while (true) {
            try {
                // Looper.loop returns only on quit. An exception thrown from a message lands in
                // the catch, and the loop starts again.
                Looper.loop();
            } catch (Throwable e) {
                handler.bandageExceptionHappened(e);
            }
        }
    }
}
