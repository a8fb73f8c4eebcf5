package com.sylavio.model.entity;

import java.io.Serializable;

/**
 * canInform "1" allows reporting comments.
 */
public class CommentFunctionStatus implements Serializable {
    public String canInform;
}
