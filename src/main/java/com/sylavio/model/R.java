package com.sylavio.model;

/**
 * 一像素处理
 *
 */

public final class R {
	public static final class drawable{
		public final static int one_pixel = 2130838072;	
	}
}
