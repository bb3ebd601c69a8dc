/*
 * Holds a process-wide application Context and parses navigation commands out of plain text with a
 * regular expression.
 */
package com.jieli.jlAI.util;

import android.content.Context;

import com.jieli.jlAI.bean.NavigationBean;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 公共工具：主 Context 与本地导航意图判断
 */
public class CommonUtil {
    private static final Pattern NAVI_TO = Pattern.compile("导航(?:到|去)(.+)");
    private static Context sContext;

    public static Context getContext() {
        return sContext;
    }

    public static void setMainContext(Context context) {
        // Stores the application context rather than the one passed in, so an Activity is not
        // retained; null clears it.
        sContext = context == null ? null : context.getApplicationContext();
    }

    /**
     * "导航到X" 返回 op 1 与目的地 X，"退出导航"/"关闭导航" 返回 op 0，其它返回 null
     */
    public static NavigationBean judgeNavigation(String text) {
        if (text == null) return null;
        // Trailing punctuation is trimmed first, so '导航到公园。' yields the destination '公园' rather
        // than '公园。'.
        String t = text.trim().replaceAll("[。！？!?，,]+$", "");
        // Exit is checked before the navigate pattern, so text containing both phrases counts as
        // exit.
        if (t.contains("退出导航") || t.contains("关闭导航")) {
            return new NavigationBean(0, null);
        }
        Matcher matcher = NAVI_TO.matcher(t);
        // find matches anywhere in the text, so '请导航去火车站' gives op 1 with '火车站'; the group takes
        // everything after 到 or 去.
        if (matcher.find()) {
            return new NavigationBean(1, matcher.group(1).trim());
        }
        return null;
    }
}
