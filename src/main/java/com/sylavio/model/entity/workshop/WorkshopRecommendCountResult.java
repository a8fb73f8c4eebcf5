/*
 * Serializable result whose only field is an int counts value.
 */
package com.sylavio.model.entity.workshop;

import java.io.Serializable;

public class WorkshopRecommendCountResult implements Serializable {
	
	
	public int counts;
}
