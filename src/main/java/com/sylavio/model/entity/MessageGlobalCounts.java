package com.sylavio.model.entity;

import java.io.Serializable;

/**
 * Publish time of the newest post by a followed user.
 */
public class MessageGlobalCounts implements Serializable {
    public long latestPublishTime;
}
