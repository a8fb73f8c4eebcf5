/*
 * Holds two lists of HeadlineRecommendItem, group and videos. The fixed serialVersionUID means
 * Java serialization does not compute one from the class shape.
 */
package com.sylavio.model.entity.headline;

import java.io.Serializable;
import java.util.ArrayList;

public class HeadLineStrategyRecommendResult implements Serializable {
    private static final long serialVersionUID = -2741931194021689561L;

    public ArrayList<HeadlineRecommendItem> group;

    public ArrayList<HeadlineRecommendItem> videos;
}
