package com.sylavio.model.entity;

import java.io.Serializable;
import java.util.List;

/**
 * One index entry per private conversation, stamped with the server timestamp.
 */
public class MessageCenterPrivateResult implements Serializable {
    public long timestamp;
    public List<MessagePrivateIndex> index;

    public static class MessagePrivateIndex implements Serializable {
        public int counts;
        public MessagePrivateEntity latestMessage;
    }
}
