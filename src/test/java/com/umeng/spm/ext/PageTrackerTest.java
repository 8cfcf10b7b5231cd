package com.umeng.spm.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * PageTracker is one instance for the whole sandbox: each test uses page names and keys of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class PageTrackerTest {
    /**
     * getInstance returns the same object every time, and setUp calls init again before each test.
     */
    private final PageTracker tracker = PageTracker.getInstance();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        tracker.init(context);
    }

    /** The lines that the analytics SDK stand-in logged, one per event it received. */
    private static List<String> events() {
        // Each message reads eventId, then the spm, cusp and pending maps in their toString form,
        // with null for an absent map.
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobclickAgent")) {
            lines.add(item.msg);
        }
        return lines;
    }

    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put(key, value);
        return m;
    }

    private static void runLooper(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void pageEndSendsPageEndEvent() throws Exception {
        // endPrev is begun first so that endPage has a referrer, which supplies ref_page_name,
        // ref_url and spm-url=a.prev.
        tracker.pageBegin("endPrev", "app://prev", "a.prev", null);
        tracker.pageBegin("endPage", "app://end", "a.end", map("endKey", "v"));
        // After 210 ms of wall time, pageEnd logs at once, so the event is there without running
        // the looper.
        Thread.sleep(210);
        tracker.pageEnd(context, "endPage");

        List<String> events = events();
        assertEquals(1, events.size());
        String line = events.get(0);
        assertTrue(line, line.startsWith("$$_page_end {"));
        // The page-end map holds the begin properties, $$_ignore=1, page and referrer names and
        // URLs, both spm values, type=2, the page start and the duration.
        for (String part : new String[] {"endKey=v", "$$_ignore=1", "page_name=endPage",
                "ref_page_name=endPrev", "url=app://end", "ref_url=app://prev", "spm-cnt=a.end",
                "spm-url=a.prev", "type=2", "page_start=", "duration="}) {
            assertTrue(part + " in " + line, line.contains(part));
        }

        // Ending the page a second time, ending a page that was never begun and ending an empty
        // name all log nothing, even after the looper is drained.
        tracker.pageEnd(context, "endPage");
        tracker.pageEnd(context, "neverBegun");
        tracker.pageEnd(context, "");
        runLooper(600);
        assertEquals(1, events().size());
    }

    @Test
    public void shortPageEndWaitsForTheHandler() {
        tracker.pageBegin("shortPage", "app://short", "a.short", null);
        tracker.pageEnd(context, "shortPage");
        // A page ended right after it began has its event posted 500 ms later, so 499 ms is not
        // enough and one more millisecond fires it.
        runLooper(499);
        assertTrue(events().isEmpty());
        runLooper(1);
        assertEquals(1, events().size());
        assertTrue(events().get(0).contains("page_name=shortPage"));
    }

    @Test
    public void pagePropertiesJoinTheOpenPage() {
        tracker.pageBegin("propPage", "app://prop", "a.prop", map("own", "1"));
        tracker.setPageProperty("propPage", map("later", "2"));
        // setPagePropertyNow applies at once and overwrites own=1, while the deferred later=2 has
        // not landed by the time the page ends at 499 ms.
        tracker.setPagePropertyNow("propPage", map("own", "3"));
        runLooper(499);
        tracker.pageEnd(context, "propPage");
        runLooper(500);
        String line = events().get(0);
        assertTrue(line, line.contains("own=3"));
        assertFalse(line, line.contains("later=2"));

        tracker.pageBegin("propPage2", "app://prop2", "a.prop2", null);
        tracker.setPageProperty("propPage2", map("later", "2"));
        // With the full 500 ms passed, the deferred property joins the page before it ends.
        runLooper(500);
        tracker.pageEnd(context, "propPage2");
        runLooper(500);
        assertTrue(events().get(1), events().get(1).contains("later=2"));
    }

    @Test
    public void pendingPropertiesGoWithTheNextPageOnce() {
        Map<String, Object> props = map("spm-pre", "p.pre");
        props.put("spm-url", "p.url");
        props.put("pendKey", "1");
        tracker.setPendingProperties(props);
        tracker.pageBegin("pendPage", "app://pend", "p.cnt", null);
        assertEquals("p.pre", tracker.getPreSpm());
        assertEquals("p.url", tracker.getUrlSpm());
        assertEquals("p.cnt", tracker.getCntSpm());

        // pendKey was used up by pendPage's begin, so only pendPage's end event carries it.
        tracker.pageBegin("pendPage2", "app://pend2", "p.cnt2", null);
        tracker.pageEnd(context, "pendPage");
        tracker.pageEnd(context, "pendPage2");
        runLooper(500);
        assertTrue(events().get(0), events().get(0).contains("pendKey=1"));
        assertFalse(events().get(1), events().get(1).contains("pendKey=1"));

        tracker.setPendingProperties(map("firstKey", "1"));
        tracker.pageBegin("pendPage3", "app://pend3", "p.cnt3", null);
        // secondKey is set after pendPage3 began, and page-end events leave the last slot null, so
        // it is not sent with that page.
        tracker.setPendingProperties(map("secondKey", "1"));
        tracker.pageEnd(context, "pendPage3");
        runLooper(500);
        assertTrue(events().get(2), events().get(2).endsWith(" null"));
    }

    @Test
    public void fireEventTakesPendingPropertiesOnce() {
        tracker.setPendingProperties(map("fireKey", "1"));
        tracker.fireEventNow("now", map("spm", "s"), map("cusp", "c"));
        tracker.fireEvent("first", map("spm", "s"), map("cusp", "c"));
        tracker.fireEvent("second", null, null);

        List<String> events = events();
        assertEquals("now {cusp=c} {spm=s} null", events.get(0));
        assertEquals("first {cusp=c} {spm=s} {fireKey=1}", events.get(1));
        assertEquals("second null null null", events.get(2));
    }

    @Test
    public void pageBeginShiftsSpmState() {
        tracker.pageBegin("stateA", "app://a", "s.a", null);
        tracker.pageBegin("stateB", "", null, null);
        // An empty page name is ignored, so state stays as stateB left it.
        tracker.pageBegin("", "app://ignored", "s.ignored", null);
        assertEquals("stateA", tracker.getRefPage());
        assertEquals("stateB", tracker.getCurPage());
        assertEquals("app://a", tracker.getPre());
        // The empty URL is kept, the previous cnt spm s.a moves to url spm, and the null spm is
        // stored as "".
        assertEquals("", tracker.getUrl());
        assertEquals("s.a", tracker.getUrlSpm());
        assertEquals("", tracker.getCntSpm());

        tracker.setCntSpmValue("s.b");
        Map<String, Object> params = tracker.getPageSpmParams();
        assertEquals("stateB", params.get("page_name"));
        assertEquals("stateA", params.get("ref_page_name"));
        assertEquals("s.b", params.get("spm-cnt"));

        tracker.pageEnd(context, "stateB");
        // pageEnd of the current page blanks page_name in the params, but getCurPage still returns
        // stateB.
        assertEquals("", tracker.getPageSpmParams().get("page_name"));
        assertEquals("stateB", tracker.getCurPage());
    }
}
