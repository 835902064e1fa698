/*
 * Stand-in for the OSS Android SDK (served only as an AAR, and talking only to a remote endpoint that
 * cannot be reached here): just the members that OssService and GetOssToken use.
 */
package com.alibaba.sdk.android.oss;

import android.content.Context;

import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Does the storage server's work locally: an object is stored as the file
 * {@code <store>/<bucket>/<key>}, where {@code <store>} is the system property
 * {@value #STORE_PROPERTY} (default: a folder under java.io.tmpdir). The endpoint is kept but never
 * contacted.
 */
public class OSSClient implements OSS {

    public static final String STORE_PROPERTY = "oss.stub.store";
    private static final int CHUNK_SIZE = 8 * 1024;

    private final String endpoint;
    private final OSSCredentialProvider credentialProvider;
    private final ClientConfiguration configuration;

    /**
     * The context is ignored and the configuration never read, while the SDK builds its HTTP
     * client from them.
     */
    public OSSClient(Context context, String endpoint, OSSCredentialProvider credentialProvider,
                     ClientConfiguration configuration) {
        this.endpoint = endpoint;
        this.credentialProvider = credentialProvider;
        this.configuration = configuration;
    }

    @Override
    public void asyncPutObject(final PutObjectRequest request,
                               final OSSCompletedCallback<PutObjectRequest, PutObjectResult> callback) {
        // Every put gets a new thread with no limit. The SDK runs requests on its own executor,
        // capped by the configuration.
        new Thread(new Runnable() {
            @Override
            public void run() {
                putObject(request, callback);
            }
        }, "oss-stub-put").start();
    }

    private void putObject(PutObjectRequest request, OSSCompletedCallback<PutObjectRequest, PutObjectResult> callback) {
        OSSFederationToken token = credentialProvider.getFederationToken();
        if (token == null) {
            callback.onFailure(request, new ClientException("Can't get a federation token"), null);
            return;
        }
        if (token.getTempAK() == null || token.getTempAK().isEmpty()) {
            callback.onFailure(request, null,
                    new ServiceException("InvalidAccessKeyId", "The access key id is missing"));
            return;
        }
        File source = new File(request.getUploadFilePath());
        File target = new File(new File(storeDir(), request.getBucketName()), request.getObjectKey());
        OSSProgressCallback<PutObjectRequest> progress = request.getProgressCallback();
        try {
            // mkdirs makes any bucket on demand, whereas the real service answers NoSuchBucket
            // when a bucket doesn't exist.
            target.getParentFile().mkdirs();
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
                long total = source.length();
                long done = 0;
                byte[] buffer = new byte[CHUNK_SIZE];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    if (progress != null) {
                        progress.onProgress(request, done, total);
                    }
                }
            }
        } catch (IOException e) {
            callback.onFailure(request, new ClientException(e), null);
            return;
        }
        callback.onSuccess(request, new PutObjectResult());
    }

    public static File storeDir() {
        return new File(System.getProperty(STORE_PROPERTY,
                new File(System.getProperty("java.io.tmpdir"), "oss-stub-store").getPath()));
    }
}
