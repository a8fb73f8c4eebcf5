/*
 * Shows the paged list of headline groups as a tab, with an ad header above, and opens a group's
 * detail page when a row is tapped. Loading waits until the tab is visible: setUserVisibleHint or
 * onResume calls showData, which schedules one loadListData per view through hasLoadData.
 * loadListData requests page pageNum, and onApiSuccess appends the items to itemList for
 * HeadlineAdapter and advances pageNum. A page of 20 or more items keeps isHasNext true; a shorter
 * page or a failure ends paging until refresh or the retry button resets it.
 */
package com.dallevex.sylavio.activity.headlines;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseFragment;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.helper.AdFeedLoader;
import com.sylavio.app.util.GameUtils;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.app.widget.AspectRatioImageView;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshBase;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshListView;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.headline.HeadlineProjectEntity;
import com.sylavio.model.entity.headline.HeadlineProjectResult;
import com.sylavio.util.AnalyticsUtil;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.StringUtil;
import com.sylavio.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class HeadlinesProjectFragment extends BaseFragment implements PullToRefreshBase.OnRefreshListener, PullToRefreshListView.OnLoadMoreListener,
		ApiCallback2<HeadlineProjectResult> {
	private PullToRefreshListView listView;
	private PullToRefreshListView.MyListView mMyListView;
	private Activity mContext;
	private LinearLayout connectLayout;
	private String url;
	private boolean isHasNext = true;
	private int pageNum = 1;

	private TextView connnetDescText;
	/**
	 * Lets showData schedule at most one load per view; cleared in onDestroyView.
	 */
	private boolean hasLoadData = false;

	private List<HeadlineProjectEntity> itemList=new ArrayList<HeadlineProjectEntity>();
	private HeadlineAdapter mAdapter;
	private RelativeLayout mAdContainerView;
	/**
	 * Built on the first getLayoutParams call and reused after that.
	 */
	private RelativeLayout.LayoutParams lp;
	private int mAdCode = 79;

	/**
	 * The arguments Bundle is empty; the fragment takes no parameters.
	 */
	public static HeadlinesProjectFragment newInstance() {

		Bundle args = new Bundle();

		HeadlinesProjectFragment fragment = new HeadlinesProjectFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.headlines_list_fragment, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The loading view shown here is hidden by either
		// API callback or by the offline branch.
		showLoading();
		// Set before addTopAd and the adapter, which both use it.
		mContext = getActivity();
		listView = (PullToRefreshListView) getView().findViewById(R.id.map_list);
		mMyListView = listView.getrefreshableView();
		connectLayout = (LinearLayout) getView().findViewById(R.id.connect);
		mAdapter = new HeadlineAdapter();
		addTopAd();
		mMyListView.setAdapter(mAdapter);
		mMyListView.setOnLoadMoreListener(this);
		listView.setOnRefreshListener(this);
		connnetDescText = (TextView) getView().findViewById(R.id.connnet_desc);

		// Taken from the saved state only when the field is still empty.
		if (savedInstanceState != null && StringUtil.isEmpty(url)) {
			url = savedInstanceState.getString("url");

		}
		// Retry forces isHasNext true, since a failure may have cleared it, then loads pageNum as
		// it stands.
		getView().findViewById(R.id.btn_conect).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isHasNext = true;
				loadListData();
			}
		});

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Reset so a recreated view loads again.
		hasLoadData = false;
	}

	private void addTopAd() {
		mAdContainerView = new RelativeLayout(mContext);
		mMyListView.addHeaderView(mAdContainerView);
		AdFeedLoader bannerBuilder = new AdFeedLoader();
		bannerBuilder.loadAd(this, mContext, mAdCode, mAdContainerView, 67, 10, 10, 10, 0, 10);
	}

	/**
	 * Height is 94% of the screen width divided by 2.2; for a 1080 px wide screen, (int)(1080 -
	 * 64.8) = 1015, then (int)(1015 / 2.2) = 461 px, while the width stays MATCH_PARENT.
	 */
	public RelativeLayout.LayoutParams getLayoutParams() {
		if (lp == null) {
			WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			int width = wm.getDefaultDisplay().getWidth();
			int bannerWidth = (int) (width - width * 0.06);
			int height = (int) (bannerWidth / 2.2);
			lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
		}
		return lp;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only a non-empty url is written, so a restore in onActivityCreated finds no key
		// otherwise.
		if (!StringUtil.isEmpty(url)) {
			outState.putString("url", url);
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * tab 对用户可见时上报事件并加载数据
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			// The event is logged each time the tab becomes visible, while showData loads only
			// once per view.
			AnalyticsUtil.logEvent(getContext(), "headline_project_tab_visible", null);
			showData();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Covers a tab that is already visible when resumed; hasLoadData stops a second load if
		// setUserVisibleHint already started one.
		if (getUserVisibleHint()) {
			showData();
		}
	}

	private void loadData() {
		loadListData();
	}

	/**
	 * Posts the load 100 ms later on a Handler for the current thread, then runs it on the UI
	 * thread. hasLoadData is set at once, so more visibility events in that window queue no
	 * further loads.
	 */
	private void showData() {
		if (!hasLoadData) {
			hasLoadData = true;
			new Handler().postDelayed(new Runnable() {
				public void run() {

					mContext.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							loadData();
						}

					});

				}
			}, 100);

		}
	}

	public void loadListData() {
		// Once paging has ended, the spinners and the loading view are closed and a toast is
		// shown, with no request.
		if (!isHasNext) {
			showShortToast(R.string.no_more_data);
			mMyListView.onLoadMoreComplete();
			listView.onRefreshComplete();
			hideLoading();
		} else {
			// Offline shows the retry layout but keeps itemList and pageNum, so retry carries on
			// from the same page.
			if (!NetToolUtil.isNetworkAvailable(mContext)) {
				hideLoading();
				showNoNetToast();
				listView.setVisibility(View.GONE);
				connectLayout.setVisibility(View.VISIBLE);
				getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);

				if (connnetDescText != null) {
					connnetDescText.setText(mContext.getResources().getString(R.string.no_wifi));
				}
			} else {
				// The path template goes to the API as this literal string; pageNum is passed
				// separately.
				ApiHolder.getLoginApi().loadHeadlineProjects(pageNum, "/article/group/list-{deviceType}-{pageNum}-{pageSize}.html", this);
			}
		}
	}

	@Override
	public void onLoadMore() {
		loadListData();
	}

	@Override
	public void onRefresh() {
		// Resets to page 1 so the next success clears itemList before appending.
		pageNum = 1;
		isHasNext = true;
		loadListData();
	}

	@Override
	public void onApiFailure(int code, String message) {
		if (isAdded()) {
			// Code 300 also shows a no-more-data toast; every failure ends paging and makes the
			// list visible again.
			if (code == 300) {
				ToastUtil.showSingleToastResId(mContext.getApplicationContext(), R.string.no_more_data);
			}
			isHasNext = false;
			mMyListView.onLoadMoreComplete();
			listView.setVisibility(View.VISIBLE);
			listView.onRefreshComplete();
			hideLoading();
		}
	}

	@Override
	public boolean isCanceled() {
		return !isAdded();
	}

	@Override
	public void onApiSuccess(HeadlineProjectResult headlineProjectResult) {
		if (isAdded()) {
			mMyListView.onLoadMoreComplete();
			listView.onRefreshComplete();
			hideLoading();
			// A null result or a null item list leaves itemList and paging unchanged.
			if (headlineProjectResult != null && headlineProjectResult.getItems() != null) {
				listView.setVisibility(View.VISIBLE);
				connectLayout.setVisibility(View.GONE);
				// 20 items counts as a full page: 20 or more keeps paging on, 19 or fewer ends it.
				if (headlineProjectResult.getItems().size() >= 20) {
					isHasNext = true;
				} else {
					isHasNext = false;
				}
				pageNum++;
				// After a refresh pageNum goes from 1 to 2 here, so the old rows are cleared
				// before the first page is added; later pages only append.
				if (pageNum == 2) {
					listView.onRefreshComplete();
					itemList.clear();
				}
				itemList.addAll(headlineProjectResult.getItems());
				mAdapter.notifyDataSetChanged();

			}
		}
	}
	/**
	 * Each row shows a group's header image, item total and formatted view count; tapping opens
	 * the group detail with its title and id.
	 */
	class HeadlineAdapter extends BaseAdapter {

		@Override
		public int getCount() {

			return itemList == null ? 0 : itemList.size();
		}

		@Override
		public HeadlineProjectEntity getItem(int position) {
			return itemList == null ? null : itemList.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are recycled, with the child views cached in a ViewHolder tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.headline_project_list_item, null);
				holder = new ViewHolder();
				holder.actionView = convertView.findViewById(R.id.action);
				holder.icon = (AspectRatioImageView) convertView.findViewById(R.id.icon);
				holder.group = (TextView) convertView.findViewById(R.id.group);
				holder.views = (TextView) convertView.findViewById(R.id.views);
				holder.comment = (TextView) convertView.findViewById(R.id.comment);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final HeadlineProjectEntity data = getItem(position);
			if (data != null) {
				if (!StringUtil.isEmpty(data.getHeaderImage())) {
					ImageLoader.loadImage(mContext, data.getHeaderImage(), holder.icon);
				} else {
					holder.icon.setImageBitmap(null);
				}
				holder.group.setText(String.valueOf(data.getTotal()));
				if (data.statPv != null) {
					holder.views.setText(GameUtils.formatCount(data.statPv.getTotalCount(),
							mContext.getString(R.string.read_count)));
				} else {
					// Without stats the views text is a bare 0, with no read_count label.
					holder.views.setText("0");
				}
				holder.actionView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						HeadlineHandler.getInstance().toProjectDetail(mContext, data.getTitle(), data.getId());
					}
				});
			}
			return convertView;
		}

		class ViewHolder {
			AspectRatioImageView icon;
			TextView group;
			TextView views;
			TextView comment;
			View actionView;
		}
	}
}
