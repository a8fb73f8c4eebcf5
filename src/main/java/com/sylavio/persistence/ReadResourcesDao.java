/*
 * Records ReadResources entries through an ORMLite DAO from the shared DatabaseHelper. Entries are
 * inserted or upserted, listed by type with the newest createTime first, joined into a
 * semicolon-delimited name string, and purged once older than 30 days. joinNamesByType builds on
 * queryByType. deleteExpired assumes createTime is in milliseconds since the epoch, like
 * System.currentTimeMillis. SQL errors are printed and become false, null or an empty string.
 */
package com.sylavio.persistence;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;
import com.sylavio.model.persistence.ReadResources;

import java.sql.SQLException;
import java.util.List;

public class ReadResourcesDao {

    private Context context;

    private Dao<ReadResources, Integer> dao;

    public ReadResourcesDao(Context context) {
        this.context = context;
        try {
            dao = DatabaseHelper.getInstance(context).getDao(ReadResources.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean insertIfNotExists(ReadResources data) {
        boolean result = false;
        try {
            // createIfNotExists checks for the entity's id and inserts only when it is absent; the
            // result is true even when nothing was inserted.
            dao.createIfNotExists(data);
            result = true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean save(ReadResources data) {
        boolean result = false;
        try {
            // Looks up the id first to choose between update and create, an upsert in two
            // statements.
            if (dao.idExists(data.getId())) {
                // update
                dao.update(data);
            } else {
                // create
                dao.create(data);
            }
            result = true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    public List<ReadResources> queryByType(int type) {
        List<ReadResources> list = null;
        try {
            list = dao.queryBuilder().orderBy("createTime", false).where()
                    .eq("type", type).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    public String joinNamesByType(int type) {
        // Empty when the query fails; any successful query yields at least ";".
        String result = "";
        try {
            List<ReadResources> datas = queryByType(type);
            if (datas != null) {
                StringBuffer sb = new StringBuffer();
                // Every name ends up enclosed by separators: names a and b give ";a;b;", and no
                // rows give ";".
                sb.append(";");
                for (ReadResources data : datas) {
                	sb.append(data.getName() + ";");
                }
                result = sb.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    public void deleteExpired() {
		try {
			DeleteBuilder<ReadResources, Integer> deleteBulder = dao
					.deleteBuilder();
			Where<ReadResources, Integer> where = deleteBulder.where();
			// entries older than 30 days
			where.lt("createTime", System.currentTimeMillis()
					- 3600l * 24 * 1000 * 30);

			deleteBulder.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

}
