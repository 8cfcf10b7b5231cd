/*
 * Checks JsonBridgeParser's reply and its three converters: sdkArgs extraction with bridge
 * metadata, cusp extraction with the empty-object flag, and one-level JSON-to-map conversion.
 */
package com.umeng.spm.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonBridgeParserTest {
    private final JsonBridgeParser parser = new JsonBridgeParser();

    @Test
    public void handleAnswersSuccess() throws Exception {
        JSONObject answer = parser.handle("spm", "1", new JSONObject());
        assertEquals(0, answer.getInt("code"));
        assertEquals("UA_SUCCESS", answer.getString("msg"));
    }

    @Test
    public void extractSdkArgsAddsBridgeNameAndVersion() throws Exception {
        Map<String, Object> args = parser.extractSdkArgs(new JSONObject(
                "{\"_bridgeName\":\"spm\",\"_bridgeVersion\":\"2\",\"sdkArgs\":{\"id\":5}}"));
        // The count is 3: the single sdkArgs key plus _bridgeName and _bridgeVersion taken from
        // the top level.
        assertEquals(3, args.size());
        assertEquals("spm", args.get("_bridgeName"));
        assertEquals("2", args.get("_bridgeVersion"));
        assertEquals(5, args.get("id"));

        // A missing sdkArgs gives null, and so does an sdkArgs that is a string rather than an
        // object.
        assertNull(parser.extractSdkArgs(new JSONObject("{\"_bridgeName\":\"spm\"}")));
        assertNull(parser.extractSdkArgs(new JSONObject("{\"sdkArgs\":\"text\"}")));
    }

    @Test
    public void extractCuspFlagsAnEmptyObject() throws Exception {
        // An empty cusp object becomes a map flagged with $$_ignore "1" rather than an empty map,
        // a filled cusp is copied as it is, and an absent cusp gives null.
        assertEquals("1", parser.extractCusp(new JSONObject("{\"cusp\":{}}")).get("$$_ignore"));
        Map<String, Object> cusp = parser.extractCusp(new JSONObject("{\"cusp\":{\"k\":\"v\"}}"));
        assertEquals(1, cusp.size());
        assertEquals("v", cusp.get("k"));
        assertNull(parser.extractCusp(new JSONObject("{}")));
    }

    @Test
    public void toMapKeepsNestedObjectsAsText() throws Exception {
        Map<String, Object> map = parser.toMap(new JSONObject(
                "{\"inner\":{\"a\":1},\"list\":[1],\"n\":null,\"s\":\"x\"}"));
        // Only one level is converted: a nested object becomes its JSON text, an array stays a
        // JSON array that is compared by its text, and JSON null stays JSONObject.NULL.
        assertEquals("{\"a\":1}", map.get("inner"));
        assertEquals("[1]", map.get("list").toString());
        assertEquals(JSONObject.NULL, map.get("n"));
        assertEquals("x", map.get("s"));
    }
}
