/*
 * Wraps android.util.Log so that messages reach logcat only while the system property
 * debug.umeng.u4a equals "1". Every log call reads the property again through reflection on
 * android.os.SystemProperties, so a change to it applies from the next call. If that lookup fails,
 * the default "0" applies and nothing is logged. Each message passes through decorateMessage
 * before it is written.
 */
package com.umeng.spm.ext;

import android.util.Log;

import java.lang.reflect.Method;

public class DebugLog {
    public static final String LOG_TAG = "U4ALOG";
    private static final String DEBUG_PROPERTY_KEY = "debug.umeng.u4a";
    private static final String ENABLED_VALUE = "1";
    
    private DebugLog() {
    }

    /**
     * SystemProperties is a hidden platform class, so it is reached by reflection. Any failure,
     * including on a JVM without that class, yields defValue.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static String getSystemProperty(String key, String defValue) {
        try {
            Class classType = Class.forName("android.os.SystemProperties"); //$NON-NLS-1$
            Method method = classType.getMethod("get", new Class[] { //$NON-NLS-1$
                String.class, String.class });
            return (String) method.invoke(null, new Object[] {
                key, defValue });
            
        } catch (Throwable e) {
            return defValue;
        }
    }
    
    /**
     * Only the exact string "1" enables logging; any other value, or the "0" fallback after a
     * failed lookup, disables it.
     */
    private static boolean isDebugEnabled() {
        return ENABLED_VALUE.equals(getSystemProperty(DEBUG_PROPERTY_KEY, "0"));
    }
    
    public static void logError(String tag, String msg) {
        if (isDebugEnabled()) {
            Log.e(tag, decorateMessage(msg, false));
        }
    }

    public static void logWarn(String tag, String msg) {
        if (isDebugEnabled()) {
            Log.w(tag, decorateMessage(msg, false));
        }
    }

    public static void logInfo(String tag, String msg) {
        if (isDebugEnabled()) {
            Log.i(tag, decorateMessage(msg, false));
        }
    }
    
    public static void logDebug(String tag, String msg) {
        if (isDebugEnabled()) {
            Log.d(tag, decorateMessage(msg, false));
        }
    }

    public static void logVerbose(String tag, String msg) {
        if (isDebugEnabled()) {
            Log.v(tag, decorateMessage(msg, false));
        }
    }
    
    private static String decorateMessage(String message, boolean showStackTrace) {
        if (!showStackTrace) {
            return message;
        }
        
        String msg = message;
        
        try {
            Throwable throwable = new Throwable();
            StackTraceElement[] stackTraceElements = throwable.getStackTrace();
            if (stackTraceElements.length < 3) {
                return message;
            }
            
            String className = stackTraceElements[2].getFileName();
            String methodName = stackTraceElements[2].getMethodName();
            int lineNumber = stackTraceElements[2].getLineNumber();
            StringBuffer logMsg = new StringBuffer();
            logMsg.append("<");
            logMsg.append(className);
            logMsg.append(":");
            logMsg.append(methodName);
            logMsg.append(":");
            logMsg.append(lineNumber);
            logMsg.append("> ");
            logMsg.append(message);
            msg = logMsg.toString();
            
        } catch (Throwable e) {
        	
        }
        
        return msg;
    }
}
