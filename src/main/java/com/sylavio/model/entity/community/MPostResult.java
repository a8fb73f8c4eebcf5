package com.sylavio.model.entity.community;

import java.io.Serializable;
import java.util.List;

/**
 * One page of the posts under a topic, with the topic itself.
 */
public class MPostResult implements Serializable {
    public MTopic tiebaTopic;
    public List<Post> tiebaTopicItems;
}
