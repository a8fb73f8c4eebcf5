/*
 * A serializable result that carries a single content string.
 */
package com.sylavio.model.entity.video;

import java.io.Serializable;

public class DanmaSendResult implements Serializable {
    public String content;
}
