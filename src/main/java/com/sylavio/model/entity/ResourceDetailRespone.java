/*
 * Wraps the one resource of a detail reply; ResourceDetailResult is its envelope.
 */
package com.sylavio.model.entity;

import java.io.Serializable;

public class ResourceDetailRespone implements Serializable {
    private ResourceDetailEntity resources;

    public ResourceDetailEntity getResources() {
        return resources;
    }
}
