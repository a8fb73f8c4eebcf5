package com.sylavio.model.entity.community;

import java.io.Serializable;
import java.util.List;

/**
 * The operations the current user may perform in a forum.
 */
public class ForumOperationList implements Serializable {
    public List<ForumOperationRole> items;
}
