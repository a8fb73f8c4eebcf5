/*
 * Declares the calls for fetching help configuration, a configuration value by path string and
 * article sub-types by type id, each returning its payload wrapped in an ApiResponse. It also
 * holds two constant lists of path fragments.
 */
package com.sylavio.netapi;

import com.sylavio.model.entity.ArticalSubTypeItems;
import com.sylavio.netapi.response.ApiResponse;

public interface ConfigApi {
    /**
     * Path fragments, several of which contain \d+ in regular-expression syntax for a numeric
     * segment; three entries also appear in cachePaths.
     */
    String[] cacheExemptPaths = {
            "/selbezo-config/",
            "/ads/",
            "/user/loginedInfo",
            "/mctypes/",
            "/resGroup/",
            "/\\d+/getMcResRecommendByTime",
            "/\\d+/getMcResSortedByCondition",
            "/mcattrs/",
            "/peserver/",
            "/container/module/",
            "/articleGroup/",
            "/\\d+/getMcResRecommendByEditor",
            "/\\d+/getMcResRecommendByEditor",
            "/\\d+/getMcResRecommendByEditorV2",
            "/getMcRes4Pay",
            "/getMcExtPkgList",
            "/common/customerService/faq",
            "/base/global/globalConfigInfo.html",
    };

    /**
     * Mostly slash-delimited fragments and \d+ patterns, plus one bare entry, userLight, that has
     * no leading slash.
     */
    String[] cachePaths = {
            "/\\d+/getMcResRecommendByTime",
            "/\\d+/getMcResSortedByCondition",
            "/search-",
            "/resGroup/",
            "/resources/",
            "/contribute/",
            "/userDl/",
            "/userStore/",
            "/collect/",
            "/perw/",
            "userLight"
    };

    ApiResponse<String> getHelpConfig();

    ApiResponse<String> getConfigByKey(String path);

    ApiResponse<ArticalSubTypeItems> getArticleSubTypes(String typeId);
}
