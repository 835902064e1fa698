/*
 * Compresses an image file with ImageCompress using the settings in a CompressBuilder. It can
 * return the result file directly, or run on a thread pool and report through a
 * CutPicStateListener. The builder is shared state: setBuilder supplies one, and otherwise the
 * first compression creates a default one from the context and keeps it for later calls.
 */
package com.meltara.upload;

import android.content.Context;
import android.util.Log;

import com.meltara.clientcommon.CommonThreadPoolExecutor;

import java.io.File;

/**
 * 压缩工具类
 */
public class Compress {

    private static final String TAG = Compress.class.getSimpleName();

    private Context mContext;
    private CommonThreadPoolExecutor mExecutor;
    private CutPicStateListener mCutPicState;
    private CompressBuilder mBuilder;

    public Compress(Context context) {
        this.mContext = context;
    }

    /**
     * Only this constructor creates the executor and stores the listener, and compressFile uses
     * both.
     */
    public Compress(Context context, CutPicStateListener stateListener) {
        this.mContext = context;
        this.mCutPicState = stateListener;
        mExecutor = new CommonThreadPoolExecutor();
    }

    public Compress setBuilder(CompressBuilder builder) {
        mBuilder = builder;
        return this;
    }

    /**
     * 压缩状态回调接口
     */
    public interface CutPicStateListener {

        void begin();

        void after();

        void success(File file);

        void failure();

    }

    /**
     * 压缩文件
     */
    public File compressToFile(File srcFile) {
        return compressToFile(srcFile.getAbsolutePath());
    }

    /**
     * 压缩文件
     */
    public File compressToFile(String srcFilePath) {
        try {
            if (mBuilder == null) {
                mBuilder = CompressBuilder.builder(mContext);
            }
            return ImageCompress.compressImage(srcFilePath, mBuilder);
        } catch (Exception e) {
            Log.e(TAG, "compress error: " + e.getMessage());
        }

        return null;
    }

    /**
     * 压缩文件
     */
    public void compressFile(final String srcFilePath) {
        // begin runs on the calling thread before the task is queued, while success and after, or
        // failure, are called later on an executor thread.
        mCutPicState.begin();
        mExecutor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    if (mBuilder == null) {
                        mBuilder = CompressBuilder.builder(mContext);
                    }
                    mCutPicState.success(ImageCompress.compressImage(srcFilePath, mBuilder));
                    // after is reached only when compression succeeds, because the catch path
                    // calls failure without calling after.
                    mCutPicState.after();
                } catch (Exception e) {
                    Log.e(TAG, "compress error: " + e.getMessage());
                    mCutPicState.failure();
                }
            }
        });
    }

}
