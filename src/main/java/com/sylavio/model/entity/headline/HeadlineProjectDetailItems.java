/*
 * Wraps a single HeadlineProjectDetailArticle; HeadlineProjectDetailResult holds a list of these
 * as articleGroupItems, with one article per entry.
 */
package com.sylavio.model.entity.headline;

import java.io.Serializable;

public class HeadlineProjectDetailItems implements Serializable {
    private static final long serialVersionUID = -3272533612353937653L;

    public HeadlineProjectDetailArticle getArticle() {
        return article;
    }

    public void setArticle(HeadlineProjectDetailArticle article) {
        this.article = article;
    }

    private HeadlineProjectDetailArticle article;
}
