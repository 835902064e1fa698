/*
 * Mutable bean with no checks: id, progress out of total, and fileUrl, defaulting to zero and
 * null. progress and total are long, so byte counts past Integer.MAX_VALUE fit.
 */
package com.meltara.upload;

/**
 * One upload event as FileUploadTask hands it to the main thread.
 */
public class FileUploadMessageObj {
    private int id;
    private long progress;
    private long total;
    private String fileUrl;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getProgress() {
        return progress;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }
}
