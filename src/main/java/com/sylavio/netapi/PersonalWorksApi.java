/*
 * Declares two personal-works lookups returning PersonalWorksListResult, each taking a header map
 * first.
 */
package com.sylavio.netapi;

import com.sylavio.model.entity.personalworkspace.PersonalWorksListResult;
import com.sylavio.netapi.response.ApiResponse;

import java.util.Map;

/**
 * 个人中心作品相关 Api.
 */
public interface PersonalWorksApi {
    ApiResponse<PersonalWorksListResult> getPersonalWorks(Map<String, String> headers, int start, int length, int code);

    /**
     * Pages by page and pageSize for a userId rather than by start and length.
     */
    ApiResponse<PersonalWorksListResult> getPersonalWorksByUser(Map<String, String> headers, long userId, int page, int pageSize, int type);

}
