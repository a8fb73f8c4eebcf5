/*
 * Serializable wrapper whose only field is a list of WorkRoomMemebers entries.
 */
package com.sylavio.model.entity.workshop;

import java.io.Serializable;
import java.util.List;

public class WorkRoomMemebersResult implements Serializable {

	public List<WorkRoomMemebers>	items;

}
