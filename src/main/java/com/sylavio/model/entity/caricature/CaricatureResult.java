package com.sylavio.model.entity.caricature;

import java.io.Serializable;
import java.util.List;

/**
 * A comic with the reader's position: tuji and images are the current chapter, all holds every
 * chapter. curImageIndex is 1-based; 0 means the first image.
 */
public class CaricatureResult implements Serializable {
    public int objectId;
    public int curSerialNum;
    public int curImageIndex;
    public CaricatureTujiAll.Tuji tuji;
    public List<CaricatureImage> images;
    public List<CaricatureTujiAll> all;
    public CaricatureShare share;
}
