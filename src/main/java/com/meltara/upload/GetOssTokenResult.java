/*
 * Parses the credential response into four public fields that GetOssToken reads. The JSON must
 * nest data under bizResponse, where ak, sk, token and expiration hold the access key id, the
 * secret, the security token and the expiration.
 */
package com.meltara.upload;

import android.content.Context;

import com.meltara.clientcommon.CommonUtils;
import com.meltara.network.BaseResult;

import java.io.InputStream;

import org.json.JSONObject;

public class GetOssTokenResult extends BaseResult {

    public String   mAccessKeyId;
    public String   mAccessKeySecret;
    public String   mSecurityToken;
    public String   mExpiration;

    public GetOssTokenResult(Context context) {
        super(context);
    }

    @Override
    protected boolean parseResponse(InputStream inStream) throws Exception {
        String jsonResult = CommonUtils.parse2string(inStream);

        // An empty body reports failure and leaves the fields unset. A missing key instead throws
        // JSONException from getJSONObject or getString.
        if (CommonUtils.isStringInvalid(jsonResult)) {
            return false;
        }

        JSONObject jsonObject = new JSONObject(jsonResult);
        JSONObject bizObject = jsonObject.getJSONObject("bizResponse");
        JSONObject dataObject = bizObject.getJSONObject("data");

        mAccessKeyId = dataObject.getString("ak");
        mAccessKeySecret = dataObject.getString("sk");
        mSecurityToken = dataObject.getString("token");
        mExpiration = dataObject.getString("expiration");
        return true;
    }

}
