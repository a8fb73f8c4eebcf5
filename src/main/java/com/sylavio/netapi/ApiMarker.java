/*
 * An empty marker interface that declares no methods or constants.
 */
package com.sylavio.netapi;

public interface ApiMarker {
}
