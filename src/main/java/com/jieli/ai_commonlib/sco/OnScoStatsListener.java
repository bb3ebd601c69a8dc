package com.jieli.ai_commonlib.sco;

/**
 * SCO 录音状态监听
 */
public class OnScoStatsListener {
    /**
     * SCO 录音已停止（主线程）
     */
    public void onStoped() {
    }
}
