/*
 * Serializable bulletin tied to a studio and a user by id, with creation time, title, raw content,
 * a parsedContent form and an int topest.
 */
package com.sylavio.model.entity.workshop;

import java.io.Serializable;

public class WorkshopBulletin implements Serializable {

	private static final long	serialVersionUID	= -5162151966795782809L;
	public long					id;
	public long					studioId;
	public long					userId;
	public long					createTime;
	public String				title;
	public String				content;
	public String				parsedContent;
	public int					topest;

}
