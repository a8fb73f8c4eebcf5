/*
 * Declares one paged works query for mid; unlike PersonalWorksApi, the header map comes last and
 * paging takes pageSize, start and pageStart together.
 */
package com.sylavio.netapi;

import com.sylavio.model.entity.personalworkspace.PersonalWorksListResult;
import com.sylavio.netapi.response.ApiResponse;

import java.util.Map;

/**
 * 作品相关接口
 */
public interface PersonalWorksPagedApi {

    ApiResponse<PersonalWorksListResult> getPersonalWorksPage(long mid, int pageSize, int start, int pageStart, Map<String, String> headers);
}
