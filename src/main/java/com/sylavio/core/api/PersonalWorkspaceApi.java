/*
 * Declares one paged work-list query by user and resource type, reporting through ApiCallback2.
 */
package com.sylavio.core.api;

import com.sylavio.model.entity.personalworkspace.PersonalBaseWorkListResult;

public interface PersonalWorkspaceApi {
    void getWorkList(long userId, int resourceType, int pageNo, int pageSize,ApiCallback2<PersonalBaseWorkListResult> callback);
}
