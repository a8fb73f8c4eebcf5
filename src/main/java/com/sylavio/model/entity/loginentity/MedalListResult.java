/*
 * Splits medals into two public lists, reachItems and unreachItems.
 */
package com.sylavio.model.entity.loginentity;

import java.io.Serializable;
import java.util.List;

public class MedalListResult implements Serializable {
    public List<Medal> reachItems;
    public List<Medal> unreachItems;
}
