/*
 * Read and write access to one device switch: whether navigation is enabled.
 */
package com.jieli.jlAI.interfaces;

/**
 * 设备功能开关
 */
public interface IEnableConfigFunc {
    boolean isNaviEnable();

    void setNaviEnable(boolean naviEnable);
}
