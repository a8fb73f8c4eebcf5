package com.sylavio.model.entity.headline;

import java.io.Serializable;

/**
 * One news tab; its title is the tab label.
 */
public class HeadLineNewsTabs implements Serializable {
    private String title;

    public String getTitle() {
        return title;
    }
}
