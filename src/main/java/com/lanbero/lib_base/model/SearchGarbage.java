/*
 * Read-only holder for the sort string a search reply returns.
 */
package com.lanbero.lib_base.model;

/**
 * search.php返回的垃圾分类
 */
public class SearchGarbage {
    private String sort;

    public String getSort() {
        return sort;
    }
}
