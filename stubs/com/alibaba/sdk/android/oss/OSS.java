/*
 * Stand-in for the OSS Android SDK (served only as an AAR, and talking only to a remote endpoint that
 * cannot be reached here): just the members that OssService and GetOssToken use.
 */
package com.alibaba.sdk.android.oss;

import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

public interface OSS {
    /**
     * Void here; the SDK returns a cancellable OSSAsyncTask.
     */
    void asyncPutObject(PutObjectRequest request, OSSCompletedCallback<PutObjectRequest, PutObjectResult> callback);
}
