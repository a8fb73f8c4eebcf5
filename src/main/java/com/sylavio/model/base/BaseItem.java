package com.sylavio.model.base;

import com.sylavio.model.item.ListItem;

/**
 * Marker for list rows of the headline and group lists.
 */
public interface BaseItem extends ListItem {
}
