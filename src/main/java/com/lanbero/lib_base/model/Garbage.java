/*
 * Read-only holder for a server reply giving thing_lable and its four_sort class.
 */
package com.lanbero.lib_base.model;

/**
 * laji.php返回的物品名称及其垃圾分类
 */
public class Garbage {
    private String thing_lable;
    private String four_sort;

    public String getThing_lable() {
        return thing_lable;
    }

    public String getFour_sort() {
        return four_sort;
    }
}
