/*
 * Stores and lists TBReview rows through an ORMLite Dao taken from the shared DatabaseHelper. save
 * decides between update and create by looking the id up first, and failures are printed rather
 * than thrown.
 */
package com.sylavio.persistence;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.sylavio.model.persistence.TBReview;

import java.sql.SQLException;
import java.util.List;

public class ReviewDao {
	private Context context;
	private Dao<TBReview, Long> dao;
	
	public ReviewDao(Context context)
	{
		this.context = context;
		try {
			// If getDao throws, the error is only printed and dao stays null.
			dao = DatabaseHelper.getInstance(context).getDao(TBReview.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Updates the review if it is already stored (keeping its database time), otherwise creates it.
	 */
	public boolean save(TBReview t)
	{
		if (t == null) return false;
		try {
		  TBReview stored = dao.queryForId(t.getId());
		  if (stored!=null)
		  {
		    // The stored row's time replaces whatever the caller set on t, so an update keeps the
		    // time of the first save.
		    t.setDatabaseTime(stored.getDatabaseTime());
		    dao.update(t);
		  }
	      else
		  {
			  t.setDatabaseTime(System.currentTimeMillis());
			  dao.create(t);
		  }
		  
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public List<TBReview> findAll()
	{
		List<TBReview> files = null;
		try {
			// Rows come back in no set order, or null (not an empty list) when the query throws.
			files = dao.queryBuilder().query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return files;
	}
}
