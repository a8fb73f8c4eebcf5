/*
 * Describes one medal with its icons, time window, score, status, type ids and got flag;
 * MedalListResult, MedalDetailsResult and UserMedal embed it.
 */
package com.sylavio.model.entity.loginentity;

import java.io.Serializable;

public class Medal implements Serializable {
    public String bigIconUrl;
    public long endTime;
    public boolean got;
    public String iconUrl;
    public long id;
    public String name;
    public long orderNum;
    public long score;
    public long startTime;
    public int status;
    public String description;
    public long bizType;
    public long typeId;
    public long subTypeId;
    public String unavailableIconUrl;
}
