package com.sylavio.core.api;

import com.sylavio.model.entity.headline.HeadlineItemsListEntity;
import com.sylavio.model.entity.headline.HeadlineProjectDetailResult;
import com.sylavio.model.entity.headline.HeadlineProjectResult;
import com.sylavio.model.entity.headline.HeadlineTabsItem;
import com.sylavio.model.result.AdResult;

public interface HeadlineApi {
    public void loadProject(int projectId, String extra, ApiResultListener<HeadlineProjectResult> projectResultListener);

    /**
     * Returns the same AdResult type as AdApi, but keyed by a String instead of an int.
     */
    public void loadAdByKey(String key, ApiResultListener<AdResult> adResultListener);

    public void loadTabs(int userId, int forumId, ApiResultListener<HeadlineTabsItem> tabsResultListener);

    public void loadItemsByType(int type, int page, String extra, ApiResultListener<HeadlineItemsListEntity> headlineItemsListEntityApiResultListener);

    public void loadProjectDetail(int type, int page, ApiResultListener<HeadlineProjectDetailResult> projectDetailResultApiResultListener);

    /**
     * Same result type as loadItemsByType, but selected by type plus key; page comes last.
     */
    public void loadItemsByKey(int type, String key, int page, ApiResultListener<HeadlineItemsListEntity> itemsResultListener);
}
