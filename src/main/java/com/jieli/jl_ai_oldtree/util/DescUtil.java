/*
 * Holds the app's spoken reply texts in a lazily created singleton shared across the process,
 * keyed by the int constants below. getDesc reads a text, and replaceDesc can override any entry
 * at runtime; entries with %s are templates the caller fills in.
 */
package com.jieli.jl_ai_oldtree.util;

import java.util.HashMap;
import java.util.Map;

public class DescUtil {
    public static final int DEFAULT_ERR_DESC = 0;
    public static final int ERR_SPEAK_DESC = 1;
    public static final int OPERATION_DESC = 2;
    public static final int ADD_ALARM_TIP = 3;
    public static final int VIEW_ALARM_LIST = 4;
    public static final int DEL_ALARM_TIP = 5;
    public static final int NAVIGATION_DESC = 6;
    public static final int CALL_PHONE_DESC = 7;

    private Map<Integer, String> descMap;

    private static volatile DescUtil instance;

    private DescUtil() {
        descMap = new HashMap<>();
        descMap.put(DEFAULT_ERR_DESC, "小杰还不理解你说的话喔");
        descMap.put(ERR_SPEAK_DESC, "你想要说什么？");
        descMap.put(OPERATION_DESC, "好的");
        descMap.put(ADD_ALARM_TIP, "好的，小杰将在%s提醒您,%s");
        descMap.put(VIEW_ALARM_LIST, "为你找到以下事务");
        descMap.put(DEL_ALARM_TIP, "删除事务成功");
        descMap.put(NAVIGATION_DESC, "好的，导航到%s");
        descMap.put(CALL_PHONE_DESC, "好的，为你拨号给%s");
    }

    public static DescUtil getInstance() {
        if (instance == null) {
            synchronized (DescUtil.class) {
                // The second null check inside the lock stops two threads that both saw null from
                // each building an instance; volatile makes the finished instance visible to other
                // threads.
                if (instance == null) {
                    instance = new DescUtil();
                }
            }
        }
        return instance;
    }

    /**
     * 替换文案
     *
     * @param key     key
     * @param newDesc 新文案
     * @return true ,修改成功
     */
    public boolean replaceDesc(int key, String newDesc) {
        // Null or empty text is refused and returns false, leaving the old entry in place; any int
        // key is accepted, including one outside the constants.
        if (descMap != null && newDesc != null && newDesc.length() > 0) {
            descMap.put(key, newDesc);
            return true;
        }
        return false;
    }

    public String getDesc(int key) {
        // A key with no entry gives null.
        return descMap != null ? descMap.get(key) : null;
    }

}
