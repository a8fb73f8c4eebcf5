/*
 * Serializable summary of one work room: id, text fields, creation time, counters held as long, a
 * ResourceStatModel and an icon URL. WorkRoomListResult and WorkRoomMainPageResult list these.
 */
package com.sylavio.model.entity.workshop;

import com.sylavio.model.entity.ResourceStatModel;

import java.io.Serializable;

public class WorkRoomSimpleItems implements Serializable {

	private static final long	serialVersionUID	= -5738951355743508637L;
	public long					id;
	public String				brief;
	public String				name;
	public long					creatTime;
	// 下载
	public long					dlCounts;
	// 拉人
	public long					memberCounts;

	// 精华
	public long					resourcesCounts;

	public ResourceStatModel	statDl;

	public String				iconUrl;

}
