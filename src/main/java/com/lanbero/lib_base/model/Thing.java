/*
 * Mutable holder for one item name, with a getter and setter.
 */
package com.lanbero.lib_base.model;

/**
 * search_list.php返回的一个物品名称
 */
public class Thing {
    private String thing;

    public String getThing() {
        return thing;
    }

    public void setThing(String thing) {
        this.thing = thing;
    }
}
