/*
 * Holds a timestamp and a nested Index with one count. Index is a non-static inner class, so
 * creating one needs an enclosing MessageCenterCounts.
 */
package com.sylavio.model.entity;

import java.io.Serializable;

public class MessageCenterCounts implements Serializable {
    public long timestamp;
    public Index index;

    public class Index implements Serializable {
        public int count;
    }
}
