package com.sylavio.model.entity;

import java.io.Serializable;
import java.util.List;

/**
 * The help center configuration. onlineflag 1 shows the online service entry.
 */
public class HelpConfigResult implements Serializable {
    public int onlineflag;
    public List<HelpConfigItem> items;
}
