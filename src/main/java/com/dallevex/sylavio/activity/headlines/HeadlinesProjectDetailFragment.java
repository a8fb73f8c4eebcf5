/*
 * Shows one headline group: a header with the group image and counts, an ad header, and a paged
 * pull-to-refresh list of its articles, each of which opens a link, a video page or an article
 * page when tapped. onActivityCreated wires the list and calls loadListData, which requests page
 * pageNum for articleGroupId and passes this fragment as the callback. onApiSuccess appends the
 * returned items to itemList, which HeadlineAdapter renders, and advances pageNum. Pull-to-refresh
 * resets pageNum to 1, so the next success clears the list before appending. isHasNext, set by
 * each response, decides whether load-more sends another request.
 */
package com.dallevex.sylavio.activity.headlines;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseFragment;
import com.dallevex.sylavio.activity.video.VideoDetailActivity;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.helper.AdFeedLoader;
import com.sylavio.app.util.CommonUtils;
import com.sylavio.util.DensityUtil;
import com.sylavio.app.util.GameUtils;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshBase;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshListView;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.headline.HeadlineProjectDetailArticle;
import com.sylavio.model.entity.headline.HeadlineProjectDetailItems;
import com.sylavio.model.entity.headline.HeadlineProjectDetailResult;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class HeadlinesProjectDetailFragment extends BaseFragment implements PullToRefreshBase.OnRefreshListener, PullToRefreshListView.OnLoadMoreListener, ApiCallback2<HeadlineProjectDetailResult> {
	private HeadlinesProjectDetailActivity mContext;
	private LayoutInflater mInflater;
	private PullToRefreshListView listView;
	private PullToRefreshListView.MyListView mMyListView;
	private LinearLayout connectLayout;
	private TextView mGroup, mViews, mCommentTv, connnetDescText;
	private ImageView headIcon, headBack;
	private TextView headDesc;
	private TextView headTitle;
	private RelativeLayout mAdContainerView;

	/**
	 * Set false by a failed call, a null result or an empty page; while false, loadListData shows
	 * a no-more-data toast instead of requesting. onRefresh and the offline branch set it back to
	 * true.
	 */
	private boolean isHasNext = true;
	/**
	 * Page to request next; incremented after each successful response, so it equals 2 right after
	 * the first page has been shown.
	 */
	private int pageNum = 1;

	private List<HeadlineProjectDetailItems> itemList = new ArrayList<HeadlineProjectDetailItems>();
	private HeadlineAdapter mAdapter;
	private int mAdCode = 112;

	/**
	 * With this constructor articleGroupId stays 0 and title stays null.
	 */
	public HeadlinesProjectDetailFragment() {

	}

	private int articleGroupId;
	private String title;

	/**
	 * Values are held only in fields; articleGroupId is the group that loadListData requests.
	 */
	public HeadlinesProjectDetailFragment(int articleGroupId, String title) {
		this.articleGroupId = articleGroupId;
		this.title = title;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mInflater = inflater;
		return inflater.inflate(R.layout.load_more_list_layout, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mContext = (HeadlinesProjectDetailActivity) getActivity();
		listView = (PullToRefreshListView) getView().findViewById(R.id.map_list);
		mMyListView = listView.getrefreshableView();
		connectLayout = (LinearLayout) getView().findViewById(R.id.connect);
		mAdapter = new HeadlineAdapter();
		// Added before addTopAd, so the group header sits above the ad container in the list.
		mMyListView.addHeaderView(initHeadView());
		addTopAd();
		mMyListView.setAdapter(mAdapter);
		listView.setOnRefreshListener(this);
		mMyListView.setOnLoadMoreListener(this);
		connnetDescText = (TextView) getView().findViewById(R.id.connnet_desc);
		// The retry button re-runs loadListData; the offline branch has already reset paging to
		// page 1.
		getView().findViewById(R.id.btn_conect).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadListData();
			}
		});
		loadListData();

	}

	/**
	 * Adds an empty RelativeLayout as a list header and gives it to AdFeedLoader with ad code
	 * mAdCode, which loads the ad into that container.
	 */
	private void addTopAd() {
		mAdContainerView = new RelativeLayout(mContext);
		mMyListView.addHeaderView(mAdContainerView);
		AdFeedLoader bannerBuilder = new AdFeedLoader();
		bannerBuilder.loadAd(this, mContext, mAdCode, mAdContainerView, 67, 10, 10, 10, 0, 10);
	}

	@Override
	public void onResume() {
		super.onResume();
		mAdapter.notifyDataSetChanged();

	}

	/**
	 * Single entry point for first load, load-more, refresh and retry. The retry layout is hidden
	 * first, so it reappears only if the network check fails again.
	 */
	public void loadListData() {
		connectLayout.setVisibility(View.GONE);
		// When offline, the list is emptied and hidden and the retry layout shown. Paging is
		// reset, so retry calls this method again starting from the first page.
		if (!NetToolUtil.isNetworkAvailable(mContext)) {
			itemList.clear();
			pageNum = 1;
			isHasNext = true;
			mAdapter.notifyDataSetChanged();
			listView.onRefreshComplete();
			hideLoading();
			mContext.showActionBar();
			showNoNetToast();
			listView.setVisibility(View.GONE);
			connectLayout.setVisibility(View.VISIBLE);
			getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
			if (connnetDescText != null) {
				connnetDescText.setText(mContext.getResources().getString(R.string.no_wifi));
			}
		} else {
			// With network, the current page is requested only while isHasNext holds; otherwise
			// the load-more footer is closed without a request.
			if (isHasNext) {
				ApiHolder.getLoginApi().loadProjectDetail(articleGroupId, pageNum, this);
			} else {
				showShortToast(R.string.no_more_data);
				mMyListView.onLoadMoreComplete();
			}
		}
	}

	/**
	 * Keeps the header views in fields so onApiSuccess can fill them when the first page arrives;
	 * the back arrow finishes the host activity. Needs mInflater, so it runs only after
	 * onCreateView.
	 */
	public View initHeadView() {
		View view = mInflater.inflate(R.layout.project_top_layout, null);
		mGroup = (TextView) view.findViewById(R.id.group);
		mViews = (TextView) view.findViewById(R.id.views);
		mCommentTv = (TextView) view.findViewById(R.id.comment);
		headIcon = (ImageView) view.findViewById(R.id.icon);
		headDesc = (TextView) view.findViewById(R.id.desc);
		headTitle = (TextView) view.findViewById(R.id.title);
		headBack = (ImageView) view.findViewById(R.id.back);
		headBack.setVisibility(View.VISIBLE);
		headBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mContext.finish();
			}
		});
		return view;

	}

	@Override
	public void onApiFailure(int code, String message) {
		// isAdded keeps the callback from touching views once the fragment is detached. A failure
		// stops paging until onRefresh or the offline branch sets isHasNext again.
		if (isAdded()) {
			isHasNext = false;
			mMyListView.onLoadMoreComplete();
			listView.onRefreshComplete();
		}
	}

	@Override
	public boolean isCanceled() {
		// Reports the callback as canceled whenever the fragment is not added.
		return !isAdded();
	}

	@Override
	public void onApiSuccess(HeadlineProjectDetailResult result) {
		if (isAdded()) {
			mMyListView.onLoadMoreComplete();
			if (result != null) {
				listView.setVisibility(View.VISIBLE);
				connectLayout.setVisibility(View.GONE);
				List<HeadlineProjectDetailItems> data = result.getArticleGroupItems();
				// Any non-empty page, however short, allows another request; only an empty or
				// missing list stops paging.
				if (data != null && data.size() > 0) {
					isHasNext = true;
				} else {
					isHasNext = false;
				}
				// After a refresh pageNum is 1, so the first success makes it 2: the old rows are
				// cleared and the refresh spinner stopped before appending. Later pages (pageNum
				// 3, 4, ...) only append.
				pageNum++;
				if (pageNum == 2) {
					itemList.clear();
					listView.onRefreshComplete();
				}
				if (data != null) {
					itemList.addAll(data);
				}
				// The header image and counts are filled only from the first page's response.
				if (pageNum == 2 && result != null && result.getArticleGroup() != null) {
					if (!StringUtil.isEmpty(result.getArticleGroup().getHeaderImage())) {
						ImageLoader.loadImage(mContext, result.getArticleGroup().getHeaderImage(), headIcon);
					} else {
						headIcon.setImageBitmap(null);
					}
					mGroup.setText(String.valueOf(result.getArticleGroup().getTotal()));
					// When statPv is null the views count keeps its previous text.
					if (result.getArticleGroup().statPv != null) {
						mViews.setText(String.valueOf(result.getArticleGroup().statPv.getTotalCount()));
					}
				}
				mAdapter.notifyDataSetChanged();
			} else {
				// A null result stops paging; the list keeps its current rows.
				isHasNext = false;
			}
		}
	}

	@Override
	public void onLoadMore() {
		loadListData();
	}

	@Override
	public void onRefresh() {
		// Resets paging so the response is treated as page 1 and replaces itemList instead of
		// appending to it.
		pageNum = 1;
		isHasNext = true;
		loadListData();
	}

	/**
	 * Renders itemList; each row shows the article of its item and routes a tap by redirectUrl
	 * first, then by video flag.
	 */
	class HeadlineAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return itemList == null ? 0 : itemList.size();
		}

		@Override
		public HeadlineProjectDetailItems getItem(int position) {
			return itemList.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are recycled: the child views are looked up once and cached in a ViewHolder
			// stored as the tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.headline_project_detail_list_item, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.desc = (TextView) convertView.findViewById(R.id.desc);
				holder.read = (TextView) convertView.findViewById(R.id.read);
				holder.dataTime = (TextView) convertView.findViewById(R.id.data_time);
				holder.actionView = convertView.findViewById(R.id.action_view);
				holder.type = (ImageView) convertView.findViewById(R.id.type);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// An exception while binding is printed and the row is returned as bound so far, so
			// one bad item does not stop the list from drawing.
			try {
				final HeadlineProjectDetailArticle data = getItem(position).getArticle();
				if (data != null) {
					if (!StringUtil.isEmpty(data.getCoverImage())) {
						// The cover is loaded at 86 by 65 dp, converted to pixels for this device.
						ImageLoader.loadResized(mContext, data.getCoverImage(), holder.icon,
								DensityUtil.dpToPx(mContext, 86), DensityUtil.dpToPx(mContext, 65));
					} else {
						holder.icon.setImageBitmap(null);
					}
					holder.title.setText(data.getTitle());
					holder.title.setTextColor(mContext.getResources().getColor(R.color.app_color_hard_dark));
					holder.desc.setText(data.getIntroduction());
					if (data.getStatPv() != null) {
						holder.read.setText(GameUtils.formatCount(data.getStatPv().getTotalCount(),
								mContext.getResources().getString(R.string.read_count)));
					} else {
						// Without stats the read count is a bare 0, with no read_count label.
						holder.read.setText("0");
					}
					if (data.getVideoFlag() == 1) {
						holder.type.setVisibility(View.VISIBLE);
					} else {
						holder.type.setVisibility(View.GONE);
					}
					// The dataTime view is given the comment count.
					holder.dataTime.setText(String.valueOf(data.commentCount));
					holder.actionView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// A non-empty redirectUrl takes priority; otherwise any non-zero video
							// flag opens the video page and a zero flag opens the article page
							// with the type id and its code string.
							if (!StringUtil.isEmpty(data.redirectUrl)) {
								CommonUtils.handleLink(mContext, data.redirectUrl);
							} else {
								if (data.getVideoFlag() != 0) {// 视频跳转页
									VideoDetailActivity.start(getActivity(), data.getId());
								} else {
									HeadlineHandler.getInstance().toArticleDetail(mContext, data.getId(),
											data.getTitle(), data.getCoverImage(), data.getTypeId(),
											CommonUtils.toCodeString(data.getTypeId()));
								}
							}
						}
					});

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}

		class ViewHolder {
			ImageView icon, type;
			TextView title;
			TextView desc;
			TextView read;
			TextView dataTime;
			View actionView;
		}
	}
}
