package com.sylavio.model.item;

/**
 * Marker for anything shown as a row of the list controllers.
 */
public interface ListItem {
}
