/*
 * Reply listing the StarUserTabEntity tabs, kept in reply order.
 */
package com.sylavio.model.entity;

import java.io.Serializable;
import java.util.List;

public class StarUserTabRespone implements Serializable {
    public List<StarUserTabEntity> types;
}
