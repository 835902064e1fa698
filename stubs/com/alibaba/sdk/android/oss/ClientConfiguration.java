/*
 * Stand-in for the OSS Android SDK (served only as an AAR, and talking only to a remote endpoint that
 * cannot be reached here): just the members that OssService and GetOssToken use.
 */
package com.alibaba.sdk.android.oss;

/**
 * Client settings. The stand-in keeps them; it opens no connection they could apply to.
 */
public class ClientConfiguration {
    /**
     * These start at zero, while the SDK's configuration starts with nonzero defaults.
     */
    private int connectionTimeout;
    private int socketTimeout;
    private int maxConcurrentRequest;
    private int maxErrorRetry;

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public void setMaxConcurrentRequest(int maxConcurrentRequest) {
        this.maxConcurrentRequest = maxConcurrentRequest;
    }

    public void setMaxErrorRetry(int maxErrorRetry) {
        this.maxErrorRetry = maxErrorRetry;
    }
}
