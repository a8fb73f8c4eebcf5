package com.sylavio.core.api;

/**
 * The config operations as ApiHolder.getAccountApi() hands them out; loadSubTypes fetches the help
 * center configuration.
 */
public interface AccountApi extends ArticleApi {
}
