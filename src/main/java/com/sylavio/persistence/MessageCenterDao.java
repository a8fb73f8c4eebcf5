/*
 * Persists MessageCenterList rows through an ORMLite DAO from the shared DatabaseHelper and reads
 * them scoped to the owning native user. save creates or updates depending on whether the id is
 * still null. countByUserId and queryPage use the same user filter, so the count is the total that
 * queryPage pages through. The find methods return only the first match. SQL errors are printed
 * and become false, zero or null results.
 */
package com.sylavio.persistence;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.sylavio.model.persistence.MessageCenterList;

import java.sql.SQLException;
import java.util.List;

public class MessageCenterDao {

	private Context context;

	private Dao<MessageCenterList, Integer> dao;

	public MessageCenterDao(Context context) {
		this.context = context;
		try {
			dao = DatabaseHelper.getInstance(context).getDao(
					MessageCenterList.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean save(MessageCenterList data) {
		boolean result = false;
		if (data != null) {
			try {
				// A null id marks a row not yet inserted, and create lets the database assign it.
				// The result is true whenever no SQLException occurs, whatever the affected row
				// count.
				if (data.id == null) {
					// create
					dao.create(data);
				} else {
					// update
					dao.update(data);
				}
				result = true;
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public long countByUserId(long userId) {
		long count = 0;
		try {
			// Counts one native user's rows; for example, 25 rows at 10 per page span 3 pages of
			// queryPage.
			count = dao.queryBuilder().where().eq("nativeUserId", userId)
					.countOf();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * Rows newest sendDate first. For example, offset 20 and count 10 return rows 21 to 30.
	 */
	public List<MessageCenterList> queryPage(long nativeUserid, long offset,
			long count) {
		List<MessageCenterList> list = null;
		try {
			list = dao.queryBuilder().offset(offset)
					.limit(count).orderBy("sendDate", false).where()
					.eq("nativeUserId", nativeUserid).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	public boolean deleteById(int id) {
		try {
			// Returns true even when no row had that id, because the deleted count is ignored.
			dao.deleteById(id);

		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public MessageCenterList findByUserAndId(long nativeUserId, long userId) {

		MessageCenterList data = null;
		try {
			List<MessageCenterList> list = dao.queryBuilder().where()
					.eq("userId", userId).and()
					.eq("nativeUserId", nativeUserId).query();
			// No order is set, so when several rows match, the first one the database returns is
			// used.
			if (list != null && list.size() > 0) {
				data = list.get(0);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return data;
	}

	public MessageCenterList findByType(long nativeUserid, int type) {

		MessageCenterList data = null;
		try {
			// Null when no row of that type exists for the user; otherwise the first match, in
			// database order.
			List<MessageCenterList> list = dao.queryBuilder().where()
					.eq("type", type).and().eq("nativeUserId", nativeUserid)
					.query();
			if (list != null && list.size() > 0) {
				data = list.get(0);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return data;
	}
}
