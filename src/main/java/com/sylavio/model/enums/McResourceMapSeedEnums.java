/*
 * Holds each seed kind twice: coded constants pair an Integer code with a key, and Text constants
 * pair the same key with a display label and leave code null.
 */
package com.sylavio.model.enums;

public enum McResourceMapSeedEnums {

	old(0, "old"), 
	infinit(1, "infinite"), 
	flat(2, "flat"),
	oldText("old", "有限"), 
	infinitText("infinite", "无限"), 
	flatText("flat", "平面");

	private String	name;
	private String  nameText;
	public String getNameText() {
		return nameText;
	}

	public void setNameText(String nameText) {
		this.nameText = nameText;
	}

	private Integer	code;

	McResourceMapSeedEnums(int code, String name) {
		this.name = name;
		this.code = code;
	}
	
	McResourceMapSeedEnums(String name, String nameText) {
		this.name = name;
		this.nameText = nameText;
	}
  


	public static String getName(int code) {
		for (McResourceMapSeedEnums c : McResourceMapSeedEnums.values()) {
			// The null check skips Text constants, whose null code would fail to unbox.
			if (c.getCode() != null && c.getCode() == code) {
				return c.name;
			}
		}
		return null;
	}

	public static String getNameText(String name) {
		for (McResourceMapSeedEnums c : McResourceMapSeedEnums.values()) {
			// Only Text constants match, so "flat" yields flatText's label.
			if (c.getCode() == null && c.getName().equals(name)) {
				return c.nameText;
			}
		}
		return null;
	}
	
	public static int getCode(String name) {
		for (McResourceMapSeedEnums c : McResourceMapSeedEnums.values()) {
			// Suffix match on coded keys, e.g. "at" gives 2; no match returns 1.
			if (c.getCode() != null && c.getName().endsWith(name)) {
				return c.code;
			}
		}
		return 1;
		
	}
  
	public String getName() {
		return name;
	}

	public Integer getCode() {
		return code;
	}
}
