/*
 * List wrapper for PersonalBaseWork items. Because items is public, the getter and setter are only
 * an alternative to direct field access and add no guard.
 */
package com.sylavio.model.entity.personalworkspace;

import java.io.Serializable;
import java.util.List;

public class PersonalBaseWorkListResult implements Serializable {
    public List<PersonalBaseWork> items;

    public List<PersonalBaseWork> getItems() {
        return items;
    }

    public void setItems(List<PersonalBaseWork> items) {
        this.items = items;
    }
}
