/*
 * Holds one list of posts under items, as a serializable result.
 */
package com.sylavio.model.entity.community;

import java.io.Serializable;
import java.util.List;

public class PostList implements Serializable {
    public List<Post> items;
}
