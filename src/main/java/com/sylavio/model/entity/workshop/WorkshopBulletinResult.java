/*
 * Serializable wrapper whose only field is a list of WorkshopBulletin entries.
 */
package com.sylavio.model.entity.workshop;

import java.io.Serializable;
import java.util.List;

public class WorkshopBulletinResult implements Serializable {

	public List<WorkshopBulletin>	items;

}
