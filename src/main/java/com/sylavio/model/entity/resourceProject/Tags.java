/*
 * Tag record usable as a ListItem, with id, parentId, name, creation time, tagOrder and
 * articleTotal. ResourceProjectGroup holds a list of these.
 */
package com.sylavio.model.entity.resourceProject;

import com.sylavio.model.item.ListItem;

import java.io.Serializable;

public class Tags implements ListItem, Serializable {

    public long id;
    public long parentId;
    public String name;
    public long createTime;
    public int tagOrder;
    public int articleTotal;
}
