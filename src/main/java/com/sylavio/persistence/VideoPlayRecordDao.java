/*
 * Keeps VideoPlayRecord rows through an ORMLite Dao from DatabaseHelper. Every method first checks
 * that dao was created, and otherwise does nothing or returns null.
 */
package com.sylavio.persistence;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.sylavio.model.persistence.VideoPlayRecord;

import java.sql.SQLException;
import java.util.List;

public class VideoPlayRecordDao {
	Context context;
	Dao<VideoPlayRecord,Long> dao;
	
	public VideoPlayRecordDao(Context context)
	{
		this.context = context;
		try {
			dao = DatabaseHelper.getInstance(context).getDao(VideoPlayRecord.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public List<VideoPlayRecord> findAll()
	{
		try {
			if (dao!=null){
				QueryBuilder<VideoPlayRecord, Long> qb = dao.queryBuilder();
				// false orders by viewTime descending, so the most recent view comes first.
				qb.orderBy("viewTime", false);
			    return dao.query(qb.prepare());
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public void clear() {
		// Deletes row by row from the findAll result. A failing delete is skipped so the remaining
		// rows are still attempted.
		List<VideoPlayRecord> records = this.findAll();
		if (records!=null && !records.isEmpty() && dao!=null){
			for (VideoPlayRecord re : records){
				try {
					dao.delete(re);
				}catch(Exception e){}
			}
		}
	}
	
	public void save(VideoPlayRecord item) {
		if (dao!=null){
  		  try {
			// createOrUpdate inserts or updates by id, and errors are swallowed without output.
			dao.createOrUpdate(item);
  		  } catch(Exception e) {}
		}
	}

}
