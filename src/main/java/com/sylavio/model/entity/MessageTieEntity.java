/*
 * Describes one message: its sender, a list of source users, the body in the inner TieMessage, and
 * link entries that reuse MessageNotifyMsgEntity.Links. TieMessage is a non-static inner class, so
 * creating one directly needs an enclosing MessageTieEntity.
 */
package com.sylavio.model.entity;

import java.io.Serializable;
import java.util.List;

public class MessageTieEntity implements Serializable {
    public MessageSendUserEntity sendUser;
    public List<MessageSendUserEntity> fromUsers;
    public TieMessage message;
    public List<MessageNotifyMsgEntity.Links> links;

    public class TieMessage implements Serializable {
        public int id;
        public int type;
        public int objectId;
        public String context;
        public String content;
        public int subType;
        public int contextObjectId;
        public int contextObjectType;
        public String title;
        public long sendDate;
    }
}
