package com.sylavio.model.entity;

import java.io.Serializable;

/**
 * Base of rows shown in grouped message lists. childPosition is set by the list: 0 middle,
 * 1 first, 2 last, 3 only child.
 */
public class ListEntity implements Serializable {
    public int childPosition;
}
