package com.meltara.upload;

import android.content.Context;

import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;

/**
 * The OSS SDK calls this when it needs credentials. Each call fetches a new token from the server.
 */
public class GetOssToken extends OSSFederationCredentialProvider {
    private Context mContext;

    public GetOssToken(Context context) {
        mContext = context;
    }

    @Override
    public OSSFederationToken getFederationToken() {
        GetOssTokenResult result = new GetOssTokenResult(mContext);
        GetOssTokenRequest task = new GetOssTokenRequest(mContext, result);
        task.directSend();

        // Fields are read right after directSend. Any field the response did not set stays null.
        OSSFederationToken token = new OSSFederationToken(result.mAccessKeyId, result.mAccessKeySecret, result.mSecurityToken, result.mExpiration);
        return token;
    }

}
