/*
 * A list of Forum entries as returned by a forum list reply.
 */
package com.sylavio.model.entity.community;

import java.io.Serializable;
import java.util.List;

public class ForumList implements Serializable {
    public List<Forum> items;
}
