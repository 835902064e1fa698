/*
 * Uploads one file to an OSS bucket and then asks the server for its URL, reporting each stage to
 * a FileUploadCallback. run checks that the file exists, compresses it when the builder marks it
 * as a picture, builds the object key and starts an OssService upload with this object as its
 * callback. OSS progress and success come back through OssUploadCallback. On success the task
 * deletes the compressed temp file and dispatches a GetPicUrlRequest, and the HttpCallback result
 * of that request becomes the final success. Every event is wrapped in a FileUploadMessageObj and
 * posted to a WeakReferenceHandler on the main looper, which routes it to handleMessage.
 */
package com.meltara.upload;

import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.meltara.clientcommon.CommonUtils;
import com.meltara.clientcommon.FileUtils;
import com.meltara.clientcommon.InternalUtils;
import com.meltara.clientcommon.WeakReferenceHandler;
import com.meltara.network.BaseResult;
import com.meltara.network.HttpCallback;
import com.meltara.network.HttpTask;
import com.meltara.network.TaskDispatcher;

import java.io.File;

public class FileUploadTask implements Runnable, WeakReferenceHandler.IHandlerCallback, HttpCallback, OssUploadCallback {

    private static final String TAG = FileUploadTask.class.getSimpleName();
    private static final int MSG_UPLOAD_START = 1;
    private static final int MSG_UPLOAD_PROGRESS = 2;
    private static final int MSG_UPLOAD_SUCCESS = 3;
    private static final int MSG_UPLOAD_FAIL = 4;

    public static final String INVALID_ACCESS_KEY_ID = "InvalidAccessKeyId";

    public static final String TEST_BACKET_NAME = "services-test-images";   // 测试环境
    public static final String BETA_BACKET_NAME = "services-beta-images";   // 仿真环境
    public static final String SIGN_BACKET_NAME = "services-images";            // 灰度环境

    /**
     * Set in run and reused both by getFinalUrl and by the success message; it is the object name
     * in the bucket.
     */
    private String key;                 // 服务器文件名
    private String filePath;
    private Context context;
    private FileUploadCallback callback;
    private CompressBuilder builder;
    /**
     * Holds either the compressed copy or, for a file that is not a picture, the source file
     * itself.
     */
    private File tempFile;
    private TaskDispatcher taskDispatcher;
    private int taskId;

    /**
     * The handler is bound to the main looper, so handleMessage and every FileUploadCallback
     * method run on the UI thread, whichever thread sent the message.
     */
    private WeakReferenceHandler handler = new WeakReferenceHandler(Looper.getMainLooper(), this);

    @Override
    public void handleMessage(Message msg) {
        FileUploadMessageObj obj  = (FileUploadMessageObj)msg.obj;
        // When the callback is null, every event is dropped here.
        if (obj == null || callback == null) {
            Log.d(TAG, "obj == null or callback == null");
            return;
        }

        switch (msg.what) {
            case MSG_UPLOAD_START:
                callback.onUploadStart(obj.getId());
                break;

            case MSG_UPLOAD_PROGRESS:
                callback.onUploadProgress(obj.getProgress(), obj.getTotal(), obj.getId());
                break;

            case MSG_UPLOAD_SUCCESS:
                // The bucket name is worked out again here from the current server setting,
                // because the message does not carry it.
                callback.onUploadSuccess(obj.getFileUrl(), getBacketName(), key, obj.getId());
                break;

            case MSG_UPLOAD_FAIL:
                callback.onUploadFail(obj.getId());
                break;
        }
    }

    public FileUploadTask(Context context, String filePath, FileUploadCallback callback, int id) {
        taskDispatcher = TaskDispatcher.getInstance();
        this.context = context;
        this.filePath = filePath;
        this.callback = callback;
        this.taskId = id;
    }

    public void setBuilder(CompressBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void run() {

        File file = new File(filePath);
        // A missing source file ends the task before any message is sent, so not even
        // onUploadStart fires.
        if (!file.exists()) {
            Log.d(TAG, "file is not exist!!!");
            return;
        }

        sendUploadStart();
        // With no builder set, a default one (picture mode, default sizes) is created and kept on
        // this instance.
        if (builder == null) {
            builder = CompressBuilder.builder(context);
        }
        try {
            if (builder.isPic()) {
                tempFile = new Compress(context)
                            .setBuilder(builder)
                            .compressToFile(file);
            } else {
                // Non-picture files are uploaded as they are, so tempFile refers to the source
                // file itself, which deleteTempFile leaves in place.
                tempFile = file;
            }

            // When compression returned null, the task stops here and sends no failure message.
            if (tempFile == null || !tempFile.exists()) {
                return;
            }
            String uploadDir = builder.getUploadDir();
            // Example: with uploadDir "avatars/" and a generated name N, the key is "avatars/N".
            if (CommonUtils.isStringInvalid(uploadDir)) {
                key = FileUtils.genKeyForUrl(tempFile);
            } else {
                key = uploadDir + FileUtils.genKeyForUrl(tempFile);
            }

            OssService oss = new OssService(context);
            oss.setOSSUploadCallback(this);
            // The upload uses the same bucket as the later URL request, because both take it from
            // getBacketName.
            oss.setBucketName(getBacketName());
            oss.uploadImage(key, tempFile.getAbsolutePath(), taskId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onProgress(long currentSize, long totalSize, int id) {
        sendUploadProgress(currentSize, totalSize);
    }

    @Override
    public void onSuccess(String bucketName, String key, int id) {
        // The temp file is removed before the URL request, because the object is already stored on
        // OSS.
        deleteTempFile();
        getFinalUrl();
    }

    @Override
    public void onFailure(String serviceExceptionCode, int id) {
        Log.i(TAG, "onFailure: " + serviceExceptionCode);

        // The InvalidAccessKeyId code sends no failure message. Every other code, including null
        // for client-side errors, reports onUploadFail.
        if (!INVALID_ACCESS_KEY_ID.equals(serviceExceptionCode)) {
            sendUploadFail();
        }
    }

    public void deleteTempFile() {
        // The isPic check protects non-picture uploads, where tempFile is the caller's own file.
        if (tempFile != null && builder.isPic() && tempFile.exists()) {
            tempFile.delete();
        }
    }

    private void getFinalUrl() {
        GetPicUrlRequest req = new GetPicUrlRequest(context, new GetPicUrlResult(context), getBacketName(), key);
        // The HttpTask carries taskId so that onRequestSuccess can match the response to this
        // instance.
        HttpTask task = new HttpTask(context, req, this, taskId);
        taskDispatcher.dispatch(task);
    }

    @Override
    public void onRequestSuccess(int id, BaseResult result) {
        if (taskId != id) { // 如果当前请求不是本实例发起的， 则忽略
            return;
        }
        GetPicUrlResult r = (GetPicUrlResult) result;
        String fileUrl = r.getPicUrl();
        // An empty or missing URL ends here, and neither success nor failure is reported.
        if (CommonUtils.isStringInvalid(fileUrl)) {
            return;
        }

        sendUploadSuccess(fileUrl);
    }

    @Override
    public void onRequestFail(int id, BaseResult result) {
        sendUploadFail();
    }

    @Override
    public void onRequestCancel(int id) {
        sendUploadCancel();
    }

    /**
     * Each send method builds a new FileUploadMessageObj that carries taskId plus only the fields
     * its event needs, then posts it to the main-thread handler.
     */
    private void sendUploadStart() {
        Message msg = handler.obtainMessage();
        msg.what = MSG_UPLOAD_START;
        FileUploadMessageObj obj = new FileUploadMessageObj();
        obj.setId(taskId);
        msg.obj = obj;
        handler.sendMessage(msg);
    }

    private void sendUploadProgress(long uploadedSize, long totalSize) {
        Message msg = handler.obtainMessage();
        msg.what = MSG_UPLOAD_PROGRESS;
        FileUploadMessageObj obj = new FileUploadMessageObj();
        obj.setId(taskId);
        obj.setProgress(uploadedSize);
        obj.setTotal(totalSize);
        msg.obj = obj;
        handler.sendMessage(msg);
    }

    private void sendUploadSuccess(String url) {
        Message msg = handler.obtainMessage();
        msg.what = MSG_UPLOAD_SUCCESS;
        FileUploadMessageObj obj = new FileUploadMessageObj();
        obj.setId(taskId);
        obj.setFileUrl(url);
        msg.obj = obj;
        handler.sendMessage(msg);
    }

    private void sendUploadFail() {
        Message msg = handler.obtainMessage();
        msg.what = MSG_UPLOAD_FAIL;
        FileUploadMessageObj obj = new FileUploadMessageObj();
        obj.setId(taskId);
        msg.obj = obj;
        handler.sendMessage(msg);
    }

    /**
     * Cancellation is only logged, and no callback method is called.
     */
    private void sendUploadCancel() {
        Log.i(TAG, "sendUploadCancel");
    }

    /**
     * Maps InternalUtils.getServer() values 0, 1 and 2 to the test, beta and gray-release buckets.
     * Any other value gives an empty bucket name.
     */
    public static String getBacketName() {
        switch (InternalUtils.getServer()) {
            case 0:     // 测试环境
                return TEST_BACKET_NAME;

            case 1:     // 仿真环境
                return BETA_BACKET_NAME;

            case 2:     // 灰度环境
                return SIGN_BACKET_NAME;

            default:
                return "";
        }
    }
}
