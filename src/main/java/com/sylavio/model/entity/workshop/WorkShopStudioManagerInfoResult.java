/*
 * Serializable wrapper whose only field is a list of WorkShopStudioManagerInfo entries.
 */
package com.sylavio.model.entity.workshop;

import java.io.Serializable;
import java.util.List;

public class WorkShopStudioManagerInfoResult implements Serializable {

	public List<WorkShopStudioManagerInfo>	items;

}
