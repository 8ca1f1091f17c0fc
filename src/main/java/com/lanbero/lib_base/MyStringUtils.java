/*
 * Strips double and single quotes, backslashes and control characters, then trims; null yields "".
 */
package com.lanbero.lib_base;

public class MyStringUtils {

    /**
     * 去掉服务器给出的名称中会破坏JSON的引号、反斜杠和控制字符
     * @param str
     * @return
     */
    public static String toGoodJsonStr(String str) {
        if (str == null) {
            return "";
        }
        return str.replaceAll("[\"'\\\\\\p{Cntrl}]", "").trim();
    }
}
