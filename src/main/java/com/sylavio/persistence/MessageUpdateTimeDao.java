/*
 * Persists MessageUpdateTimeCounts rows and reads them by user, or by user and message type. save
 * creates a row when the id is null and updates it otherwise. SQL errors are printed and reported
 * as false or null.
 */
package com.sylavio.persistence;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.sylavio.model.persistence.MessageUpdateTimeCounts;

import java.sql.SQLException;
import java.util.List;

public class MessageUpdateTimeDao {

	private Context context;

	private Dao<MessageUpdateTimeCounts, Integer> dao;

	public MessageUpdateTimeDao(Context context) {
		this.context = context;
		try {
			dao = DatabaseHelper.getInstance(context).getDao(
					MessageUpdateTimeCounts.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean save(MessageUpdateTimeCounts data) {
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
				// True whenever no SQLException is thrown.
				result = true;
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public List<MessageUpdateTimeCounts> queryByUserId(long userId) {
		List<MessageUpdateTimeCounts> list = null;
		try {
			// No order is set, so rows come back in database order; the result is null on error.
			list = dao.queryBuilder().where().eq("userId", userId).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	public MessageUpdateTimeCounts findByUserAndType(long userId,
			long messageType) {
		MessageUpdateTimeCounts data = null;
		try {
			List<MessageUpdateTimeCounts> list = dao.queryBuilder().where()
					.eq("userId", userId).and().eq("type", messageType).query();
			if (list != null && list.size() > 0) {
				data = list.get(0);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return data;
	}
}
