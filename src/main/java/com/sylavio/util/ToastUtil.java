/*
 * Shows toasts through two shared Toast instances. The centered and no-gravity methods post to the
 * main thread and reuse one toast built from appContext, so init must run before them. Without it,
 * makeText gets a null context and the error is only printed. The showSingle methods run on the
 * calling thread and reuse a second toast, so each new message replaces the text of the one
 * already shown.
 */
package com.sylavio.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtil {
	/**
	 * Bound to the main Looper when the class loads, so any thread can post to it.
	 */
	private static Handler mainHandler = new Handler(Looper.getMainLooper());
	private static Toast toast = null;
	private static Object toastLock = new Object();
	public static String appKey;
	public static Context appContext;
	private static Toast shortToast;
	
	public static void init(String key, Context context) {
		appKey = key;
		// The application context is kept, so this static field never holds an Activity.
		appContext = context.getApplicationContext();
	}

	/** 在中间显示Toast，短显示 */
	public static void showToast(Context context, String message) {
		showCenteredToast(context, message, Toast.LENGTH_SHORT);
	}

	/** 在中间显示Toast，短显示 */
	public static void showToastResId(Context context, int resId) {
		showCenteredResToast(context, resId, Toast.LENGTH_SHORT);
	}

	/** 显示Toast，长显示 */
	public static void showLongToast(Context context, String message) {
		showToastNoGravity(context, message, Toast.LENGTH_LONG);
	}

	/** 在中间显示Toast，需要传入Toast显示时长 */
	public static void showCenteredToast(final Context context, final String message, final int duration) {
		// A null context or a message that is null or only whitespace is dropped. Otherwise the
		// context argument is ignored in favour of appContext.
		if (context == null || StringUtil.isEmpty(message)) return;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (toastLock) {
					try {
						if (toast != null) {
							toast.setText(message);
							toast.setDuration(duration);
						} else {
							toast = Toast.makeText(appContext, message, duration);
						}
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/** 显示Toast（非一定在正中间），需要传入Toast显示时长 */
	public static void showToastNoGravity(final Context context, final String message, final int duration) {
		if (context == null || StringUtil.isEmpty(message)) return;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (toastLock) {
					try {
						if (toast != null) {
							toast.setText(message);
							toast.setDuration(duration);
						} else {
							toast = Toast.makeText(appContext, message, duration);
						}
						// Gravity is not reset here, so after any centered call the shared toast
						// stays centered.
						toast.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/** 在中间显示Toast，需要传入Toast显示时长 */
	public static void showCenteredResToast(Context context, final int resId, final int duration) {
		// Unlike the string variants, this method has no null check and ignores the context
		// argument.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (toastLock) {
					try {
						if (toast != null) {
							toast.setText(resId);
							toast.setDuration(duration);
						} else {
							toast = Toast.makeText(appContext, resId, duration);
						}
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/** 单示Toast，多次调用将只显示最后一次 */
	public static void showSingleToast(Context context, String text) {
		// Runs on the caller's thread, so that thread needs a Looper to create or show the toast.
		// Exceptions are only printed.
		if (context == null) return;
		try {
			if (shortToast == null) {
				shortToast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
			} else {
				shortToast.setText(text);
			}
			shortToast.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 单示Toast，多次调用将只显示最后一次 */
	public static void showSingleToastWithDuration(final Context context, final String text, final int duration) {
		if (context == null) return;
		try {
			if (shortToast == null) {
				// The duration applies only when shortToast is first created. Later calls change
				// only the text, so the first duration used by any showSingle method is kept.
				shortToast = Toast.makeText(context.getApplicationContext(), text, duration);
			} else {
				shortToast.setText(text);
			}
			shortToast.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 单示Toast，多次调用将只显示最后一次 */
	public static void showSingleToastResId(Context context, int resId) {
		if (context == null) return;
		try {
			if (shortToast == null) {
				shortToast = Toast.makeText(context.getApplicationContext(), resId, Toast.LENGTH_SHORT);
			} else {
				shortToast.setText(resId);
			}
			shortToast.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
