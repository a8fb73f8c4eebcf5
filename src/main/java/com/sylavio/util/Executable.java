/*
 * A callback that takes any number of untyped arguments; each implementer interprets them.
 */
package com.sylavio.util;

public interface Executable {
	public void execute(Object... args);
}
