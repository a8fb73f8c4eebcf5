/*
 * Headline bar layouts with codes 1 to 5, each paired with a descriptive name.
 */
package com.sylavio.model.enums;

public enum McResourceHeadlineBarTypeEnums {

	Banner(1, "带有Banner的列表"), Artical(2, "列表类型"), Web(3, "网页"), Project(4, "专题"), Comic(5,
			"漫画");

	private String	name;
	private int		code;

	McResourceHeadlineBarTypeEnums(int code, String name) {
		this.name = name;
		this.code = code;
	}

	/**
	 * Linear lookup over values() from code to name; any code outside 1 to 5 returns null.
	 */
	public static String getName(int code) {
		for (McResourceHeadlineBarTypeEnums c : McResourceHeadlineBarTypeEnums.values()) {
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
