package com.sylavio.core.api;

/**
 * The favorite operations as ApiHolder.getGameApi() hands them out.
 */
public interface GameApi extends FavoriteApi {
}
