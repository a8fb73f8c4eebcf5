/*
 * A serializable page of app wall entries. data holds the entries and page holds the paging info,
 * and each is exposed through a getter only.
 */
package com.sylavio.model.result;

import com.sylavio.model.entity.AppWallInfo;
import com.sylavio.model.entity.Page;

import java.io.Serializable;
import java.util.List;

/**
 * One page of the app wall.
 */
public class AppWallRelust implements Serializable {
    private List<AppWallInfo> data;
    private Page page;

    public List<AppWallInfo> getData() {
        return data;
    }

    public Page getPage() {
        return page;
    }
}
