package com.sylavio.model.entity.video;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Where a video plays from: its vid, a default source and the URLs per definition.
 */
public class VideoSourceInfo implements Serializable {
    public String vid;
    public String src;
    public ArrayList<DefinitionInfo> items;

    public static class DefinitionInfo implements Serializable {
        public String definition;
        public List<String> urls;
    }
}
