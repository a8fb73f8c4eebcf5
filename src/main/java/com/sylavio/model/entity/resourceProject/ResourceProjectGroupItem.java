/*
 * Links a resource, held as a ResourceDetailEntity in apiMcRes, to a group by resourcesGroupId,
 * with an itemOrder and a recommendReason. The boxed Integer fields are null when absent.
 */
package com.sylavio.model.entity.resourceProject;

import com.sylavio.model.item.ListItem;
import com.sylavio.model.entity.ResourceDetailEntity;

import java.io.Serializable;

public class ResourceProjectGroupItem implements ListItem, Serializable {
    public long id;
    public Integer resourcesGroupId;
    public long resourcesId;
    public Integer itemOrder;
    public String recommendReason;
    public long createTime;
    public int updated;
    public ResourceDetailEntity apiMcRes;

}
