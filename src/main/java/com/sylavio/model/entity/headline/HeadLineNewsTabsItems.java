/*
 * Holds the list of HeadLineNewsTabs entries that HeadLineNewsTabsRespone carries as newsTabs; the
 * list is stored and returned as given, without copying.
 */
package com.sylavio.model.entity.headline;

import java.io.Serializable;
import java.util.List;

public class HeadLineNewsTabsItems  implements Serializable {

    public List<HeadLineNewsTabs> getItem() {
        return item;
    }

    public void setItem(List<HeadLineNewsTabs> item) {
        this.item = item;
    }

    private static final long serialVersionUID = -5741931894021689561L;
    private List<HeadLineNewsTabs> item;
}
