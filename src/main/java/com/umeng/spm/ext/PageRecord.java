/*
 * Holds the start time and custom parameters of one open page for PageTracker. getParams hands out
 * the live map, and setPagePropertyNow writes into it. copyParams returns a separate map, which
 * pageEnd uses, so later writes don't reach an event already built.
 */
package com.umeng.spm.ext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class PageRecord {
    public PageRecord(Long timestamp, Map<String, Object> params) {
        this.timestamp = timestamp;
        this.params = params;
    }

    public long getTimestamp() {
        return this.timestamp;
    }
    
    /**
     * Get mutable params.
     */
    public Map<String, Object> getParams() {
        return this.params;
    }
    
    /**
     * Get copied params.
     */
    public Map<String, Object> copyParams() {
        // Builds a new HashMap entry by entry; the values themselves are shared with the record. A
        // null params map throws NullPointerException at size().
        Map<String, Object> copiedParams = new HashMap<String, Object>();
        if (params.size() > 0) {
            Iterator<Entry<String, Object>> iter = params.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, Object> entry = iter.next();
                String key = entry.getKey();
                copiedParams.put(key, params.get(key));
            }
        }
        return copiedParams;
    }
    
    public Long timestamp;
    public Map<String, Object> params;
}
