package com.jieli.component.utils;

import android.content.Context;

/**
 * 数值转换
 */
public class ValueUtil {
    public static int dp2px(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * A numeric id text becomes its number; null or any other text gives 0.
     */
    public static long stringNumToNum(String num) {
        try {
            return Long.parseLong(num.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
