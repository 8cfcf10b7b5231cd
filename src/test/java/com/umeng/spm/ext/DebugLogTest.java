/*
 * Checks that DebugLog writes only while the system property debug.umeng.u4a reads "1". The
 * property is read again on each call, so overriding it mid-test turns output on and then off.
 */
package com.umeng.spm.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class DebugLogTest {

    @Test
    public void logsOnlyWhileTheDebugPropertyIsOne() {
        // The property is unset in a fresh sandbox, so this message is dropped.
        DebugLog.logInfo(DebugLog.LOG_TAG, "off");
        assertTrue(ShadowLog.getLogsForTag(DebugLog.LOG_TAG).isEmpty());

        ShadowSystemProperties.override("debug.umeng.u4a", "1");
        DebugLog.logWarn(DebugLog.LOG_TAG, "on");
        ShadowSystemProperties.override("debug.umeng.u4a", "0");
        DebugLog.logError(DebugLog.LOG_TAG, "off again");

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(DebugLog.LOG_TAG);
        assertEquals(1, logs.size());
        assertEquals("on", logs.get(0).msg);
        // logWarn writes at Log.WARN level, and only the message between the two overrides
        // survives.
        assertEquals(Log.WARN, logs.get(0).type);
    }
}
