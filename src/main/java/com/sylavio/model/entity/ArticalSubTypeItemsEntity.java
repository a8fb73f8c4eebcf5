/*
 * One article subtype, holding an id and a name that are exposed only through getters.
 */
package com.sylavio.model.entity;

import java.io.Serializable;

public class ArticalSubTypeItemsEntity implements Serializable {
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
