/*
 * A read-only page of favorite articles. Each StoreArtical pairs a UserStore favorite record with
 * the FavoriteArtical it refers to, and FavoriteResResult reuses UserStore as well.
 */
package com.sylavio.model.result;

import com.sylavio.model.entity.FavoriteArtical;

import java.io.Serializable;
import java.util.List;

/**
 * One page of favorite articles; lastId is the cursor for the next page.
 */
public class FavoriteArticalResult implements Serializable {
    private List<StoreArtical> items;
    /**
     * lastId is a primitive int, so it reads 0 when it was never set.
     */
    private int lastId;

    public List<StoreArtical> getItems() {
        return items;
    }

    public int getLastId() {
        return lastId;
    }

    public static class StoreArtical implements Serializable {
        private UserStore store;
        private FavoriteArtical artical;

        public UserStore getStore() {
            return store;
        }

        public FavoriteArtical getArtical() {
            return artical;
        }
    }

    /**
     * The favorite record itself.
     */
    public static class UserStore implements Serializable {
        /**
         * createTime is the only field in UserStore. As a long, it reads 0 when it was never set.
         */
        private long createTime;

        public long getCreateTime() {
            return createTime;
        }
    }
}
