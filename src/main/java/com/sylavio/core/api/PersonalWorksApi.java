/*
 * Declares two work loaders with the same result type: loadWorks takes an int userId, and
 * loadWorksByUser takes a long userId plus a page.
 */
package com.sylavio.core.api;

import com.sylavio.model.entity.personalworkspace.PersonalWorksListResult;

public interface PersonalWorksApi {

    void loadWorks(int userId, int lastId, int replyId, ApiResultListener<PersonalWorksListResult> resultListener);

    void loadWorksByUser(long userId, int page, int replyId, int lastId, ApiResultListener<PersonalWorksListResult> resultListener);
}
