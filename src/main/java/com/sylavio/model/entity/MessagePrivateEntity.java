/*
 * Public-field pair of a sender summary and one private message; the nested PrivateMessage holds
 * only id, text and send time, and this same shape is reused by the private list and index
 * replies.
 */
package com.sylavio.model.entity;

import java.io.Serializable;

/**
 * A private message together with its sender.
 */
public class MessagePrivateEntity implements Serializable {
    public MessageSendUserEntity sendUser;
    public PrivateMessage message;

    public static class PrivateMessage implements Serializable {
        public int id;
        public String content;
        public long sendDate;
    }
}
