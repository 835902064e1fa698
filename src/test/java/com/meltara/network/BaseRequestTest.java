/*
 * Runs requests against a JDK HttpServer on the loopback address. Its handler records every
 * request and answers with the status, body and gzip setting held in three fields that the tests
 * change. InternalUtils.init points the host at this server before each test and clears it
 * afterwards. The tests cover a signed POST through GetPicUrlRequest with JSON parsing, a GET that
 * puts its URL segments in the query, gzip decoding, and HttpTask run by TaskDispatcher. That last
 * reports success, failure after retries and cancel to a callback that queues the events.
 * EchoRequest and EchoResult are small subclasses that keep the reply body and the server code.
 */
package com.meltara.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;
import android.support.v4.util.ArrayMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.meltara.clientcommon.CommonUtils;
import com.meltara.clientcommon.InternalUtils;
import com.meltara.clientcommon.MD5Utils;
import com.meltara.clientcommon.TokenUtils;
import com.meltara.upload.GetPicUrlRequest;
import com.meltara.upload.GetPicUrlResult;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BaseRequestTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /** what the server got: method, URI, headers and body of each request */
    private final List<Object[]> received = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the server's handler thread reads these while the test thread sets them.
     */
    private volatile int status = 200;
    private volatile boolean gzip;
    private volatile String reply = "pong";

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build the host
        // URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Recorded before the reply is sent, so the entry already exists when directSend
            // returns. The slots are method, URI, headers and body, in that order.
            received.add(new Object[]{exchange.getRequestMethod(), exchange.getRequestURI().toString(),
                    exchange.getRequestHeaders(), new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)});
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            // Compresses the body and adds the Content-Encoding header, so the client must unzip
            // it to see the text.
            if (gzip) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (OutputStream out = new GZIPOutputStream(zipped)) {
                    out.write(body);
                }
                body = zipped.toByteArray();
                exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            }
            // The exact byte count is sent, after compression when gzip is on.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        InternalUtils.init(0, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        server.stop(0);
        // Clears the host so the next test doesn't reach a stopped server.
        InternalUtils.init(0, null);
    }

    private Headers headers(int index) {
        return (Headers) received.get(index)[2];
    }

    @Test
    public void postIsSignedAndParsed() {
        // Saved first so that the request can send it in the accessToken header.
        TokenUtils.saveToken(context, "token-1");
        reply = "{\"bizResponse\":{\"data\":{\"picUrl\":\"http://files/b/k1\"}}}";
        GetPicUrlResult result = new GetPicUrlResult(context);

        assertTrue(new GetPicUrlRequest(context, result, "bucket", "k1").directSend());

        assertEquals("http://files/b/k1", result.getPicUrl());
        assertEquals("POST", received.get(0)[0]);
        assertEquals("/public/getFileUrl", received.get(0)[1]);
        String body = (String) received.get(0)[3];
        JSONObject json = JSON.parseObject(body);
        assertEquals("bucket", json.getString("bucketName"));
        assertEquals("k1", json.getString("key"));
        Headers headers = headers(0);
        assertEquals("token-1", headers.getFirst("accessToken"));
        // The expected sign is the MD5 of the exact body that was sent with the fixed key string
        // appended.
        assertEquals(MD5Utils.getStringMD5(body + "YOUR_TEST_RANDOM_KEY"), headers.getFirst("sign"));
        assertEquals("1", headers.getFirst("signType"));
        // Built with "null" for each part that this environment doesn't set, followed by the
        // package name, SDK level and model.
        assertEquals("null_null/" + context.getPackageName() + "/null/null/1/" + Build.VERSION.SDK_INT + "/" + Build.MODEL,
                headers.getFirst("User-Agent"));
    }

    @Test
    public void getPutsSegmentsInQuery() {
        // Three retries, but one request is enough here because the server answers 200.
        EchoRequest request = new EchoRequest(BaseRequest.RequestType.GET, 3);

        assertTrue(request.directSend());

        assertEquals("GET", received.get(0)[0]);
        String uri = (String) received.get(0)[1];
        // Both segments are expected in the query, with the space in "x y" encoded as '+'.
        assertTrue(uri, uri.startsWith("/echo?") && uri.contains("a=1") && uri.contains("b=x+y"));
        assertEquals("extra", headers(0).getFirst("X-Extra"));
        assertEquals("pong", ((EchoResult) request.getResult()).body);
    }

    @Test
    public void gzipResponseIsUnzipped() {
        gzip = true;
        reply = "unzipped text";
        EchoRequest request = new EchoRequest(BaseRequest.RequestType.POST, 3);

        assertTrue(request.directSend());

        assertEquals("unzipped text", ((EchoResult) request.getResult()).body);
    }

    @Test
    public void dispatchedTaskReportsSuccessAndFailure() throws Exception {
        RecordingCallback callback = new RecordingCallback();
        EchoRequest ok = new EchoRequest(BaseRequest.RequestType.POST, 3);
        TaskDispatcher.getInstance().dispatch(new HttpTask(context, ok, callback, 41));
        // poll waits at most ten seconds and gives null if no event came, which fails the
        // assertion.
        assertEquals("success 41", callback.events.poll(10, TimeUnit.SECONDS));

        // From here on every answer is 500. With two retries, exactly two requests are expected to
        // reach the server.
        status = 500;
        received.clear();
        EchoRequest failing = new EchoRequest(BaseRequest.RequestType.POST, 2);
        TaskDispatcher.getInstance().dispatch(new HttpTask(context, failing, callback, 42));
        assertEquals("fail 42", callback.events.poll(10, TimeUnit.SECONDS));
        assertEquals(2, received.size());
        // -1 instead of the initial Integer.MIN_VALUE shows that setServerCode was called on
        // failure.
        assertEquals(-1, ((EchoResult) failing.getResult()).code);
        assertTrue(failing.sentError);
    }

    @Test
    public void cancelledTaskReportsCancel() throws Exception {
        RecordingCallback callback = new RecordingCallback();
        EchoRequest request = new EchoRequest(BaseRequest.RequestType.POST, 3);
        // Cancelled before dispatch, so the task is expected to report cancel without sending
        // anything.
        request.cancel();
        assertFalse(request.isAlive());

        TaskDispatcher.getInstance().dispatch(new HttpTask(context, request, callback, 43));

        assertEquals("cancel 43", callback.events.poll(10, TimeUnit.SECONDS));
        assertTrue(received.isEmpty());
    }

    /**
     * Turns each callback into a string on a blocking queue, so the test thread can wait for
     * callbacks that arrive on the dispatcher's threads.
     */
    static class RecordingCallback implements HttpCallback {
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        @Override
        public void onRequestSuccess(int id, BaseResult result) {
            events.add("success " + id);
        }

        @Override
        public void onRequestFail(int id, BaseResult result) {
            events.add("fail " + id);
        }

        @Override
        public void onRequestCancel(int id) {
            events.add("cancel " + id);
        }
    }

    static class EchoResult extends BaseResult {
        String body;
        /**
         * Starts at Integer.MIN_VALUE so that any call to setServerCode, even with 0 or -1, can be
         * seen.
         */
        int code = Integer.MIN_VALUE;

        EchoResult(Context context) {
            super(context);
        }

        @Override
        protected boolean parseResponse(InputStream is) throws Exception {
            // Reads the whole (already unzipped) reply as text and always reports success, so
            // failure comes only from the status.
            body = CommonUtils.parse2string(is);
            return true;
        }

        @Override
        public void setServerCode(int serverCode) {
            code = serverCode;
        }
    }

    /**
     * Not static, so that it can use the test's context and be built inside each test. The method
     * and retry count come from the constructor.
     */
    class EchoRequest extends BaseRequest {
        private final RequestType method;
        private final int retries;
        /**
         * Set by onSentError, so a test can see that the error hook ran.
         */
        boolean sentError;

        EchoRequest(RequestType method, int retries) {
            super(BaseRequestTest.this.context, new EchoResult(BaseRequestTest.this.context));
            this.method = method;
            this.retries = retries;
        }

        @Override
        protected RequestType getMethod() {
            return method;
        }

        @Override
        protected String getUrl() {
            return InternalUtils.getHost() + "/echo";
        }

        @Override
        protected ArrayMap<String, Object> appendUrlSegment() {
            ArrayMap<String, Object> segments = new ArrayMap<>();
            segments.put("a", 1);
            segments.put("b", "x y");
            return segments;
        }

        @Override
        protected ArrayMap<String, String> getHeaders() {
            ArrayMap<String, String> headers = new ArrayMap<>();
            headers.put("X-Extra", "extra");
            return headers;
        }

        @Override
        protected int getRetryTimes() {
            return retries;
        }

        @Override
        protected void onSentError() {
            sentError = true;
        }
    }
}
