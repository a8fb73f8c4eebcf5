/*
 * Routes a tapped headline entry to the right screen and keeps a record of which titles have been
 * opened. openHeadline checks four cases in order. A non-blank redirect URL goes to the link
 * handler. A project-type entry with a group id opens the project detail screen. A set video flag
 * opens the video screen, and anything else opens the article web page. Read titles are saved
 * through the DAO and also appended to an in-memory string of semicolon-terminated names; isRead
 * searches that string, so opening a title again does not store it again.
 */
package com.dallevex.sylavio.activity.headlines;

import android.content.Context;
import android.content.Intent;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.activity.video.VideoDetailActivity;
import com.dallevex.sylavio.activity.web.WebDirectionsActivity;
import com.sylavio.app.util.CommonUtils;
import com.sylavio.model.entity.headline.HeadlineEntity;
import com.sylavio.model.enums.McResourceHeadlineTypeEnums;
import com.sylavio.model.persistence.ReadResources;
import com.sylavio.persistence.ReadResourcesDao;
import com.sylavio.util.AnalyticsUtil;
import com.sylavio.util.StringUtil;

/**
 * 
 * Description:
 * 攻略的点击事件封装。项目详情的点击事件超链接点击事件等都在这个类当中
 */
public class HeadlineHandler {

	/**
	 * One shared instance, so the read-title cache and the lazily created DAO are shared by every
	 * caller of getInstance.
	 */
	public static HeadlineHandler instance = new HeadlineHandler();
	private ReadResourcesDao dao;
	/**
	 * Read titles joined into one string; isRead relies on every name being followed by ';'.
	 */
	private String readList;

    public static final int HEADLINE_SEARCH = 10086;
	
	public static HeadlineHandler getInstance() {
		return instance;

	}
	/**
	 * Loads the cache from the database on first use and again whenever it is empty; otherwise it
	 * returns the in-memory string without a database call.
	 */
	public String getReadList() {
		if (dao == null)
			dao = new ReadResourcesDao(MyApplication.getContext());
		if (StringUtil.isEmpty(readList)) {
			readList = dao.joinNamesByType(ReadResources.ResourceReadType.script.getCode());
		}
		return readList;
	}
	public void setReadList(String readList) {
		// Appends rather than replaces: with cache "A;" and input "B" the result is "A;B;", the
		// format isRead searches.
		this.readList = this.readList + readList + ";";
	}
	  /**
	 * @param title 已经浏览的帖子的某个字段
	 * 保存已经浏览过的文章的的字段
	 */
	public void saveReadStatus(String title) {
	        // Created on demand here too, because this can run before getReadList has ever been
	        // called.
	        if (dao == null) {
	            dao = new ReadResourcesDao(MyApplication.getContext());
	        }
	        ReadResources readStatus = new ReadResources();
	        readStatus.setName(title);
	        readStatus.setCreateTime(System.currentTimeMillis());
	        readStatus.setType(ReadResources.ResourceReadType.script.getCode());
	        dao.save(readStatus);
	        // Keeps the in-memory cache in step with the stored row, so the next isRead finds this
	        // title without reloading.
	        setReadList(title);
	    }
	
	/**
	 * 主要是攻略和新闻的详情，当用户点击某个详情是，跳转的详情相对应的容器
	 */
	public void openHeadline(Context context, HeadlineEntity entity) {
		String entityTitle = entity.getTitle();
		// A redirect URL wins over every other field, and a whitespace-only URL counts as absent;
		// this branch records no read status.
		if (entity.getRedirectUrl() != null && !"".equals(entity.getRedirectUrl().trim())) {
			toOpenUrl(context, entity.getRedirectUrl());
		}
		// 项目
		else if (entity.getBaseType() == McResourceHeadlineTypeEnums.ArticleProject.getCode() && entity.getGroupId() != null) {
			toProjectDetail(context, entityTitle, entity.getGroupId());
		}
		// 视频
		else if (entity.getVideoFlag() != 0) {
			String title = entity.getTitle();
			if (!isRead(title)){
				saveReadStatus(title);
			}
			VideoDetailActivity.start(context, entity.getId());
		}
		// 文章 ,资讯、攻略
		else {
			String title = entity.getTitle();
			if (!isRead(title)){
				saveReadStatus(title);
			}
			toArticleDetail(context, entity.getId(), entity.getTitle(), entity.getCoverImage(), entity.getTypeId(),
					CommonUtils.toCodeString(entity.getTypeId()));
		}
	}

	private void toOpenUrl(Context context, String targetUrl) {
		CommonUtils.handleLink(context, targetUrl);
	}

	private boolean isRead(String title) {
		// The leading ';' lets the first name match and forces whole-name matches: with cache
		// "A;AB;", the title "B" searches for ";B;" and is not found, while "AB" is.
		return (";" + getReadList()).indexOf(";" + title + ";") != -1;
	}

	/**
	 * Also records read status, so callers outside openHeadline get the same marking.
	 */
	public void toProjectDetail(Context context, String title,int projectGroupId) {
        if (!isRead(title)){
            saveReadStatus(title);
        }
		Intent intent = new Intent(context, HeadlinesProjectDetailActivity.class);
		// FLAG_ACTIVITY_NEW_TASK lets the start succeed when the context passed in is not an
		// Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("title", title);
		intent.putExtra("articleGroupId",projectGroupId);
		context.startActivity(intent);
	}

	public void toArticleDetail(Context context, int objectId, String title, String image, int type, String extra_favorite_type) {
	    // In the openHeadline article branch the title was already saved, so this check finds it and
	    // nothing is saved twice.
	    if (!isRead(title)){
            saveReadStatus(title);
        }
		Intent intent = new Intent(context, WebDirectionsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("url", WebDirectionsActivity.getArticleUrl(objectId));
		intent.putExtra("objectId", String.valueOf(objectId));
		intent.putExtra("title", title);
		intent.putExtra("image", image);
		intent.putExtra("extra_favorite_type", extra_favorite_type);
		// Only type 115 sends false here; every other type id sends true.
		intent.putExtra("news", type != 115);
		context.startActivity(intent);
		AnalyticsUtil.logEvent(context, "news_detail_click", null);
	}

	

}
