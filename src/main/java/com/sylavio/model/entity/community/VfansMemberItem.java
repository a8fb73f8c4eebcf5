/*
 * Pairs one member's user profile with that member's long heatScore.
 */
package com.sylavio.model.entity.community;

import com.sylavio.model.entity.loginentity.UserInfo;

import java.io.Serializable;

public class VfansMemberItem implements Serializable {
    public UserInfo user;
    public long heatScore;
}
