package com.sylavio.model.entity.community;

import java.io.Serializable;

/**
 * Whether the current user may post or reply; canSubmitMsg gives the reason when not.
 */
public class PostCanComment implements Serializable {
    public int canSubmitCode;
    public String canSubmitMsg;
    public int canChangeTieba;
    public String canChangeTiebaMsg;
    public int isTiePrevious;
    public String selbezoToken;
}
