package com.sylavio.model.result;

import java.io.Serializable;

/**
 * Comment and like counts of one object.
 */
public class CommentLikeNumResult implements Serializable {
    private int comment;
    private int light;

    public int getComment() {
        return comment;
    }

    public int getLight() {
        return light;
    }
}
