/*
 * Turns a map of parameters into either a query string appended to a URL or a JSON object string,
 * and picks a key based on the current server. configNormalSegments is the public entry to
 * configUrl. Both builders skip null values and return null when any exception is thrown.
 */
package com.meltara.clientcommon;

import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**   
* @Description: 处理URL
*/
public class UrlCfgUtils {

    private static final String TAG = "UrlCfgUtils" ;
    final static char QUESTION_MARK = '?' ;
    final static char AND_MARK = '&' ;
    final static char EQUAL_MARK = '=' ;
	
	/**
	 * url is used as the base URL as given.
	 */
	public static String configNormalSegments(String url , Map<String, Object> segmentMap){
		return configUrl(url, segmentMap);
	}
	
	/**
	 * 配置普通的url
	* @Title: configUrl
	* @param segmentMap 键值对的集合
	* @return String 配置后的数据
	 */
	private static String configUrl(String url , Map<String, Object> segmentMap){
		// With no parameters the URL is returned untouched, without any separator added.
		if (segmentMap == null || segmentMap.isEmpty())
		{
			return url;
		}
		
		StringBuilder ret = new StringBuilder(url) ;
		
		// Continues an existing query with '&', otherwise starts one with '?': "h/p?a=1" with
		// {b:2} gives "h/p?a=1&b=2".
		if ( urlContainQuestionMark(url) ){
			ret.append(AND_MARK);
		}else{
			ret.append(QUESTION_MARK);
		}
	
		Set<Map.Entry<String, Object>> entrys = segmentMap.entrySet();
		Iterator<Map.Entry<String, Object>> it = entrys.iterator();
		try{
			while (it.hasNext())
			{
				Map.Entry<String, Object> entry = it.next();
				String key = entry.getKey();
				// The value is trimmed and URL-encoded as UTF-8 while the key is appended as is,
				// and each pair is followed by '&'.
				Object value = entry.getValue();
				if (value == null)
				{
					Log.d(TAG, "the value with key [ " + key
							+ " ] is null or empty , ignore it ");
					continue;
				}
				/* Joiner key and value with equalmark */
				ret.append(key).append(EQUAL_MARK)
						.append(URLEncoder.encode(value.toString().trim(), "UTF-8")).append(AND_MARK);
			}
		} catch (Exception e){
			// Any failure returns null rather than a partly built URL.
			Log.e(TAG , "Exception", e);
			return null;
		}
		
		/* Remove the redundancy   And Mark*/
		ret.setLength(ret.length() - 1);
		// The character cut just before this is the trailing '&', or the separator itself when
		// every value was null, so "x" with {a:null} comes back as "x".
		return ret.toString();
	}

    /**
     * 判断当前的url是否包含问号
     * @param url
     * @return
     */
	static boolean urlContainQuestionMark(String url){
        // A '?' anywhere in the string counts, not just one that starts a query.
        int index = url.lastIndexOf('?');
        return index > -1;
    }

    public static String getJsonData(Map<String, Object> segmentMap){
        if (segmentMap == null || segmentMap.isEmpty()){
            // Returns null rather than "{}" for a missing or empty map.
            return null;
        }

        Set<Map.Entry<String, Object>> entrys = segmentMap.entrySet();
        Iterator<Map.Entry<String, Object>> it = entrys.iterator();
        try{
            JSONObject object = new JSONObject();
             while (it.hasNext()){
                Map.Entry<String, Object> entry = it.next();
                Object value = entry.getValue();
                if (value == null){
                    Log.d(TAG, "the value with key [ " + entry.getKey()
                            + " ] is null or empty , ignore it ");
                    continue;
                }

                if (value instanceof String){
                    String val = (String) value;
                    // Strings that CommonUtils.isStringInvalid rejects are dropped, and the rest
                    // are stored trimmed.
                    if (CommonUtils.isStringInvalid(val)){
                        continue;
                    }
                    object.put(entry.getKey(),val.trim());
                }else if (value instanceof List){
                    // The list is copied element by element into a new JSONArray.
                    JSONArray array = new JSONArray();
                    List list = (List) value;
                    for (Object obj : list) {
                        array.add(obj);
                    }
                    object.put(entry.getKey() , array);
                }else if (value instanceof Object){
                    // Any other non-null value is stored as given.
                    object.put(entry.getKey() , value);
                }else {
                    throw new Exception("this key: " + entry.getKey() + " is illegal");
                }
            }
            return object.toString();
        } catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

	/**
	 * 根据当前服务器获取对应的密钥
	* @Title: getRandomKey
	* @return String
	 */
	public static String getRandomKey(){
		// Server values other than 0, 1 and 2 fall through to the final return.
		switch (InternalUtils.getServer()) {
		case 0:
			return "YOUR_TEST_RANDOM_KEY";
		case 1:
			return "";
		case 2:
			return "YOUR_RANDOM_KEY";
		}
		return "";
	}

}
