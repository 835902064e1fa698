/*
 * Stand-in for the OSS Android SDK (served only as an AAR, and talking only to a remote endpoint that
 * cannot be reached here): just the members that OssService and GetOssToken use.
 */
package com.alibaba.sdk.android.oss;

/**
 * A failure that the storage service reports, with its error code.
 */
public class ServiceException extends Exception {
    private final String errorCode;

    /**
     * Keeps no HTTP status code or request id, unlike the SDK.
     */
    public ServiceException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
