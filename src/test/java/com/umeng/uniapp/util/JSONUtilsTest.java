/*
 * Plain JUnit check that fastJsonObject2Map keeps parsed values, with numbers as Integer and
 * nested objects as key-readable maps, and that null input gives null.
 */
package com.umeng.uniapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import org.junit.Test;

public class JSONUtilsTest {

    @Test
    public void turnsAFastjsonObjectIntoAMap() {
        Map<String, Object> map = JSONUtils.fastJsonObject2Map(
                JSON.parseObject("{\"page\":{\"name\":\"home\"},\"n\":1}"));
        assertEquals(1, map.get("n"));
        assertEquals("home", ((Map<?, ?>) map.get("page")).get("name"));
        assertNull(JSONUtils.fastJsonObject2Map(null));
    }
}
