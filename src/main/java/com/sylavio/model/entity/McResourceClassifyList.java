/*
 * Reply of the resource type list; each McResourceClassifyEntity carries a type name and id.
 */
package com.sylavio.model.entity;

import java.io.Serializable;
import java.util.List;

public class McResourceClassifyList implements Serializable {
    private List<McResourceClassifyEntity> types;

    public List<McResourceClassifyEntity> getTypes() {
        return types;
    }
}
