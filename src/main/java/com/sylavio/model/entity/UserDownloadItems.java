package com.sylavio.model.entity;

import java.io.Serializable;

/**
 * One download record of the user (userDl) with the downloaded resource (dlObject).
 */
public class UserDownloadItems implements Serializable {
    public UserDl userDl;
    private ResourceDetailEntity dlObject;

    public ResourceDetailEntity getDlObject() {
        return dlObject;
    }

    public static class UserDl implements Serializable {
        private long createTime;

        public long getCreateTime() {
            return createTime;
        }
    }
}
