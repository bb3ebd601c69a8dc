package com.jieli.jlAI.util;

/**
 * 语音状态标记接口
 */
public interface IStatus {
}
