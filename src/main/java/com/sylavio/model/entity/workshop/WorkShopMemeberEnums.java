/*
 * Member roles, each pairing an int code with a display name.
 */
package com.sylavio.model.entity.workshop;

public enum WorkShopMemeberEnums {

	chief(1, "室长"), secondChief(2, "副室长"), nomal(100, "普通成员");

	private String	name;
	private int		code;

	WorkShopMemeberEnums(int code, String name) {
		this.name = name;
		this.code = code;
	}

	/**
	 * Scans values() for a matching code, e.g. 100 yields nomal's name; unmatched codes return
	 * null.
	 */
	public static String getName(int code) {
		for (WorkShopMemeberEnums c : WorkShopMemeberEnums.values()) {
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
