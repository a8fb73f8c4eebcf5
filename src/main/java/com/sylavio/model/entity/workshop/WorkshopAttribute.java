/*
 * Serializable attribute entry that points to its parent through parentId and carries a name,
 * match code, icon and display path; WorkshopInfo keeps a list of them.
 */
package com.sylavio.model.entity.workshop;

import java.io.Serializable;

public class WorkshopAttribute implements Serializable {

	private static final long	serialVersionUID	= -6408300283558209291L;
	// 子项id
	public int					attributeId;
	// 父id
	public int					parentId;
	// title
	public String				attributeName;
	// 匹配码
	public String				attributeCode;
	// 图标地址
	public String				attributeIcon;
	// 显示路径
	public String				attributePath;

}
