/*
 * Persists TBReview rows and lists them all. save keeps the first insertion time: an existing
 * row's databaseTime is copied onto the new data before updating, while a new row is stamped with
 * the current time.
 */
package com.sylavio.persistence;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.sylavio.model.persistence.TBReview;

import java.sql.SQLException;
import java.util.List;

public class TBReviewDao {

	private Context context;

	private Dao<TBReview, Long> dao;

	public TBReviewDao(Context context) {
		this.context = context;
		try {
			dao = DatabaseHelper.getInstance(context).getDao(TBReview.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean save(TBReview data) {
		boolean result = false;
		if (data != null) {
			try {
				// A null data is skipped and returns false; an SQLException also gives false.
				TBReview old = dao.queryForId(data.getId());
				if (old != null) {
					data.setDatabaseTime(old.getDatabaseTime());
					dao.update(data);
				} else {
					data.setDatabaseTime(System.currentTimeMillis());
					dao.create(data);
				}
				result = true;
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public List<TBReview> queryAll() {
		List<TBReview> list = null;
		try {
			// No filter or order is set, so every row comes back in database order; the result is
			// null on error.
			list = dao.queryBuilder().query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}
}
