/*
 * One link of a help tab: its shown title and target URL.
 */
package com.sylavio.model.entity;

import java.io.Serializable;

public class HelpConfigSubItem implements Serializable {
    public String title;
    public String linkUrl;
}
