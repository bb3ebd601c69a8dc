/*
 * Key-value parameter store with untyped values; callers must know the type stored under each key.
 */
package com.jieli.jlAI.interfaces;

/**
 * 参数配置
 */
public interface Config {
    void setParam(String key, Object value);

    Object getParam(String key);
}
