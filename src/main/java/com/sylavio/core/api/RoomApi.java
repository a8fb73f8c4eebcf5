/*
 * An empty interface that declares no methods and extends nothing.
 */
package com.sylavio.core.api;

public interface RoomApi {
}
