/*
 * Serializable page of MessageTieEntity items with a timestamp, filled and read through public
 * fields.
 */
package com.sylavio.model.entity;

import java.io.Serializable;
import java.util.List;

public class MessageListTieResult implements Serializable {
    public List<MessageTieEntity> items;
    public long timestamp;
}
