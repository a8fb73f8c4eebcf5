/*
 * Declares one paged load of a user's works, keyed by a long userId.
 */
package com.sylavio.core.api;

import com.sylavio.model.entity.personalworkspace.PersonalWorksListResult;

public interface PersonalWorkApi {
    void loadWorksPage(long userId, int lastId, int replyId, int page, ApiResultListener<PersonalWorksListResult> resultListener);
}
