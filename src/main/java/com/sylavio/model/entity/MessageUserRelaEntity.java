package com.sylavio.model.entity;

/**
 * The relation to the chat partner; the same userRela object as UserRelative.
 */
public class MessageUserRelaEntity extends UserRelative {
}
