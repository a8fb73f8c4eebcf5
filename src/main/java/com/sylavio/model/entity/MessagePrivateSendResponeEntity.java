package com.sylavio.model.entity;

import java.io.Serializable;

/**
 * Reply to sending a private message: the server time of the sent message.
 */
public class MessagePrivateSendResponeEntity implements Serializable {
    public long timestamp;
}
