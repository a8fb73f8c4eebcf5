package com.sylavio.model.entity.video;

import java.io.Serializable;

/**
 * One danmaku comment; showTime is the playback position in milliseconds.
 */
public class DanmaItem implements Serializable {
    public String content;
    public long showTime;
    public int showType;
    public int fontSize;
    public String fontColor;
}
