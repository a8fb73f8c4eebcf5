/*
 * Object kinds with the codes 2 and 100, which are not contiguous, each paired with a display
 * name.
 */
package com.sylavio.model.enums;

public enum McResourceBaseObjectTypeEnums {

	artical(2, "文章"), resource(100, "资源");

	private String	name;
	private int		code;

	McResourceBaseObjectTypeEnums(int code, String name) {
		this.name = name;
		this.code = code;
	}

	/**
	 * Linear search over values(); a code such as 1 matches nothing and yields null.
	 */
	public static String getName(int code) {
		for (McResourceBaseObjectTypeEnums c : McResourceBaseObjectTypeEnums.values()) {
			if (c.getCode() == code) {
				return c.name;
			}
		}
		return null;
	}

	public String getName() {
		return name;
	}

	public int getCode() {
		return code;
	}
}
