/*
 * Exposes API_VER as a compile-time constant; code that reads it gets the value inlined and needs
 * recompiling after a change.
 */
package com.umeng.spm;

/**
 * SPM 接口版本号
 *
 */
public class ApiVer {
    public static final String API_VER = "2";
}
