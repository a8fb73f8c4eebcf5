package com.sylavio.model.entity;

import java.io.Serializable;

/**
 * Unread count and latest message of one message-center slot, stamped with the server timestamp.
 */
public class MessageCenterNotifyResult implements Serializable {
    public long timestamp;
    public Index index;

    public static class Index implements Serializable {
        public int counts;
        public MessagePublicEntity latestMessage;
    }
}
