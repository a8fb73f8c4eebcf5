package com.sylavio.model.entity.community;

import java.io.Serializable;

/**
 * A post category of a forum.
 */
public class PostType implements Serializable {
    public int id;
    public String name;
    public int orderNum;
}
