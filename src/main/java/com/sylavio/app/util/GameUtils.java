/*
 * Static helpers around an external game app and the server's stat endpoints. Stat calls run on
 * the shared executor, counts are formatted with unit suffixes, and the game's package, data
 * folder and version are looked up once and cached in static fields. getLatestGameDir fills
 * gameDataDir and gamePackage, and getDataPath builds on it. launchGame and getGameVersion read
 * the cached gamePackage, so a lookup must run first. findGamePackage rescans installed apps and
 * overwrites gamePackage, and checkGameInstalled needs setAppContext to have run.
 */
package com.sylavio.app.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.dialog.DialogHelper;
import com.dallevex.sylavio.activity.resource.ResourceManager;
import com.sylavio.base.AppExecutors;
import com.sylavio.netapi.http.HttpEngine;
import com.sylavio.util.Executable;
import com.sylavio.util.LogUtil;
import com.sylavio.util.StringUtil;
import com.sylavio.util.ToastUtil;
import com.sylavio.util.network.HttpClientHolder;

import java.io.File;
import java.util.List;
import java.util.Map;

public class GameUtils {
	/**
	 * Cached results: gameDataDir and dataPath are kept once non-null, and a null result is
	 * recomputed on the next call.
	 */
	public static String gameDataDir = null;
	public static String dataPath = null;
	public static String gamePackage = null;
	public static String gameVersion = null;
	public static String LOG_TAG = "ToolUtils";
	/**
	 * Read by checkGameInstalled, so setAppContext must be called before that.
	 */
	protected static Context appContext = null;
	public static boolean ready = true;

	public static void setAppContext(Context context) {
		appContext = context;
	}
	/**
	 * 发送打点统记
	 */
	public static void recordUserStat(final Context context, final int statType, final long objectid, final int objectType,
			final int platform, final Handler handler) {
		// All network work runs on the executor thread. The method returns at once, and callers
		// never see the result or an exception, except through the handler.
		AppExecutors.getInstance().getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				try {
					String recordResult = "";
					// Only statType 2 with objectType 2 takes the two-step path. It POSTs to
					// /userStatRecord/{st}/{ot}/{id}.html, hands code and msg to the handler, and
					// on code "200" sends the stat GET with uid added. Any other pair sends only
					// the GET.
					if (statType == 2 && objectType == 2) {
						Gson gson = new Gson();
						//有返回结果的打点
						final String recordUrl = HttpEngine
								.buildUrl("/userStatRecord/" + statType + "/" + objectType + "/" + objectid + ".html");
						recordResult = AppCommonUtil.postRequest(context, recordUrl);
						Map<String,String> result = gson.fromJson(recordResult, new TypeToken<Map<String,String>>(){}.getType());
						if(null != result) {
							String code = result.get("code").toString();
							String msg = result.get("msg").toString();
							
							if(!StringUtil.isEmpty(code)) {
								if(null!=handler) {
									Message message = handler.obtainMessage();
									message.obj = msg;
									// A non-numeric code throws here. The catch swallows it, so no
									// message and no follow-up GET are sent.
									message.arg1 = Integer.valueOf(code);
									message.what = 0x2766;
									handler.sendMessage(message);
								}
								if(code.equals("200")) {
									MyApplication myApp = (MyApplication) context.getApplicationContext();
									final String statUrl = HttpEngine.buildStatUrl(
											"?st=" + statType + "&ot=" + objectType + "&pt=" +
									platform + "&oid=" + objectid + "&uid=" + myApp.getLoginUserId() + "&t=" + System.currentTimeMillis());
									recordResult = HttpClientHolder.get(context, statUrl);
								}
							}
						}
					} else {
						//无返回结果的打点
						final String statUrl = HttpEngine
								.buildStatUrl("?st=" + statType + "&ot=" + objectType + "&pt=" + platform + "&oid=" + objectid + "&t="
										+ System.currentTimeMillis());
						recordResult = HttpClientHolder.get(context, statUrl);
					}
					LogUtil.d(LOG_TAG, "setMcResourceStart->" + recordResult);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 上报打点统计
	 */
	public static void reportStat(final Context context, final int statType, final int objectId, final int objectType,
			final int platform) {
		// Sends the same GET as the one-step branch of recordUserStat for every type pair, with no
		// handler.
		AppExecutors.getInstance().getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				try {
					final String statUrl = HttpEngine
							.buildStatUrl("?st=" + statType + "&ot=" + objectType + "&pt=" + platform + "&oid=" + objectId + "&t="
									+ System.currentTimeMillis());
					String recordResult = HttpClientHolder.get(context, statUrl);
					LogUtil.d(LOG_TAG, "setMcResourceStart->" + recordResult);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public static String formatCount(Integer count, String format) {
		if (count != null) {
			try {
				// Thresholds are strict and checked from largest down. For example, 12345 is over
				// 10000, so 12345 / 10000 = 1.2345 prints as "1.2" plus label_wan and goes into
				// format. 1000 is not over 1000, so it prints as "1000". A null count or a format
				// error returns "".
				if (count > 10000000) {
					return String.format(format, String.format("%.1f", count / 10000000.f)
							+ MyApplication.getInstance().getResources().getString(R.string.label_million));
				} else if (count > 10000) {
					return String.format(format, String.format("%.1f", count / 10000.f)
							+ MyApplication.getInstance().getResources().getString(R.string.label_wan));
				} else if (count > 1000) {
					return String.format(format, String.format("%.1f", count / 1000.f)
							+ MyApplication.getInstance().getResources().getString(R.string.label_thousand));
				} else {
					return String.format(format, String.valueOf(count));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return "";
	}

	/**
	 * Uses the same thresholds and output as the Integer overload.
	 */
	public static String formatCount(Long count, String format) {
		if (count != null) {
			try {
				if (count > 10000000) {
					return String.format(format, String.format("%.1f", count / 10000000.f)
							+ MyApplication.getInstance().getResources().getString(R.string.label_million));
				} else if (count > 10000) {
					return String.format(format, String.format("%.1f", count / 10000.f)
							+ MyApplication.getInstance().getResources().getString(R.string.label_wan));
				} else if (count > 1000) {
					return String.format(format, String.format("%.1f", count / 1000.f)
							+ MyApplication.getInstance().getResources().getString(R.string.label_thousand));
				} else {
					return String.format(format, String.valueOf(count));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return "";
	}

	public static void shareToQq(Context context,String title,String subject,String content,String imgPath){
		Intent intent = new Intent(Intent.ACTION_SEND);
		// A null or empty path shares text only, and a path to an existing file adds it as a PNG
		// stream. A path that leads to no file leaves the type unset.
		if(imgPath == null || imgPath.equals("")){
			intent.setType("text/plain");
		}else{
			File file = new File(imgPath);
			if(file!=null && file.exists() && file.isFile()){
				intent.setType("image/png");
				Uri u = Uri.fromFile(file);
				intent.putExtra(Intent.EXTRA_STREAM, u);
			}
		}
		// The intent targets one fixed activity of another app, and the chooser wraps it with the
		// given title.
		ComponentName comp = new ComponentName("com.tencent.mobileqq","com.tencent.mobileqq.activity.JumpActivity");
		intent.setComponent(comp);
		intent.putExtra(Intent.EXTRA_SUBJECT,subject);
		intent.putExtra(Intent.EXTRA_TEXT,content);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(Intent.createChooser(intent, title));
	}
	
	public static String getDataPath(Context context) {
		if (dataPath == null) {
			// The result is the game folder followed by a "data" subfolder. When no game folder is
			// found, dataPath stays null and the scan runs again next time.
			if (getLatestGameDir(context) == null) {
				dataPath = null;
			} else {
				dataPath = getLatestGameDir(context) + File.separator + "data";
			}
		}
		return dataPath;
	}
	
	public static String getLatestGameDir(Context context) {
		if (gameDataDir == null) {
			// Each subfolder is treated as a package name. Among those whose package is installed,
			// the most recently modified one wins; on a tie, the first listed stays.
			File baseDir = new File(StorageUtils.getExternalStoragePath(), "miniplay");
			if (baseDir.exists()) {
				// get directory of latest modified
				long latestModifiedTime = 0;
				String latestName = "";
				File[] packageDirs = baseDir.listFiles();
				if (null != packageDirs) {
					for (File dir : packageDirs) {
						if (isPackageInstalled(context, dir.getName())) {
							if (latestModifiedTime < dir.lastModified()) {
								latestModifiedTime = dir.lastModified();
								latestName = dir.getName();
							}
						}
					}
				}
				// gamePackage becomes "" when no installed folder matched, while gameDataDir stays
				// null. If the base folder is missing, neither field changes.
				gamePackage = latestName;
				if (latestName.equals("")) {
					// not installed
					gameDataDir = null;
				} else {
					gameDataDir = baseDir.getAbsolutePath() + File.separator + latestName;
				}
			}
		}
		return gameDataDir;
	}

	public static String getGamePackage() {
		return gamePackage;
	}
	public static boolean isPackageInstalled(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		boolean isInstalled = true;
		try {
			// Only whether this lookup throws matters; the returned info is discarded.
			pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException e) {
			isInstalled = false;
		}
		return isInstalled;
	}
	public static void launchGame(Context context) {
		if (gamePackage != null) {
			// Background processes of the package are killed first, so the launch does not resume
			// a cached process.
			killProcess(context, gamePackage);
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(gamePackage);
			if (null != intent) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
			} else {
				ToastUtil.showToast(context.getApplicationContext(), "请先安装游戏");
			}
		} else {
			ToastUtil.showToast(context.getApplicationContext(), "请先安装游戏");
		}
	}
	public static String findGamePackage(Context context) {
		// Reset first, so a scan with no match leaves gamePackage null even if getLatestGameDir
		// had set it.
		gamePackage = null;
		List<PackageInfo> infos = context.getPackageManager().getInstalledPackages(0);
		for (int i = 0; i < infos.size(); i++) {
			PackageInfo packageInfo = infos.get(i);
			// Only non-system apps count, and only if the package name contains the fixed
			// substring and the label equals one of the two expected labels. The first match ends
			// the scan.
			if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				if (packageInfo.packageName.contains("miniworld")) {
					//is miniworld
					String name = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
					if (name.equals("迷你世界") || name.equals("miniworld")) {
						gamePackage = packageInfo.packageName;
						break;
					}
				}
			}
		}
		return gamePackage;
	}
	public static void killProcess(Context context, String packageName) {
		try {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			am.killBackgroundProcesses(packageName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static String getGameVersion(Context context) {
		try {
			if (gameVersion == null) {
				// With gamePackage still null the lookup throws. The catch leaves gameVersion
				// null, so the next call tries again.
				gameVersion = context.getPackageManager().getPackageInfo(getGamePackage(), 0).versionName;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return gameVersion;
	}
	
	public static boolean checkGameInstalled(final Activity activity, final String[] tips) {
		boolean isInstalled = true;
		// Counts as not ready when the account id is not above 0, there is no data path, or the
		// data folder is missing. Only then is a dialog shown.
		if (ResourceManager.getInstance(appContext.getApplicationContext()).getAccountId() <= 0 ||
				getDataPath(appContext) == null ||
				!new File(getDataPath(appContext)).exists()) {
			isInstalled = false;
			// This call also sets gamePackage, which the launch option in the second dialog relies
			// on through launchGame.
			if (StringUtil.isEmpty(findGamePackage(activity.getApplicationContext()))) {
				DialogHelper.showSwitchGameDialog(activity,
                        tips == null?null:"检测到没有安装迷你世界，请先下载安装游戏",
                        tips != null && tips.length > 1?tips[1]:"检测到没有安装迷你世界，请先下载安装游戏",
                        "知道啦",
                        null, true, false,
                        new Executable() {
							@Override
							public void execute(Object... params) {
								if (params[0].equals(1)) {
								} else if (params[0].equals(2)) {
									CommonUtils.handleLink(appContext, "http://portal.example/channel/3");
								}
							}
						});
			} else {
				DialogHelper.showSwitchGameDialog(activity,
                        tips == null?null:"请先登录迷你世界",
                        tips != null && tips.length > 0?tips[0]:"请先登录迷你世界",
                        "启动迷你世界",
                        null, true, true,
                        new Executable() {
                            @Override
                            public void execute(Object... params) {
                                // Choice 1 launches the game using the application context.
                                if (params[0].equals(1)) {
                                    launchGame(activity.getApplication());
                                }
                            }
                        });
			}
		}
		return isInstalled;
	}
}
