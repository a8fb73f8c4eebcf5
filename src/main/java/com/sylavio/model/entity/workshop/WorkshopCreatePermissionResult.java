/*
 * Serializable result holding an int canCreate value and a desc string.
 */
package com.sylavio.model.entity.workshop;

import java.io.Serializable;

public class WorkshopCreatePermissionResult implements Serializable{
	public int canCreate;
	public String desc;
}
