package com.sylavio.model.entity;

import com.sylavio.model.entity.loginentity.UserMiniInfo;

/**
 * The sender of a message: the same user summary as UserMiniInfo (userId, nickName, avatarUrl,
 * signature, ...).
 */
public class MessageSendUserEntity extends UserMiniInfo {
}
