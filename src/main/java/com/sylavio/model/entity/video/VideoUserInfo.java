package com.sylavio.model.entity.video;

import java.io.Serializable;

/**
 * The current user's relation to a video; store is 1 when it is favourited.
 */
public class VideoUserInfo implements Serializable {
    public int store;
}
