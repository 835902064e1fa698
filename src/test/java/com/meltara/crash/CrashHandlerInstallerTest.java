/*
 * Checks that the handler installed by CrashHandlerInstaller reacts to an uncaught exception on a
 * worker thread. The subclass callback gets each crash, a toast is shown through the main looper,
 * and one log file is written holding the device brand and model and the full cause chain. A
 * second crash right after the first still reaches the callback but adds no file, and safe mode is
 * never entered. The process-wide default handler is replaced for the test and put back in
 * finally.
 */
package com.meltara.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.os.Looper;

import com.meltara.log.LogUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerInstallerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Thread-safe list, since the callback adds to it on the crashing worker thread while the test
     * thread reads it.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();

    /**
     * The worker dies with an uncaught exception that wraps an IOException. The default handler
     * runs on that thread before it ends, so join returns only after the handler has finished.
     */
    private void crashOnWorker(String message) throws InterruptedException {
        Thread worker = new Thread(() -> {
            throw new IllegalStateException(message, new IOException("disk gone"));
        }, "worker");
        worker.start();
        worker.join();
    }

    @Test
    public void workerCrashIsSavedOncePerInterval() throws Exception {
        // Kept so that finally can restore it and later tests don't inherit this handler.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        try {
            CrashHandlerInstaller.install(new AbstractExceptionHandler(context) {
                protected void onUncaughtExceptionHappened(Thread thread, Throwable ex) {
                    calls.add(thread.getName() + " " + ex.getMessage());
                }
                protected void onBandageExceptionHappened(Throwable ex) { calls.add("bandage"); }
                protected void onEnterSafeMode() { calls.add("safe mode"); }
            });

            crashOnWorker("first");
            // The toast is posted to the main looper, which must be idled before its text can be
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("很抱歉,程序出现异常,正在保存崩溃日志", ShadowToast.getTextOfLatestToast());
            File[] files = new File(LogUtils.logWriteDir(context)).listFiles();
            assertEquals(1, files.length);
            String saved = Files.readString(files[0].toPath());
            assertTrue(saved, saved.startsWith("Brand: " + Build.BRAND) && saved.contains("Model: " + Build.MODEL));
            assertTrue(saved, saved.contains("IllegalStateException: first") && saved.contains("Caused by: java.io.IOException: disk gone"));

            // Sent right after the first, so it falls inside the interval. The callback still sees
            // it, but the file count checked next is expected to stay at one.
            crashOnWorker("second");
            assertEquals(List.of("worker first", "worker second"), calls);
            assertEquals(1, new File(LogUtils.logWriteDir(context)).listFiles().length);
            assertFalse(calls.contains("safe mode"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
