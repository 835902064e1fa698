/*
 * Robolectric tests for the common client helpers. They run with a real application context, so
 * SharedPreferences, package info and the main looper behave as on a device. Each test checks one
 * helper's visible contract: token and server-time storage, checksum and salt format, URL and JSON
 * building, the key per server, handler delivery, the thread pool and request ids. InternalUtils
 * keeps the server in static fields, so @After resets it and test order does not matter.
 */
package com.meltara.clientcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.Message;

import com.meltara.network.RequestIdGenFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ClientCommonTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void resetServer() {
        InternalUtils.init(0, null);
    }

    @Test
    public void tokenStore() {
        assertFalse(TokenUtils.hasToken(context));
        TokenUtils.saveToken(context, "t-1");
        assertEquals("t-1", TokenUtils.getToken(context));
        assertTrue(TokenUtils.hasToken(context));
        TokenUtils.cleanToken(context);
        // After cleaning, getToken gives an empty string, not null.
        assertEquals("", TokenUtils.getToken(context));
        assertFalse(TokenUtils.hasToken(context));
    }

    @Test
    public void serverTimeCalibration() {
        assertFalse(ServerTimeUtils.isTimeCalibration(context));
        // Simulates a server clock one hour (3,600,000 ms) ahead of the device.
        long remote = System.currentTimeMillis() + 3_600_000L;
        ServerTimeUtils.saveServerTime(context, remote);
        assertTrue(ServerTimeUtils.isTimeCalibration(context));
        long current = ServerTimeUtils.getCurrentTime(context);
        // getCurrentTime must apply the saved offset and land within 1000 ms after the saved
        // remote time.
        assertTrue(current >= remote && current < remote + 1000);

        ServerTimeUtils.cleanCalibrationTime(context);
        assertFalse(ServerTimeUtils.isTimeCalibration(context));
        // Once cleaned, time falls back to the device clock, more than 3,000,000 ms behind remote.
        assertTrue(ServerTimeUtils.getCurrentTime(context) < remote - 3_000_000L);
    }

    @Test
    public void checkSumAndSalt() {
        // A fixed expected value pins the checksum for this salt, time and key; any change to how
        // they are combined fails it.
        assertEquals("12f1907b2337caa9889004fa1c55e7bd", ServerTimeUtils.calcCheckSum("salt", 1700000000000L, "key"));
        String salt = ServerTimeUtils.genSalt();
        // The salt must be exactly six lowercase letters or digits.
        assertTrue(salt, salt.matches("[a-z0-9]{6}"));
    }

    @Test
    public void configNormalSegments() {
        Map<String, Object> segments = new LinkedHashMap<>();
        segments.put("q", " a b&c ");
        segments.put("skip", null);
        segments.put("n", 3);
        // Values are trimmed and form-encoded (space as +, & as %26), the null entry is skipped
        // and insertion order is kept. An existing query is extended with & instead of ?.
        assertEquals("http://h/p?q=a+b%26c&n=3", UrlCfgUtils.configNormalSegments("http://h/p", segments));
        assertEquals("http://h/p?x=1&q=a+b%26c&n=3", UrlCfgUtils.configNormalSegments("http://h/p?x=1", segments));
        segments.clear();
        segments.put("skip", null);
        // With only null values, the URL comes back without a '?'.
        assertEquals("http://h/p", UrlCfgUtils.configNormalSegments("http://h/p", segments));
    }

    @Test
    public void getJsonData() {
        Map<String, Object> segments = new LinkedHashMap<>();
        segments.put("blank", "  ");
        segments.put("s", " v ");
        segments.put("list", Arrays.asList(1, "two"));
        // Blank strings are dropped, others trimmed, and a list becomes a JSON array that keeps
        // numbers and strings apart.
        assertEquals("{\"s\":\"v\",\"list\":[1,\"two\"]}", UrlCfgUtils.getJsonData(segments));
        // An empty map gives null, not "{}".
        assertNull(UrlCfgUtils.getJsonData(new LinkedHashMap<String, Object>()));
    }

    @Test
    public void randomKeyFollowsServer() {
        InternalUtils.init(0, null);
        // Each server number from init selects its own key.
        assertEquals("YOUR_TEST_RANDOM_KEY", UrlCfgUtils.getRandomKey());
        InternalUtils.init(1, null);
        assertEquals("", UrlCfgUtils.getRandomKey());
        InternalUtils.init(2, null);
        assertEquals("YOUR_RANDOM_KEY", UrlCfgUtils.getRandomKey());
    }

    @Test
    public void weakReferenceHandlerDelivers() {
        final Message[] got = new Message[1];
        // Message.obtain copies the message, because the looper recycles the original after
        // dispatch.
        WeakReferenceHandler.IHandlerCallback callback = msg -> got[0] = Message.obtain(msg);
        WeakReferenceHandler handler = new WeakReferenceHandler(Looper.getMainLooper(), callback);
        handler.sendMessage(handler.obtainMessage(7, "payload"));
        // Runs the queued main-looper messages now; Robolectric's looper does not run them on its
        // own.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, got[0].what);
        assertSame("payload", got[0].obj);

        WeakReferenceHandler bare = new WeakReferenceHandler();
        // A handler built without a callback must accept a message without throwing.
        bare.sendMessage(bare.obtainMessage(8));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void threadPoolRunsQueuedTasks() throws InterruptedException {
        CommonThreadPoolExecutor executor = new CommonThreadPoolExecutor();
        CountDownLatch done = new CountDownLatch(5);
        for (int i = 0; i < 5; i++) {
            // Five tasks against a pool of at most two threads: the extra tasks must queue and
            // still run.
            executor.execute(done::countDown);
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(2, executor.getMaximumPoolSize());
        // Stops the pool threads so they do not outlive the test.
        executor.shutdown();
    }

    @Test
    public void requestIdsIncrease() {
        int first = RequestIdGenFactory.gen();
        // Only the step of one between consecutive ids is checked, since earlier tests may already
        // have drawn ids.
        assertEquals(first + 1, RequestIdGenFactory.gen());
    }
}
