package com.sylavio.core.api;

/**
 * The config operations as ApiHolder.getAccountApi() hands them out.
 */
public interface AccountApi extends ArticleApi {
}
