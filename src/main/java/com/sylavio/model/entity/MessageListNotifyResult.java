package com.sylavio.model.entity;

import java.io.Serializable;
import java.util.List;

/**
 * One page of notify messages, stamped with the server timestamp.
 */
public class MessageListNotifyResult implements Serializable {
    public long timestamp;
    public List<MessageNotifyItems> items;

    public static class MessageNotifyItems extends MessagePublicEntity {
    }
}
