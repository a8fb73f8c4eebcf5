/*
 * Pairs a key string (title) with a display label (name); the constructor takes the key first, and
 * getTitle maps a label back to its key.
 */
package com.sylavio.model.enums;

public enum McResourceHeadlineUmengEnums {

	head("head", "攻略"), video("video", "视频"), strategy("strategy", "攻略"), live("live",
			"直播"), project("project", "专题"), cartoon("cartoon", "漫画"), information(
					"information", "资讯");

	private String	name;
	private String	title;

	McResourceHeadlineUmengEnums(String title, String name) {
		this.name = name;
		this.title = title;
	}

	/**
	 * Returns the first equals match; head and strategy share one label, so that label always
	 * yields head. Unknown labels, null included, give null.
	 */
	public static String getTitle(String name) {
		for (McResourceHeadlineUmengEnums c : McResourceHeadlineUmengEnums.values()) {
			if (c.getName().equals(name)) {
				return c.getTitle();
			}
		}
		return null;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

}
