/*
 * Response envelope: a list of ResourceProjectGroup results plus a msg string and an int code, all
 * public fields.
 */
package com.sylavio.model.entity.resourceProject;

import java.io.Serializable;
import java.util.List;

public class ResourceProjeceGroupResponse implements Serializable {
    public List<ResourceProjectGroup> result;
    public String msg;
    public int code;
}
