package com.sylavio.model.entity;

import java.io.Serializable;
import java.util.List;

/**
 * One page of comment/post reply messages, stamped with the server timestamp.
 */
public class MessageListReplyResult implements Serializable {
    public long timestamp;
    public List<MessageReplyItems> items;

    public static class MessageReplyItems implements Serializable {
        public MessageSendUserEntity sendUser;
        public ReplyMessage message;

        /**
         * context holds the replied-to text; content the reply itself.
         */
        public static class ReplyMessage implements Serializable {
            public int id;
            public String content;
            public String context;
            public long sendDate;
            public int objectId;
            public int contextObjectId;
            public int contextObjectType;
            public int contextObjectSubType;
            public int commentSubjectType;
            public int floorCount;
            public int ext;
            public String ext2;
        }
    }
}
