/*
 * Tracks which page is open and builds the SPM context sent with page-end and custom events.
 * pageBegin records a start time and parameters per page name. It also offers the page name, URL
 * and cnt SPM into small queues, whose low indexes are read as the previous values and last index
 * as the current one. pageEnd measures the duration, merges those queues with the page's
 * parameters and forwards the event by reflection to MobclickAgent.onEventInternal. Properties
 * from setPendingProperties ride along with the next pageBegin and attach to one later event. Call
 * init first: with no context pageEnd sends nothing, and with no handler delayed calls are
 * dropped.
 */
package com.umeng.spm.ext;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

@SuppressLint("UseSparseArrays")
public class PageTracker {
    /**
     * Output key for the event type; pageEnd stores PAGE_TYPE_END (2) under it.
     */
    public static final String TYPE_KEY = "type";
    /**
     * Marker key set to "1" on every page-end cusp map, and on empty cusp maps built by
     * JsonBridgeParser.
     */
    public static final String IGNORE_KEY = "$$_ignore";

	private static final String URL_KEY = "url";
	private static final String REF_URL_KEY = "ref_url";
	private static final String PAGE_NAME_KEY = "page_name";
	private static final String REF_PAGE_NAME_KEY = "ref_page_name";
	private static final String PAGE_START_KEY = "page_start";
	private static final String DURATION_KEY = "duration";
	private static final String PRE_KEY = "pre";
	
	private static final String SPM_CNT_KEY = "spm-cnt";
	private static final String SPM_URL_KEY = "spm-url";
	private static final String SPM_PRE_KEY = "spm-pre";
	
	/**
	 * Keys looked up on the pending-properties map in pageBegin. They share text with the SPM
	 * output keys above but are read from a different map.
	 */
	private static final String SPM_URL_PARAM = "spm-url";
	private static final String SPM_PRE_PARAM = "spm-pre";

	private static final String PAGE_END_EVENT = "$$_page_end";

    private static final String PAGE_TYPE_PM = "PM";
	private static final int PAGE_TYPE_END = 2;

    
    /**
     * Guards pageRecords. Wherever pageLock is nested with another lock it is the outer one; keep
     * that order when adding code.
     */
    private Object pageLock = new Object();
	/**
	 * Open pages keyed by name; an entry lives from pageBegin until pageEnd for that name.
	 */
	private final Map<String, PageRecord> pageRecords = new HashMap<String, PageRecord>();

	
	private Object propsLock = new Object();
	/**
	 * Properties from setPendingProperties that wait for the next pageBegin or fireEvent. Null
	 * when there are none, or when an empty map was set.
	 */
	private Map<String, Object> pendingProps = null;
	/**
	 * Properties moved out of pendingProps; takeFiredProps hands them to at most one event.
	 */
	private Map<String, Object> firedProps = null;
	
	/**
	 * Set by setPendingProperties and cleared by pageBegin. While it is set, pageEnd sends no
	 * properties and leaves firedProps in place.
	 */
	private boolean propsOverridden = false;
	
    private static final String UNKNOWN_PAGE = "unknown";

    private static final int PAGE_QUEUE_CAPACITY = 2;
    private static final int SPM_QUEUE_CAPACITY = 3;
    
    private Object curPageLock = new Object();
    /**
     * Index 0 holds the referring page name, index 1 the current page name.
     */
    private FixedSizeQueue<String> pageNameQueue = new FixedSizeQueue<String>(PAGE_QUEUE_CAPACITY);

    private Object urlLock = new Object();
    /**
     * Index 0 holds the previous URL (sent as ref_url), index 1 the current URL.
     */
    private FixedSizeQueue<String> urlQueue = new FixedSizeQueue<String>(PAGE_QUEUE_CAPACITY);
    
    private Object spmLock = new Object();
    /**
     * Index 0 holds the pre SPM, index 1 the url SPM, index 2 the cnt SPM.
     */
    private FixedSizeQueue<String> spmQueue = new FixedSizeQueue<String>(SPM_QUEUE_CAPACITY);
    
    private Context appContext = null;
    private Handler handler = null;
    
	/**
	 * The instance is built once, on the first getInstance call, through class initialization,
	 * which the JVM runs only once even across threads.
	 */
	private static class InstanceHolder {
		private static final PageTracker INSTANCE = new PageTracker();
	}

	public static PageTracker getInstance() {
		return InstanceHolder.INSTANCE;
	}

    /**
     * Fills every slot of each queue with "", so each index the getters read has a value before
     * the first pageBegin.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private PageTracker() {
        for (int i = 0; i < PAGE_QUEUE_CAPACITY; i++) {
            synchronized(curPageLock) {
                pageNameQueue.offer("");
            }
        }

        for (int i = 0; i < PAGE_QUEUE_CAPACITY; i++) {
            synchronized(urlLock) {
                urlQueue.offer("");
            }
        }
        
        for (int i = 0; i < SPM_QUEUE_CAPACITY; i++) {
            synchronized(spmLock) {
                spmQueue.offer("");
            }
        }
    }
	

	/**
	 * new Handler() binds to the calling thread's Looper, so call this on a thread that has one;
	 * delayed page-end events and setPageProperty work run on that thread. Later calls replace the
	 * context but keep the first handler.
	 */
	public void init(Context appContext) {
	    this.appContext = appContext;

	        if (handler == null) {
	            handler = new Handler();
	        }
	}
	
	/**
	 * Looks up the static onEventInternal(Context, String, Map, Map, Map) on every call. If the
	 * analytics class is missing or the call fails, the event is dropped and only a debug log line
	 * is written. Exceptions thrown inside the target method arrive wrapped and are caught by the
	 * final catch.
	 */
	private void fireEventInternal(Context appContext, String eventId, Map<String, Object> spmParams, 
            Map<String, Object> cuspParams, Map<String, Object> pendingParams) {
	    try {
	        String className = "com.umeng.analytics.MobclickAgent";
	        String methodName = "onEventInternal";
	        
	        Class<?> cls = Class.forName(className);
	        Method method = cls.getDeclaredMethod(methodName, new Class[]{Context.class, String.class, 
	                Map.class, Map.class, Map.class});
	        method.setAccessible(true);
	        
	        method.invoke(null, appContext, eventId, spmParams, cuspParams, pendingParams);
	        
	    } catch (ClassNotFoundException e1) {
	        DebugLog.logInfo(DebugLog.LOG_TAG, "--->>> Can not find class "
	                + "com.umeng.analytics.MobclickAgent ."); //$NON-NLS-1$
	    } catch (NoSuchMethodException e1) {
	        DebugLog.logInfo(DebugLog.LOG_TAG, "--->>> Can not find method "
	                + "com.umeng.analytics.MobclickAgent.onEventInternal() ."); //$NON-NLS-1$
	    } catch (SecurityException e1) {
	        DebugLog.logInfo(DebugLog.LOG_TAG, "--->>> Security exception is thrown when we find onEventInternal method !"); //$NON-NLS-1$
	    } catch (Exception e) {
	        DebugLog.logInfo(DebugLog.LOG_TAG, "--->>> Exception is thrown when onEventInternal method is called !"); //$NON-NLS-1$
	    }
	}
	
	
    /**
     * Index 1 is the slot that getCurPage and buildSpmParams read as the current page.
     */
    private void setCurPage(String pageName) {
        synchronized (curPageLock) {
            pageNameQueue.setItem(1, pageName);
        }
    }
	
    private void setRefPage(String pageName) {
        synchronized (curPageLock) {
            pageNameQueue.setItem(0, pageName);
        }
    }
    
    /**
     * The SPM setters write a slot by index, while pageBegin offers new values. pageBegin calls
     * the url and cnt setters for pending properties.
     */
    void setPreSpm(String preSpm) {
        synchronized (spmLock) {
            spmQueue.setItem(0, preSpm);
        }
    }
    
    void setUrlSpm(String urlSpm) {
        synchronized (spmLock) {
            spmQueue.setItem(1, urlSpm);
        }
    }
    
    void setCntSpm(String cntSpm) {
        synchronized (spmLock) {
            spmQueue.setItem(2, cntSpm);
        }
    }
    
	private void setPre(String pre) {
	    synchronized (urlLock) {
	        urlQueue.setItem(0, pre);
	    }
	}
	
	private void setUrl(String url) {
	    synchronized (urlLock) {
	        urlQueue.setItem(1, url);
	    }
	}

    public String getPreSpm() {
        synchronized (spmLock) {
            return spmQueue.getItem(0);
        }
    }
    
    public String getUrlSpm() {
        synchronized (spmLock) {
            return spmQueue.getItem(1);
        }
    }
    
    public String getCntSpm() {
        synchronized (spmLock) {
            return spmQueue.getItem(2);
        }
    }
    
    public String getPre() {
        synchronized (urlLock) {
            return urlQueue.getItem(0);
        }
    }
    
    public String getUrl() {
        synchronized(urlLock) {
            return urlQueue.getItem(1);
        }
    }

    public String getRefPage() {
        synchronized(curPageLock) {
            return pageNameQueue.getItem(0);
        }
        
    }
    
    public String getCurPage() {
        synchronized(curPageLock) {
            return pageNameQueue.getItem(1);
        }
        
    }
    
    /**
     * Null or empty props clear any pending value. Either way propsOverridden is set, so a pageEnd
     * before the next pageBegin sends no properties.
     */
    public void setPendingProperties(Map<String, Object> props) {    	
    	synchronized (propsLock) {
	    	if (props != null && props.size() > 0) {
	    		pendingProps = props;
	    	} else {
	    	    pendingProps = null;
	    	}
	    	
	    	propsOverridden = true;
    	}
    }
    	
	/**
	 * Empty page names are ignored. A repeated name replaces the earlier record, which restarts
	 * its timer.
	 */
	public void pageBegin(String pageName, String url, String cntSpm, Map<String, Object> params) {
	    if (TextUtils.isEmpty(pageName)) {
	        return;
	    }
	    
	    DebugLog.logInfo(DebugLog.LOG_TAG, "pageBegin: " + pageName);

		synchronized (pageLock) {
			if (pageRecords.containsKey(pageName)) {
				pageRecords.remove(pageName);
			}
			
			Long curTimestamp = System.currentTimeMillis();
			
			// Pending properties are consumed here. spm-pre goes into the url SPM slot and spm-url
			// into the cnt SPM slot, before the offer of cntSpm below changes the queue. The map
			// then moves to firedProps for the next pageEnd or fireEvent. Both values must be
			// Strings, or the cast throws out of pageBegin.
			synchronized (propsLock) {
				propsOverridden = false;
				
				if (pendingProps != null) {
				    String pre = (String) pendingProps.get(SPM_PRE_PARAM);
				    if (!TextUtils.isEmpty(pre)) {
				        setUrlSpm(pre);
				    }
				    
				    String urlSpm = (String) pendingProps.get(SPM_URL_PARAM);
                    if (!TextUtils.isEmpty(urlSpm)) {
                        setCntSpm(urlSpm);
                    }
					firedProps = pendingProps;
					pendingProps = null;
				}
			}
			
			// Null or empty names, URLs and SPMs are offered as "", so every slot keeps a non-null
			// String.
			synchronized (curPageLock) {
			    if (TextUtils.isEmpty(pageName)) {
			        pageNameQueue.offer("");
			    } else {
			        pageNameQueue.offer(pageName);
			    }
			}

			synchronized (urlLock) {
                if (TextUtils.isEmpty(url)) {
                    urlQueue.offer("");
                } else {
                    urlQueue.offer(url);
                }
			}
			
			synchronized (spmLock) {
                if (TextUtils.isEmpty(cntSpm)) {
                    spmQueue.offer("");
                } else {
                    spmQueue.offer(cntSpm);
                }
            }
			
            DebugLog.logInfo(DebugLog.LOG_TAG, "--->>> pre_spm: " + spmQueue.getItem(0) 
                    + ";  url_spm: " + spmQueue.getItem(1) + "; cnt_spm: " + spmQueue.getItem(2));
			
			DebugLog.logInfo(DebugLog.LOG_TAG, "--->>> ref_page: " + pageNameQueue.getItem(0) + "; cur_page: " + pageNameQueue.getItem(1) + ";");
			DebugLog.logInfo(DebugLog.LOG_TAG, "--->>> pre: " + urlQueue.getItem(0) + ";  url: " + urlQueue.getItem(1) + ";");

			// The caller's params are copied, so later changes to that map don't touch the record;
			// setPagePropertyNow adds to this copy.
			Map<String, Object> newParams = new HashMap<String, Object>();
			if (params != null && params.size() > 0) {
				Iterator<Entry<String, Object>> iter = params.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, Object> entry = iter.next();
					String key = entry.getKey();
					
					synchronized (pageLock) {
						newParams.put(key, params.get(key));
					}
				}
			}
			
			PageRecord pr = new PageRecord(curTimestamp, newParams);
			pageRecords.put(pageName, pr);
		}
	}
	
    private void setCurPageName(String pageName) {
        setCurPage(pageName);
    }
	
    public void setCntSpmValue(String cntSpm) {
        setCntSpm(cntSpm);
    }
	
	/**
	 * Each queue is read under its own lock, so the snapshot is consistent within a queue but not
	 * across all three. The result is a fresh map that the caller may modify.
	 */
	private Map<String, Object> buildSpmParams() {
        Map<String, Object> spmParams = new HashMap<String, Object>();
        
        String refPage = null;
        String curPage = null;
        synchronized(curPageLock) {
            refPage = pageNameQueue.getItem(0);
            curPage = pageNameQueue.getItem(1);
        }
        
        String pre = null;
        String url = null;
        synchronized(urlLock) {
            pre = urlQueue.getItem(0);
            url = urlQueue.getItem(1);
        }
        
        String preSpm = null;
        String urlSpm = null;
        String cntSpm = null;
        synchronized(spmLock) {
            preSpm = spmQueue.getItem(0);
            urlSpm = spmQueue.getItem(1);
            cntSpm = spmQueue.getItem(2);
        }
        
        spmParams.put(REF_PAGE_NAME_KEY, refPage);
        spmParams.put(PAGE_NAME_KEY, curPage);
        spmParams.put(REF_URL_KEY, pre);
        spmParams.put(URL_KEY, url);
        
        spmParams.put(SPM_PRE_KEY, preSpm);
        spmParams.put(SPM_URL_KEY, urlSpm);
        spmParams.put(SPM_CNT_KEY, cntSpm);
        
        return spmParams;       
	}
	
	/**
	 * Copies before adding the marker, so the record's own params stay unmarked.
	 */
	private Map<String, Object> withIgnoreFlag(Map<String, Object> params) {
	    Map<String, Object> newParams = new HashMap<String, Object>(params);
	    newParams.put(IGNORE_KEY, "1");
	    
	    return newParams;
	}
	
	/**
	 * Reading and clearing under one lock means each fired map reaches at most one event.
	 */
	private Map<String, Object> takeFiredProps() {
	    Map<String, Object> props = null;
		synchronized (propsLock) {
			 props = firedProps;
			firedProps = null;
		}
		
		return props;
	}
	
	/**
	 * Fires the page end event; durations under 200 ms are posted with a 500 ms delay.
	 */
    private void firePageEndEvent(String duration, final Map<String, Object> spmParams,
            final Map<String, Object> cuspParams, final Map<String, Object> pendingParams) {
        // A duration that doesn't parse counts as 0 and takes the delayed path. Example: "150" is
        // posted and fires 500 ms later, while "250" fires at once. With no handler, a short
        // page's event is dropped. Cusp params go in the third argument position and SPM params in
        // the fourth.
        long durationMillis = 0;
        try {
            durationMillis = Long.parseLong(duration);
        } catch (NumberFormatException e) {
        }

        if (durationMillis < 200) {
            if (handler != null) {
                DebugLog.logInfo(DebugLog.LOG_TAG, "--->>> fireEvent delay...");
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        fireEventInternal(appContext, PAGE_END_EVENT, cuspParams,
                                spmParams, pendingParams);
                    }

                }, 500);
            }

        } else {
            fireEventInternal(appContext, PAGE_END_EVENT,
                    cuspParams, spmParams, pendingParams);
        }
    }
    
    /**
     * Does nothing for an empty name or a page without an open record. Example: a page begun at
     * 1000 ms and ended at 1150 ms gets page_start 1000 and duration "150", so its event is
     * delayed. page_name is set to the ending page, which can differ from the current-page slot.
     * With no context, the record is removed and no event is sent. Any exception is swallowed.
     */
    public void pageEnd(final Context context, String pageName) {
        DebugLog.logInfo(DebugLog.LOG_TAG, "pageEnd: "+ pageName);
        
        if (TextUtils.isEmpty(pageName)) {
            return;
        }

        try {
            Map<String, Object> spmParams = null;

            synchronized (pageLock) {
                if (pageRecords.containsKey(pageName)) {
                    if (appContext != null) {
                        PageRecord curRecord = pageRecords.get(pageName);
                        long startTimestamp = curRecord.getTimestamp();
                        String curDurationStr = Long.toString(System.currentTimeMillis() - startTimestamp);

                        spmParams = buildSpmParams();
                        Map<String, Object> cuspParams = withIgnoreFlag(curRecord.copyParams());

                        if (spmParams != null) {
                            spmParams.put(TYPE_KEY, PAGE_TYPE_END);
                            spmParams.put(PAGE_START_KEY, startTimestamp);
                            spmParams.put(DURATION_KEY, curDurationStr);
                            spmParams.put(PAGE_NAME_KEY, pageName);

                            // If setPendingProperties ran since the last pageBegin, no properties
                            // are sent and firedProps stays for a later event. Otherwise
                            // firedProps is taken and cleared.
                            synchronized (propsLock) {
                                if (!propsOverridden) {
                                    firePageEndEvent(curDurationStr, spmParams, cuspParams, takeFiredProps());
                                } else {
                                    firePageEndEvent(curDurationStr, spmParams, cuspParams, null);
                                }
                            }
                        }
                    }

                    pageRecords.remove(pageName);
                }
            }

        } catch (Throwable e) {
        }
	}
	
	/**
	 * Runs setPagePropertyNow 500 ms later on the handler's thread. With no handler the properties
	 * are dropped; if the page ends first they are lost, because its record is gone.
	 */
	public void setPageProperty(final String pageName, final Map<String, Object> props) {
	    if (handler != null) {
	        DebugLog.logInfo(DebugLog.LOG_TAG, "--->>> setPageProperty delay...");
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    setPagePropertyNow(pageName, props);
                }
                
            }, 500);
	    }
	}
	
	/**
	 * Merges into the record's live params, overwriting equal keys. Does nothing for a page
	 * without a record, or for null or empty properties.
	 */
	public void setPagePropertyNow(String pageName, Map<String, Object> properties) {
	    synchronized (pageLock) {
	        if (pageRecords.containsKey(pageName) && properties != null
	                && properties.size() > 0) {
	            PageRecord curRecord = pageRecords.get(pageName);
	            if (curRecord != null) {
	                Map<String, Object> params = curRecord.getParams();
	                Iterator<Entry<String, Object>> iter = properties.entrySet()
	                        .iterator();
	                while (iter.hasNext()) {
	                    Map.Entry<String, Object> entry = iter.next();
	                    String key = entry.getKey();

	                    params.put(key, properties.get(key));
	                }
	            }
	        }
	    }
	}
	
	/**
	 * page_name becomes "" when the current-page slot names a page with no open record, such as
	 * one already ended; an empty slot is left as it is.
	 */
	public Map<String, Object> getPageSpmParams() {
        Map<String, Object> spmParams = buildSpmParams();
        
        synchronized (pageLock) {
            String curPage = getCurPage();
            if (!TextUtils.isEmpty(curPage) && !pageRecords.containsKey(curPage)) {
                spmParams.put(PAGE_NAME_KEY, "");
            }
        }
        
        return spmParams;
	}
	
	/**
	 * Pending properties, or any left in firedProps by pageBegin, attach to this event and are
	 * cleared, so a later pageEnd with no pageBegin in between gets none. Cusp params are passed
	 * before SPM params.
	 */
	public void fireEvent(String eventId, Map<String, Object> spmParams,
	        Map<String, Object> cuspParams) {
	    synchronized (propsLock) {
	        if (pendingProps != null) {
	            firedProps = pendingProps;
	            pendingProps = null;
	        }
	    }
	    fireEventInternal(appContext, eventId, cuspParams, spmParams, takeFiredProps());
	}
	
	/**
	 * Sends the event without touching pending or fired properties.
	 */
	public void fireEventNow(String eventId, Map<String, Object> spmParams,
	        Map<String, Object> cuspParams) {
	    fireEventInternal(appContext, eventId, cuspParams, spmParams, null);
	}
}
