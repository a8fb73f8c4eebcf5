package com.sylavio.persistence;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.sylavio.model.persistence.MessageTieList;

import java.sql.SQLException;
import java.util.List;

/**
 * Store for Tie messages. Paging needs the three-argument constructor; the one-argument form
 * leaves pageSize at 0.
 */
public class TieMessageStore {
	private Context context;
	private Dao<MessageTieList, Integer> dao;

	public TieMessageStore(Context context) {
		this.context = context;
		try {
			this.dao = DatabaseHelper.getInstance(context).getDao(MessageTieList.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private int pageSize;
	private boolean ascending;

	public TieMessageStore(Context context, int pageSize, boolean ascending) {
		this.context = context;
		this.pageSize = pageSize;
		this.ascending = ascending;
		try {
			this.dao = DatabaseHelper.getInstance(context).getDaoUncached(MessageTieList.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean save(MessageTieList tie) {
		boolean ret = false;
		if (tie != null) {
			try {
				int i = 0;
				// A null id means a new row, which always starts unread (state 1).
				if (tie.id == null) {
					tie.state = 1; //未读
					i = dao.create(tie);
				} else {
					i = dao.update(tie);
				}
				// True only when exactly one row was affected.
				ret = i == 1;
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	private long lastSendDate;

	public List<MessageTieList> loadPage(boolean reset, long userid) {
		List<MessageTieList> items = null;
		try {
			if (reset) {
				lastSendDate = 0;
			}
			QueryBuilder pageBuilder = dao.queryBuilder().orderBy("sendDate", ascending).limit(Long.valueOf(pageSize));
			// Same keyset paging as the official store: after a page ending at sendDate 1000, only
			// rows with sendDate < 1000 are read.
			if (lastSendDate > 0) {
				items = pageBuilder.where().eq("nativeUserId", userid).and().lt("sendDate", lastSendDate).query();
			} else {
				items = pageBuilder.where().eq("nativeUserId", userid).query();
			}
			// An empty page leaves the cursor unchanged.
			if (items != null && items.size() > 0) {
				lastSendDate = items.get(items.size() - 1).sendDate;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return items;
	}

	//是否有未读
	public boolean hasUnread(long userId) {
		boolean result = false;
		try {
			//state大于0为未读
			List<MessageTieList> messages = dao.queryBuilder().where().eq("nativeUserId", userId).and().gt("state", 0).query();
			if (messages != null && messages.size() > 0) {
				result = true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

	//获取未读消息数
	public int countUnread(long userId){
		int result = 0;
		try {
			// Counts unread rows by loading them all.
			List<MessageTieList> list = dao.queryBuilder().where().eq("nativeUserId", userId).and().gt("state", 0).query();
			if (list != null) {
				result = list.size();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}
}
