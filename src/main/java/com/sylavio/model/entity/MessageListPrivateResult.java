package com.sylavio.model.entity;

import java.io.Serializable;
import java.util.List;

/**
 * Private messages with one partner, plus that partner (sendUser) and the relation to them.
 */
public class MessageListPrivateResult implements Serializable {
    public long timestamp;
    public List<MessagePrivateEntity> items;
    public MessageSendUserEntity sendUser;
    public MessageUserRelaEntity userRela;
}
