/*
 * Serializable holder of a timestamp and two public int counters, all set and read directly.
 */
package com.sylavio.model.entity;

import java.io.Serializable;

public class GlobalMessageInfo implements Serializable {
    public long timestamp; //更新的时间戳。
    public int updatedResGroupCounts;
    public int unReadCounts;
}
