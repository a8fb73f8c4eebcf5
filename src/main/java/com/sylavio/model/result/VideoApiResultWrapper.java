package com.sylavio.model.result;

import java.io.Serializable;

/**
 * Envelope of the video endpoints: the payload sits under items.
 */
public class VideoApiResultWrapper<T> implements Serializable {
    public T items;
}
