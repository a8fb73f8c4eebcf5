package com.sylavio.model.entity.headline;

import com.sylavio.model.entity.ResourceStatModel;

import java.io.Serializable;

/**
 * A headline project (article group): header image, article count and view statistics.
 */
public class HeadlineProjectEntity implements Serializable {
    private int id;
    private String title;
    private String headerImage;
    private int total;
    public ResourceStatModel statPv;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getHeaderImage() {
        return headerImage;
    }

    public int getTotal() {
        return total;
    }
}
