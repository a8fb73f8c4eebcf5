/*
 * Declares the headline queries, each wrapping a typed result in ApiResponse; four take an int
 * page number, and getHeadlineItems, getHeadlineProjects and getByUrl take a caller-supplied URL
 * String.
 */
package com.sylavio.netapi;

import com.sylavio.model.entity.headline.HeadlineItemsListEntity;
import com.sylavio.model.entity.headline.HeadlineProjectDetailResult;
import com.sylavio.model.entity.headline.HeadlineProjectResult;
import com.sylavio.model.entity.headline.HeadlineTabsItem;
import com.sylavio.model.result.AdResult;
import com.sylavio.netapi.response.ApiResponse;

/**
 * 头条相关 Api.
 */
public interface HeadlineApi {

    ApiResponse<HeadlineProjectDetailResult> getHeadlineProjectDetail(int projectId, int pageNum);

    ApiResponse<HeadlineItemsListEntity> getHeadlineItems(int pageNum, int deviceType, String url, int pageSize);

    /**
     * Parameter order differs from getHeadlineItems: deviceType comes first, the page follows
     * type, and the String key is last.
     */
    ApiResponse<HeadlineItemsListEntity> searchHeadlines(int deviceType, int type, int page, String key);

    /**
     * The url is a template String passed after pageNum.
     */
    ApiResponse<HeadlineProjectResult> getHeadlineProjects(int pageNum, String url);

    ApiResponse<AdResult> getByUrl(String url);

    ApiResponse<HeadlineTabsItem> getHeadlineTabs(int typeId, int subId);
}
