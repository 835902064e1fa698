/*
 * Wraps an OSS client to put one local file into a bucket and pass progress, success and failure
 * to an OssUploadCallback tagged with a task id. The constructor builds the client once, with
 * GetOssToken as its credential provider, so credentials are fetched from the server when the SDK
 * needs them. Callers set the callback and the bucket, then call uploadImage. uploadImage stores
 * the key, file and id in fields that asyncPutImage and its callbacks read.
 */
package com.meltara.upload;

import android.content.Context;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.meltara.clientcommon.CommonUtils;

import java.io.File;

public class OssService {

    private static final String END_POINT = "https://oss-cn-hangzhou.aliyuncs.com";

    private OSS ossService;
    private String bucketName;
    private String key;
    private String localFile;
    private OssUploadCallback callback;
    private int taskId;

    public OssService(Context context) {
        ossService = getDefaultOss(context);
    }

    /**
     * OSS service默认设置
     */
    public OSS getDefaultOss(Context context) {
        // 15 * 1000 = 15,000 ms for both the connection and socket timeouts, with at most 5
        // concurrent requests and 2 retries after an error.
        OSSCredentialProvider credentialProvider = new GetOssToken(context);
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15 * 1000);
        conf.setSocketTimeout(15 * 1000);
        conf.setMaxConcurrentRequest(5);
        conf.setMaxErrorRetry(2);
        return new OSSClient(context, END_POINT, credentialProvider, conf);
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    /**
     * 设置阿里云上传回调
     */
    public void setOSSUploadCallback(OssUploadCallback callback) {
        this.callback = callback;
    }

    /**
     * 上传图片
     */
    public void uploadImage(String key, String localFile, int taskId) {
        // The SDK callbacks read these fields at the time they fire, not values captured when the
        // put was created.
        this.key = key;
        this.localFile = localFile;
        this.taskId = taskId;
        asyncPutImage();
    }

    /**
     * 异步上传
     */
    public void asyncPutImage() {
        // An invalid key or a missing file returns at once, and the callback is not called, so the
        // caller hears neither success nor failure.
        if (CommonUtils.isStringInvalid(key)) {
            return;
        }
        File file = new File(localFile);
        if (!file.exists()) {
            return;
        }
        // The object is named key inside bucketName, and its body is read from the localFile path.
        PutObjectRequest put = new PutObjectRequest(bucketName, key, localFile);
        // 设置上传进度回调
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                if (callback != null) {
                    callback.onProgress(currentSize, totalSize, taskId);
                }
            }
        });

        // 异步上传，设置callback
        ossService.asyncPutObject(put,
                new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                    @Override
                    public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                        if (callback != null) {
                            // bucketName and key are read from this instance's fields when the
                            // upload completes.
                            callback.onSuccess(bucketName, key, taskId);
                        }
                    }

                    @Override
                    public void onFailure(PutObjectRequest request, ClientException clientException,
                                          ServiceException serviceException) {
                        if (callback != null) {
                            // 客户端异常时 serviceException 为空
                            callback.onFailure(serviceException != null ? serviceException.getErrorCode() : null, taskId);
                        }
                    }

                });
    }

}
