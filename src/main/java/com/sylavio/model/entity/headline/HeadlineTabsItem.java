/*
 * Holds a public list of TabItem entries; TabItem is non-static, so each instance needs an
 * enclosing HeadlineTabsItem.
 */
package com.sylavio.model.entity.headline;

import java.io.Serializable;
import java.util.List;

public class HeadlineTabsItem implements Serializable{
	public List<TabItem> items;
	
	public class TabItem implements Serializable {
		public int id;
		public String name;
		public String code;
		public String iconUrl;
		public int parentId;
	}
}
