package com.sylavio.model.entity;

import java.io.Serializable;

/**
 * One hot search keyword inside a HotWordSub group's items.
 */
public class HotWordItem implements Serializable {
    public String keyword;
}
