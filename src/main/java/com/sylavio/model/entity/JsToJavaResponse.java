/*
 * Holder filled from the JSON a web page sends. Every outer field has only a getter, and the list
 * getters return the stored lists themselves, so callers share them rather than get copies. Only
 * ImageItem offers setters. fileSize is a primitive long and position and count are ints, so each
 * stays 0 when the page leaves it out.
 */
package com.sylavio.model.entity;

import java.io.Serializable;
import java.util.List;

/**
 * What a web page passes to clickContent: the kind of click (type) and its data. images and
 * position/count go to the image viewer, items and vars to the video player.
 */
public class JsToJavaResponse implements Serializable {
    private String type;
    private String objectId;
    private String src;
    private String text;
    private String image;
    private long fileSize;
    private int position;
    private int count;
    private List<ImageItem> images;
    private List<ClearItem> items;
    private Vars vars;

    public String getType() {
        return type;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getSrc() {
        return src;
    }

    public String getText() {
        return text;
    }

    public String getImage() {
        return image;
    }

    public long getFileSize() {
        return fileSize;
    }

    public int getPosition() {
        return position;
    }

    public int getCount() {
        return count;
    }

    public List<ImageItem> getImages() {
        return images;
    }

    public List<ClearItem> getItems() {
        return items;
    }

    public Vars getVars() {
        return vars;
    }

    /**
     * Declared without static, so each ImageItem belongs to an enclosing JsToJavaResponse
     * instance; src and alt are the only fields and both have setters.
     */
    public class ImageItem implements Serializable {
        private String src;
        private String alt;

        public String getSrc() {
            return src;
        }

        public void setSrc(String src) {
            this.src = src;
        }

        public String getAlt() {
            return alt;
        }

        public void setAlt(String alt) {
            this.alt = alt;
        }
    }

    /**
     * The urls of one video definition ("350", "1000", "1300", "yuanhua").
     */
    public static class ClearItem implements Serializable {
        private String definition;
        private List<String> urls;

        public String getDefinition() {
            return definition;
        }

        public List<String> getUrls() {
            return urls;
        }
    }

    /**
     * curDefinition is a public field read directly, while vid is private and reachable only
     * through getVid.
     */
    public static class Vars implements Serializable {
        public String curDefinition;
        private String vid;

        public String getVid() {
            return vid;
        }
    }
}
