/*
 * Serializable group pairing a timestamp string with a PersonalWorksSummary list;
 * WorkshopRecommendResourceResult holds these groups.
 */
package com.sylavio.model.entity.workshop;

import com.sylavio.model.entity.personalworkspace.PersonalWorksSummary;

import java.io.Serializable;
import java.util.List;

public class ResourceGroupEntity implements Serializable {

	public String									timestamp;
	public List<PersonalWorksSummary>				dataItems;

}
