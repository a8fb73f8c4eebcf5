package com.sylavio.model.entity;

import java.io.Serializable;
import java.util.List;

/**
 * The message part of a notify or system message. linkList holds the links shown after the content.
 */
public class MessageNotifyMsgEntity implements Serializable {
    public int id;
    public String title;
    public String content;
    public String coverImage;
    public long sendDate;
    public List<Links> linkList;

    public static class Links implements Serializable {
        public String text;
        public String title;
        public String url;
    }
}
