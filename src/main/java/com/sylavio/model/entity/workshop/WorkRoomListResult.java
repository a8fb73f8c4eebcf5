/*
 * Serializable wrapper holding a list of WorkRoomSimpleItems, with a fixed serialVersionUID.
 */
package com.sylavio.model.entity.workshop;

import java.io.Serializable;
import java.util.List;

public class WorkRoomListResult implements Serializable {

	private static final long		serialVersionUID	= -3738951015743108637L;
	public List<WorkRoomSimpleItems>	items;

}
