/*
 * Holds ARouter path strings for two screens in the recognize group.
 */
package com.lanbero.lib_base;

public class ARouterUtils {
    public static final String Recognize_MainActivity = "/recognize/main";
    public static final String Recognize_PictureActivity = "/recognize/picture";
}
