package com.umeng.spm.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.umeng.spm.ApiVer;
import com.umeng.spm.V;
import com.umeng.spm.ext.JsonBridgeParser;
import com.umeng.spm.ext.PageTracker;
import com.umeng.uniapp.util.JSONUtils;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * Plays the host app's part under Robolectric: tracks two pages, fires an event and feeds the
 * JSON helpers, printing what the analytics SDK stand-in receives.
 * Run with: mvn -q test -Dtest=SpmExample
 */
@RunWith(RobolectricTestRunner.class)
public class SpmExample {

    @Test
    public void run() throws Exception {
        ShadowSystemProperties.override("debug.umeng.u4a", "1");
        ShadowLog.stream = System.out;

        Context context = RuntimeEnvironment.getApplication();
        PageTracker tracker = PageTracker.getInstance();
        tracker.init(context);

        tracker.pageBegin("home", "app://home", "a.home.0.0", map("tab", "main"));
        tracker.setPageProperty("home", map("user", "42"));
        // setPageProperty only takes effect after 500 ms of main-looper time, so without this idle
        // user=42 would miss the home page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The next pageBegin uses spm-pre and spm-url as its pre and url spm values, and it uses
        // the pending map only once.
        Map<String, Object> pending = map("spm-pre", "a.home.list.1");
        pending.put("spm-url", "a.home.list.2");
        tracker.setPendingProperties(pending);
        tracker.pageBegin("detail", "app://detail", "a.detail.0.0", map("item", "7"));

        tracker.pageEnd(context, "home");
        // PageTrackerTest shows that a page ended after 210 ms of wall time logs at once, while
        // one ended at once waits 500 ms on the looper; the idle below flushes either case.
        Thread.sleep(200);
        tracker.pageEnd(context, "detail");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // Both pages have ended, so page_name in these params is empty, as pageBeginShiftsSpmState
        // shows.
        tracker.fireEvent("buy", tracker.getPageSpmParams(), map("item", "7"));

        JsonBridgeParser parser = new JsonBridgeParser();
        JSONObject call = new JSONObject("{\"_bridgeName\":\"spm\",\"_bridgeVersion\":\"1\","
                + "\"sdkArgs\":{\"eventId\":\"share\"},\"cusp\":{\"to\":\"friend\"}}");
        // handle answers code 0 with UA_SUCCESS whatever the payload holds.
        System.out.println("handle: " + parser.handle("spm", "1", call));
        // The result is the sdkArgs entries plus _bridgeName and _bridgeVersion copied from the
        // top level.
        System.out.println("sdkArgs: " + parser.extractSdkArgs(call));
        System.out.println("cusp: " + parser.extractCusp(call));

        System.out.println("uni-app map: " + JSONUtils.fastJsonObject2Map(
                com.alibaba.fastjson.JSON.parseObject("{\"page\":{\"name\":\"home\"}}")));

        System.out.println("page spm params: " + tracker.getPageSpmParams());
        System.out.println("version " + V.VERSION + ", api " + ApiVer.API_VER);
    }

    /**
     * The map is a mutable HashMap so that callers can add more entries, as the pending map does.
     */
    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put(key, value);
        return m;
    }
}
