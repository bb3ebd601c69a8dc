/*
 * Holds one Context in a static field. getContext returns null until setContext runs, and each set
 * replaces the previous value.
 */
package com.jieli.ai_commonlib.utils;

import android.content.Context;

/**
 * 保存应用 Context，供库内无 Context 的类使用
 */
public class ContextUtil {
    private static Context sContext;

    public static void setContext(Context context) {
        sContext = context;
    }

    public static Context getContext() {
        return sContext;
    }
}
