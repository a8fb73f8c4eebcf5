/*
 * Stores BaseResources rows through an ORMLite DAO obtained from the shared DatabaseHelper. Saving
 * stamps the row with the current time, then updates a row with the same id or creates one.
 * queryByTypeAndAccount filters by account and type and returns the newest stamp first. SQL errors
 * are printed and swallowed, so callers get null or nothing instead of an exception.
 */
package com.sylavio.persistence;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.sylavio.model.persistence.BaseResources;

import java.sql.SQLException;
import java.util.List;

public class BaseResourcesDao {

	private Context context;
	private Dao<BaseResources, Long> dao;

	public BaseResourcesDao(Context context) {
		this.context = context;
		try {
			// If the DAO cannot be obtained, the field stays null, and save and
			// queryByTypeAndAccount then do nothing.
			dao = DatabaseHelper.getInstance(context).getDao(
					BaseResources.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	public void save(BaseResources data){
		try {
			if(dao!=null){
				// The stamp is set before the branch so that both update and create persist it;
				// queryByTypeAndAccount sorts on it, newest first.
				data.setDatabaseTime(System.currentTimeMillis());
				BaseResources cached = findById(data.getId());
				if(cached != null){
					//已存在则更新
					//新数据没有用户ID时保留已存的用户ID
					if(data.getUserId() <= 0 && cached.getUserId() > 0){
						data.setUserId(cached.getUserId());
					}
					dao.update(data);
				}else{
					dao.create(data);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void deleteAll(List<BaseResources> deleteList) {
		try {
			if (deleteList != null) {
				dao.delete(deleteList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public List<BaseResources> queryByTypeAndAccount(int contentType,
			long account) {
		try {
			if (dao != null) {
				QueryBuilder<BaseResources, Long> builder = dao.queryBuilder();
				Where<BaseResources, Long> where = builder.where();
				where.eq("miniAccount", String.valueOf(account)).and()
						.eq("baseTypeId", contentType);
				builder.orderBy("databaseTime", false);
				return dao.query(builder.prepare());
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Null when the DAO is missing or the query fails; an empty list means no row matched.
		return null;
	}

	public BaseResources findById(long id) {
		BaseResources result = null;
		try {
			result = dao.queryForId(id);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}
}
