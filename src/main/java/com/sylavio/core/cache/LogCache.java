/*
 * Buffers keyed log text in memory and appends it to one .txt file per key under mctools/log/ on
 * external storage, only for the "dev2" channel. append adds each value with a timestamp to the
 * key's pending text. flush writes every pending key in append mode and then clears the buffer.
 * setContext must come first: without it, channel stays null, channel.equals throws, and the
 * exception is caught and printed.
 */
package com.sylavio.core.cache;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;

import com.sylavio.core.channel.AppPrefs;
import com.sylavio.util.DateUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class LogCache {
	private static LogCache instance = null;

	public static LogCache getInstance() {
		if (null == instance) {
			instance = new LogCache();
		}
		return instance;
	}

	private Context context;

	public void setContext(Context c) {
		this.context = c;
	}

	private String channel = null;
	private HashMap<String, String> entries = new LinkedHashMap<>();
	private String targetChannel = "dev2";
	private  String logDir = null;

	public void append(String key, String value) {
		try {
			if (channel == null && context != null) {
				channel = AppPrefs.getChannel(context);
			}

			if (channel.equals(targetChannel) && value != null && key != null) {
				String old = entries.get(key);
				if (old == null) {
					old = "";
				}
				// Each value gets a CRLF before it and " time :" plus the current time after it,
				// so repeated appends to one key build up in call order.
				old += "\r\n" + value + " time :" + DateUtil.slashDateTime.format(new Date());
				entries.put(key, old);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("SdCardPath")
	public void flush() {

		try {
			if (channel == null && context != null) {
				channel = AppPrefs.getChannel(context);
			}

			if (logDir == null) {
				logDir = new File(Environment.getExternalStorageDirectory(), "mctools/log/").getAbsolutePath() + File.separator;
			}
			boolean canWrite = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

			// For a non-dev2 channel or unmounted storage it returns before clear, so the buffered
			// entries stay in memory.
			if (!channel.equals(targetChannel) || !canWrite) {
				return;
			}

			if (entries.size() > 0) {
				for (String key : entries.keySet()) {
					String value = entries.get(key);
					String filePath = logDir + key + ".txt";
					File file = new File(logDir);
					if (!file.exists()) {
						file.mkdirs();
					}

					if (value != null) {
						FileOutputStream out = new FileOutputStream(filePath, true);
						try {
							out.write(value.getBytes());
						} finally {
							out.close();
						}
					}

				}
			}
			entries.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
