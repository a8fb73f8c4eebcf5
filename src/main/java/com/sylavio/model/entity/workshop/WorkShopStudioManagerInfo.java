/*
 * Serializable record holding an int managerType, an int remain and a managerName string.
 */
package com.sylavio.model.entity.workshop;

import java.io.Serializable;

public class WorkShopStudioManagerInfo implements Serializable {

	public int		managerType;
	public int		remain;
	public String	managerName;
}
