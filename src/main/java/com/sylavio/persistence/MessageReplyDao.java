/*
 * Persists MessageReplyList rows and reads them by user and sub-type, all at once, by page, or as
 * a count. The page and count methods come in pairs with identical filters: queryPage with
 * countByUserAndSubType, and queryPageBySubTypes with countBySubTypes. save creates a row when the
 * id is null and updates it otherwise. Errors are printed and become false, zero or null.
 */
package com.sylavio.persistence;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.sylavio.model.persistence.MessageReplyList;

import java.sql.SQLException;
import java.util.List;

public class MessageReplyDao {

	private Context context;

	private Dao<MessageReplyList, Integer> dao;

	public MessageReplyDao(Context context) {
		this.context = context;
		try {
			dao = DatabaseHelper.getInstance(context).getDao(
					MessageReplyList.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean save(MessageReplyList data) {
		boolean result = false;
		if (data != null) {
			try {
				if (data.id == null) {
					// create
					dao.create(data);
				} else {
					// update
					dao.update(data);
				}
				// True whenever no SQLException is thrown, whatever the row count.
				result = true;
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public List<MessageReplyList> queryByUserAndSubType(long userId, int subtype) {
		List<MessageReplyList> list = null;
		try {
			list = dao.queryBuilder().orderBy("sendDate", false).where()
					.eq("userId", userId).and().eq("subType", subtype).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * For example, offset 20 and count 10 return rows 21 to 30, newest first.
	 */
	public List<MessageReplyList> queryPage(long userId, int subtype,
			long offset, long count) {
		List<MessageReplyList> list = null;
		try {
			// The offset and limit apply after filtering and ordering, so each call yields one
			// page of the user's rows.
			list = dao.queryBuilder().offset(offset)
					.limit(count).orderBy("sendDate", false).where()
					.eq("userId", userId).and().eq("subType", subtype).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * offset and count play the same roles as in queryPage.
	 */
	public List<MessageReplyList> queryPageBySubTypes(long userId, int subtype1,
			int subtype2, long offset, long count) {
		List<MessageReplyList> list = null;
		try {
			list = dao.queryBuilder().offset(offset)
					.limit(count).orderBy("sendDate", false).where()
					.eq("subType", subtype2).or().eq("subType",subtype1).and()
					.eq("userId", userId).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	public boolean deleteById(int id) {
		try {
			// True even when no row had the id; only an SQLException gives false.
			dao.deleteById(id);

		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public MessageReplyList findByMessageId(int messageId) {
		// Negative message ids return null without a query.
		if (messageId < 0)
			return null;

		MessageReplyList data = null;
		try {
			List<MessageReplyList> list = dao.queryBuilder().where()
					.eq("messageId", messageId).query();
			if (list != null && list.size() > 0) {
				data = list.get(0);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return data;
	}

	public long countByUserAndSubType(long userId, int subType) {
		long count = 0;
		try {
			// Uses the same filter as queryPage, so the result is the total that queryPage pages
			// over.
			count = dao.queryBuilder().where().eq("userId", userId).and()
					.eq("subType", subType).countOf();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return count;
	}
	public long countBySubTypes(long userId, int subType1, int subType2) {
		long count = 0;
		try {
			// Same grouping as queryPageBySubTypes: either sub-type, limited to one user.
			count = dao.queryBuilder().where().eq("subType", subType2).or()
					.eq("subType", subType1).and().eq("userId", userId)
					.countOf();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return count;
	}
}
