package com.sylavio.persistence;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.sylavio.model.persistence.MessageOfficialList;

import java.sql.SQLException;
import java.util.List;

/**
 * Store for official messages. Only the three-argument constructor sets the paging fields; the
 * one-argument form leaves pageSize at 0.
 */
public class OfficialMessageStore {
	private Context context;
	private Dao<MessageOfficialList, Integer> dao;

	public OfficialMessageStore(Context context) {
		this.context = context;
		try {
			this.dao = DatabaseHelper.getInstance(context).getDao(MessageOfficialList.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private int pageSize;
	private boolean ascending;

	public OfficialMessageStore(Context context, int pageSize, boolean ascending) {
		this.context = context;
		this.pageSize = pageSize;
		this.ascending = ascending;
		try {
			this.dao = DatabaseHelper.getInstance(context).getDaoUncached(MessageOfficialList.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean save(MessageOfficialList messageofficial) {
		boolean ret = false;
		if (messageofficial != null) {
			try {
				int i = 0;
				// A null id means a new row, which always starts unread (state 1).
				if (messageofficial.id == null) {
					messageofficial.state = 1; //未读
					i = dao.create(messageofficial);
				} else {
					i = dao.update(messageofficial);
				}
				// Succeeds only when exactly one row was created or updated.
				ret = i == 1;
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Returns false when the delete throws.
	 */
	public boolean deleteMessage(int id) {
		try {
			dao.deleteById(id);
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public List<MessageOfficialList> getMessagesByUser(long userId) {
		List<MessageOfficialList> result = null;
		try {
			result = dao.queryBuilder().orderBy("sendDate", false).where().eq("userId", userId).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

	public MessageOfficialList getMessageById(int id) {
		MessageOfficialList ret = null;
		// A negative id returns null without querying.
		if (id < 0)
			return ret;
		try {
			// Matches on the messageId column, not the primary key; the first match wins.
			List<MessageOfficialList> bs = dao.queryBuilder().where().eq("messageId", id).query();
			if (bs != null && bs.size() > 0) {
				ret = bs.get(0);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Paging cursor: the sendDate of the last row returned; 0 means start from the first page.
	 */
	private long lastSendDate;

	public List<MessageOfficialList> loadPage(boolean reset, long userid) {
		List<MessageOfficialList> items = null;
		try {
			if (reset) {
				lastSendDate = 0;
			}
			QueryBuilder pageBuilder = dao.queryBuilder().orderBy("sendDate", ascending).limit(Long.valueOf(pageSize));
			// Keyset paging: if the last page ended at sendDate 1000, the next query keeps only
			// rows with sendDate < 1000, which is the next page when sorting newest first.
			if (lastSendDate > 0) {
				items = pageBuilder.where().eq("nativeUserId", userid).and().lt("sendDate", lastSendDate).query();
			} else {
				items = pageBuilder.where().eq("nativeUserId", userid).query();
			}
			// The cursor moves only when a page has rows, so an empty page leaves it where it was.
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
		if (dao != null) {
			try {
				//state大于0为未读
				List<MessageOfficialList> messages = dao.queryBuilder().where().eq("nativeUserId", userId).and().gt("state", 0).query();
				if (messages != null && messages.size() > 0) {
					result = true;
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	//获取未读消息数
	public int countUnread(long userId){
		int result = 0;
		try {
			// Loads every unread row and counts them in memory.
			List<MessageOfficialList> list = dao.queryBuilder().where().eq("nativeUserId", userId).and().gt("state", 0).query();
			if (list != null) {
				result = list.size();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

}
