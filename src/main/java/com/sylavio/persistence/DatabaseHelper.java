/*
 * Owns the app's SQLite database through a single ORMLite helper obtained with getInstance, and
 * the stores use it to fetch their DAOs. onCreate creates every entity table that is missing.
 * onUpgrade reuses onCreate, but when coming from a version below 2 it first drops the two message
 * list tables and zeroes their sync timestamps. getDao memoizes DAOs in a map guarded by the
 * instance lock, while getDaoUncached goes straight to the base class each time.
 */
package com.sylavio.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.sylavio.model.persistence.BaseResources;
import com.sylavio.model.persistence.MessageCenterList;
import com.sylavio.model.persistence.MessageOfficialList;
import com.sylavio.model.persistence.MessagePrivateList;
import com.sylavio.model.persistence.MessageReplyList;
import com.sylavio.model.persistence.MessageSystemList;
import com.sylavio.model.persistence.MessageTieList;
import com.sylavio.model.persistence.MessageUpdateTimeCounts;
import com.sylavio.model.persistence.ReadResources;
import com.sylavio.model.persistence.TBReview;
import com.sylavio.model.persistence.VideoDownLoadItem;
import com.sylavio.model.persistence.VideoPlayRecord;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Singleton SQLite helper for "sylavio.db" at schema version 2, with a per-helper DAO cache.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	/**
	 * Set only by onUpgrade, to the version it upgraded from. It stays 0 in a process where the
	 * database was created fresh or was already current.
	 */
	public static int oldVersion = 0;

	private static DatabaseHelper instance = null;

	private Context context;
	private Map<String, Dao> daoCache = new HashMap<String, Dao>();

	public DatabaseHelper(Context applicationContext) {
		// The base helper receives the application context. Raising the version 2 here makes
		// onUpgrade run for databases stored at a lower version.
		super(applicationContext.getApplicationContext(), "sylavio.db", null, 2);
		this.context = applicationContext;
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		// createTableIfNotExists lets onUpgrade call this method again without failing on tables
		// that already exist.
		try {
			//基础资源表
			TableUtils.createTableIfNotExists(connectionSource, BaseResources.class);

			//官方资源阅读表
			TableUtils.createTableIfNotExists(connectionSource, ReadResources.class);

			//下载相关数据表
			TableUtils.createTableIfNotExists(connectionSource, VideoDownLoadItem.class);
			//官方消息内容表
			TableUtils.createTableIfNotExists(connectionSource, MessageOfficialList.class);
			TableUtils.createTableIfNotExists(connectionSource, MessageTieList.class);
			//视频播放记录表
			TableUtils.createTableIfNotExists(connectionSource, VideoPlayRecord.class);
			TableUtils.createTableIfNotExists(connectionSource, MessageCenterList.class);
			TableUtils.createTableIfNotExists(connectionSource, MessagePrivateList.class);
			TableUtils.createTableIfNotExists(connectionSource, MessageReplyList.class);
			TableUtils.createTableIfNotExists(connectionSource, MessageSystemList.class);
			TableUtils.createTableIfNotExists(connectionSource, MessageUpdateTimeCounts.class);
			TableUtils.createTableIfNotExists(connectionSource, TBReview.class);

		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		DatabaseHelper.oldVersion = oldVersion;
		if (oldVersion < 2) {
			try {
				SharedPreferences sharedPreferences = context.getSharedPreferences("message.xml", 0);
				// Both sync timestamps in message.xml go back to 0 together with the drop of the
				// two message tables below; each edit is applied on its own.
				sharedPreferences.edit().putLong("syncTieTime", 0).apply();
				sharedPreferences.edit().putLong("syncTime", 0).apply();
				// With ignoreErrors set to true, a table that is missing does not throw.
				TableUtils.dropTable(connectionSource, MessageOfficialList.class, true);
				TableUtils.dropTable(connectionSource, MessageTieList.class, true);
			} catch (Exception ignore) {
				ignore.printStackTrace();
			}
		}
		// Runs on every upgrade, recreating the dropped tables and adding any entity table that is
		// not there yet.
		onCreate(database, connectionSource);
	}

	public synchronized static DatabaseHelper getInstance(Context applicationContext) {
		// Normalizing to the application context means the long-lived singleton does not keep a
		// shorter-lived context alive.
		applicationContext = applicationContext.getApplicationContext();
		if (instance == null) {
			synchronized (DatabaseHelper.class) {
				if (instance == null) {
					instance = new DatabaseHelper(applicationContext);
				}
			}
		}

		return instance;
	}

	@Override
	@SuppressWarnings("unchecked")
	public synchronized Dao getDao(Class clazz) throws SQLException {
		// The cache key is the simple class name. The first call for a name goes to the base class
		// and stores the result, and later calls return the stored DAO.
		String daoName = clazz.getSimpleName();
		Dao dao = null;
		if (daoCache.containsKey(daoName)) {
			dao = daoCache.get(daoName);
		}
		if (dao == null) {
			dao = super.getDao(clazz);
			daoCache.put(daoName, dao);
		}
		return dao;
	}

	@SuppressWarnings("unchecked")
	public synchronized Dao getDaoUncached(Class clazz) throws SQLException {
		// Bypasses daoCache entirely, so nothing is read from the map or stored in it.
		return super.getDao(clazz);
	}

	@Override
	public void close() {
		super.close();
		for (String key : daoCache.keySet()) {
			@SuppressWarnings("rawtypes")
			Dao dao = daoCache.get(key);
		}
	}
}
