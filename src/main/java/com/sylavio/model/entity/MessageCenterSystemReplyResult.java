package com.sylavio.model.entity;

/**
 * Same reply shape as MessageCenterNotifyResult, for the system and reply slots.
 */
public class MessageCenterSystemReplyResult extends MessageCenterNotifyResult {
}
