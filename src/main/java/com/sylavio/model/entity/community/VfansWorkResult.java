/*
 * Holds a list of HeadlineEntity entries under articles, as a serializable result.
 */
package com.sylavio.model.entity.community;

import com.sylavio.model.entity.headline.HeadlineEntity;

import java.io.Serializable;
import java.util.List;

public class VfansWorkResult implements Serializable {
    public List<HeadlineEntity> articles;
}
