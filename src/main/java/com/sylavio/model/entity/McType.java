package com.sylavio.model.entity;

import java.io.Serializable;

/**
 * A resource type as carried by a resource (mcType).
 */
public class McType implements Serializable {
    private String typeName;

    public String getTypeName() {
        return typeName;
    }
}
