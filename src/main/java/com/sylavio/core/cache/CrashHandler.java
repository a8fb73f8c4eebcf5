/*
 * Installs itself as the process-wide default uncaught-exception handler, but only when the stored
 * channel is "dev2". On a crash it first puts the app version and the readable Build fields into
 * deviceInfo. It then shows a toast from a new looper thread and writes that info plus the stack
 * trace to a timestamped file under mctools/log/ on external storage. Finally it sleeps three
 * seconds and kills the process. init must run with a Context before any crash, since the context
 * it stores is used for package info and the toast.
 */
package com.sylavio.core.cache;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.sylavio.core.channel.AppPrefs;
import com.sylavio.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private Map<String, String> deviceInfo = new HashMap<>();
	private static CrashHandler instance = null;
	private Thread.UncaughtExceptionHandler previousHandler;
	private Context context;
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

	private CrashHandler() {
	}

	/**
	 * Creates the instance lazily on the first call and returns that same object afterwards.
	 */
	public static CrashHandler getInstance() {
		if (null == instance) {
			instance = new CrashHandler();
		}
		return instance;
	}

	private String channel = null;

	public void init(Context context) {
		this.context = context;
		channel = AppPrefs.getChannel(context);

		// Only the dev2 channel replaces the default handler. Any other channel, including a null
		// one, leaves the existing default in place.
		if (channel != null && channel.equals("dev2")) {
			// Keeps the prior handler so that crashes this class declines can be passed on.
			this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		LogUtil.i("CrashHandler", "come into uncaughtException");

		// handleException returns false only for a null throwable. In that case the crash goes to
		// the previous handler if there is one; every other path falls through to killing the
		// process.
		if (!handleException(e) && previousHandler != null) {
			previousHandler.uncaughtException(t, e);
		} else {
			try {
				// The pause gives the toast thread time to display before the process is killed.
				Thread.sleep(3000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(1);
		}
	}

	private boolean handleException(Throwable e) {
		if (e == null) {
			return false;
		}
		collectDeviceInfo(context);
		new Thread() {
			@Override
			public void run() {
				// A new thread has no Looper and Toast needs one, so the thread prepares a Looper,
				// and loop() keeps it alive while the toast shows.
				Looper.prepare();
				Toast.makeText(context, "很抱歉,程序出现异常,即将退出.", Toast.LENGTH_SHORT)
						.show();
				Looper.loop();
			}
		}.start();
		saveCrashLog(e);

		return true;
	}

	public void collectDeviceInfo(Context ctx) {
		try {
			PackageManager pm = ctx.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(),
					PackageManager.GET_ACTIVITIES);
			if (pi != null) {
				String versionName = pi.versionName == null ? "null"
						: pi.versionName;
				String versionCode = pi.versionCode + "";
				deviceInfo.put("versionName", versionName);
				deviceInfo.put("versionCode", versionCode);
			}
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.e("CrashHandler", "an error occured when collect package info:" + e.getMessage());
		}
		// getDeclaredFields also returns non-static fields. For those, get(null) throws; a null
		// field value makes toString throw. Either way the catch logs the error and skips that
		// field.
		Field[] fields = Build.class.getDeclaredFields();
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				deviceInfo.put(field.getName(), field.get(null).toString());
				LogUtil.d("CrashHandler", field.getName() + " : " + field.get(null));
			} catch (Exception e) {
				LogUtil.e("CrashHandler", "an error occured when collect crash info:" + e.getMessage());
			}
		}
	}

	/**
	 * Returns the written file name, or null if writing fails. The first printStackTrace already
	 * lists the causes, and the loop then prints each cause's trace again on its own.
	 */
	private String saveCrashLog(Throwable e) {
		StringBuffer sb = new StringBuffer();

		for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
			sb.append(entry.getKey() + "=" + entry.getValue() + "\n");
		}

		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		e.printStackTrace(printWriter);
		Throwable cause = e.getCause();
		while (cause != null) {
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}
		printWriter.close();
		String result = writer.toString();
		sb.append(result);
		try {
			long timestamp = System.currentTimeMillis();
			String time = dateFormat.format(new Date());
			// Adding the millisecond timestamp keeps names distinct even for two crashes within
			// the same second.
			String fileName = "crash-" + time + "-" + timestamp + ".log";
			File dir = new File(Environment.getExternalStorageDirectory(), "mctools/log/");
			if (!dir.exists()) {
				dir.mkdirs();
			}
			FileOutputStream fos = new FileOutputStream(
					dir.getAbsoluteFile() + File.separator + fileName);
			try {
				fos.write(sb.toString().getBytes());
			} finally {
				fos.close();
			}
			return fileName;
		} catch (Exception ex) {
			Log.e("CrashHandler", "an error occured while writing file...", ex);
		}
		return null;
	}
}
