package com.sylavio.model.entity;

import java.io.Serializable;

/**
 * Paging info of a list reply. next is the page to request after this one.
 */
public class Page implements Serializable {
    private Integer pageIndex;
    private Integer pageCount;
    private Integer count;
    private int next;

    public Integer getPageIndex() {
        return pageIndex;
    }

    public Integer getPageCount() {
        return pageCount;
    }

    public Integer getCount() {
        return count;
    }

    public int getNext() {
        return next;
    }
}
