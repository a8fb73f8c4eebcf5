/*
 * Serializable detail record for one studio: text and image fields, int counters, a
 * ResourceStatModel, creation and update times, its WorkshopAttribute list, and the current user's
 * memberType. WorkshopInfoResult wraps one instance in its studio field.
 */
package com.sylavio.model.entity.workshop;

import com.sylavio.model.entity.ResourceStatModel;

import java.io.Serializable;
import java.util.List;

public class WorkshopInfo implements Serializable {

	private static final long	serialVersionUID	= -6374899476723208871L;
	// 工作室id
	public long					id;
	public String				name;
	public String				brief;
	public String				iconUrl;
	public String 				borderImage;
	public String				description;
	public int					memberCounts;
	public int					resourcesCounts;
	// 拉人
	public int					member;
	// 关注
	public int					subscribe;
	// 下载
	public int					dlCounts;
	// 粉丝
	public int					fansCounts;
	// 公告
	public int					noticeCounts;

	public ResourceStatModel	statDl;
	public long					createTime;
	public long					updatedTime;
	public List<WorkshopAttribute>	studioAttrs;
	//当前用户的身份
	public int					memberType;
}
