package com.sylavio.model.entity;

import java.io.Serializable;
import java.util.List;

/**
 * Hot search keywords, grouped by subType.
 */
public class HotWordResult implements Serializable {
    public List<HotWordSub> hotSearchKeyword;
}
