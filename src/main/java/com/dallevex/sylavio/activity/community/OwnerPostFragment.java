/*
 * Lists a group's posts from getGroupOwnerPosts in a pull-to-refresh list with paging. Loading
 * starts when the lazy-loading base calls loadData, which opens the refresh widget. A refresh
 * resets page to 1 and hasMore to true, then requests through requestPosts; load-more increments
 * page first. Each reply is checked against the page it was sent for before being merged into
 * posts, which the anonymous adapter renders through a recycled view holder. The fields page,
 * hasMore and posts are shared by the refresh, load-more and callback paths.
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
import android.widget.TextView;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.LazyLoadFragment;
import com.dallevex.sylavio.activity.emoticon.EmoticonManager;
import com.dallevex.sylavio.activity.user.UserBadgeHelper;
import com.sylavio.app.api.ApiHolder;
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

public class OwnerPostFragment extends LazyLoadFragment implements PullToRefreshBase.OnRefreshListener, PullToRefreshListView.OnLoadMoreListener {
	
	PullToRefreshListView refreshList;
	private PullToRefreshListView.MyListView listView;
	/**
	 * Posts in display order. A page-1 reply replaces them and later pages append; the adapter
	 * reads them by position.
	 */
	private List<Post> posts = new ArrayList<>();
	/** tie吧id */
	long groupId;
	/** 是否还有更多 */
	boolean hasMore = true;
	/** 页数 */
	int page = 1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.vfans_owner_fragment, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// A missing extra gives -1, which is sent unchanged as the group id.
		groupId = getActivity().getIntent().getLongExtra("groupId", -1);
		refreshList = (PullToRefreshListView)getView().findViewById(R.id.post_list);
		listView = refreshList.getrefreshableView();
		// No header is added here, so adapter positions match indices in posts.
		listView.setAdapter(adapter);
		refreshList.setOnRefreshListener(this);
		listView.setOnLoadMoreListener(this);
	}
	
	/**
	 * The first load always triggers the list. A later refresh does so only while no posts are
	 * loaded. Always returns true.
	 */
	@Override
	public boolean loadData(boolean refresh) {
		if (!refresh || posts.size() < 1) {
			refreshList.startRefreshing();
		}
		return true;
	}
	
	/**
	 * Callers have already checked the network. This second check only shows the connect toast if
	 * the connection dropped in between.
	 */
	private void requestPosts() {
		if (NetToolUtil.isNetworkAvailable(getActivity())) {
			requestPostList();
		} else {
			ToastUtil.showSingleToastResId(getActivity().getApplicationContext(), R.string.connect_net);
		}
	}
	
	// 请求贴列表
	private void requestPostList() {
		// Records the page this request is for, so replies made stale by a refresh or a later
		// load-more are dropped.
		final int requestPage = page;
		ApiHolder.getCommunityApi().getGroupOwnerPosts(page, 20, groupId, new ApiCallback2<PostList>() {
			@Override
			public void onApiSuccess(PostList result) {
				handlePostList(result);
			}
			
			@Override
			public boolean isCanceled() {
				return !isAdded();
			}
			
			public void handlePostList(PostList result) {
				if (getActivity() == null || !isAdded() || requestPage != page) {
					return;
				}
				// A first-page reply replaces the list so a refresh does not duplicate posts.
				if (requestPage == 1) {
					posts.clear();
				}
				if (result != null && result.items != null && result.items.size() > 0) {
					posts.addAll(result.items);
				}
				// Paging continues only after a full page of 20. Example: 20 items keep hasMore
				// true, while 7 items, an empty reply or a missing reply set it false, so no extra
				// empty request is needed to end paging.
				hasMore = result != null && result.items != null && result.items.size() >= 20;
				refreshList.onRefreshComplete();
				listView.onLoadMoreComplete();
				adapter.notifyDataSetChanged();
			}
			
			@Override
			public void onApiFailure(int errorNo, String errorMessage) {
				if (getActivity() == null || !isAdded())
					return;
				// Steps back only while this failed request is still the current page. A failure
				// that arrives after a refresh therefore leaves page 1 alone. Example: page 3
				// fails and page returns to 2, so the next load-more retries 3.
				if (requestPage > 1 && requestPage == page) {
					page--;
				}
				refreshList.onRefreshComplete();
				listView.onLoadMoreComplete();
			}
		});
	}
	
	
	/**
	 * Posts without a tieba are skipped because the tieba id is sent as forumId. The post id is
	 * sent as a String.
	 */
	private void openPostDetail(Post p) {
		if (p == null || p.tieba == null) {
			return;
		}
		Intent i = new Intent(getActivity(), VFansTopicDetailActivity.class);
		i.putExtra("postId", String.valueOf(p.id));
		i.putExtra("forumId", p.tieba.id);
		this.startActivity(i);
		
		// 日志统计
		AnalyticsUtil.logEventWithParams(getActivity(), "vfan_tie_click", null);
	}
	
	/**
	 * Binds posts by position and returns 0 as every item id. A recycled row reuses its holder, so
	 * each bind must set or clear the views it uses.
	 */
	BaseAdapter adapter = new BaseAdapter() {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PostViewHolder vh = null;
			// A new row looks up its child views once and stores them in the tag. The pic_layout
			// grid is not looked up here, so only singleImage is toggled between the one-image and
			// multi-image cases.
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.vfans_post_item, null);
				vh = new PostViewHolder();
				vh.headImage = (ImageView)convertView.findViewById(R.id.head);
				vh.authTypeImage = (ImageView)convertView.findViewById(R.id.auth_type_image);
				vh.nameText = (TextView)convertView.findViewById(R.id.name);
				vh.timeText = (TextView)convertView.findViewById(R.id.time);
				vh.signatureText = (TextView)convertView.findViewById(R.id.signature);
				vh.titleText = (TextView)convertView.findViewById(R.id.txt_title);
				vh.contentText = (TextView)convertView.findViewById(R.id.txt_content);
				vh.picsContainer = convertView.findViewById(R.id.pics);
				vh.singleImage = (ImageView)convertView.findViewById(R.id.vfans_post_item_img_single);
				vh.pic1 = (ImageView)convertView.findViewById(R.id.pic1);
				vh.pic2 = (ImageView)convertView.findViewById(R.id.pic2);
				vh.pic3 = (ImageView)convertView.findViewById(R.id.pic3);
				vh.lookText = (TextView)convertView.findViewById(R.id.look);
				vh.replyText = (TextView)convertView.findViewById(R.id.replay);
				vh.jingIcon = (ImageView)convertView.findViewById(R.id.img_jing);
				vh.tuIcon = (ImageView)convertView.findViewById(R.id.img_tu);
				vh.reIcon = (ImageView)convertView.findViewById(R.id.img_re);
				vh.yuanIcon = (ImageView)convertView.findViewById(R.id.img_yuan);
				
				convertView.setTag(vh);
			} else {
				vh = (PostViewHolder)convertView.getTag();
			}
			
			final Post p = posts.get(position);
			if (p != null) {
				// A best post hides the hot icon, so at most one of the two shows.
				vh.jingIcon.setVisibility(p.best == 1 ? View.VISIBLE : View.GONE);
				vh.reIcon.setVisibility(p.hotest == 1 && p.best != 1 ? View.VISIBLE : View.GONE);
				
				if (!StringUtil.isEmpty(p.title)) {
					vh.titleText.setText(p.title);
				} else {
					vh.titleText.setText("");
				}
				
				vh.timeText.setText(DateUtil.formatRelative(p.createTime));
				
				UserInfo userInfo = p.user;
				if (userInfo != null) {
					// The name views are reapplied on every bind with no cached check. An empty
					// nickname clears the name text.
					if (!StringUtil.isEmpty(userInfo.getNickName())) {
						UserBadgeHelper.applyUserNameToViews(getActivity(),
								vh.nameText, vh.titleText, userInfo,
								userInfo != null
										&& !TextUtils
												.isEmpty(userInfo.permItemCodeStr),
								false, true, true, null);
					} else {
						vh.nameText.setText("");
					}
					
					if (!StringUtil.isEmpty(userInfo.getSignature())) {
						vh.signatureText.setText(userInfo.getSignature());
					} else {
						vh.signatureText.setText("");
					}
					
					if (!StringUtil.isEmpty(userInfo.getAvatarUrl())) {
						ImageLoader.loadProfile(getActivity(), userInfo.getAvatarUrl(), vh.headImage);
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
				}
				
				if (!StringUtil.isEmpty(p.content)) {
					vh.contentText.setText(p.content);
					// Replaces the plain text only when the emoticon conversion returns a
					// non-empty span. The flag says whether the author has a non-empty
					// permItemCodeStr.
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
				
				// One image uses the single large view. Two or more fill up to three grid slots,
				// and later images are not shown. A single image with no URL hides the whole
				// block.
				if (p.imageList != null && p.imageList.size() > 0) {
					vh.picsContainer.setVisibility(View.VISIBLE);
					if (p.imageList.size() == 1) {
						vh.singleImage.setVisibility(View.VISIBLE);
						final String imgUrl1 = getImageUrl(p.imageList, 0);
						if (!StringUtil.isEmpty(imgUrl1)) {
							ImageLoader.loadImage(getActivity(), imgUrl1, vh.singleImage, true);
						} else {
							vh.picsContainer.setVisibility(View.GONE);
						}
					} else {
						vh.singleImage.setVisibility(View.GONE);
						String url = getImageUrl(p.imageList, 0);
						if (!StringUtil.isEmpty(url)) {
							ImageLoader.loadImage(getActivity(), url, vh.pic1, true);
						} else {
							vh.pic1.setImageDrawable(null);
						}
						url = getImageUrl(p.imageList, 1);
						if (!StringUtil.isEmpty(url)) {
							ImageLoader.loadImage(getActivity(), url, vh.pic2, true);
						} else {
							vh.pic2.setImageDrawable(null);
						}
						if (p.imageList.size() > 2) {
							vh.pic3.setVisibility(View.VISIBLE);
							url = getImageUrl(p.imageList, 2);
							if (!StringUtil.isEmpty(url)) {
								ImageLoader.loadImage(getActivity(), url, vh.pic3, true);
							} else {
								vh.pic3.setImageDrawable(null);
							}
						} else {
							// INVISIBLE keeps the third slot's space when only two images exist.
							vh.pic3.setVisibility(View.INVISIBLE);
						}
					}
				} else {
					vh.picsContainer.setVisibility(View.GONE);
				}
				vh.lookText.setText(String.valueOf(p.pvCounts));
				vh.replyText.setText(String.valueOf(p.replyCounts));
				// Rebound on each call so a recycled row opens the post it now shows.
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
	 * urls is null or all three are empty. index must be below urls.size(), which the callers
	 * check.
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
				// The page advances before the request, and a failed request steps it back.
				page++;
				requestPosts();
			} else {
				listView.onLoadMoreComplete();
				ToastUtil.showSingleToast(getActivity(), "没有更多帖子了");
			}
		} else {
			listView.onLoadMoreComplete();
			ToastUtil.showSingleToastResId(getActivity().getApplicationContext(), R.string.connect_net);
		}
	}
	
	@Override
	public void onRefresh() {
		if (NetToolUtil.isNetworkAvailable(getActivity())) {
			// Resetting page here makes replies still in flight for later pages fail the
			// requestPage check.
			page = 1;
			hasMore = true;
			((VFansActivity)getActivity()).loadInfo();
			requestPosts();
		} else {
			refreshList.onRefreshComplete();
			ToastUtil.showSingleToastResId(getActivity().getApplicationContext(), R.string.connect_net);
		}
	}

	
}
