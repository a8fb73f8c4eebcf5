/*
 * Wraps a list of UserMedal entries in the public items field.
 */
package com.sylavio.model.entity.loginentity;

import java.io.Serializable;
import java.util.List;

public class UserMedalResult implements Serializable {
    public List<UserMedal> items;
}
