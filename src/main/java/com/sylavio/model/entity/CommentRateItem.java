package com.sylavio.model.entity;

import java.io.Serializable;

/**
 * Rating summary: the score on a 10-point scale, the number of ratings, and the percentage of
 * ratings at each score 2, 4, 6, 8 and 10.
 */
public class CommentRateItem implements Serializable {
    private float ratingScore;
    private int ratingCount;
    private int percent2;
    private int percent4;
    private int percent6;
    private int percent8;
    private int percent10;

    public float getRatingScore() {
        return ratingScore;
    }

    public int getRatingCount() {
        return ratingCount;
    }

    public int getPercent2() {
        return percent2;
    }

    public int getPercent4() {
        return percent4;
    }

    public int getPercent6() {
        return percent6;
    }

    public int getPercent8() {
        return percent8;
    }

    public int getPercent10() {
        return percent10;
    }
}
