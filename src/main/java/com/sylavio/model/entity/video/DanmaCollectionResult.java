/*
 * Holds a batch of DanmaItem entries plus a hasNext flag.
 */
package com.sylavio.model.entity.video;

import java.io.Serializable;
import java.util.List;

public class DanmaCollectionResult implements Serializable {
    public List<DanmaItem> items;
    public boolean hasNext;
}
