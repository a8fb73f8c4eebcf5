/*
 * Persists VideoDownLoadItem rows through an ORMLite Dao from the shared DatabaseHelper, with
 * lookups by url or vid, a newest-first listing and deletion by id. SQL failures are printed and
 * turned into false or null results.
 */
package com.sylavio.persistence;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.sylavio.model.persistence.VideoDownLoadItem;

import java.sql.SQLException;
import java.util.List;

public class VideoDownLoadItemDao {
	private Context context;
	private Dao<VideoDownLoadItem, Integer> dao;
	
	public VideoDownLoadItemDao(Context context)
	{
		this.context = context;
		try {
			dao = DatabaseHelper.getInstance(context).getDao(VideoDownLoadItem.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Creates the item when it has no id yet, otherwise updates it.
	 */
	public boolean save(VideoDownLoadItem item)
	{
		if (item!=null)
		{
			try {
				// A null id marks an item not yet stored. Both branches stamp updateTime with the
				// current epoch milliseconds before writing.
				if (item.getId()==null) {
					item.setUpdateTime(System.currentTimeMillis());
					dao.create(item);
				} else {
					item.setUpdateTime(System.currentTimeMillis());
					dao.update(item);
				}
				return true;
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	public List<VideoDownLoadItem> findAll()
	{
		List<VideoDownLoadItem> files = null;
		try {
			// The false flag sorts by createTime descending, so the newest item comes first.
			files = dao.queryBuilder().orderBy("createTime", false).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return files;
	}
	
	public boolean deleteById(int id) {
		try {
			// The returned row count is ignored, so an id with no row still counts as success.
			dao.deleteById(id);
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		// True unless the delete throws.
		return true;
	}
	
	public VideoDownLoadItem findByUrl(String url)
	{
		VideoDownLoadItem item = null;
		if (url==null || url.isEmpty()) return null;
		try {
			List<VideoDownLoadItem> list = null;
			// Only the first match is returned when several rows share the url. No match, a null
			// or empty url, or an SQL error all give null.
			list = dao.queryBuilder().where().eq("url", url).query();
			if (list!=null && list.size()>0) return list.get(0);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return item;
	}
	public VideoDownLoadItem findByVid(String vid)
	{
		VideoDownLoadItem item = null;
		if (vid==null || vid.isEmpty()) return null;
		try {
			List<VideoDownLoadItem> list = null;
			list = dao.queryBuilder().where().eq("vid", vid).query();
			if (list!=null && list.size()>0) return list.get(0);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return item;
	}
	
}
