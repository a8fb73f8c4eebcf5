/*
 * Serializable payload with three lists: hotResources and latestResources hold
 * PersonalWorksSummary items, and hotStudio holds WorkRoomSimpleItems.
 */
package com.sylavio.model.entity.workshop;

import com.sylavio.model.entity.personalworkspace.PersonalWorksSummary;

import java.io.Serializable;
import java.util.List;

public class WorkRoomMainPageResult implements Serializable {

	private static final long					serialVersionUID	= -4738951015743108647L;
	public List<PersonalWorksSummary>			hotResources;
	public List<PersonalWorksSummary>			latestResources;
	public List<WorkRoomSimpleItems>			hotStudio;

}
