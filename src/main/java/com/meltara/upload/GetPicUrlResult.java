/*
 * Parses the file-URL response, taking picUrl from data inside bizResponse. FileUploadTask reads
 * the value through getPicUrl after the request succeeds.
 */
package com.meltara.upload;

import android.content.Context;
import android.util.Log;

import com.meltara.clientcommon.CommonUtils;
import com.meltara.network.BaseResult;

import java.io.InputStream;

import org.json.JSONObject;

public class GetPicUrlResult extends BaseResult {

    /**
     * Stays null until a response is parsed, so getPicUrl returns null before that and after an
     * empty body.
     */
    private String picUrl = null;

    public String getPicUrl() {
        return picUrl;
    }

    public GetPicUrlResult(Context context) {
        super(context);
    }

    @Override
    protected boolean parseResponse(InputStream inStream) throws Exception {
        String jsonResult = CommonUtils.parse2string(inStream);
        Log.i("Catch", "json: " + jsonResult);

        if (CommonUtils.isStringInvalid(jsonResult)) {
            return false;
        }

        JSONObject jsonObject = new JSONObject(jsonResult);
        JSONObject bizObject = jsonObject.getJSONObject("bizResponse");
        JSONObject dataObject = bizObject.getJSONObject("data");

        picUrl = dataObject.getString("picUrl");
        return true;
    }
}
