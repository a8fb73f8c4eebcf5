/*
 * Reply wrapper whose only field, userSetting, holds the user's switches.
 */
package com.sylavio.model.entity;

import java.io.Serializable;

public class UserSettingsResult implements Serializable {
    public UserSettings userSetting;
}
