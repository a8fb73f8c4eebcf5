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

    /**
     * lastTime is an int, which tops out at 2,147,483,647, so it can carry epoch seconds but not
     * milliseconds.
     */
    ApiResponse<HeadlineProjectDetailResult> getHeadlineProjectDetail(int projectId, int lastTime);

    ApiResponse<HeadlineItemsListEntity> getHeadlineItems(int attrId, int typeId, String url, int pageSize);

    ApiResponse<HeadlineItemsListEntity> searchHeadlines(int page, int pageSize, int type, String key);

    /**
     * The token is a String passed after page.
     */
    ApiResponse<HeadlineProjectResult> getHeadlineProjects(int page, String token);

    ApiResponse<AdResult> getByUrl(String url);

    ApiResponse<HeadlineTabsItem> getHeadlineTabs(int active, int all);
}
