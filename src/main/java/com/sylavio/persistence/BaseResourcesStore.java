/*
 * Wraps the ORMLite DAO for BaseResources, which it gets from the DatabaseHelper singleton. It
 * offers an upsert by id, a bulk delete, and lookups by id or by user and type. SQL errors are
 * printed and swallowed, so callers see null or no change instead of an exception.
 */
package com.sylavio.persistence;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.sylavio.model.persistence.BaseResources;

import java.sql.SQLException;
import java.util.List;

public class BaseResourcesStore {
	private Context context;
	private Dao<BaseResources, Long> dao;

	public BaseResourcesStore(Context context) {
		this.context = context;
		try {
			// If this lookup fails, dao stays null; save then does nothing and getResourcesByType
			// returns null.
			this.dao = DatabaseHelper.getInstance(context).getDao(BaseResources.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void save(BaseResources resources) {
		try {
			if (this.dao != null) {
				//重新赋值时间戳
				resources.setDatabaseTime(System.currentTimeMillis());
				//查询的原纪录
				BaseResources old = this.getById(resources.getId());
				// Example: saving a record with userId 0 over a stored record with userId 42
				// writes 42. A new userId above 0 always replaces the stored one.
				if (old != null) {
					//新记录的userId<=0而原记录的userId>0时，沿用原记录的userId
					if (resources.getUserId() <= 0 && old.getUserId() > 0) {
						resources.setUserId(old.getUserId());
					}
					this.dao.update(resources);

				} else {
					this.dao.create(resources);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void deleteAll(List<BaseResources> resources) {

		if (resources != null) {
			try {
				this.dao.delete(resources);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public List<BaseResources> getResourcesByType(int typeId, long userId) {
		try {
			if (this.dao != null) {
				QueryBuilder<BaseResources, Long> queryBuilder = this.dao.queryBuilder();
				// userId is compared as a string against the miniAccount column, and rows with the
				// newest databaseTime come first. A null dao or an SQL error returns null, not an
				// empty list.
				queryBuilder.where().eq("miniAccount", String.valueOf(userId)).and().eq("baseTypeId", typeId);
				queryBuilder.orderBy("databaseTime", false);
				return this.dao.query(queryBuilder.prepare());
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return null;
	}

	public BaseResources getById(long id) {
		BaseResources ret = null;
		try {
			ret = this.dao.queryForId(id);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}
}
