/*
 * A serializable record of one referenced resource. Every field is a boxed type, so each one may
 * hold null.
 */
package com.sylavio.model.entity.community;

import java.io.Serializable;

/**
 * A resource referenced by a post.
 */
public class PostRefResource implements Serializable {
    public Long resourceId;
    public String title;
    public String coverImage;
    public String authorUserName;
    public Integer dataTypeId;
    public Integer innerTypeId;
    public Long objectSize;
}
