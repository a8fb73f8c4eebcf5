package com.sylavio.model.result;

import com.sylavio.model.entity.UserDownloadItems;

import java.io.Serializable;
import java.util.List;

/**
 * One page of a user's downloads; lastId is the cursor for the next page.
 */
public class UserDownloadResult implements Serializable {
    private List<UserDownloadItems> items;
    private int lastId;

    public List<UserDownloadItems> getItems() {
        return items;
    }

    public int getLastId() {
        return lastId;
    }
}
