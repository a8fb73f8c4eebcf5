/*
 * Serializable pairing of a UserInfo with an int memberType code, collected by
 * WorkRoomMemebersResult.
 */
package com.sylavio.model.entity.workshop;

import com.sylavio.model.entity.loginentity.UserInfo;

import java.io.Serializable;

public class WorkRoomMemebers implements Serializable {

	public UserInfo		user;
	public int			memberType;
}
