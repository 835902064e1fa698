/*
 * Describes the POST request that asks the server for the URL of an uploaded object, sending the
 * bucket name and object key. FileUploadTask sends it after the OSS upload succeeds, and its
 * GetPicUrlResult receives the reply.
 */
package com.meltara.upload;

import android.content.Context;
import android.support.v4.util.ArrayMap;

import com.meltara.clientcommon.CommonUtils;
import com.meltara.clientcommon.InternalUtils;
import com.meltara.network.BaseRequest;
import com.meltara.network.BaseResult;

public class GetPicUrlRequest extends BaseRequest {

    private static final String URL_FILE_URL = "/public/getFileUrl";

    /**
     * bucketName and key identify the object just uploaded; they are the same pair that was used
     * for the OSS put.
     */
    private String bucketName;
    private String key;

    public GetPicUrlRequest(Context context, BaseResult result, String bucketName, String key) {
        super(context, result);
        this.bucketName = bucketName;
        this.key = key;
    }

    @Override
    protected RequestType getMethod() {
        return RequestType.POST;
    }

    @Override
    protected String getUrl() {
        return CommonUtils.fixRequestHttpsUrl(InternalUtils.getHost(), URL_FILE_URL);
    }

    @Override
    protected ArrayMap<String, Object> appendUrlSegment() {
        ArrayMap<String, Object> bodyMap = new ArrayMap<>();
        // The server receives the fields under these exact names, bucketName and key.
        bodyMap.put("bucketName", bucketName);
        bodyMap.put("key", key);
        return bodyMap;
    }

    @Override
    protected ArrayMap<String, String> getHeaders() {
        return null;
    }

}
