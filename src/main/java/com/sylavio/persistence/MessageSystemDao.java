/*
 * Persists MessageSystemList rows and reads them by user, newest sendDate first, or by message id.
 * save creates a row when the id is null and updates it otherwise, and delete works by id. SQL
 * errors are printed and reported as false or null.
 */
package com.sylavio.persistence;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.sylavio.model.persistence.MessageSystemList;

import java.sql.SQLException;
import java.util.List;

public class MessageSystemDao {

	private Context context;

	private Dao<MessageSystemList, Integer> dao;

	public MessageSystemDao(Context context) {
		this.context = context;
		try {
			dao = DatabaseHelper.getInstance(context).getDao(
					MessageSystemList.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean save(MessageSystemList data) {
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

	public List<MessageSystemList> queryByUserId(long userId) {
		List<MessageSystemList> list = null;
		try {
			list = dao.queryBuilder().orderBy("sendDate", false).where()
					.eq("userId", userId).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	public boolean deleteById(int id) {
		try {
			// True even if no row had the id; only an SQLException yields false.
			dao.deleteById(id);
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public MessageSystemList findByMessageId(int messageId) {
		// Negative message ids return null at once.
		if (messageId < 0)
			return null;

		MessageSystemList data = null;
		try {
			List<MessageSystemList> list = dao.queryBuilder().where()
					.eq("messageId", messageId).query();
			// No order is set, so among several matches the first one the database returns is
			// used.
			if (list != null && list.size() > 0) {
				data = list.get(0);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return data;
	}
}
