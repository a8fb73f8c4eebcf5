/*
 * Headline categories with codes 1, 2, 67 and 70, each carrying a display name.
 */
package com.sylavio.model.enums;

public enum McResourceHeadlineTypeEnums {
	
	ArticleProject(1, "文章专辑"),
	BoxType(2,"盒子头条"),
	VideoType(67,"精彩视频"),
	GameType(70,"游戏攻略");
	
	private String	name;
	private int		code;

	McResourceHeadlineTypeEnums(int code, String name) {
		this.name = name;
		this.code = code;
	}
	
	/**
	 * Scans values() for the code; 67 yields VideoType's name, and an unlisted code such as 3
	 * yields null.
	 */
	public static String getName(int code) {
		for (McResourceHeadlineTypeEnums c : McResourceHeadlineTypeEnums.values()) {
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
