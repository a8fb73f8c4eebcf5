/*
 * A read-only page of favorite resources, shaped like FavoriteArticalResult. Each StoreResource
 * pairs a UserStore record with one FavoriteResources entry.
 */
package com.sylavio.model.result;

import com.sylavio.model.entity.FavoriteResources;

import java.io.Serializable;
import java.util.List;

/**
 * One page of favorite resources; lastId is the cursor for the next page.
 */
public class FavoriteResResult implements Serializable {
    private List<StoreResource> items;
    private int lastId;

    public List<StoreResource> getItems() {
        return items;
    }

    public int getLastId() {
        return lastId;
    }

    public static class StoreResource implements Serializable {
        /**
         * Uses the UserStore type declared in FavoriteArticalResult, so any change to that type
         * affects both favorite results.
         */
        private FavoriteArticalResult.UserStore store;
        private FavoriteResources resource;

        public FavoriteArticalResult.UserStore getStore() {
            return store;
        }

        public FavoriteResources getResource() {
            return resource;
        }
    }
}
