/*
 * A serializable holder of one ContributeImageItem list. Index i holds the image that was uploaded
 * i-th.
 */
package com.sylavio.model.result;

import com.sylavio.model.entity.ContributeImageItem;

import java.io.Serializable;
import java.util.List;

/**
 * The uploaded images, in upload order.
 */
public class ContributeUploadImagesResult implements Serializable {
    private List<ContributeImageItem> dataItems;

    public List<ContributeImageItem> getDataItems() {
        return dataItems;
    }
}
