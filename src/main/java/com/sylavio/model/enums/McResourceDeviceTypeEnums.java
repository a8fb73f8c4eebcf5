/*
 * Device platforms with codes 1, 2, 4, 9 and 100, each mapped to a display label.
 */
package com.sylavio.model.enums;

public enum McResourceDeviceTypeEnums {

	android(1, "安卓"), iphone(2, "苹果"), pc(4, "PC"), pe(9, "PE通用"), all(100, "全平台");

	private String	name;
	private int		code;

	McResourceDeviceTypeEnums(int code, String name) {
		this.name = name;
		this.code = code;
	}

	/**
	 * Returns the label for an exact code match; any other code, such as 3, gives null.
	 */
	public static String getName(int code) {
		for (McResourceDeviceTypeEnums c : McResourceDeviceTypeEnums.values()) {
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
