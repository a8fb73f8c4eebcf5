/*
 * Installed-game states, each an int code with a display label; getName(int) maps codes 0 to 3
 * back to their labels.
 */
package com.sylavio.model.enums;

public enum InstallGameTypeEnums {

	unInstalled(0, "没有装过任何游戏"), internationalGame(1, "国际版"), ChinaGame(2, "中国版"), coexistGame(
			3, "共存");

	private String	name;
	private int		code;

	InstallGameTypeEnums(int code, String name) {
		this.name = name;
		this.code = code;
	}

	/**
	 * Linear scan over values(); any code outside 0 to 3 returns null.
	 */
	public static String getName(int code) {
		for (InstallGameTypeEnums c : InstallGameTypeEnums.values()) {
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
