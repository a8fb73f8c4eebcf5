/*
 * Response holder that pairs the tab list, reached through getNewsTabs and setNewsTabs, with
 * search classification data in the public searchTypes field. searchTypes has no accessors and is
 * read directly.
 */
package com.sylavio.model.entity.headline;

import com.sylavio.model.entity.SearchClassifyItems;

import java.io.Serializable;

public class HeadLineNewsTabsRespone implements Serializable {

    private static final long serialVersionUID = -7311457563615394777L;

    public HeadLineNewsTabsItems getNewsTabs() {
        return newsTabs;
    }

    public void setNewsTabs(HeadLineNewsTabsItems newsTabs) {
        this.newsTabs = newsTabs;
    }

    private HeadLineNewsTabsItems newsTabs;
    public SearchClassifyItems searchTypes;
}
