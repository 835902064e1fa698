/*
 * Stand-in for the app's API server behind InternalUtils.getHost(), which cannot be had here. It
 * listens on 127.0.0.1 and computes each answer from the request:
 *   POST /public/getOssToken  fresh random OSS credentials, expiring an hour from now
 *   POST /public/getFileUrl   {"bucketName","key"} gives the object's URL on this server (400 without them)
 *   GET  /<bucket>/<key>      the object that the OSS stand-in (OSSClient) stored
 * Start: java -cp <class path> com.meltara.stub.ApiStubServer [port]
 */
package com.meltara.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.oss.OSSClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.Executors;

/**
 * Routes every request through one handler that picks its answer by method and path, wraps JSON
 * results as {"bizResponse":{"data":...}} and turns any RuntimeException, such as a body fastjson
 * cannot parse, into a 400 carrying the exception's message. GET paths are read as files under
 * OSSClient.storeDir(), and an empty body is sent with length -1, so no body follows the headers.
 */
public class ApiStubServer {

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();

    /**
     * @param port 0 for any free port
     */
    public ApiStubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public static void main(String[] args) throws IOException {
        ApiStubServer server = new ApiStubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.start();
        System.out.println("API stand-in at " + server.getBaseUrl() + ", objects from " + OSSClient.storeDir());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if ("POST".equals(method) && "/public/getOssToken".equals(path)) {
                JSONObject data = new JSONObject();
                data.put("ak", "STS." + randomHex(8));
                data.put("sk", randomHex(16));
                data.put("token", randomHex(32));
                data.put("expiration", Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS).toString());
                sendData(exchange, data);
            } else if ("POST".equals(method) && "/public/getFileUrl".equals(path)) {
                JSONObject body = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String bucket = body == null ? null : body.getString("bucketName");
                String key = body == null ? null : body.getString("key");
                if (bucket == null || key == null) {
                    send(exchange, 400, "bucketName and key are required".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                JSONObject data = new JSONObject();
                data.put("picUrl", getBaseUrl() + "/" + bucket + "/" + key);
                sendData(exchange, data);
            } else if ("GET".equals(method) && new File(OSSClient.storeDir(), path).isFile()) {
                send(exchange, 200, Files.readAllBytes(new File(OSSClient.storeDir(), path).toPath()));
            } else {
                send(exchange, 404, new byte[0]);
            }
        } catch (RuntimeException e) {
            send(exchange, 400, String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void sendData(HttpExchange exchange, JSONObject data) throws IOException {
        JSONObject biz = new JSONObject();
        biz.put("data", data);
        JSONObject root = new JSONObject();
        root.put("bizResponse", biz);
        send(exchange, 200, root.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String randomHex(int bytes) {
        byte[] buffer = new byte[bytes];
        random.nextBytes(buffer);
        StringBuilder sb = new StringBuilder();
        for (byte b : buffer) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
