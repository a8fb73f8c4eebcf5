/*
 * Pairs one ResourceProjectGroup with a list of ResourceProjectGroupItem entries, both public
 * fields.
 */
package com.sylavio.model.entity.resourceProject;

import java.io.Serializable;
import java.util.List;

public class ResourceProjectGroupItemResponse implements Serializable {
    public ResourceProjectGroup group;
    public List<ResourceProjectGroupItem> items;
}
