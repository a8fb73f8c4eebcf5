package com.dallevex.sylavio.activity.community;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.dallevex.sylavio.MyApplication;
import com.sylavio.util.DateUtil;

import java.util.ArrayList;
import java.util.Iterator;

public class ForumRecordStore {
	private static ForumRecordStore instance = new ForumRecordStore();
	private ArrayList<ForumRecord> records = new ArrayList<ForumRecord>();

	public static ForumRecordStore getInstance() {
		return instance;
	}

	private void loadRecords() {
		records.clear();
		SharedPreferences pref =MyApplication.getInstance().getSharedPreferences("ForumRecord",
				Context.MODE_PRIVATE);
		String str = pref.getString("ForumIdList", "");
		String[] split = str.split(",");
		if (split != null && split.length > 0) {
			for (String s : split) {
				try {
					long id = Long.valueOf(s);
					ForumRecord record = new ForumRecord();
					record.forumId = id;
					record.updateTime = pref.getLong("UpdateTime_" + id, 0);
					record.dailyTieCounts = pref.getInt("DailyTieCounts" + id,
							0);
					records.add(record);
				} catch (NumberFormatException e) {
				}
			}
		}
	}

	private void saveRecords() {
		SharedPreferences pref =MyApplication.getInstance().getSharedPreferences("ForumRecord",
				Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.clear();
		if (records != null && records.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for (ForumRecord record : records) {
				sb.append(record.forumId + ",");
				editor.putLong("UpdateTime_" + record.forumId,
						record.updateTime);
				editor.putInt("DailyTieCounts" + record.forumId,
						record.dailyTieCounts);
			}
			editor.putString("ForumIdList", sb.toString());
		}
		editor.commit();
	}

	public int getPendingCount(long forumId, long dt, int updatedTieCounts) {
		if (records == null || records.size() == 0) {
			loadRecords();
		}
		if (records != null && records.size() > 0) {
			for (ForumRecord record : records) {
				if (record.forumId == forumId
						&& DateUtil
								.isSameDay(dt, record.updateTime)) {
					int count = updatedTieCounts - record.dailyTieCounts;
					return count > 0 ? count : 0;
				}
			}
			return updatedTieCounts > 0 ? updatedTieCounts : 0;
		} else {
			return updatedTieCounts > 0 ? updatedTieCounts : 0;
		}
	}

	public void updateRecord(long forumId, long updateTime, int dailyTieCounts) {
		if (records == null) {
			records = new ArrayList<ForumRecord>();
		}
		ForumRecord r = null;
		for (ForumRecord record : records) {
			if (record.forumId == forumId) {
				record.updateTime = updateTime;
				record.dailyTieCounts = dailyTieCounts;
				r = record;
				break;
			}
		}
		if (r == null) {
			r = new ForumRecord();
			r.forumId = forumId;
			r.updateTime = updateTime;
			r.dailyTieCounts = dailyTieCounts;
			records.add(r);
		}
		saveRecords();
	}

	public class ForumRecord {
		private long forumId;
		private long updateTime;
		private int dailyTieCounts;
	}
}
