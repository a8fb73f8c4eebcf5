package com.sylavio.model.entity.headline;

import java.io.Serializable;

/**
 * An article inside a headline project; the same shape as a headline article.
 */
public class HeadlineProjectDetailArticle extends HeadlineEntity implements Serializable {
}
