package com.sylavio.model.entity;

import java.io.Serializable;
import java.util.List;

/**
 * One page of system messages, stamped with the server timestamp.
 */
public class MessageListSystemResult implements Serializable {
    public long timestamp;
    public List<MessagePublicEntity> items;
}
