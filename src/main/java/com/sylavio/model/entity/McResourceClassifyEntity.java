package com.sylavio.model.entity;

/**
 * A resource type from the type list; the same record as a resource's McType, with its id.
 */
public class McResourceClassifyEntity extends McType {
    private int id;

    public int getId() {
        return id;
    }
}
