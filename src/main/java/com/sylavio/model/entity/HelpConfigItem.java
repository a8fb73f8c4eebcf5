package com.sylavio.model.entity;

import java.io.Serializable;
import java.util.List;

/**
 * One help center tab with its links.
 */
public class HelpConfigItem implements Serializable {
    public String title;
    public String imgUrl;
    public List<HelpConfigSubItem> subItems;
}
