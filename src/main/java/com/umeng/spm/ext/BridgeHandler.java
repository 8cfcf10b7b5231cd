/*
 * One-method contract that turns a bridge call's name, version and JSON payload into a JSON reply.
 */
package com.umeng.spm.ext;

import org.json.JSONObject;

/**
 * Answers one call made over the JS bridge.
 */
public interface BridgeHandler {
    JSONObject handle(String _bridgeName, String _bridgeVersion, JSONObject json);
}
