/*
 * Holds a single long totalCount, which VideoSimpleInfo reads through statPv.
 */
package com.sylavio.model.entity.video;

import java.io.Serializable;

public class VideoPvInfo implements Serializable {
    public long totalCount;
}
