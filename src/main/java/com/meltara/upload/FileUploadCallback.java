/*
 * Receives the lifecycle events of one upload, each tagged with the id given to FileUploadTask.
 */
package com.meltara.upload;

public interface FileUploadCallback {
    void onUploadStart(int id);
    void onUploadProgress(long uploadedSize, long totalSize, int id);
    void onUploadSuccess(String fileUrl, String bucketName, String key, int id);
    void onUploadFail(int id);
}
