/*
 * Saves, reads and clears one access token in Prefs under a single key in store 2. hasToken reads
 * through getToken, so a token that was never saved reads as the empty default.
 */
package com.meltara.clientcommon;

import android.content.Context;

public class TokenUtils {
    public static final String ACCESS_TOKEN = "access-token";

    /**
     * save access token
     * @param context context
     * @param token token
     */
    public static void saveToken(Context context , String token){
        Prefs prefs = Prefs.getInstance(context);
        prefs.save(2, ACCESS_TOKEN ,token);
    }

    public static String getToken(Context context){
        Prefs prefs = Prefs.getInstance(context);
        // Falls back to an empty string when nothing is stored, so callers get a String rather
        // than null for a missing token.
        return (String) prefs.get(2, ACCESS_TOKEN , "");
    }

    public static void cleanToken(Context context){
        Prefs prefs = Prefs.getInstance(context);
        // Clears the token by saving null under the key.
        prefs.save(2, ACCESS_TOKEN ,null);
    }

    /**
     * 判断是否存在Token
     * @param context 上下文
     * @return true:存在, false:不存在
     */
    public static boolean hasToken(Context context ){
        return !CommonUtils.isStringInvalid(getToken(context));
    }
}
