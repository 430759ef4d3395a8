/*
 * Static helpers: a cached host version number read by reflection with a package-manager fallback,
 * and a reflective method lookup that walks up the superclass chain. It also holds a test for
 * characters in the 0x4e00 to 0x9fa5 range, and punctuation tests that TransResponse.getBDResult
 * uses to decide whether to append a full stop.
 */
package com.torbedor.dict.util;

import android.content.Context;

import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;

import java.lang.reflect.Method;

public class Util {

    /**
     * Zero or below means not yet known, so the lookup runs again on the next call.
     */
    private static int mVersionCode;

    public static int getVersionCode() {
        if (mVersionCode <= 0) {
            // 尝试调用PluginRely.getAPIVersion()
            Method m = getMethod(PluginRely.class, "getAPIVersion");
            if (m != null) {
                try {
                    // invoke(null) needs a static method; any throwable, including a non-Integer
                    // result, falls through to the package-manager lookup.
                    mVersionCode = (Integer) m.invoke(null);
                    // A reflective result is returned at once, so the cap below applies only to
                    // the package-manager value.
                    return mVersionCode;
                } catch (Throwable ignore) {
                }
            }
            if (mVersionCode <= 0) {
                Context context = PluginRely.getAppContext();
                try {
                    mVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                } catch (Exception e) {
                    LOG.E("iReader_log", "Could not get versionCode:" + e);
                }
            }
            // Example: a package versionCode of 5000 is stored as 730.
            if (mVersionCode > 1000) {
                mVersionCode = 730;
            }
        }
        return mVersionCode;
    }

    /**
     * 获取方法对象，在类及其父类中查找
     */
    public static Method getMethod(Class cl, String method,
                                   Class... parameterTypes) {
        Method m = null;
        // Tries declared methods of any visibility on cl first, then each superclass, and returns
        // null once the chain above Object is reached.
        while (m == null && cl != null) {
            try {
                m = cl.getDeclaredMethod(method, parameterTypes);
                if (m != null) {
                    try {
                        m.setAccessible(true);
                    } catch (Exception e) {
                        // java.security.AccessControlException: Controlled
                        // access to override system methods denied! 但能invoke
                    }
                }
            } catch (Exception ignore) {
            }
            if (m == null) {
                cl = cl.getSuperclass();
            }
        }
        return m;
    }


    public static boolean isVersion721Above() {
        return true;
    }

    public static boolean isChinese(String s) {
        if (s != null) {
            char[] chars = s.toCharArray();
            for (char c : chars) {
                // Returns at the first character in range, so "abc中" gives true; null or empty
                // input gives false.
                if (c >= 0x4e00 && c <= 0x9fa5) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 判断是否是标点或、等符号
     */
    public static boolean isPunctuation(char c) {
        // Covers CJK and ASCII sentence marks, the curly quote range '‘' through '‟', and the
        // listed full-width and half-width forms.
        return isCjkPunc(c) || isEnPunc(c) || '‘' <= c && c <= '‟' ||
                c == '！' || c == '＂' || c == '＇' || c == '，' ||
                c == '：' || c == '；' || c == '？' || c == '｡' ||
                c == '．' || c == '･';
    }

    static boolean isEnPunc(char c) {
        // The range '!' through '"' covers exactly those two characters.
        return '!' <= c && c <= '"' || c == '\'' || c == ',' || c == '.' ||
                c == ':' || c == ';' || c == '?';
    }

    static boolean isCjkPunc(char c) {
        // cjk punctuation
        return '、' <= c && c <= '〃' || '〝' <= c && c <= '〟';
    }
}
