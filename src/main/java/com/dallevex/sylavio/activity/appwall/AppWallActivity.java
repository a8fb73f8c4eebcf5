/*
 * Lists recommended apps page by page and tracks their system downloads. requestPage asks the ad
 * API for a page, and onSuccess stores or appends the entries. markInstalledApps then flags
 * installed entries on a background executor and posts to dataHandler, which creates the
 * AppWallAdapter on first use or else refreshes it. Progress lives in the adapter's
 * downloadProgress map: restoreRunningDownloads fills it once the adapter exists, and
 * progressHandler polls running downloads every two seconds while the map is not empty and the
 * activity is not destroyed. onPause removes finished downloads, and onResume rereads installed
 * packages and updates the flags.
 */
package com.dallevex.sylavio.activity.appwall;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.adapter.AppWallAdapter;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.helper.AdFeedLoader;
import com.sylavio.app.widget.LoadMoreListview;
import com.sylavio.base.AppExecutors;
import com.sylavio.core.api.ApiCallback;
import com.sylavio.model.entity.AppWallInfo;
import com.sylavio.model.result.AppWallRelust;
import com.sylavio.netapi.response.ApiResponse;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class AppWallActivity extends BaseActionBarActivity implements LoadMoreListview.OnLoadMoreListener,
		ApiCallback<AppWallRelust> {
	private LoadMoreListview listView = null;

	private ArrayList<String> installedPackages = new ArrayList<String>();
	/**
	 * The page last asked for. onLoadMore adds one before the request, and a failed or offline
	 * load of a later page takes one off, so the next scroll retries the same page.
	 */
	private int page = 1;
	/**
	 * Null until the first page arrives; after that, later pages add their entries to its data
	 * list.
	 */
	private AppWallRelust result = null;
	private AppWallAdapter adapter = null;
	private List<PackageInfo> packages = null;
	private View loadingView = null;
	private Context context = null;
	private DownloadManager downloadManager;
	private int bannerAdType = 115;
	private RelativeLayout headerView;
	/**
	 * Set in onDestroy and cleared in onResume; progressHandler skips polling while it is true.
	 */
	private boolean destroyed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_wall);
		setActionBarTitle(getResources().getString(R.string.app_wall_title));
		context = this;
		initViews();
		requestPage();
		downloadManager = (DownloadManager) context
				.getSystemService(Context.DOWNLOAD_SERVICE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		context = null;
		try {
			destroyed = true;
			if (adapter != null)
				adapter.downloadProgress.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void requestPage() {
		// Once a page has loaded, a page number past the server's page count ends loading with a
		// no-more-data toast. Before any page has loaded, the full-screen loading view is shown
		// instead.
		if (result != null) {
			if (page > result.getPage().getPageCount()) {
				listView.onLoadMoreComplete();
				ToastUtil.showSingleToast(getApplicationContext(),
						getResources().getString(R.string.no_more_data));
				return;
			}
		} else {
			loadingView.setVisibility(View.VISIBLE);
		}
		if (!NetToolUtil.isNetworkAvailable(this)) {
			ToastUtil.showSingleToastResId(getApplicationContext(), R.string.connect_net);
			loadingView.setVisibility(View.GONE);
			listView.onLoadMoreComplete();
			// Only later pages step back, so the first page stays at 1.
			if (result != null)
				page--;
		} else {
			ApiHolder.getAdApi().getAppWall(4, 0, page, this);
		}
	}

	private void initViews() {
		loadingView = findViewById(R.id.loading);
		listView = (LoadMoreListview) findViewById(R.id.app_list);
		listView.setOnLoadMoreListener(this);
		initHeader();

	}

	private void initHeader() {
		headerView = new RelativeLayout(this);
		listView.addHeaderView(headerView);
		AdFeedLoader manager = new AdFeedLoader();
		manager.loadAd(null, this, bannerAdType, headerView, 67,
				10, 10, 10, 0, 10f);
	}

	/**
	 * Rebuilds the list of installed package names, which markInstalledApps compares with each
	 * entry's code.
	 */
	private void refreshInstalledPackages() {
		if (packages != null)
			packages.clear();
		packages = this.getPackageManager()
				.getInstalledPackages(0);
		installedPackages.clear();
		for (int i = 0; i < packages.size(); i++) {
			installedPackages.add(packages.get(i).packageName);
		}

	}

	private void onDataChanged() {
		if (result != null) {
			markInstalledApps();
		}

	}

	@Override
	protected void onResume() {
		destroyed = false;
		refreshInstalledPackages();
		onDataChanged();
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		removeCompletedDownloads();
	}

	/**
	 * Receives the message sent after background marking, so adapter creation and list refreshes
	 * run on this handler's thread and not on the executor.
	 */
	Handler dataHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (adapter == null) {
				// The adapter gets progressHandler so that a new download can start the polling
				// loop.
				adapter = new AppWallAdapter(context, result.getData(),progressHandler);
				listView.setAdapter(adapter);
				restoreRunningDownloads();
			} else {
				adapter.notifyDataSetChanged();
			}

		}
	};
	
	Handler progressHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(!destroyed)
			pollDownloadProgress();
		}
	};

	private void markInstalledApps() {
		if (result != null) {
			// Both lists are copied so the background loop does not walk the live lists. The
			// AppWallInfo objects are still shared, so their flags change in place.
			final List<AppWallInfo> list = new ArrayList<AppWallInfo>(result.getData());
			final List<String> installed = new ArrayList<String>(installedPackages);

			AppExecutors.getInstance().getExecutor().execute(new Runnable() {

				@Override
				public void run() {
					// All flags are cleared first, so apps removed since the last check show as
					// not installed.
					for (int j = 0; j < list.size(); j++) {
						list.get(j).setInstalled(false);
					}
					for (int i = 0; i < list.size(); i++) {
						AppWallInfo info = list.get(i);
						for (int j = 0; j < installed.size(); j++) {
							if (info.getCode().equals(installed.get(j))) {
								info.setInstalled(true);
							}
						}
					}
					dataHandler.sendEmptyMessage(1);

				}
			});

		}
	}

	@Override
	public boolean isCanceled() {
		return isFinishing();
	}

	@Override
	public void onSuccess(ApiResponse<AppWallRelust> response) {
		// Results that arrive after onDestroy (context is null) or while finishing are dropped.
		if (context != null && !isFinishing()) {
			loadingView.setVisibility(View.GONE);
			listView.onLoadMoreComplete();
			if (result == null) {
				result = response.getResult();
				onDataChanged();
			} else {
				// Entries from later pages are added to the first result's list, and only that
				// first result's page info is kept for the page-count check.
				for (int i = 0; i < response.getResult().getData().size(); i++) {
					result.getData().add(response.getResult().getData().get(i));
				}
				onDataChanged();
			}
		}
	}

	@Override
	public void onFailure(int errorCode, String error) {
		if (this != null) {
			listView.onLoadMoreComplete();
			if (result != null)
				page--;
			loadingView.setVisibility(View.GONE);
			Toast.makeText(this, getResources().getString(R.string.get_data_fail), Toast.LENGTH_SHORT)
					.show();
		}
	}

	@Override
	public void onLoadMore() {
		page++;
		requestPage();
	}

	/**
	 * Removes each successful download's URL from the progress map so those rows show their button
	 * again. Any exception, such as one raised before the adapter exists, is only logged.
	 */
	public void removeCompletedDownloads() {
		try {
				DownloadManager.Query query = new DownloadManager.Query();
				query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
				Cursor cursor = downloadManager.query(query);
				try {
				while (cursor.moveToNext()) {
					String url=cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
					adapter.downloadProgress.remove(url);
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
				} finally {
					cursor.close();
				}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void restoreRunningDownloads() {
		try {
				DownloadManager.Query query = new DownloadManager.Query();
				query.setFilterByStatus(DownloadManager.STATUS_RUNNING);
				Cursor cursor = downloadManager.query(query);
				try {
				while (cursor.moveToNext()) {
					Long downId = Long.valueOf(cursor.getLong(cursor.getColumnIndex("_id")));
					String url = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
					Long currentBytes = cursor.getLong(cursor
							.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
					Long totalBytes = cursor.getLong(cursor
							.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
					// Percent done from the byte counts: for example, 3,000,000 of 12,000,000
					// bytes gives 300,000,000 / 12,000,000 = 25, stored as "25%".
					int progress = (int) (currentBytes * 100 / totalBytes);
					adapter.downloadProgress.put(url, progress + "%");
				}
				} finally {
					cursor.close();
				}
				// The polling loop starts only if some running download was found.
				if (progressHandler != null && adapter.downloadProgress.size() > 0) {
					progressHandler.sendEmptyMessageDelayed(1, 2000);
				}
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs from progressHandler. It updates the percentage of each running download, refreshes the
	 * rows and schedules the next poll two seconds later while the map is not empty. Entries are
	 * not removed here, so a finished download keeps its last value until removeCompletedDownloads
	 * runs.
	 */
	public void pollDownloadProgress() {
		try {
				DownloadManager.Query query = new DownloadManager.Query();
				query.setFilterByStatus(DownloadManager.STATUS_RUNNING);
				DownloadManager downloadManager = (DownloadManager) context
						.getSystemService(Context.DOWNLOAD_SERVICE);
				Cursor cursor = downloadManager.query(query);
				try {
				while (cursor.moveToNext()) {
					Long downId = cursor.getLong(cursor.getColumnIndex("_id"));
					String url = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
					Long currentBytes = cursor.getLong(cursor
							.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
					Long totalBytes = cursor.getLong(cursor
							.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
					int progress = (int) (currentBytes * 100 / totalBytes);
					adapter.downloadProgress.put(url, progress + "%");
					Log.d("AppWallActivity","id="+downId+",currentBytes="+currentBytes+",totalBytes="+totalBytes);
				}
				} finally {
					cursor.close();
				}

				adapter.notifyDataSetChanged();
				if (progressHandler != null && adapter.downloadProgress.size() > 0) {
					progressHandler.sendEmptyMessageDelayed(1, 2000);
				}
		
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
