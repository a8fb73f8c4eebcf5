package com.sylavio.model.entity;

import java.io.Serializable;

/**
 * A recommended resource at the top of the headline box.
 */
public class McResourceRecommendItems implements Serializable {
}
