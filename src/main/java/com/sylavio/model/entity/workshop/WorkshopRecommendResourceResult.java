/*
 * Serializable wrapper holding ResourceGroupEntity groups, each a timestamped list of items.
 */
package com.sylavio.model.entity.workshop;

import java.io.Serializable;
import java.util.List;

public class WorkshopRecommendResourceResult implements Serializable {
	
	
	public List<ResourceGroupEntity> items;
	
}
