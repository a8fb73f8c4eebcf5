/*
 * Declares one callback that hands a list of BaseResources results to an implementer.
 */
package com.dallevex.sylavio.activity.resource;

import com.sylavio.model.persistence.BaseResources;

import java.util.List;

public interface ResourceReflashListener {
	/**
	 * 刷新视图列表
	 */
    public void onReflash(List<BaseResources> result);
}
