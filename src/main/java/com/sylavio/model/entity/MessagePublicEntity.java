package com.sylavio.model.entity;

import java.io.Serializable;

/**
 * A system or notify message together with its sender.
 */
public class MessagePublicEntity implements Serializable {
    public MessageSendUserEntity sendUser;
    public MessageNotifyMsgEntity message;
}
