/*
 * One group of hot keywords; subType tells the groups apart.
 */
package com.sylavio.model.entity;

import java.io.Serializable;
import java.util.List;

public class HotWordSub implements Serializable {
    public int subType;
    public List<HotWordItem> items;
}
