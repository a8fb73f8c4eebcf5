/*
 * Serializable wrapper whose only content is a list of article subtype entries, read through one
 * getter.
 */
package com.sylavio.model.entity;

import java.io.Serializable;
import java.util.List;

public class ArticalSubTypeItems implements Serializable {
    private List<ArticalSubTypeItemsEntity> items;

    public List<ArticalSubTypeItemsEntity> getItems() {
        return items;
    }
}
