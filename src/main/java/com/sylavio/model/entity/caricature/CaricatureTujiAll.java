package com.sylavio.model.entity.caricature;

import java.io.Serializable;
import java.util.List;

/**
 * One chapter (tuji) with its page images.
 */
public class CaricatureTujiAll implements Serializable {
    public Tuji tuji;
    public List<CaricatureImage> images;

    /**
     * serialNum is the chapter number, total the number of its images.
     */
    public static class Tuji implements Serializable {
        public int serialNum;
        public String title;
        public int total;
    }
}
