/*
 * Holds a list of HeadlineProjectEntity entries behind plain accessors; the list is stored and
 * returned by reference, without copying.
 */
package com.sylavio.model.entity.headline;

import java.io.Serializable;
import java.util.List;

public class HeadlineProjectResult implements Serializable {

    private static final long serialVersionUID = -3181266906182675520L;
    public List<HeadlineProjectEntity> getItems() {
        return items;
    }

    public void setItems(List<HeadlineProjectEntity> items) {
        this.items = items;
    }

    private List<HeadlineProjectEntity> items;
}
