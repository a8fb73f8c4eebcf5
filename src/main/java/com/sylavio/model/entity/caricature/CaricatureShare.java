/*
 * Share data of a comic: link, cover image and introduction text.
 */
package com.sylavio.model.entity.caricature;

import java.io.Serializable;

public class CaricatureShare implements Serializable {
    public String shareUrl;
    public String coverImage;
    public String introduction;
}
