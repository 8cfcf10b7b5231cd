/*
 * Turns a fastjson JSONObject into a Map by writing it out as JSON text and parsing that text
 * back.
 */
package com.umeng.uniapp.util;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public class JSONUtils {

    public static Map<String, Object> fastJsonObject2Map(JSONObject jsonObject) {
        if (jsonObject == null) return null;
        try {
            return JSONObject.parseObject(jsonObject.toString());
        } catch (Throwable t) {
            // Any error while writing or reparsing gives null, the same result as null input.
            return null;
        }
    }
}
