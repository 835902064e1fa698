/*
 * Reports one OSS upload's progress, success or error code, with its task id.
 */
package com.meltara.upload;

/**
 * 上传回调
 */
public interface OssUploadCallback {
    void onProgress(long currentSize, long totalSize, int id);
    void onSuccess(String bucketName, String key, int id);
    void onFailure(String serviceExceptionCode, int id);
}
