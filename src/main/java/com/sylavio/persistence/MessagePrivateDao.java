/*
 * Persists MessagePrivateList rows and lists the messages between one user and the current native
 * user, oldest sendDate first. save creates a row when the id is null and updates it otherwise.
 * Errors are printed and reported as false or null.
 */
package com.sylavio.persistence;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.sylavio.model.persistence.MessagePrivateList;

import java.sql.SQLException;
import java.util.List;

public class MessagePrivateDao {

	private Context context;

	private Dao<MessagePrivateList, Integer> dao;

	public MessagePrivateDao(Context context) {
		this.context = context;
		try {
			dao = DatabaseHelper.getInstance(context).getDao(
					MessagePrivateList.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean save(MessagePrivateList data) {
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
				// True whenever no SQLException is thrown; the affected row count is not checked.
				result = true;
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public List<MessagePrivateList> queryByUser(long userId, long currentUserId) {
		List<MessagePrivateList> list = null;
		try {
			// Ascending order, unlike the other message lists here, so the earliest message comes
			// first.
			list = dao
					.queryBuilder()
					.orderBy("sendDate", true)
					.where()
					.eq("userId", userId).and()
					.eq("nativeUserId", currentUserId).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	public boolean deleteById(int id) {
		try {
			// Returns true even if no row had the id.
			dao.deleteById(id);

		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
