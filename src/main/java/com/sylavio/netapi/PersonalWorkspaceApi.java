/*
 * Declares one paged lookup of a user's works, filtered by resourceType, returned as
 * PersonalBaseWorkListResult inside ApiResponse.
 */
package com.sylavio.netapi;

import com.sylavio.model.entity.personalworkspace.PersonalBaseWorkListResult;
import com.sylavio.netapi.response.ApiResponse;

import java.util.Map;

public interface PersonalWorkspaceApi {

    ApiResponse<PersonalBaseWorkListResult> fetchPersonalWorks(Map<String, String> extraParams,long uid,int pageNo,int pageSize,int resourceType);
}
