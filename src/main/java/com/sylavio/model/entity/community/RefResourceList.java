/*
 * Holds one list of post-referenced resources under items, as a serializable result.
 */
package com.sylavio.model.entity.community;

import java.io.Serializable;
import java.util.List;

public class RefResourceList implements Serializable {
    public List<PostRefResource> items;
}
