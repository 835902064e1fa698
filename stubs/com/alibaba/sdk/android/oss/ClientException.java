/*
 * Stand-in for the OSS Android SDK (served only as an AAR, and talking only to a remote endpoint that
 * cannot be reached here): just the members that OssService and GetOssToken use.
 */
package com.alibaba.sdk.android.oss;

/**
 * A failure on the client's side, such as a local file that cannot be read or no token.
 */
public class ClientException extends Exception {
    /**
     * Unlike the SDK's class, there is no flag that marks cancellation.
     */
    public ClientException(String message) {
        super(message);
    }

    public ClientException(Throwable cause) {
        super(cause);
    }
}
