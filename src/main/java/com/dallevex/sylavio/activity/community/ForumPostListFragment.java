/*
 * Shows one forum's post list with pull-to-refresh and paging, plus an optional block of pinned
 * posts above it. onActivityCreated adds two header wrappers (pinned posts, empty notice),
 * attaches the adapter and starts a refresh. onRefresh resets the page to 1 and calls loadData,
 * which requests pinned posts only when postType is negative and none are cached, and always
 * requests one 20-item page for the current PostStatus. The two requests finish on their own and
 * set dataLoaded and requestDone; updateView redraws only once both are true. onPostListLoaded
 * merges pages by post id and advances the page counter.
 */
package com.dallevex.sylavio.activity.community;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseFragment;
import com.dallevex.sylavio.activity.emoticon.EmoticonManager;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.util.CommonUtils;
import com.sylavio.app.util.GameUtils;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.app.widget.ClickableImageSpan;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshBase;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshListView;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.community.Post;
import com.sylavio.model.entity.community.PostList;
import com.sylavio.util.AnalyticsUtil;
import com.sylavio.util.DateUtil;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.StringUtil;
import com.sylavio.util.ToastUtil;

import java.util.ArrayList;

public class ForumPostListFragment extends BaseFragment implements PullToRefreshBase.OnRefreshListener, PullToRefreshListView.OnLoadMoreListener,
		ApiCallback2 {
	/**
	 * Selects which community API call loadPosts makes; each constant pairs a numeric code with a
	 * display label.
	 */
	public enum PostStatus {
		NewestReply(1, "新回复"), NewestPublish(2, "新发帖"), Best(3, "精华"), Recommend(4, "推荐"), Hot(5, "热帖");

		private int code;
		private String name;

		private PostStatus(int code, String name) {
			this.code = code;
			this.name = name;
		}

		public int getCode() {
			return code;
		}

		public String getName() {
			return name;
		}
	}

	private PullToRefreshListView refreshList;
	private PullToRefreshListView.MyListView listView;
	private ViewGroup topPostsContainer;
	private View emptyView;

	private Activity activity;

	private PostAdapter postAdapter;

	/**
	 * True once the pinned-post request has finished, successfully or not, or when loadData
	 * decided none was needed; loadTopPosts resets it.
	 */
	private boolean dataLoaded;
	/**
	 * Same flag for the main post-page request; loadPosts resets it and the success or failure
	 * callback sets it.
	 */
	private boolean requestDone;

	/**
	 * Set from whether the last page came back full; onLoadMore refuses to request another page
	 * while it is false.
	 */
	private boolean hasMore;

	private PostStatus status = PostStatus.NewestReply;

	private long forumId;
	private int postType;

	/**
	 * Next page number to request, starting at 1; onRefresh resets it and it advances only when a
	 * response carries at least one post.
	 */
	private int page;
	/**
	 * Posts gathered across all pages; the first non-empty response object becomes the container
	 * that later pages are merged into.
	 */
	private PostList posts;
	private PostList topPosts;

	/**
	 * Set by reloadList; updateView scrolls to the first row once after the next complete load and
	 * then clears it.
	 */
	private boolean scrollToTop;

	private String title;

	/**
	 * The fragment itself is the callback for the main post request, so its success result is
	 * passed on to the merging logic.
	 */
	@Override
	public void onApiSuccess(Object object) {
		onPostListLoaded((PostList) object);
	}

	private class PostHolder {
		TextView titleView, contentView, authorView, lookView, replyCountView, timeView;
		ImageView coverView;
	}

	private class PostAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return posts != null && posts.items != null ? posts.items.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return posts != null && posts.items != null && position < posts.items.size() ? posts.items.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Post post = (Post) getItem(position);

			PostHolder holder;
			// A recycled row is reused only when its tag is a PostHolder; anything else is
			// replaced by a fresh inflate.
			if (convertView != null && convertView.getTag() instanceof PostHolder) {
				holder = (PostHolder) convertView.getTag();
			} else {
				convertView = activity.getLayoutInflater().inflate(R.layout.post_item, null);
				holder = new PostHolder();
				holder.titleView = (TextView) convertView.findViewById(R.id.txt_title);
				holder.contentView = (TextView) convertView.findViewById(R.id.txt_content);
				holder.authorView = (TextView) convertView.findViewById(R.id.txt_name);
				holder.lookView = (TextView) convertView.findViewById(R.id.look);
				holder.replyCountView = (TextView) convertView.findViewById(R.id.txt_reply_num);
				holder.timeView = (TextView) convertView.findViewById(R.id.txt_time);
				holder.coverView = (ImageView) convertView.findViewById(R.id.img_cover);
				convertView.setTag(holder);
			}

			// List rows never get the pinned badge, and the hot badge is dropped when the post is
			// also marked best, so those two badges never appear together.
			setTitleWithTags(ForumPostListFragment.this.activity, holder.titleView, post.title, false, post.best == 1,
					post.recommend == 1, post.image == 1, post.hotest == 1 && post.best != 1, (post.referenceResourceFlag == 1));
			
			TopicSpans.appendTopics(activity, holder.titleView, post.topics);
			
			if(holder.titleView.getLineCount() == 2){ //标题只能显示两行，如果行数为两行则内容展示一行
				holder.contentView.setMaxLines(1);
			}else{
				holder.contentView.setMaxLines(2);
			}
			// Plain content is set first; the emoticon pass gets permission only when the post has
			// a user whose permItemCodeStr is non-empty, and a null user means no permission.
			holder.contentView.setText(post.blankContent);
			
			//判断用户是否拥有表情权限
			SpannableString emoticonContent = EmoticonManager.getInstance().toSpannableFixedSize(activity,post.blankContent , post.user != null && !TextUtils.isEmpty(post.user.permItemCodeStr) ? true : false);
			
			if (emoticonContent != null && emoticonContent.length() > 0)
				holder.contentView.setText(emoticonContent); //如果转换失败,直接显示帖子内容

			// Both colour branches set explicitly because rows are recycled; onResume re-runs this
			// after openPost marks a post read.
			if (PostReadHistory.getInstance().isRead(post)) {
				holder.titleView.setTextColor(getResources().getColor(R.color.post_title_color_read));
				holder.contentView.setTextColor(getResources().getColor(R.color.post_brief_color_read));
			} else {
				holder.titleView.setTextColor(getResources().getColor(R.color.post_title_color));
				holder.contentView.setTextColor(getResources().getColor(R.color.post_brief_color));
			}

			// The cover prefers the first image's small URL, falls back to its full URL, and is
			// hidden when neither is set or there are no images.
			if (post.imageList != null && post.imageList.size() > 0) {
				holder.coverView.setVisibility(View.VISIBLE);
				if (!StringUtil.isEmpty(post.imageList.get(0).smallImageUrl)) {
					ImageLoader.loadImage(activity, post.imageList.get(0).smallImageUrl, holder.coverView, true);
				} else if (!StringUtil.isEmpty(post.imageList.get(0).imageUrl)) {
					ImageLoader.loadImage(activity, post.imageList.get(0).imageUrl, holder.coverView, true);
				} else {
					holder.coverView.setVisibility(View.GONE);
				}

			} else {
				holder.coverView.setVisibility(View.GONE);
			}

			// postType 1 shows the publish time, every other type the last reply time; a zero or
			// negative timestamp leaves the field blank.
			if (postType == 1) {
				if (post.publishTime > 0) {
					holder.timeView.setText(DateUtil.formatRelative(post.publishTime));
				} else {
					holder.timeView.setText("");
				}
			} else {
				if (post.lastReplyTime > 0) {
					holder.timeView.setText(DateUtil.formatRelative(post.lastReplyTime));
				} else {
					holder.timeView.setText("");
				}
			}

			if (post.user == null) {
				holder.authorView.setVisibility(View.GONE);
			} else {
				holder.authorView.setText(post.user.getNickName());
				holder.authorView.setVisibility(View.VISIBLE);
			}
			holder.lookView.setText(formatCount(post.pvCounts));
			holder.replyCountView.setText(formatCount(post.replyCounts));
			// A new listener is bound on every call, capturing this row's post, so a recycled view
			// opens the post it now shows.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					openPost(post);
				}
			});

			return convertView;
		}

		private String formatCount(int count) {
			return GameUtils.formatCount(Integer.valueOf(count), "%s");
		}
	}

	/**
	 * Used when the framework recreates the fragment; forumId, postType and title then come back
	 * from the saved state in onActivityCreated.
	 */
	public ForumPostListFragment() {
	}

	public ForumPostListFragment(long forumId, int postType, String title) {
		this.forumId = forumId;
		this.postType = postType;
		this.title = title;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.forum_postlist_fragment, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Restores the values written by onSaveInstanceState, overriding whatever the constructor
		// set.
		if (savedInstanceState != null) {
			forumId = savedInstanceState.getLong("forumId");
			postType = savedInstanceState.getInt("postType");
			title = savedInstanceState.getString("title");
		}
		activity = getActivity();
		refreshList = (PullToRefreshListView) getView().findViewById(R.id.post_list);
		listView = refreshList.getrefreshableView();
		listView.setHeaderDividersEnabled(false);
		listView.setFooterDividersEnabled(false);
		// Each header view sits inside a LinearLayout wrapper that stays registered with the list
		// while only the inner view's visibility is toggled.
		topPostsContainer = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.topest_post_header, null);
		LinearLayout wrapper = new LinearLayout(activity);
		wrapper.addView(topPostsContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		topPostsContainer.setVisibility(View.GONE);
		// The pinned-post header is added before the empty-view header, so it appears above it.
		listView.addHeaderView(wrapper);
		emptyView = activity.getLayoutInflater().inflate(R.layout.empty_view, null);
		wrapper = new LinearLayout(activity);
		wrapper.addView(emptyView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		emptyView.setVisibility(View.GONE);
		listView.addHeaderView(wrapper);

		refreshList.setOnRefreshListener(this);
		listView.setOnLoadMoreListener(this);

		postAdapter = new PostAdapter();
		listView.setAdapter(postAdapter);
		// The first load runs as a refresh with scrollToTop off, so that load does not scroll the
		// list.
		scrollToTop = false;
		refreshList.startRefreshing();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putLong("forumId", forumId);
		outState.putInt("postType", postType);
		outState.putString("title", title);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Redrawing on resume makes rows re-check PostReadHistory, so a post opened from this list
		// shows in read colours on return.
		if (getUserVisibleHint() && isAdded() && postAdapter != null) {
			postAdapter.notifyDataSetChanged();
		}

	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			AnalyticsUtil.logEvent(getContext(), "community_tabs_visible/" + title, "");
		}

		// Runs on any change of the hint, shown or hidden, once refreshList exists; this is how a
		// reloadList call made while hidden is carried out.
		if (scrollToTop && refreshList != null) {
			refreshList.startRefreshing();
		}
	}

	public PullToRefreshListView getRefreshList() {
		return refreshList;
	}

	public ListView getListView() {
		return listView;
	}

	private void openPost(Post post) {
		// A post without a forum is ignored because its forum id is needed for the detail screen's
		// extras.
		if (post == null || post.tieba == null)
			return;
		AnalyticsUtil.logEventWithParams(activity,"m_all_view_post",null);
		// Marked read before the detail screen opens, so the redraw in onResume picks up the read
		// colours.
		PostReadHistory.getInstance().markRead(post);
		Intent intent = new Intent(activity, TopicDetailActivity.class);
		intent.putExtra("postId", String.valueOf(post.id));
		intent.putExtra("forumId", post.tieba.id);
		startActivity(intent);
	}

	private void loadTopPosts() {
		dataLoaded = false;
		ApiHolder.getCommunityApi().getTopPosts(1, forumId, postType, new ApiCallback2() {

			@Override
			public boolean isCanceled() {
				// The request counts as cancelled once the fragment is detached.
				return !isAdded();
			}

			@Override
			public void onApiFailure(int code, String msg) {
				// Failure still sets dataLoaded, so updateView is not left waiting for pinned
				// posts.
				if (isAdded()) {
					ToastUtil.showSingleToast(activity, msg);
					dataLoaded = true;
					updateView();
				}
			}

			@Override
			public void onApiSuccess(Object obj) {
				onPostListLoaded((PostList) obj);
			};

			public void onPostListLoaded(PostList result) {
				if (isAdded()) {
					dataLoaded = true;
					topPosts = result;
					updateView();
				}
			};

		});
	}

	private void loadPosts() {
		requestDone = false;
		// Each status calls a different API with a page size of 20, which matches the full-page
		// test in onPostListLoaded.
		if (this.status == PostStatus.NewestReply) {
			ApiHolder.getCommunityApi().getNewPosts(page, 20, forumId, postType, this);
		} else if (this.status == PostStatus.NewestPublish) {
			ApiHolder.getCommunityApi().getForumPosts(1, page, 20, forumId, postType, this);
		} else if (this.status == PostStatus.Best) {
			ApiHolder.getCommunityApi().getBestPosts(page, 20, forumId, postType, this);
		} else if (this.status == PostStatus.Recommend) {
			ApiHolder.getCommunityApi().getRecommendPosts(page, 20, forumId, postType, this);
		} else if (this.status == PostStatus.Hot) {
			ApiHolder.getCommunityApi().getPostsByFilter(page, 20, forumId, postType, 7, this);
		}
	}

	private void loadData() {
		if (NetToolUtil.isNetworkAvailable(activity)) {
			// Pinned posts are requested only for a negative postType with none cached; otherwise
			// dataLoaded is set at once so updateView waits only on the main request. Paging
			// reuses cached pinned posts, while onRefresh clears them so they are fetched again.
			if (postType < 0 && (topPosts == null || topPosts.items == null || topPosts.items.size() == 0))
				loadTopPosts();
			else
				dataLoaded = true;
			loadPosts();
		} else {
			// Without a network neither request starts and neither flag changes.
			ToastUtil.showSingleToastResId(activity.getApplicationContext(), R.string.connect_net);
		}
	}

	private void showTopPosts() {
		if (topPosts == null || topPosts.items == null || topPosts.items.size() <= 0) {
			topPostsContainer.setVisibility(View.GONE);
			return;
		}
		topPostsContainer.setVisibility(View.VISIBLE);
		// The block is rebuilt from scratch, with a 1dp divider after every pinned post except the
		// last.
		topPostsContainer.removeAllViews();
		for (int i = 0; i < topPosts.items.size(); i++) {
			Post post = topPosts.items.get(i);
			View h = activity.getLayoutInflater().inflate(R.layout.topest_post_item, null);
			topPostsContainer.addView(h);
			// The post is kept on the view's tag and the click handler reads it back from there.
			h.setTag(post);
			TextView txtTitle = (TextView) h.findViewById(R.id.txt_title);
			txtTitle.setText(post.title);

			h.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (view.getTag() instanceof Post) {
						openPost((Post) view.getTag());
					}
				}
			});
			if (i != topPosts.items.size() - 1) {
				View div = new View(activity);
				div.setBackgroundResource(R.color.post_list_div_color);
				topPostsContainer.addView(div, ViewGroup.LayoutParams.MATCH_PARENT, CommonUtils.dpToPx(activity, 1.0F));
			}
		}
	}

	private void updateEmptyView() {
		// The empty notice shows only when pinned and regular posts together number zero.
		int count = 0;
		if (topPosts != null && topPosts.items != null)
			count += topPosts.items.size();
		if (posts != null && posts.items != null)
			count += posts.items.size();
		if (count == 0)
			emptyView.setVisibility(View.VISIBLE);
		else
			emptyView.setVisibility(View.GONE);
	}

	private void updateView() {
		// Both requests must have finished before the list, headers and load/refresh indicators
		// are updated.
		if (dataLoaded && requestDone) {
			postAdapter.notifyDataSetChanged();
			listView.onLoadMoreComplete();
			refreshList.onRefreshComplete();
			showTopPosts();
			updateEmptyView();
			if (scrollToTop) {
				// Posted so the scroll runs after the list has handled the data change.
				listView.post(new Runnable() {
					@Override
					public void run() {
						listView.smoothScrollToPositionFromTop(0, 0);
					}
				});
			}
			scrollToTop = false;
		}

	}

	@Override
	public boolean isCanceled() {
		return !isAdded();
	}

	public void onPostListLoaded(PostList result) {
		if (isAdded()) {
			requestDone = true;
			// For example a page of 20 posts sets hasMore true, while 13 posts or a null result
			// set it false.
			hasMore = result != null && result.items != null && result.items.size() == 20;

			// On page 1 the old posts are cleared even when the new result is empty, so a refresh
			// that returns nothing empties the list.
			if (page == 1 && posts != null && posts.items != null)
				posts.items.clear();

			if (result != null && result.items != null && result.items.size() > 0) {
				if (posts == null) {
					posts = result;
				} else {
					if (posts.items == null) {
						posts.items = new ArrayList<Post>();
					}
					// Later pages skip posts whose id is already present; for example with ids 1
					// to 20 shown, a page holding 19 to 38 appends only 21 to 38. Each new post is
					// checked against every existing one.
					if (posts.items.size() > 0) {
						for (Post post : result.items) {
							boolean has = false;
							for (Post p : posts.items) {
								if (p.id == post.id) {
									has = true;
									break;
								}
							}
							if (!has)
								posts.items.add(post);
						}
					} else {
						posts.items.addAll(result.items);
					}
				}
				// An empty or null page leaves the page number unchanged, so the next load asks
				// for the same page again.
				page++;
			}

			updateView();
		}
	}

	@Override
	public void onApiFailure(int code, String msg) {
		if (isAdded()) {
			Toast.makeText(MyApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
			// Failure still marks the request done so the refresh and load-more indicators are
			// cleared.
			requestDone = true;
			updateView();
		}
	}

	@Override
	public void onLoadMore() {
		if (NetToolUtil.isNetworkAvailable(activity)) {
			// loadData is reached only with hasMore true; otherwise the footer is closed and a
			// toast is shown.
			if (hasMore) {
				loadData();
			} else {
				listView.onLoadMoreComplete();
				ToastUtil.showSingleToast(activity, "没有更多帖子了");
			}
		} else {
			listView.onLoadMoreComplete();
			ToastUtil.showSingleToastResId(activity.getApplicationContext(), R.string.connect_net);
		}
	}

	@Override
	public void onRefresh() {
		if (NetToolUtil.isNetworkAvailable(activity)) {
			// Resetting page to 1 makes onPostListLoaded clear the old posts, and emptying the
			// pinned list makes loadData fetch it again.
			page = 1;
			hasMore = true;
			if (topPosts != null && topPosts.items != null)
				topPosts.items.clear();
			loadData();
		} else {
			refreshList.onRefreshComplete();
			ToastUtil.showSingleToastResId(activity.getApplicationContext(), R.string.connect_net);
		}
	}

	public void reloadList() {
		scrollToTop = true;
		// When the fragment is not visible the refresh waits for setUserVisibleHint, which checks
		// scrollToTop.
		if (isVisible())
			refreshList.startRefreshing();
	}

	public void setStatus(PostStatus status) {
		// Choosing the current status again does nothing; a new status clears and reloads from
		// page 1 through the refresh.
		if (status != this.status) {
			this.status = status;
			reloadList();
		}
	}

	/**
	 * Each enabled flag appends a two-space string whose first character carries an image span, in
	 * the fixed order pinned, essence, recommend, image, hot, resource, and the title follows. For
	 * example essence and hot with title abc give four spaces and abc, with images at offsets 0
	 * and 2.
	 */
	public static void setTitleWithTags(Context context, TextView txtTitle, String title,
			boolean isTop, boolean isEssence, boolean isRecommend, boolean isImageTxt, boolean isHot, boolean isValueResource) {

		SpannableStringBuilder sb = new SpannableStringBuilder();

		if (isTop) {
			SpannableString badge = new SpannableString("  ");
			badge.setSpan(new ClickableImageSpan(context, R.drawable.ding), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			sb.append(badge);
		}

		if (isEssence) {
			SpannableString badge = new SpannableString("  ");
			badge.setSpan(new ClickableImageSpan(context, R.drawable.jing), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			sb.append(badge);
		}

		if (isRecommend) {
			SpannableString badge = new SpannableString("  ");
			badge.setSpan(new ClickableImageSpan(context, R.drawable.jian), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			sb.append(badge);
		}

		if (isImageTxt) {
			SpannableString badge = new SpannableString("  ");
			badge.setSpan(new ClickableImageSpan(context, R.drawable.tu), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			sb.append(badge);
		}

		if (isHot) {
			SpannableString badge = new SpannableString("  ");
			badge.setSpan(new ClickableImageSpan(context, R.drawable.re), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			sb.append(badge);
		}
		
		if (isValueResource){
			SpannableString badge = new SpannableString("  ");
			badge.setSpan(new ClickableImageSpan(context, R.drawable.yuan), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			sb.append(badge);
		}

		if (!StringUtil.isEmpty(title)) {
			sb.append(title);
		}

		txtTitle.setText(sb);

	}

}
