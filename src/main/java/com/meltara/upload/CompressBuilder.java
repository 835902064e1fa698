/*
 * Holds compression and storage settings as a chainable builder: each setter stores one value and
 * returns the same instance, and the compression and upload code read the values through the
 * getters. The defaults are a 480x800 target, a size limit of 1024 * 1024, quality 100, size
 * compression on and picture mode on. The save directory defaults to a compress folder under the
 * FileUtils root path, and the upload directory starts as null.
 */
package com.meltara.upload;

import android.content.Context;

import com.meltara.clientcommon.FileUtils;

import java.io.File;

public class CompressBuilder {

    public static final String COMPRESS_CACHE_PATH = "compress";

    private int picWidth      = 480;  // 图片宽
    private int picHeight     = 800;  // 图片高
    /**
     * 1024 * 1024 = 1,048,576, and setMaxFileSize replaces it.
     */
    private int fileSize      = 1024 * 1024;  // 文件大小
    private int quality       = 100;  // 图片显示质量,[0-100]
    /**
     * When this is null or invalid, FileUploadTask uses the generated key alone. Otherwise it
     * joins this string to the key with no separator added, so any slash must already be part of
     * this value.
     */
    private String uploadDir; // 文件上传目录，不带文件名
    private String destDir;   // 文件保存目录，不带文件名
    private boolean isSizeCompress = true;
    /**
     * Because the field is public, it can also be written directly without going through setIsPic.
     */
    public boolean isPic          = true;      // 是否是照片

    public static CompressBuilder builder(Context context) {
        return new CompressBuilder(context);
    }

    public CompressBuilder(Context context) {
        // The path is joined with File.separator, so a root path R gives R/compress.
        destDir = FileUtils.getRootPath(context) + File.separator + COMPRESS_CACHE_PATH;
    }

    public CompressBuilder setPicWidth(int picWidth) {
        this.picWidth = picWidth;
        return this;
    }

    public CompressBuilder setPicHeight(int picHeight) {
        this.picHeight = picHeight;
        return this;
    }

    public CompressBuilder setMaxFileSize(int fileSize) {
        this.fileSize = fileSize;
        return this;
    }

    public CompressBuilder setQuality(int quality) {
        this.quality = quality;
        return this;
    }

    public CompressBuilder setUploadDir(String uploadDir) {
        this.uploadDir = uploadDir;
        return this;
    }

    public CompressBuilder setDestDir(String destDir) {
        this.destDir = destDir;
        return this;
    }

    public CompressBuilder setIsPic(boolean isPic) {
        this.isPic = isPic;
        return this;
    }

    public CompressBuilder setSizeCompress(boolean sizeCompress) {
        this.isSizeCompress = sizeCompress;
        return this;
    }

    public int getPicWidth() {
        return picWidth;
    }

    public int getPicHeight() {
        return picHeight;
    }

    public int getFileSize() {
        return fileSize;
    }

    public int getQuality() {
        return quality;
    }

    public String getUploadDir() {
        return uploadDir;
    }

    public String getDestDir() {
        return destDir;
    }

    public boolean isPic() {
        return isPic;
    }

    public boolean isSizeCompress() {
        return isSizeCompress;
    }

    @Override
    public String toString() {
        return picWidth + "," + picHeight + "," + fileSize + "," + quality + "," + uploadDir + "," + isSizeCompress + "," + destDir;
    }
}
