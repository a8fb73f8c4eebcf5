package com.sylavio.core.api;

import com.sylavio.model.entity.MapReflashResourceRespones;
import com.sylavio.model.entity.MapResourceListItemRespone;
import com.sylavio.model.entity.McResourceClassifyList;
import com.sylavio.model.entity.ResourceDetailRespone;
import com.sylavio.model.entity.ResourceSearchRespone;
import com.sylavio.model.entity.resourceProject.ResourceProjectGroup;
import com.sylavio.model.entity.resourceProject.ResourceProjectGroupItemResponse;
import com.sylavio.netapi.response.ApiResponse;

import java.util.List;
import java.util.Map;

/**
 * Results reach the callback typed either directly or inside ApiResponse.
 */
public interface ResourceApi {
    /**
     * 获取素材列表
     *
     *
     * @param resourceType
     * @param pageNo
     * @param pageSize
     * @param callback
     */
    void getMapResources(int resourceType, int pageNo, int pageSize, ApiCallback2<MapResourceListItemRespone> callback);

    /**
     * resourceId and sort are Strings here, while other resource calls use long ids.
     */
    void getMapResourcesRefresh(int resourceType,String resourceId,String sort,int refreshType, ApiCallback2<MapReflashResourceRespones> callback);

    /**
     * searchType and category are adjacent ints, so swapping them still compiles.
     */
    void searchResources(int searchType, int category,String title, int page, ApiCallback2<ResourceSearchRespone> callback);

    void getResourceClassify(int category, ApiCallback2<McResourceClassifyList> callback);

    /**
     * 获取素材详情
     *
     *
     * @param url
     * @param callback
     */
    void getResourceDetail(String url, ApiCallback2<ResourceDetailRespone> callback);

    /**
     * The result is a plain String.
     */
    void getResourceText(int from, ApiCallback2<String> callback);
    /**
     * 取消请求
     *
     * @param itemId
     */
    void cancelRequest(long itemId);

    /**
     * Results arrive as a String-to-String map inside ApiResponse.
     */
    void getResourceTags(long itemId, boolean is_secret, ApiCallback2<ApiResponse<Map<String, String>>> callback);

    /**
     * status filters the groups for one item. getProjectGroupsByType selects by group type
     * instead.
     */
    void getProjectGroups(long itemId, int status, ApiCallback2<ApiResponse<List<ResourceProjectGroup>>> callback);

    void getProjectGroupsByType(int groupType, ApiCallback2<ApiResponse<List<ResourceProjectGroup>>> callback);

    void getProjectGroupItem(long item_id, int page, ApiCallback2<ApiResponse<ResourceProjectGroupItemResponse>> callback);

    /**
     * Takes only the group id.
     */
    void removeResource(long groupId, ApiCallback2<ApiResponse> callback);

    /**
     * is_level is the flag value being set.
     */
    void setResourceFlag(long itemId, boolean is_level, ApiCallback2<ApiResponse> callback);
}
