package com.sylavio.netapi;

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
 * Unlike the other API interfaces, the first three calls return response entities directly, not
 * wrapped in ApiResponse. User ids are int here where most other interfaces use long.
 */
public interface ResourcesApi {

    /**
     * latitude and longitude are passed as String, so their number format is not checked by the
     * type system.
     */
    MapReflashResourceRespones refreshMapResources(int uid,String latitude,
                                                    String longitude,int n);

    MapResourceListItemRespone fetchMapResourceItem(int userId,int type,int userId1);

    ResourceDetailRespone fetchResourceDetail(String resId);

    ApiResponse<McResourceClassifyList> fetchResourceClassify(int resType);

    ApiResponse<ResourceSearchRespone> searchResources(int type, int uid,String searchRes, int search_uid);

    ApiResponse<Map<String, String>> fetchResourceLinks(long resourceId, boolean flag, Map<String, String> map);

    ApiResponse<List<ResourceProjectGroup>> fetchProjectGroups(Map<String, String> extraParams,int pageNumber);

    ApiResponse fetchResourceStatus(Map<String, String> extraParams,long resId);

    ApiResponse<List<ResourceProjectGroup>> fetchProjectGroupsByUser(Map<String, String> extraParams,long orProfileId,int wantId1);

    ApiResponse setResourceFlag(Map<String, String> extraParams,long resId,boolean is_use);

    ApiResponse<String> fetchResourceText(int status);

    ApiResponse<ResourceProjectGroupItemResponse> fetchProjectGroupItem(Map<String, String> extraParams,long thisId,int wantId1);

    /**
     * Returns void, so the caller gets no result value from this call.
     */
    void deleteResource(Map<String, String> extraParams,long status);
}
