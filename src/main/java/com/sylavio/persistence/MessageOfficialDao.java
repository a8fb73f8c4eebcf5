/*
 * Persists MessageOfficialList rows and reads them by user, by message id, by pending state, or
 * page by page. The three-argument constructor sets up a cursor-style pager. queryNextPage keeps
 * lastSendDate from the last row it returned and asks for smaller sendDate values on the next
 * call, so calls on one instance must run in sequence. New rows get state 1, which hasPendingState
 * detects. SQL errors are printed and become false or null.
 */
package com.sylavio.persistence;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.sylavio.model.persistence.MessageOfficialList;

import java.sql.SQLException;
import java.util.List;

public class MessageOfficialDao {

	private Context context;

	private Dao<MessageOfficialList, Integer> dao;

	/**
	 * Row limit per page for queryNextPage; it stays 0 when the one-argument constructor is used.
	 */
	private int pageSize;

	private boolean descending;

	/**
	 * sendDate of the last row of the previous page; 0 means no sendDate filter is applied.
	 */
	private long lastSendDate;

	public MessageOfficialDao(Context context) {
		this.context = context;
		try {
			dao = DatabaseHelper.getInstance(context).getDao(
					MessageOfficialList.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public MessageOfficialDao(Context context, int pageSize, boolean descending) {
		this.context = context;
		this.pageSize = pageSize;
		this.descending = descending;
		try {
			dao = DatabaseHelper.getInstance(context)
					.getDaoUncached(MessageOfficialList.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean save(MessageOfficialList data) {
		boolean result = false;
		if (data != null) {
			try {
				int number = 0;
				if (data.id == null) {
					// create
					data.state = 1l;
					number = dao.create(data);
				} else {
					// update
					number = dao.update(data);
				}
				// Success means that exactly one row was created or updated.
				if (number == 1)
					result = true;
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public boolean deleteById(int id) {
		try {
			dao.deleteById(id);

		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public List<MessageOfficialList> queryByUserId(long userId) {
		List<MessageOfficialList> list = null;
		try {
			list = dao.queryBuilder().orderBy("sendDate", false).where()
					.eq("userId", userId).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	public MessageOfficialList findByMessageId(int messageId) {
		// Negative ids return null without a query.
		if (messageId < 0)
			return null;

		MessageOfficialList data = null;
		try {
			List<MessageOfficialList> list = dao.queryBuilder().where()
					.eq("messageId", messageId).query();
			if (list != null && list.size() > 0) {
				data = list.get(0);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return data;
	}
	
	public List<MessageOfficialList> queryNextPage(boolean fromStart){
		List<MessageOfficialList> list = null;
		try {
			if(fromStart){
				lastSendDate = 0;
			}
			 // The ascending flag is the negation of descending, so descending true sorts the
			 // newest sendDate first.
			 QueryBuilder<MessageOfficialList, Integer> query = dao
					.queryBuilder().orderBy("sendDate", !descending).limit((long)pageSize);
			 // Rows equal to the boundary are excluded too; after a page ending at sendDate 500,
			 // the next page contains only values below 500.
			 if(lastSendDate > 0){
				 query.where().lt( "sendDate", lastSendDate);
			 }
			 list = query.query();
			 if(list != null && list.size() > 0){
				 // The last row's date becomes the boundary for the next call; an empty page
				 // leaves the boundary unchanged.
				 lastSendDate = list.get(list.size() - 1).sendDate;
			 }
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	public boolean hasPendingState() {
		boolean hasPendingState = false;
		try {
			List<MessageOfficialList> list = dao.queryBuilder().where()
					.gt("state", 0).query();
			if (list != null && list.size() > 0) {
				hasPendingState = true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return hasPendingState;
	}
}
