/*
 * Exercises picture compression and upload. Compress and CompressBuilder are checked for size and
 * byte limits and for listener calls, on a picture and on a non-picture. FileUploadTask runs
 * against ApiStubServer, which answers the API calls, while OSSClient stores objects under a
 * temporary folder named by a system property. Uploads are checked for event order, the bucket and
 * key in the success callback, the bytes served back, and failure when the file-URL or the token
 * request fails. Callbacks are awaited by polling and idling the main looper, since some arrive on
 * other threads.
 */
package com.meltara.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.alibaba.sdk.android.oss.OSSClient;
import com.meltara.clientcommon.InternalUtils;
import com.meltara.stub.ApiStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private ApiStubServer api;
    private FileUploadTask task;

    @Before
    public void startApi() throws Exception {
        // Objects go into a fresh temporary folder for each test. The property is cleared in
        // stopApi.
        System.setProperty(OSSClient.STORE_PROPERTY, tmp.newFolder("store").getPath());
        api = new ApiStubServer(0);
        api.start();
        // Server number 0 with the stub's base URL. Two tests switch this to other values.
        InternalUtils.init(0, api.getBaseUrl());
    }

    @After
    public void stopApi() {
        api.stop();
        InternalUtils.init(0, null);
        System.clearProperty(OSSClient.STORE_PROPERTY);
    }

    private File jpeg(int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Opaque pixels with red, green and blue varying by position. For example, x=1,
                // y=2 gives red 7, green 26 and blue 3, so the picture doesn't shrink to almost
                // nothing when compressed.
                bitmap.setPixel(x, y, 0xff000000 | (x * 7 % 256) << 16 | (y * 13 % 256) << 8 | ((x ^ y) & 0xff));
            }
        }
        File file = tmp.newFile("src.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    private CompressBuilder builder() throws Exception {
        return CompressBuilder.builder(context).setDestDir(tmp.getRoot() + "/out");
    }

    private static BitmapFactory.Options bounds(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the size and MIME type, without decoding pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return options;
    }

    @Test
    public void compressToFileFitsTheLimits() throws Exception {
        File src = jpeg(1000, 1700);

        File out = new Compress(context).setBuilder(builder().setMaxFileSize(30_000)).compressToFile(src);

        assertEquals(new File(tmp.getRoot(), "out"), out.getParentFile());
        BitmapFactory.Options options = bounds(out);
        assertEquals("image/jpeg", options.outMimeType);
        // A 1000x1700 source is expected to end up within 480x800 but at least 240 wide, and no
        // larger than the 30,000-byte limit.
        assertTrue(options.outWidth <= 480 && options.outHeight <= 800 && options.outWidth >= 240);
        assertTrue(src.length() + " -> " + out.length(), out.length() <= 30_000);
    }

    @Test
    public void compressFileReportsToTheListener() throws Exception {
        Compress.CutPicStateListener listener = new Compress.CutPicStateListener() {
            public void begin() { events.add("begin"); }
            public void after() { events.add("after"); }
            public void success(File file) { events.add("success " + file.exists()); }
            public void failure() { events.add("failure"); }
        };
        Compress compress = new Compress(context, listener).setBuilder(builder());
        compress.compressFile(jpeg(600, 900).getPath());
        // The listener is called from other threads, so the test waits for the last event.
        waitFor("after");
        assertEquals(List.of("begin", "success true", "after"), events);

        events.clear();
        File text = tmp.newFile("note.txt");
        Files.writeString(text.toPath(), "not a picture");
        compress.compressFile(text.getPath());
        waitFor("failure");
        // No "after" event is expected on failure, only begin and failure.
        assertEquals(List.of("begin", "failure"), events);
    }

    /**
     * Polls for up to 20 seconds, idling the main looper so that posted callbacks can run. On
     * timeout it returns quietly and the caller's assertions fail instead.
     */
    private void waitFor(String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (events.stream().noneMatch(e -> e.startsWith(prefix)) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private String upload(File file, CompressBuilder builder, String last) throws Exception {
        task = new FileUploadTask(context, file.getPath(), new FileUploadCallback() {
            private void add(String event) {
                // Events that arrive off the main thread are tagged, so the exact strings the
                // tests expect also require delivery on the main looper.
                events.add(event + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off main"));
            }
            public void onUploadStart(int id) { add("start " + id); }
            public void onUploadProgress(long uploaded, long total, int id) { add("progress " + id); }
            public void onUploadSuccess(String url, String bucket, String key, int id) { add("success " + bucket + " " + key + " " + id + " " + url); }
            public void onUploadFail(int id) { add("fail " + id); }
        }, 7);
        task.setBuilder(builder);
        // Runs on the test thread. Completion is then awaited through the callback events.
        task.run();
        waitFor(last);
        String end = events.get(events.size() - 1);
        assertTrue(events.toString(), events.get(0).equals("start 7") && end.startsWith(last));
        // Returns the last word of the final event. For a success event that is the URL.
        return end.substring(end.lastIndexOf(' ') + 1);
    }

    private static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void uploadsPictureAndServesIt() throws Exception {
        // The success event is expected to carry the bucket name and a key under the avatar/
        // folder set on the builder.
        String url = upload(jpeg(1000, 1700), builder().setUploadDir("avatar/"), "success services-test-images avatar/");

        assertTrue(events.toString(), events.contains("progress 7"));
        assertTrue(url, url.startsWith(api.getBaseUrl() + "/services-test-images/avatar/") && url.endsWith(".jpg"));
        File got = tmp.newFile("got.jpg");
        Files.write(got.toPath(), get(url));
        assertTrue(bounds(got).outWidth <= 480);
        // The out folder is expected to be empty, so the compressed copy is removed after the
        // upload.
        assertEquals(0, new File(tmp.getRoot(), "out").list().length);
    }

    @Test
    public void nonPictureUploadKeepsItsSource() throws Exception {
        File text = tmp.newFile("report.txt");
        Files.writeString(text.toPath(), "plain report");

        String url = upload(text, builder().setIsPic(false), "success");

        assertTrue(text.exists());
        // With isPic off, the source is expected to stay on disk and to be served back unchanged.
        assertArrayEquals(Files.readAllBytes(text.toPath()), get(url));
    }

    @Test
    public void failingFileUrlReportsFail() throws Exception {
        // server 3 has no bucket name, so getFileUrl gets no bucketName and answers 400
        InternalUtils.init(3, api.getBaseUrl());
        upload(jpeg(300, 300), builder(), "fail 7");
    }

    @Test
    public void failingTokenRequestReportsFail() throws Exception {
        // the token request gets 404, so there is no token and the upload fails on the client side
        InternalUtils.init(0, api.getBaseUrl() + "/gone");
        upload(jpeg(300, 300), builder(), "fail 7");
    }
}
