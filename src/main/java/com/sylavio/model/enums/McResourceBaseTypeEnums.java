/*
 * Resource types with sparse codes (1, 2, 4, 6, 7, 8, 9, 11, 77), each paired with a display name.
 */
package com.sylavio.model.enums;

public enum McResourceBaseTypeEnums {

	Map(1, "地图"), Skin(2, "皮肤"), Texture(4, "材质"), Script(6, "Mod"), Addon(77, "Add-Ons"), Server(
			7, "PE服务器"), Seed(8, "地图种子"), Sound(9, "音效"), ExpandPackage(11, "拓展包");

	private String	name;
	private int		code;

	McResourceBaseTypeEnums(int code, String name) {
		this.name = name;
		this.code = code;
	}

	/**
	 * Scans every constant; codes not listed, such as 3, 5 or 10, return null, while 77 returns
	 * Addon's name.
	 */
	public static String getName(int code) {
		for (McResourceBaseTypeEnums c : McResourceBaseTypeEnums.values()) {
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
