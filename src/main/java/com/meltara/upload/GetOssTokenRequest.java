/*
 * Describes the POST request for temporary OSS credentials, sent to the token path on the host
 * from InternalUtils. It adds no URL segments and no extra headers, returning null for both, and
 * the reply goes to the GetOssTokenResult passed in.
 */
package com.meltara.upload;

import android.content.Context;
import android.support.v4.util.ArrayMap;

import com.meltara.clientcommon.CommonUtils;
import com.meltara.clientcommon.InternalUtils;
import com.meltara.network.BaseRequest;
import com.meltara.network.BaseResult;

public class GetOssTokenRequest extends BaseRequest {

    private static final String URL_OSS_TOKEN = "/public/getOssToken";

    public GetOssTokenRequest(Context context, BaseResult result) {
        super(context, result);
    }

    @Override
    protected RequestType getMethod() {
        return RequestType.POST;
    }

    @Override
    protected String getUrl() {
        return CommonUtils.fixRequestHttpsUrl(InternalUtils.getHost(), URL_OSS_TOKEN);
    }

    @Override
    protected ArrayMap<String, Object> appendUrlSegment() {
        return null;
    }

    @Override
    protected ArrayMap<String, String> getHeaders() {
        return null;
    }

}
