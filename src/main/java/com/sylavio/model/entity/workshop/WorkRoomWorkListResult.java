/*
 * Serializable wrapper holding a list of PersonalWorksSummary items; its explicit serialVersionUID
 * fixes the class's stream version.
 */
package com.sylavio.model.entity.workshop;

import com.sylavio.model.entity.personalworkspace.PersonalWorksSummary;

import java.io.Serializable;
import java.util.List;

public class WorkRoomWorkListResult implements Serializable {

	private static final long				serialVersionUID	= -3738952015743148637L;
	public List<PersonalWorksSummary>	items;

}
