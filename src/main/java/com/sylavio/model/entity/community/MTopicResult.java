/*
 * Wraps one serializable list of topics, held under items.
 */
package com.sylavio.model.entity.community;

import java.io.Serializable;
import java.util.List;

public class MTopicResult implements Serializable {
    public List<MTopic> items;
}
