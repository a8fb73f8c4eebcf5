/*
 * One user-list tab: its numeric id and display name.
 */
package com.sylavio.model.entity;

import java.io.Serializable;

public class StarUserTabEntity implements Serializable {
    public int id;
    public String name;
}
