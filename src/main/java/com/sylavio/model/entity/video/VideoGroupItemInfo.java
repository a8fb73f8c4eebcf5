package com.sylavio.model.entity.video;

import java.io.Serializable;

/**
 * A video inside a group, with its position and the name it has there.
 */
public class VideoGroupItemInfo implements Serializable {
    public VideoSimpleInfo article;
    public String aliasName;
    public int orderNum;
}
