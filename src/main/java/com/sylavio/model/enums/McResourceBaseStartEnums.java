/*
 * Five resource stat kinds with codes 1 to 5, each with a display label; getName(int) looks up a
 * code.
 */
package com.sylavio.model.enums;

public enum McResourceBaseStartEnums {

	pv(1, "人气"), light(2, "点赞"), dl(3, "下载"), down(4, "踩"), store(5, "收藏");

	/** 成员变量 */
	private String	name;
	private int		code;

	/** 构造方法 */
	McResourceBaseStartEnums(int code, String name) {
		this.name = name;
		this.code = code;
	}

	/**
	 * Scans values() in declaration order; returns null when no constant carries the code, e.g. 0
	 * or 6.
	 */
	public static String getName(int code) {
		for (McResourceBaseStartEnums c : McResourceBaseStartEnums.values()) {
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
