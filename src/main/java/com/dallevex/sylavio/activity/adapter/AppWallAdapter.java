/*
 * Binds app-wall entries to list rows and drives each row's one action button. The button launches
 * the app if it is installed, opens an already downloaded APK for installation, or queues a
 * download with the system DownloadManager. Progress is kept in the public downloadProgress map,
 * keyed by the entry's original URL. A row whose URL is in the map hides its button and shows the
 * stored percentage instead. A queued download sends message 1 to the progress handler after two
 * seconds so the owner can start polling.
 */
package com.dallevex.sylavio.activity.adapter;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallevex.sylavio.R;
import com.sylavio.app.util.GameUtils;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.model.entity.AppWallInfo;
import com.sylavio.util.AnalyticsUtil;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.StringUtil;
import com.sylavio.util.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppWallAdapter extends BaseAdapter {
	private Context context = null;
	private List<AppWallInfo> items = null;
	private Handler progressHandler;
	/**
	 * Maps an entry's original URL to a percentage string such as "42%"; AppWallActivity fills and
	 * clears it while it polls downloads.
	 */
	public Map<String,String> downloadProgress = new HashMap<String,String>();
	/**
	 * Keeps a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
	 */
	private class ViewHolder {
		private ImageView icon;
		private TextView nameText;
		private TextView sizeText;
		private TextView descText;
		private Button actionButton;
		private TextView downloadingText;
	}

	public AppWallAdapter(Context context, List<AppWallInfo> items, Handler progressHandler) {
		this.context = context;
		this.items = items;
		this.progressHandler = progressHandler;
	}

	@Override
	public int getCount() {
		// A null list reads as empty, but getItem and getView still index the list directly.
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		final AppWallInfo appInfo = items.get(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.app_wall_item, parent, false);
			holder = new ViewHolder();
			holder.actionButton = (Button) convertView.findViewById(R.id.start_or_downlaod_btn);
			holder.icon = (ImageView) convertView.findViewById(R.id.app_icon);
			holder.nameText = (TextView) convertView.findViewById(R.id.app_name);
			holder.sizeText = (TextView) convertView.findViewById(R.id.app_size);
			holder.descText = (TextView) convertView.findViewById(R.id.app_desc);
			holder.downloadingText = (TextView) convertView.findViewById(R.id.downloading);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Expected APK for this entry: for example, the name "Foo" gives Download/Foo.apk under
		// external storage. It chooses the install or download label below.
		final File apkFile=new File(Environment.getExternalStorageDirectory(),Environment.DIRECTORY_DOWNLOADS+File.separator+appInfo.getName()+".apk");
		// Any key in the map, even "0%" just after enqueue, switches the row to its downloading
		// state.
		if(downloadProgress.containsKey(appInfo.getOrgUrl())){
			holder.actionButton.setVisibility(View.GONE);
			holder.downloadingText.setText("下载中"+downloadProgress.get(appInfo.getOrgUrl()));
			holder.downloadingText.setVisibility(View.VISIBLE);
		}else{
			holder.actionButton.setVisibility(View.VISIBLE);
			holder.downloadingText.setVisibility(View.GONE);
		}
		// A new listener is set on every bind because a recycled row still carries the previous
		// entry's listener.
		holder.actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (appInfo.isInstalled()) {
					Intent intent = new Intent();
					PackageManager packageManager = context.getPackageManager();
					Intent launchIntent = packageManager.getLaunchIntentForPackage(appInfo
							.getCode());
					// getLaunchIntentForPackage gives null when the package has no launcher entry,
					// and the tap is then ignored.
					if (launchIntent == null) {
						return;
					}
					launchIntent
							.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					context.startActivity(launchIntent);
				} else {
					if (!NetToolUtil.isNetworkAvailable(context)) {
						ToastUtil.showSingleToastResId(context.getApplicationContext(), R.string.connect_net);
						return;
					}
					Uri uri = Uri.parse(appInfo.getOrgUrl());
					// A URL with no authority, such as one with no host, cannot be downloaded, so
					// the raw URL is shown and the tap ends.
					if (StringUtil.isEmpty(uri.getAuthority())) {
						ToastUtil.showToast(context.getApplicationContext(),
								"下载地址错误:" + appInfo.getOrgUrl());
						return;
					}
					GameUtils.recordUserStat(context, 3,
							appInfo.getId(), 300, 1, null);
					File file = new File(Environment.getExternalStorageDirectory(),
							Environment.DIRECTORY_DOWNLOADS);
					// A missing card or zero free space stops here. If the check itself throws,
					// the exception is logged and the flow goes on.
					try {
						if (NetToolUtil.isSdCardAvailable()
								&& NetToolUtil.getSdCardAvailableSize() > 0L) {
							if (!file.exists()) {
								file.mkdirs();
							}
						} else {
							ToastUtil.showSingleToast(context, "外部存储不可用或存储空间不足！");
							return;
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					String fileName=appInfo.getName() + ".apk";
					File apkfile = new File(
							Environment.getExternalStorageDirectory(),
							Environment.DIRECTORY_DOWNLOADS+File.separator+fileName);
					// The file name comes from entry data, so a name with parts like "../" could
					// point outside Downloads; comparing canonical paths refuses such names.
					if (!isInsideDir(file, apkfile)) {
						ToastUtil.showToast(context.getApplicationContext(),
								"文件名错误:" + fileName);
						return;
					}
					// An APK already present is passed to the package installer instead of being
					// downloaded again.
					if(apkfile.exists()){
						Intent installIntent=new Intent(Intent.ACTION_VIEW);
						installIntent.setDataAndType(Uri.fromFile(apkfile),
								"application/vnd.android.package-archive");
						context.startActivity(installIntent);
					}else{
					DownloadManager downloadManager = (DownloadManager) context
							.getSystemService(Context.DOWNLOAD_SERVICE);
					DownloadManager.Request request = new DownloadManager.Request(uri);
					request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
							| DownloadManager.Request.NETWORK_WIFI);
					request.setMimeType("application/vnd.android.package-archive");
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
					}
					// Saves under the same Downloads name that apkfile and the row label check, so
					// a finished download shows as installable.
					request.setDestinationInExternalPublicDir(
							Environment.DIRECTORY_DOWNLOADS, fileName);
					
					request.setDescription(String.valueOf(appInfo.getId()));
					try {
						 downloadManager.enqueue(request);
						 // The row is marked 0% only when a handler exists. Without one, the row
						 // keeps its button and no polling starts.
						 if(progressHandler!=null) {
							 downloadProgress.put(appInfo.getOrgUrl(), "0%");
							 progressHandler.sendEmptyMessageDelayed(1,2000);
						 }
					} catch (Exception e) {
						ToastUtil.showToast(context.getApplicationContext(),
								"系统下载插件出现错误，无法下载");
						AnalyticsUtil.logEvent(context.getApplicationContext(),
								"system_download_manager_disable", "");
						e.printStackTrace();
						return;
					}
					((AppWallInfo) getItem(position)).isDownloading = true;
					notifyDataSetChanged();
				}
				}
			}
		});
		ImageLoader.loadImage(context, appInfo.getImgUrl(), holder.icon, true);
		holder.nameText.setText(appInfo.getName());
		holder.descText.setText(appInfo.getMcDesc());
		holder.sizeText.setText(appInfo.getSize());
		// The label follows the same order as the click handler: installed app, then APK inside
		// Downloads, otherwise download.
		if (appInfo.isInstalled()) {
			holder.actionButton.setBackgroundResource(R.drawable.blue_btn_radius_style);
			holder.actionButton.setText(R.string.btn_start);
		} else {
			if(apkFile.exists() && isInsideDir(new File(Environment.getExternalStorageDirectory(),
					Environment.DIRECTORY_DOWNLOADS), apkFile)){
				holder.actionButton.setBackgroundResource(R.drawable.yellow_btn_radius_style);
				holder.actionButton.setText("安装");
			}else{
				holder.actionButton.setBackgroundResource(R.drawable.green_btn_radius_style);
				holder.actionButton.setText("下载");
			}
		}
		return convertView;
	}

	/**
	 * True only when the file's canonical path starts with the directory's canonical path plus a
	 * separator. The directory itself and a sibling such as Download2 fail, and an IOException
	 * counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

}
