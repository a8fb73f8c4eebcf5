/*
 * Fetches headline articles, project groups, search results and tab lists from the shared
 * HttpEngine, each parsed into an ApiResponse via a Gson TypeToken. Most methods either fill
 * placeholders in a caller-supplied path template or build a relative path, then call
 * getJsonFromUrl with no parameters. Apart from getByUrl, a failure yields a 502 response with a
 * fixed connection-failure message. getByUrl instead returns null when the request throws
 * IOException and lets other exceptions propagate.
 */
package com.sylavio.netapi.impl;

import com.google.gson.reflect.TypeToken;
import com.sylavio.model.entity.headline.HeadlineItemsListEntity;
import com.sylavio.model.entity.headline.HeadlineProjectDetailResult;
import com.sylavio.model.entity.headline.HeadlineProjectResult;
import com.sylavio.model.entity.headline.HeadlineTabsItem;
import com.sylavio.model.enums.McResourceDeviceTypeEnums;
import com.sylavio.model.result.AdResult;
import com.sylavio.netapi.HeadlineApi;
import com.sylavio.netapi.http.HttpEngine;
import com.sylavio.netapi.response.ApiResponse;
import com.sylavio.util.StringUtil;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URLEncoder;

public class HeadlineApiImpl implements HeadlineApi {
    /**
     * Singleton engine shared by all methods, resolved when the instance is created.
     */
    private HttpEngine requester = HttpEngine.getInstance();

    /**
     * The URL goes to the engine unchanged, so it must already be in the form the engine accepts.
     */
    @SuppressWarnings("unchecked")
    @Override
    public ApiResponse<AdResult> getByUrl(String url) {
        ApiResponse<AdResult> response = null;
        Type type = new TypeToken<ApiResponse<AdResult>>() {}.getType();
        try {
            response = (ApiResponse<AdResult>) requester.getJsonFromUrl(url, null, type);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }


    @Override
    public ApiResponse<HeadlineItemsListEntity> getHeadlineItems(int pageNum, int deviceType, String url, int pageSize) {
        try{
            Type type = new TypeToken<ApiResponse<HeadlineItemsListEntity>>() {}.getType();
            // An empty URL short-circuits to the 502 response without contacting the server.
            if(StringUtil.isEmpty(url)) return new ApiResponse<HeadlineItemsListEntity>(502, "连接服务器失败");

            // Strip the absolute API prefix and fill in the URL template placeholders
            url = url.replaceFirst("^http://[^/]+/api/m/mc/v\\d+", "")
                    .replace("{deviceType}", "" + McResourceDeviceTypeEnums.android.getCode())
                    .replace("{attributeId}", "" )
                    .replace("{order}", "" )
                    .replace("{pageNum}", "" + pageNum)
                    .replace("{pageSize}", "" + pageSize);

            return (ApiResponse<HeadlineItemsListEntity>) requester.getJsonFromUrl(url, null, type);
        } catch (Exception e){
            e.printStackTrace();
        }
        // Reached only when building or fetching the URL threw.
        return new ApiResponse<HeadlineItemsListEntity>(502, "连接服务器失败");
    }

    /**
     * Unlike getHeadlineItems, the URL keeps any host prefix and {pageSize} is set to 20. A null
     * url fails on replace and is turned into the 502 response.
     */
    @Override
    public ApiResponse<HeadlineProjectResult> getHeadlineProjects(int pageNum, String  url) {
        ApiResponse<HeadlineProjectResult> response;
        try{
            Type type = new TypeToken<ApiResponse<HeadlineProjectResult>>() {}.getType();
            url = url.replace("{deviceType}", "" + McResourceDeviceTypeEnums.android.getCode())
                    .replace("{pageNum}", "" + pageNum)
                    .replace("{pageSize}", "" + 20);
            response = (ApiResponse<HeadlineProjectResult>) requester.getJsonFromUrl(url, null, type);

        } catch (Exception e){
            e.printStackTrace();
            response = new ApiResponse<HeadlineProjectResult>(502, "连接服务器失败");
        }
        return response;
    }

    /**
     * The page size is fixed at 20. Any exception from the fetch becomes the 502 response.
     */
    @Override
    public ApiResponse<HeadlineProjectDetailResult> getHeadlineProjectDetail(int projectId, int pageNum) {
        ApiResponse<HeadlineProjectDetailResult> response;
        try{
            Type type =  new TypeToken<ApiResponse<HeadlineProjectDetailResult>>(){}.getType();
            StringBuilder sb = new StringBuilder();
            // projectId 7 and pageNum 1 give "/article/group/detail-1-7-20.html".
            sb.append("/article/group/detail-").append(pageNum)
                    .append("-").append(projectId)
                    .append("-").append(20).append(".html");
            String url = sb.toString();
            response = (ApiResponse<HeadlineProjectDetailResult>) requester.getJsonFromUrl(url, null, type);
        } catch (Exception e){
            e.printStackTrace();
            response = new ApiResponse<HeadlineProjectDetailResult>(502, "连接服务器失败");
        }
        return response;
    }

    /**
     * The int parameter named type takes the usual variable name, hence type_ for the Gson type.
     * deviceType 1, type 2, page 3 and key "a b" give "/article/search-1-2-3.html?searchKey=a+b",
     * because URLEncoder turns a space into '+'. A null key throws inside the try and yields 502.
     */
    @Override
    public ApiResponse<HeadlineItemsListEntity> searchHeadlines(int deviceType, int type, int page, String key) {
        ApiResponse<HeadlineItemsListEntity> response;
        try{
            Type type_ = new TypeToken<ApiResponse<HeadlineItemsListEntity>>() {}.getType();

            StringBuffer sb = new StringBuffer("/article/search-");
            sb.append(deviceType).append("-").append(type).append("-")
                    .append(page).append(".html?searchKey=").append(URLEncoder.encode(key, "UTF-8"));
            response = (ApiResponse<HeadlineItemsListEntity>) requester.getJsonFromUrl(sb.toString(), null, type_);
        } catch (Exception e){
            e.printStackTrace();
            response = new ApiResponse<HeadlineItemsListEntity>(502, "连接服务器失败");
        }
        return response;
    }

    /**
     * A negative id is left out of the path, while 0 counts as present. (-1,-1) gives
     * "/article/types/sub-_cache.html", (-1,4) gives "sub--4_cache.html", (2,-1) gives
     * "sub-2_cache.html" and (2,4) gives "sub-2-4_cache.html", so a double dash marks a missing
     * typeId.
     */
    @Override
    public ApiResponse<HeadlineTabsItem> getHeadlineTabs(int typeId, int subId) {
        ApiResponse<HeadlineTabsItem> response;
        try{
            Type type = new TypeToken<ApiResponse<HeadlineTabsItem>>() {}.getType();
            String url  = null;
            if(typeId<0){
                if(subId<0){
                    url = String.format("/article/types/sub-_cache.html");
                }else{
                    url = String.format("/article/types/sub--%d_cache.html", subId);
                }
            }else{
                if(subId<0){
                    url = String.format("/article/types/sub-%d_cache.html", typeId);
                }else{
                    url = String.format("/article/types/sub-%d-%d_cache.html", typeId, subId);
                }
            }

            response = (ApiResponse<HeadlineTabsItem>) requester.getJsonFromUrl(url, null, type);
        } catch (Exception e){
            e.printStackTrace();
            response = new ApiResponse<HeadlineTabsItem>(502, "连接服务器失败");
        }
        return response;
    }
}
