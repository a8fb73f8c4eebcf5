/*
 * Links a user to a medal by userId and medalId, with a time window, status, description and the
 * full Medal embedded.
 */
package com.sylavio.model.entity.loginentity;

import java.io.Serializable;

public class UserMedal implements Serializable {

    public long createTime;
    public String descn;
    public long endTime;
    public long id;
    public long medalId;
    public long startTime;
    public int status;
    public long userId;
    public Medal medal;
}
