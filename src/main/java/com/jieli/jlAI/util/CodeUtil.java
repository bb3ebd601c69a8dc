/*
 * Maps the two listed error codes to fixed Chinese messages; any other code gives a generic
 * unknown-error text that ends with the code in decimal.
 */
package com.jieli.jlAI.util;

/**
 * 错误码转文本
 */
public class CodeUtil {
    public static String translateCode(int code) {
        switch (code) {
            case 0x920:
                return "设备没有使用权限";
            case 0xee36:
                return "服务器请求失败";
            default:
                return "未知错误:" + code;
        }
    }
}
