/*
 * Runnable that runs a BaseRequest's directSend on the calling thread and reports exactly one
 * outcome to the callback. Success is reported when directSend returns true. Cancel is reported
 * when it returns false and the request is no longer alive. Otherwise it reports fail, passing the
 * result.
 */
package com.meltara.network;

import android.content.Context;

/**
 * Describe: 异步请求, sends its request and reports to the callback with its id
 */
public class HttpTask implements Runnable {

    private final BaseRequest request;
    private final HttpCallback callback;
    private final int id;

    public HttpTask(Context context, BaseRequest request, HttpCallback callback, int id) {
        this.request = request;
        this.callback = callback;
        this.id = id;
    }

    @Override
    public void run() {
        // directSend blocks until the request ends; callbacks run on the same thread that ran the
        // task.
        if (request.directSend()) {
            callback.onRequestSuccess(id, request.getResult());
        } else if (!request.isAlive()) {
            callback.onRequestCancel(id);
        } else {
            callback.onRequestFail(id, request.getResult());
        }
    }
}
