/*
 * Holds one long commentCounts value, as a serializable result.
 */
package com.sylavio.model.entity.video;

import java.io.Serializable;

public class VideoStatInfo implements Serializable {
    public long commentCounts;
}
