/*
 * Turns JSON bridge messages into plain maps for the page tracker. handle ignores its arguments
 * and returns whatever emptySuccessResponse gives. extractSdkArgs and extractCusp each pull one
 * nested object out of a message and flatten it with toMap. They return null when that object is
 * absent or is not a JSON object.
 */
package com.umeng.spm.ext;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonBridgeParser implements BridgeHandler {
    private static final String SUCCESS_JSON = "{\"result\":{},\"msg\":\"UA_SUCCESS\",\"code\":0}";
    
    @Override
    public JSONObject handle(String _bridgeName, String _bridgeVersion,
            JSONObject json) {
        return emptySuccessResponse();
    }
    
    /**
     * Parses a fresh JSONObject on every call, so each caller gets its own object. The result is
     * null only if the constant fails to parse.
     */
    public JSONObject emptySuccessResponse() {
        JSONObject response = null;
        
        try {
            response = new JSONObject(SUCCESS_JSON);
        } catch (JSONException e) {
        }
        
        return response;
    }

    public Map<String, Object> extractSdkArgs(JSONObject json) {

        JSONObject sdkObj = null;
        // The outer message's _bridgeName and _bridgeVersion are copied into the sdkArgs object,
        // so they appear in the returned map. If sdkArgs is not an object, sdkObj is null, put
        // throws, the exception is swallowed, and null is returned.
        if (json.has("sdkArgs")) {
            sdkObj = json.optJSONObject("sdkArgs");
            try {
                if (json.has("_bridgeName")) {
                    sdkObj.put("_bridgeName" , json.optString("_bridgeName"));
                }
                if (json.has("_bridgeVersion")) {
                    sdkObj.put("_bridgeVersion" , json.optString("_bridgeVersion"));
                }
            } catch (Throwable e) {
            }
        }
        
        Map<String, Object> map = null;
        try {
            if (sdkObj != null) {
                map = toMap(sdkObj);
            }
        } catch (Throwable e) {
        }
        return map;
    }
    
    public Map<String, Object> extractCusp(JSONObject json) {

        JSONObject cuspObj = null;
        if (json.has("cusp")) {
            cuspObj = json.optJSONObject("cusp");
        }
        
        Map<String, Object> map = null;
        try {
            if (cuspObj != null) {
                map = toMap(cuspObj);
            }
        } catch (Throwable e) {
        }
        
        // An empty cusp object still yields a map, holding only PageTracker.IGNORE_KEY = "1". A
        // missing cusp yields null.
        if (map != null && map.size() == 0) {
            map.put(PageTracker.IGNORE_KEY, "1");
        }
        return map;
    }
    
    /**
     * Nested JSON objects are stored as their JSON text; other values are stored as get returns
     * them. Empty keys and keys whose lookup throws are skipped. Example: {"a":1,"b":{"c":2}}
     * gives a=1 and b="{\"c\":2}".
     */
    public Map<String, Object> toMap(JSONObject json) {
        Map<String, Object> outMap = new HashMap<String, Object>();

        Iterator<String> iter = json.keys();
        while (iter.hasNext()) {
            try {
                String key = String.valueOf(iter.next());
                if (!TextUtils.isEmpty(key)) {
                    Object value = json.get(key);
                    if (value != null) {
                        if (value instanceof JSONObject) {
                            outMap.put(key, value.toString());
                        } else {
                            outMap.put(key, value);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        return outMap;
    }
}
