/*
 * Parent category ids (754, 340, 586, 361, 739, 817, 844), each paired with a display name;
 * getName(int) looks up an id.
 */
package com.sylavio.model.enums;

public enum McResourceParentTypeEnums {

	Map(754, "地图"), Texture(340, "材质"), TextureClarity(586, "材质清晰度"), Script(361, "插件"), Seed(
			739, "地图种子"), SeedLandscape(817, "种子地貌"), SeedFeatures(844, "种子特色");

	private String	name;
	private int		code;

	McResourceParentTypeEnums(int code, String name) {
		this.name = name;
		this.code = code;
	}

	/**
	 * Exact code match in declaration order; a code such as 1 matches nothing and returns null.
	 */
	public static String getName(int code) {
		for (McResourceParentTypeEnums c : McResourceParentTypeEnums.values()) {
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
