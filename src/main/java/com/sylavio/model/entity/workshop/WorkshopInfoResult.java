/*
 * Serializable wrapper holding a single WorkshopInfo in its studio field.
 */
package com.sylavio.model.entity.workshop;

import java.io.Serializable;

public class WorkshopInfoResult implements Serializable {
	
	private static final long	serialVersionUID	= -586967296759570728L;
	public WorkshopInfo	studio;
}
