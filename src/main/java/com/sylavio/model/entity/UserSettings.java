package com.sylavio.model.entity;

import java.io.Serializable;

/**
 * Message and privacy switches of a user; each is 1 for on, 0 for off.
 */
public class UserSettings implements Serializable {
    public int msgNotifyToast;
    public int msgSysToast;
    public int msgPrivateToast;
    public int msgBizToast;
    public int msgUnknown;
    public int msgBoard;
}
