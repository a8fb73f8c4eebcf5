/*
 * Persists MessageUpdateTimeCounts rows, keyed per user and type, through a DAO from the
 * DatabaseHelper singleton. save chooses create or update by whether id is set, and the getters
 * query by userId alone or by userId and type, returning null on SQL errors.
 */
package com.sylavio.persistence;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.sylavio.model.persistence.MessageUpdateTimeCounts;

import java.sql.SQLException;
import java.util.List;

public class MessageUpdateTimeStore {
	private Context context;
	private Dao<MessageUpdateTimeCounts, Integer> dao;

	public MessageUpdateTimeStore(Context context) {
		this.context = context;
		try {
			this.dao = DatabaseHelper.getInstance(context).getDao(MessageUpdateTimeCounts.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//更新与存储
	public boolean save(MessageUpdateTimeCounts counts) {
		boolean ret = false;
		if (counts != null) {
			try {
				// A null id means create, and any other id updates the row with that id. The
				// method returns true only when no SQLException occurred.
				if (counts.id == null) {
					dao.create(counts);
				} else {
					dao.update(counts);
				}
				ret = true;
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	public List<MessageUpdateTimeCounts> getCountsByUser(long userId){
		List<MessageUpdateTimeCounts> result = null;
		try {
			result = dao.queryBuilder().where().eq("userId",userId).query();

		}catch (SQLException e){
			e.printStackTrace();
		}
		return result;
	}

	public MessageUpdateTimeCounts getCountsByUserAndType(long userId, long type){
		try {
			List<MessageUpdateTimeCounts> l = dao.queryBuilder().where().eq("userId", userId).and().eq("type", type).query();
			// When several rows match, only the first one returned is used; no match gives null.
			if (l != null && l.size() > 0) {
				return l.get(0);
			}
		}catch (SQLException e){
			e.printStackTrace();
		}
		return null;
	}
}
