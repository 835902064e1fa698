/*
 * Base for one request's result. It holds the context, HTTP status, server code and URL, plus
 * hooks a request calls. Subclasses must read the body in parseResponse and may override the other
 * hooks. By default, sending continues, the URL is never asked for again, and extra work reports
 * success.
 */
package com.meltara.network;

import android.content.Context;

import java.io.InputStream;

/**
 * Describe: 数据返回的封装
 */
public abstract class BaseResult {

    protected Context context;

    /** cleared by BaseRequest.cancel(); a request stops once it is false */
    protected volatile boolean parseNeeded = true;

    /** the last HTTP status */
    protected int status;

    /** -1 when no response could be read, 0 on an exception */
    protected int serverCode;

    protected String url;

    public BaseResult(Context context) {
        this.context = context;
    }

    /**
     * @return true to end send() at once
     */
    public boolean preProcess() {
        return false;
    }

    /**
     * @return whether the URL must be configured again
     */
    public boolean processStatus(int status) {
        this.status = status;
        // The default never asks for reconfiguration; an override should still store the status.
        return false;
    }

    /**
     * Subclasses read the response body from is.
     */
    protected abstract boolean parseResponse(InputStream is) throws Exception;

    public boolean doExtraJob() {
        return true;
    }

    public void setServerCode(int serverCode) {
        this.serverCode = serverCode;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
