package com.sylavio.core.api;

/**
 * The comment operations as ApiHolder.getFriendApi() hands them out.
 */
public interface FriendApi extends CommentApi {
}
