/*
 * Shows a group's newest posts in a pull-to-refresh list, with pinned posts drawn as rows in a
 * header above it. A refresh resets page and hasMore, then loadPosts fetches the pinned posts
 * (only while none are held) and the current page of posts. Load-more advances page before asking
 * again. Each post-list reply is checked against the page it was sent for, then merged into posts,
 * which the anonymous adapter renders through a recycled view holder. The views, listeners and
 * adapter are wired in onActivityCreated, so refresh and load-more callbacks rely on that having
 * run first.
 */
package com.dallevex.sylavio.activity.community;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseFragment;
import com.dallevex.sylavio.activity.emoticon.EmoticonManager;
import com.dallevex.sylavio.activity.user.UserBadgeHelper;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.util.CommonUtils;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshBase;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshListView;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.ImageUrl;
import com.sylavio.model.entity.community.Post;
import com.sylavio.model.entity.community.PostList;
import com.sylavio.model.entity.loginentity.UserInfo;
import com.sylavio.util.AnalyticsUtil;
import com.sylavio.util.DateUtil;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.StringUtil;
import com.sylavio.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class NewestPostFragment extends BaseFragment implements
		PullToRefreshBase.OnRefreshListener, PullToRefreshListView.OnLoadMoreListener {

	PullToRefreshListView refreshList;
	private PullToRefreshListView.MyListView listView;
	/**
	 * Pinned posts. Only a non-empty top-post reply replaces them, and a refresh never clears
	 * them, so after one successful load they are not requested again.
	 */
	private List<Post> topPosts = new ArrayList<>();
	/**
	 * Regular posts in display order. A page-1 reply replaces the list and later pages append to
	 * it; the adapter reads it by position.
	 */
	private List<Post> posts = new ArrayList<>();
	/** tie吧id */
	long groupId;
	/** 页数 */
	int page;
	/** 是否还有更多 */
	boolean hasMore;
	/**
	 * One row per pinned post plus dividers. It is hidden until renderTopPosts finds posts to
	 * show.
	 */
	private ViewGroup topHeader;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.vfans_newest_fragment, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A missing extra yields -1, which is passed unchanged as the group id of both requests.
		groupId = getActivity().getIntent().getLongExtra(
				"groupId", -1);

		// 初始化置顶贴
		topHeader = (ViewGroup) getActivity().getLayoutInflater().inflate(
				R.layout.vfans_topest_post_header, null);
		// topHeader goes into the list through this wrapper, so its visibility changes act on the
		// inner view while the wrapper stays the list's header.
		LinearLayout headerWrapper = new LinearLayout(getActivity());
		headerWrapper.addView(topHeader, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		topHeader.setVisibility(View.GONE);

		// 初始化普通贴
		refreshList = (PullToRefreshListView) getView().findViewById(
				R.id.post_list);
		listView = refreshList.getrefreshableView();
		// The header is added before setAdapter, which older Android versions require for list
		// headers.
		listView.addHeaderView(headerWrapper);

		listView.setAdapter(adapter);
		refreshList.setOnRefreshListener(this);
		listView.setOnLoadMoreListener(this);

		// Starts the initial load through the refresh widget. Before a refresh runs, page is 0 and
		// hasMore is false.
		refreshList.startRefreshing();
	}

	/**
	 * Returns whether requests were sent. The pinned-post and post-list requests run side by side
	 * and their replies arrive independently.
	 */
	public boolean loadPosts() {
		if (NetToolUtil.isNetworkAvailable(getActivity())) {
			// 如果没有置顶贴,获取置顶贴
			if (topPosts == null || topPosts.size() == 0) {
				requestTopPosts();
			}
			requestPostList();
			return true;
		} else {
			ToastUtil.showSingleToastResId(
					getActivity().getApplicationContext(), R.string.connect_net);
			return false;
		}
	}

	// 请求贴列表
	private void requestPostList() {
		// Records the page this request is for, so a stale reply can be dropped. Example:
		// load-more sets page to 3, the user then refreshes to page 1, and the page-3 reply is
		// ignored when it arrives.
		final int requestPage = page;
		ApiHolder.getCommunityApi().getForumPosts(2, page, 20,
				groupId, -1, new ApiCallback2<PostList>() {
					@Override
					public void onApiSuccess(PostList result) {
						handlePostList(result);
					}

					@Override
					public boolean isCanceled() {
						return !isAdded();
					}

					public void handlePostList(PostList result) {
						if (!isAdded()) {
							return;
						}
						if (requestPage != page) {
							return;
						}
						// A first-page reply replaces the list, so a refresh does not duplicate
						// posts that were already shown.
						if (requestPage == 1) {
							posts.clear();
						}
						// Only an empty or missing page ends paging. A short but non-empty page
						// keeps hasMore true, so the next load-more asks once more and stops on
						// the empty reply.
						if (result != null && result.items != null
								&& result.items.size() > 0) {
							posts.addAll(result.items);
						} else {
							hasMore = false;
						}
						// Both indicators are completed because this handler serves
						// pull-to-refresh and load-more alike.
						refreshList.onRefreshComplete();
						listView.onLoadMoreComplete();
						adapter.notifyDataSetChanged();
					}

					@Override
					public void onApiFailure(int errorNo, String errorMessage) {
						if (!isAdded()) {
							return;
						}
						if (requestPage != page) {
							return;
						}
						// Undoes the increment from onLoadMore so the next load-more retries the
						// failed page. Example: page 3 fails, page drops to 2, and the next
						// load-more asks for 3 again. Page 1 is never lowered.
						if (requestPage > 1) {
							page--;
						}
						refreshList.onRefreshComplete();
						listView.onLoadMoreComplete();
					}
				});
	}

	// 请求置顶贴
	private void requestTopPosts() {
		ApiHolder.getCommunityApi().getTopPosts(2, groupId,
				-1, new ApiCallback2<PostList>() {
					@Override
					public void onApiSuccess(PostList result) {
						handlePostList(result);
						}

					@Override
					public boolean isCanceled() {
						return !isAdded();
					}

					public void handlePostList(PostList result) {
						// An empty or failed reply leaves topPosts empty, so the next loadPosts
						// asks for pinned posts again.
						if (getActivity() != null && isAdded() && result != null
								&& result.items != null
								&& result.items.size() > 0) {
							//添加置顶贴
							topPosts.clear();
							topPosts.addAll(result.items);
							renderTopPosts();
						}
					}
					
					@Override
					public void onApiFailure(int errorNo, String errorMessage) {
						if (getActivity() != null && isAdded()) {
							ToastUtil.showSingleToast(getActivity(),
									errorMessage);
						}
					}
				});
	}

	// 绘制置顶贴
	private void renderTopPosts() {
		// Rebuilds the header from topPosts on each call. It removes the old rows, adds a row per
		// non-null post, and adds a 1dp divider after each post whose index is not the last.
		// Example: three posts give five children.
		if (getActivity() != null && isAdded()) {
			if (topPosts != null && topPosts.size() > 0) {
				topHeader.setVisibility(View.VISIBLE);
			} else {
				topHeader.setVisibility(View.GONE);
				return;
			}
			topHeader.removeAllViews();
			for (int i = 0; i < topPosts.size(); i++) {
				final Post p = topPosts.get(i);
				if (p != null) {
					View v = getActivity().getLayoutInflater().inflate(
							R.layout.topest_post_item, null);
					topHeader.addView(v);
					// The click handler reads the post back from this tag.
					v.setTag(p);
					TextView title = (TextView) v.findViewById(R.id.txt_title);
					// An empty title leaves the row's text as inflated.
					if (!StringUtil.isEmpty(p.title)) {
						title.setText(p.title);
					}

					v.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (v.getTag() instanceof Post) {
								Post p = (Post) v.getTag();
								openPostDetail(p);
							}
						}

					});
					if (i != topPosts.size() - 1) {
						View line = new View(getActivity());
						line.setBackgroundResource(R.color.post_list_div_color);
						topHeader.addView(line, ViewGroup.LayoutParams.MATCH_PARENT,
								CommonUtils.dpToPx(getActivity(), 1.0F));
					}
				}
			}
		}else {
			topHeader.setVisibility(View.GONE);
		}
	}

	private void openPostDetail(Post p) {
		// Posts without a tieba are skipped because the tieba id is sent as forumId. The post id
		// is sent as a String.
		if (p == null || p.tieba == null) {
			return;
		}
		Intent i = new Intent(getActivity(), VFansTopicDetailActivity.class);
		i.putExtra("postId", String.valueOf(p.id));
		i.putExtra("forumId", p.tieba.id);
		this.startActivity(i);

		// 日志统计
		AnalyticsUtil.logEventWithParams(getActivity(),
				"vfan_tie_click", null);
	}

	/**
	 * Binds posts by position and returns 0 as every item id. Rows and pinned-post rows both open
	 * the detail screen through openPostDetail.
	 */
	BaseAdapter adapter = new BaseAdapter() {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PostViewHolder vh = null;
			// A new row looks up its children once and keeps them in a holder tag. A recycled row
			// reuses that holder, so every view below is set or reset for each post to avoid
			// showing the previous post's data.
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.vfans_post_item, null);
				vh = new PostViewHolder();
				vh.headImage = (ImageView) convertView.findViewById(R.id.head);
				vh.authTypeImage = (ImageView) convertView
						.findViewById(R.id.auth_type_image);
				vh.nameText = (TextView) convertView.findViewById(R.id.name);
				vh.timeText = (TextView) convertView.findViewById(R.id.time);
				vh.signatureText = (TextView) convertView
						.findViewById(R.id.signature);
				vh.titleText = (TextView) convertView
						.findViewById(R.id.txt_title);
				vh.contentText = (TextView) convertView
						.findViewById(R.id.txt_content);
				vh.picsContainer = convertView.findViewById(R.id.pics);
				vh.singleImage = (ImageView) convertView
						.findViewById(R.id.vfans_post_item_img_single);
				vh.picLayout = convertView.findViewById(R.id.pic_layout);
				vh.pic1 = (ImageView) convertView.findViewById(R.id.pic1);
				vh.pic2 = (ImageView) convertView.findViewById(R.id.pic2);
				vh.pic3 = (ImageView) convertView.findViewById(R.id.pic3);
				vh.lookText = (TextView) convertView.findViewById(R.id.look);
				vh.replyText = (TextView) convertView.findViewById(R.id.replay);
				vh.jingIcon = (ImageView) convertView
						.findViewById(R.id.img_jing);
				vh.tuIcon = (ImageView) convertView.findViewById(R.id.img_tu);
				vh.reIcon = (ImageView) convertView.findViewById(R.id.img_re);
				vh.yuanIcon = (ImageView) convertView.findViewById(R.id.img_yuan);

				convertView.setTag(vh);
			} else {
				vh = (PostViewHolder) convertView.getTag();
			}

			final Post p = posts.get(position);
			if (p != null) {
				// A best post hides the hot icon, so at most one of the two shows. tuIcon and
				// yuanIcon are not changed here.
				vh.jingIcon.setVisibility(p.best == 1 ? View.VISIBLE : View.GONE);
				vh.reIcon.setVisibility(p.hotest == 1 && p.best != 1 ? View.VISIBLE
						: View.GONE);

				if (!StringUtil.isEmpty(p.title)) {
					vh.titleText.setText(p.title);
				} else {
					vh.titleText.setText("");
				}

				if (!StringUtil.isEmpty(p.content)) {
					// Plain text is set first and replaced only when the emoticon conversion
					// returns a non-empty span. The flag says whether the author has a non-empty
					// permItemCodeStr.
					vh.contentText.setText(p.content);
					SpannableString ss = EmoticonManager.getInstance()
							.toSpannableFixedSize(
									getActivity(),
									p.content,
									p.user != null
											&& !TextUtils
													.isEmpty(p.user.permItemCodeStr));
					if (ss != null && ss.length() > 0) {
						vh.contentText.setText(ss);
					}
				} else {
					vh.contentText.setText("");
				}

				vh.timeText.setText(DateUtil.formatRelative(p.createTime));

				UserInfo userInfo = p.user;
				if (userInfo != null) {
					if (!StringUtil.isEmpty(userInfo.getNickName())) {
						// The name views are rebuilt only when the user's hashCode differs from
						// the one tagged on the recycled row, which skips repeat badge work for
						// the same user. The null-user branch clears the tag so the next user is
						// applied.
						Integer id = userInfo.hashCode();
						if (!id.equals(vh.nameText.getTag())) {
							vh.nameText.setTag(id);
							UserBadgeHelper.applyUserNameToViews(
									getActivity(),
									vh.nameText,
									vh.titleText,
									userInfo,
									userInfo != null
											&& !TextUtils
													.isEmpty(userInfo.permItemCodeStr),
									false, true, true, null);
						}
					}

					if (!StringUtil.isEmpty(userInfo.getSignature())) {
						vh.signatureText.setText(userInfo.getSignature());
					} else {
						vh.signatureText.setText("");
					}

					if (!StringUtil.isEmpty(userInfo.getAvatarUrl())) {
						ImageLoader.loadProfile(getActivity(),
								userInfo.getAvatarUrl(), vh.headImage);
					} else {
						vh.headImage.setImageDrawable(null);
					}

					// The auth badge shows only when the status is positive and its image URL is
					// non-empty.
					if (userInfo.userAuthStatus > 0
							&& !StringUtil.isEmpty(userInfo.authTypeImgUrl)) {
						ImageLoader.loadImage(getActivity(),
								userInfo.authTypeImgUrl, vh.authTypeImage, true);
						vh.authTypeImage.setVisibility(View.VISIBLE);
					} else {
						vh.authTypeImage.setVisibility(View.GONE);
					}
				} else {
					vh.nameText.setTag(null);
					vh.nameText.setText("");
					vh.signatureText.setText("");
					vh.headImage.setImageDrawable(null);
					vh.authTypeImage.setVisibility(View.GONE);
				}

				// One image uses the single large view. Two or more use the three-slot grid, and
				// images past the third are not shown. If the single image has no URL, the whole
				// picture block hides.
				if (p.imageList != null && p.imageList.size() > 0) {
					vh.picsContainer.setVisibility(View.VISIBLE);
					if (p.imageList.size() == 1) {
						vh.singleImage.setVisibility(View.VISIBLE);
						vh.picLayout.setVisibility(View.GONE);
						final String imgUrl1 = getImageUrl(p.imageList, 0);
						if (!StringUtil.isEmpty(imgUrl1)) {
							ImageLoader.loadImage(getActivity(), imgUrl1,
									vh.singleImage, true);
						} else {
							vh.picsContainer.setVisibility(View.GONE);
						}
					} else {
						vh.picLayout.setVisibility(View.VISIBLE);
						vh.singleImage.setVisibility(View.GONE);
						String url = getImageUrl(p.imageList, 0);
						if (!StringUtil.isEmpty(url)) {
							ImageLoader.loadImage(getActivity(), url, vh.pic1,
									true);
						} else {
							vh.pic1.setImageDrawable(null);
						}
						url = getImageUrl(p.imageList, 1);
						if (!StringUtil.isEmpty(url)) {
							ImageLoader.loadImage(getActivity(), url, vh.pic2,
									true);
						} else {
							vh.pic2.setImageDrawable(null);
						}
						if (p.imageList.size() > 2) {
							vh.pic3.setVisibility(View.VISIBLE);
							url = getImageUrl(p.imageList, 2);
							if (!StringUtil.isEmpty(url)) {
								ImageLoader.loadImage(getActivity(), url,
										vh.pic3, true);
							} else {
								vh.pic3.setImageDrawable(null);
							}
						} else {
							// INVISIBLE rather than GONE keeps the third slot's space in the
							// layout when there are only two images.
							vh.pic3.setVisibility(View.INVISIBLE);
						}
					}
				} else {
					vh.picsContainer.setVisibility(View.GONE);
				}
				vh.lookText.setText(String.valueOf(p.pvCounts));
				vh.replyText.setText(String.valueOf(p.replyCounts));
				// A fresh listener is set on each bind, so a recycled row opens the post it now
				// shows.
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						openPostDetail(p);
					}
				});
			}

			return convertView;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return posts.get(position);
		}

		@Override
		public int getCount() {
			return posts.size();
		}

		class PostViewHolder {
			ImageView headImage;
			ImageView authTypeImage;
			TextView nameText;
			TextView timeText;
			TextView signatureText;
			TextView titleText;
			TextView contentText;
			View picsContainer;
			ImageView singleImage;
			View picLayout;
			ImageView pic1;
			ImageView pic2;
			ImageView pic3;
			TextView replyText;
			TextView lookText;
			ImageView jingIcon;
			ImageView tuIcon;
			ImageView reIcon;
			ImageView yuanIcon;
		}
	};

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Falls back from the small URL to the normal URL and then to the big one. Returns null when
	 * urls is null or all three are empty. index must be below urls.size(); callers check the list
	 * size before asking for index 1 or 2.
	 */
	private String getImageUrl(List<ImageUrl> urls, int index) {
		String imageUrl = null;
		if (urls != null) {
			imageUrl = urls.get(index).smallImageUrl;
			if (StringUtil.isEmpty(imageUrl)) {
				imageUrl = urls.get(index).imageUrl;
			}
			if (StringUtil.isEmpty(imageUrl)) {
				imageUrl = urls.get(index).bigImageUrl;
			}
		}
		return imageUrl;
	}
	
	/**
	 * 获取贴列表的listView
	 */
	public PullToRefreshListView getRefreshList() {
		return refreshList;
	}

	@Override
	public void onLoadMore() {
		if (NetToolUtil.isNetworkAvailable(getActivity())) {
			if (hasMore) {
				// The page advances before the request, and onApiFailure steps it back if the
				// request fails.
				page ++;
				// Goes through loadPosts, so the pinned posts are also requested while none are
				// held.
				loadPosts();
			} else {
				listView.onLoadMoreComplete();
				ToastUtil.showSingleToast(getActivity(), "没有更多帖子了");
			}
		} else {
			listView.onLoadMoreComplete();
			ToastUtil.showSingleToastResId(
					getActivity().getApplicationContext(), R.string.connect_net);
		}
	}

	@Override
	public void onRefresh() {
		if (NetToolUtil.isNetworkAvailable(getActivity())) {
			// Resetting page before the request makes any in-flight reply for an older page fail
			// the requestPage check.
			page = 1;
			hasMore = true;
			((VFansActivity)getActivity()).loadInfo();
			loadPosts();
		} else {
			refreshList.onRefreshComplete();
			ToastUtil.showSingleToastResId(
					getActivity().getApplicationContext(), R.string.connect_net);
		}
	}
}
