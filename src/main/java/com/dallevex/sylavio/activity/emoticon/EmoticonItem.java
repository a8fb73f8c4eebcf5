package com.dallevex.sylavio.activity.emoticon;

/**
 * One grid cell. A blank filler cell has resId 0 and a null code.
 */
public class EmoticonItem {
	public int resId;
	public String resName;
	public String code;
}
