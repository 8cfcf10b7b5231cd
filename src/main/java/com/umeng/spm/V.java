/*
 * Exposes VERSION as a compile-time constant, inlined into any code that references it.
 */
package com.umeng.spm;

public class V {
    public static final String VERSION = "1.3.0";
}
