package com.sylavio.core.api;

import com.sylavio.model.entity.ArticalSubTypeItems;
import com.sylavio.netapi.response.ApiResponse;

public interface ArticleApi {

    /**
     * The help page comes back as an ApiResponse wrapping a raw String, not a parsed entity.
     */
    public void loadHelpConfig(final ApiResultListener<ApiResponse<String>> listener);

    public void loadSubTypeItems(String typeId, final ApiResultListener<ArticalSubTypeItems> listener);

    public void loadArticleContent(String path, final ApiResultListener<String> listener);
}
