/*
 * Supplies temporary OSS credentials: whenever the OSS SDK asks for a federation token, it sends a
 * GetOssTokenRequest and builds the token from the four fields that GetOssTokenResult parsed.
 */
package com.meltara.upload;

import android.content.Context;

import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;

public class GetOssToken extends OSSFederationCredentialProvider {
    private Context mContext;

    public GetOssToken(Context context) {
        mContext = context;
    }

    @Override
    public OSSFederationToken getFederationToken() {
        // The request fills this result object, and its fields are read right after directSend
        // returns true.
        GetOssTokenResult result = new GetOssTokenResult(mContext);
        GetOssTokenRequest task = new GetOssTokenRequest(mContext, result);
        // A failed request gives no token, and the SDK fails the upload on the client side.
        if (!task.directSend()) {
            return null;
        }

        return new OSSFederationToken(result.mAccessKeyId, result.mAccessKeySecret, result.mSecurityToken, result.mExpiration);
    }

}
