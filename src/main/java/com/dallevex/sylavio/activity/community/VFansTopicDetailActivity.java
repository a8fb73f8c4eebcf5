/*
 * Shows one fan-circle post with its replies in a pull-to-refresh list, and lets the user answer
 * with text, emoticons and up to nine pictures. onCreate takes the post id from the extras or a
 * deep-link URI. loadPosts then fetches pages, and applyPostDetail turns each page into rows of
 * the shared items list (the Post first, then PostReply objects), which the anonymous replyAdapter
 * draws. loadOperationRoles turns the forum's moderator permissions into the can* flags that the
 * adapter reads on every bind. A reply goes publishReply, then checkCanComment, then uploadPics
 * when pictures are chosen, then submitReply, all guarded by canSubmit; on success the list
 * reloads from page 1. The bottom bar switches between keyboard, emoticon pager and picture strip
 * through showTextInput, showEmoticonPanel and showPicturePanel.
 */
package com.dallevex.sylavio.activity.community;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.dialog.ReportForbidDialog;
import com.dallevex.sylavio.activity.emoticon.EmoticonGroup;
import com.dallevex.sylavio.activity.emoticon.EmoticonItem;
import com.dallevex.sylavio.activity.emoticon.EmoticonLayout;
import com.dallevex.sylavio.activity.emoticon.EmoticonManager;
import com.dallevex.sylavio.activity.emoticon.EmoticonPagerAdapter;
import com.dallevex.sylavio.activity.mycontribute.ContributeUtil;
import com.dallevex.sylavio.activity.mycontribute.imagechoose.AImgFileListActivity;
import com.dallevex.sylavio.activity.mycontribute.imagechoose.PreviewImageActivity;
import com.dallevex.sylavio.activity.user.UserBadgeHelper;
import com.dallevex.sylavio.activity.user.UserHomePageActivity;
import com.dallevex.sylavio.activity.web.WebBigImageActivity;
import com.dallevex.sylavio.share.SharePlaformActivity;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.util.CommonUtils;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.app.util.ClickThrottle;
import com.sylavio.app.widget.actionsheet.ActionSheet;
import com.sylavio.app.widget.actionsheet.ActionSheetListener;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshBase;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshListView;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.core.channel.AppPrefs;
import com.sylavio.model.Constant;
import com.sylavio.model.entity.ContributeImageItem;
import com.sylavio.model.entity.ImageUrl;
import com.sylavio.model.entity.JsToJavaResponse;
import com.sylavio.model.entity.ShareEntity;
import com.sylavio.model.entity.UserRelativeResult;
import com.sylavio.model.entity.cloud.BaseRespone;
import com.sylavio.model.entity.community.CommentId;
import com.sylavio.model.entity.community.ForumOperationList;
import com.sylavio.model.entity.community.ForumOperationRole;
import com.sylavio.model.entity.community.Post;
import com.sylavio.model.entity.community.PostCanComment;
import com.sylavio.model.entity.community.PostDetail;
import com.sylavio.model.entity.community.PostReply;
import com.sylavio.model.entity.loginentity.UserInfo;
import com.sylavio.model.result.ContributeUploadImagesResult;
import com.sylavio.netapi.response.ApiResponse;
import com.sylavio.util.AnalyticsUtil;
import com.sylavio.util.DateUtil;
import com.sylavio.util.DensityUtil;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.StringUtil;
import com.sylavio.util.ToastUtil;
import com.umeng.message.PushAgent;

import java.io.File;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own click, scroll, pull-to-refresh and load-more listener. onClick
 * dispatches on view id for the menu entries, the picture button and the publish button.
 */
public class VFansTopicDetailActivity extends FragmentActivity implements
		View.OnClickListener, AbsListView.OnScrollListener,
		PullToRefreshBase.OnRefreshListener,
		PullToRefreshListView.OnLoadMoreListener {

	/**
	 * Hidden when a page load fails and shown again after a successful one, so the
	 * share/collect/report menu is only reachable while the post is displayed.
	 */
	private ImageView topMenuButton;
	private View shareLayout;
	private View collectLayout;
	private TextView collectText;
	private View reportLayout;
	private View deleteLayout;
	private View shareEntryLayout;
	/**
	 * Its selected state marks the emoticon pager as open. Its click handler uses that state to
	 * toggle between the pager and the keyboard.
	 */
	private View emoticonButton;

	private TextView titleText;
	private TextView publishButton;
    private EmoticonPagerAdapter emoticonAdapter;
	private ViewPager emoticonPager;
	private EditText contentEdit;
    private TextView picNumText;
	private View picButton;
	/**
	 * Container of the horizontal strip of chosen pictures; it stays GONE until showPicturePanel
	 * makes it visible.
	 */
	private View selectedHolder;
	private TextView selectedHintText;
	private RecyclerView selectedRecycler;
	/**
	 * List height seen on the previous global layout. A smaller height on the next layout is taken
	 * as the keyboard opening.
	 */
	private int lastListHeight;

	private PullToRefreshListView refreshLayout;
	private PullToRefreshListView.MyListView listView;
	/**
	 * Package-visible anonymous adapter built in initViews. Every loader calls
	 * notifyDataSetChanged on it after changing items or one of the state fields it reads.
	 */
	BaseAdapter replyAdapter;
	private View loadingView;
	private ImageView loadingImage;
	private TextView errorTipsText;
	private Context context;
    private LayoutInflater inflater;
    /**
     * Timestamp file name given to the camera in addPicture. onActivityResult request 2 reads it
     * back to find the photo under mctools/user.
     */
    private String captureFileName;
	/**
	 * Created on the first tap of the top bar; only a double click, as ClickThrottle reports it,
	 * scrolls the list to the top.
	 */
	private ClickThrottle clickTimer;
    private Dialog deleteDialog;
	/**
	 * Built once, on the first forbid tap after the reasons have loaded, and then reused for the
	 * post row and for every reply row.
	 */
	private ReportForbidDialog banDialog;
	/**
	 * Forbid label that was tapped last. The shared dialog's listener writes the muted text to
	 * whatever view this points at when the result arrives.
	 */
	private TextView banTargetView;
    /**
     * Reasons split on ';' from the server. While this is null, a forbid tap only starts another
     * loadBanReasons, and the user must tap again.
     */
    private String[] banReasons;
    private ActionSheet actionSheet;
    private SelectedPicAdapter selectedPicAdapter;

	/**
	 * Rows of the list. Index 0 holds the Post once the first page has loaded, and later entries
	 * are PostReply objects. It is cleared on refresh, after a reply is sent, and when the first
	 * page arrives.
	 */
	private ArrayList<Object> items = new ArrayList<Object>();

	/**
	 * Result of the last getPostCanComment call. uploadPics reads isTiePrevious from it and
	 * submitReply reads selbezoToken, so both must run after it is set.
	 */
	private PostCanComment canCommentInfo;
	/**
	 * Draft text taken when publish is pressed, after blank lines are collapsed. It is what
	 * createComment sends.
	 */
	private String commentContent;

	/**
	 * Latest Post from the server. It stays null until the first page or loadPostDetail returns,
	 * and sharing and the scroll title depend on it.
	 */
	private Post post;

	private long pendingId = -1;
	/**
	 * Stays 0 when neither the extra nor the URI gives an id. loadPostDetail needs it above 0,
	 * while loadPosts only refuses negative values.
	 */
	private long postId = 0;
	/**
	 * Taken from the extras or the URI first. When it is still <= 0, the forum of the loaded post
	 * fills it, and moderator roles are then requested.
	 */
	private long forumId;
	/**
	 * Post author's id, refreshed from every load and every header bind. Comparing it with the
	 * login id decides whether delete is offered.
	 */
	private long authorId = 0;
	/**
	 * -1 means the reply goes to the post itself. A reply row's reply button or the "commentId"
	 * extra sets it, it is sent last to createComment, and it is reset to -1 after a successful
	 * send.
	 */
	private long replyCommentId = -1;
	/**
	 * User the next reply is aimed at. applyPostDetail sets it to the post author on every page
	 * and setReplyTarget sets it to a reply's author; getPostCanComment receives it.
	 */
	private long replyUserId;
	private String replyAuthorName;

	/**
	 * Server items returned by uploadPics. submitReply sends them and clears the list after a
	 * successful post.
	 */
	private List<ContributeImageItem> uploadedImages = new ArrayList<ContributeImageItem>();
	/**
	 * Chosen pictures, as local file paths or http URLs, capped at MAX. An empty list means
	 * text-only replies, which then face the length checks in publishReply.
	 */
	private ArrayList<String> selectedPics = new ArrayList<String>();
	/**
	 * Receives the tieImageId of each http picture removed from the strip.
	 */
	private List<Integer> deletedPicIds = new ArrayList<Integer>();

	/**
	 * Next page to request, 1-based. applyPostDetail increments it after each page it applies, and
	 * refresh or a sent reply puts it back to 1.
	 */
	private int page = 1;
	/**
	 * Set false when a page returns fewer than 20 rows or a load fails. loadPosts then only stops
	 * the spinners and toasts that there is no more data.
	 */
	private boolean hasMore = true;
	private boolean collected;
	/**
	 * False while a reply is on its way through check, upload and submit. Every failure path and
	 * the success callback set it back to true.
	 */
	private boolean canSubmit = true;
	/**
	 * The six can* flags below start false. loadOperationRoles only ever sets them to true, and
	 * the adapter reads them on each bind to show the moderator actions.
	 */
	private boolean canDeletePost = false;
	private boolean canDeleteReply = false;
	private boolean canBest = false;
	private boolean canTop = false;
	private boolean canLock = false;
	private boolean canForbid = false;
    /**
     * Pixel thresholds for scaling post images, read from prefs. -1 means not stored, and the code
     * then falls back to 600 and 200.
     */
    private int maxImageWidth;
	private int minImageWidth;
    /**
     * -1 means the relation is unknown and the follow label is hidden, 0 means not following and 1
     * means following. attendedState 1 adds the mutual icon.
     */
    private int attendState = -1;
	private int attendedState = -1;

	private List<ForumOperationRole> operationRoles = new ArrayList<ForumOperationRole>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to be called before setContentView, so it comes first in
		// onCreate.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		context = this;
		this.setContentView(R.layout.activity_vfans_community_topic_detail);

		Intent intent = getIntent();
		// postId comes in as a string extra while forumId is a long extra with default 0; the
		// string is parsed further down.
		String postIdStr = intent.getStringExtra("postId");
		forumId = intent.getLongExtra("forumId", 0);
		// Without an extra, the id is read from the query of the launching URI. forumId is only
		// taken from the URI when that URI also carried a postId.
		if (StringUtil.isEmpty(postIdStr)) {
			Uri uri = getIntent().getData();
			if (uri != null) {
				postIdStr = uri.getQueryParameter("postId");
                if (!StringUtil.isEmpty(postIdStr)) {
                    String forumIdStr = uri.getQueryParameter("forumId");
                    if (!StringUtil.isEmpty(forumIdStr)) {
						Long longVal = StringUtil.parseLongOrDefault(forumIdStr, 0L);
						if (longVal != null) {
							forumId = longVal;
						}
                    }
                }
			}
		}
		String replyCommentIdStr = intent.getStringExtra("commentId");
		if (!StringUtil.isEmpty(replyCommentIdStr)) {
			// Long.valueOf throws NumberFormatException for a non-numeric extra, and nothing here
			// catches it; the same holds for the post id below.
			replyCommentId = Long.valueOf(replyCommentIdStr);
		}

		if (!StringUtil.isEmpty(postIdStr)) {
			postId = Long.valueOf(postIdStr);
		}

		inflater = LayoutInflater.from(this);

        // Stored for fillImageLayout, which subtracts fixed dp margins from it to size the post
        // images.
        screenWidth = DensityUtil.getScreenWidth(this);

		// Views and the adapter must exist before loadPosts, because its callbacks touch listView,
		// refreshLayout and replyAdapter.
		initViews();

		showLoading();

		// A stored value of -1 means no width was saved, so the defaults stand in for it.
		this.maxImageWidth = AppPrefs.getCommunityWidthLarge(this);
		if (this.maxImageWidth == -1) {
			this.maxImageWidth = 600;
		}
		this.minImageWidth = AppPrefs.getCommunityWidthSmall(this);
		if (this.minImageWidth == -1) {
			this.minImageWidth = 200;
		}

		// Loads page 1 without jumping to the end. Roles are requested here only when the forum is
		// already known; otherwise applyPostDetail requests them once the post reveals its forum.
		loadPosts(false);
		if (this.forumId > 0 && ((MyApplication) getApplication()).isLoggedIn()) {
			loadOperationRoles();
		}
		// Reasons are fetched up front so the forbid dialog can open on the first tap.
		loadBanReasons();

		PushAgent agent = PushAgent.getInstance(this);
		agent.onAppStart();

        // Prepares the emoticon packs used by the toSpannable calls when rows and drafts are
        // rendered.
        EmoticonManager.initPacks();

	}

	/**
	 * Fetches the forbid reasons as one ';'-separated string and splits it into banReasons. Server
	 * failures are ignored, and an exception while starting the call is printed and swallowed, so
	 * a later forbid tap simply tries again.
	 */
	public void loadBanReasons() {
		try{
			ApiHolder.getCommunityApi().getForbidReasons(new ApiCallback2<ApiResponse<String>>() {
				@Override
				public void onApiSuccess(ApiResponse<String> data) {
					if (!isFinishing() && data != null && data.getResult() != null) {
						String result = data.getResult();
						if (!StringUtil.isEmpty(result)) {
							banReasons = result.split(";");
						}
					}
				}

				@Override
				public boolean isCanceled() {
					return isFinishing();
				}

				@Override
				public void onApiFailure(int code, String msg) {

				}
			});

		}catch(Exception e){ e.printStackTrace();  }

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing context lets checkCanComment, uploadPics and the submit failure callback
		// recognise a destroyed activity and stop.
		context = null;
	}

    /**
     * Jumps straight to row 0 when the list is already at the top. Otherwise it smooth-scrolls and
     * rechecks every 50 ms: attempts 0 to 3 scroll again while the first visible row is still
     * above 0, and the fifth run, about 250 ms in, forces setSelection(0).
     */
    public void scrollToTop() {
        if (items != null && items.size() > 0) {
            if (listView.getFirstVisiblePosition() == 0) {
                listView.setSelection(0);
            }
            else {
                listView.smoothScrollToPosition(0);

                final Handler handler = new Handler();
                // A one-element array so the anonymous Runnable can change the retry count.
                final int[] attempts = new int[1];
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if ((attempts[0])++ < 4 && listView.getFirstVisiblePosition() > 0) {
                            listView.smoothScrollToPosition(0);
                            handler.postDelayed(this, 50);
                        }
                        else {
                            listView.setSelection(0);
                        }
                    }
                }, 50);
            }
        }
    }


	/**
	 * Builds the list adapter with its binders, then wires the top bar, input bar, picture strip,
	 * menu popup, list listeners and emoticon pager. It needs the content view already set and
	 * runs once, from onCreate.
	 */
	private void initViews() {

		replyAdapter = new BaseAdapter() {

			@Override
			public int getCount() {
				// Rows come straight from items. The binders read items by position, so getItem
				// and getItemId are never used for data.
				return items.size();
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public int getViewTypeCount() {
				// Must match the two values getItemViewType returns, so the list recycles post and
				// reply rows separately.
				return 2;
			}

			// The post itself is the first row, every other row is a reply
			@Override
			public int getItemViewType(int position) {
				// Row 0 takes the reply layout when it is not a Post, and bindReplyItem then
				// returns early for it.
				if (position == 0 && items.get(0) instanceof Post) {
					return 0;
				} else {
					return 1;
				}
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Each type inflates its layout once and keeps the views in a holder stored as the
				// tag. A recycled row reuses that holder and is fully rebound.
				int type = getItemViewType(position);
				if (type == 0) {
					PostViewHolder holder;
					if (convertView == null) {
						convertView = inflater.inflate(R.layout.item_vfans_topic_detail_list, null);
						holder = new PostViewHolder();
						holder.nameText = (TextView) convertView.findViewById(R.id.name);
						holder.avatarImage = (ImageView) convertView.findViewById(R.id.profile);
						holder.contentText = (TextView) convertView.findViewById(R.id.txt_content);
						holder.timeText = (TextView) convertView.findViewById(R.id.txt_time);
						holder.reportText = (TextView) convertView.findViewById(R.id.txt_report);
						holder.floorText = (TextView) convertView.findViewById(R.id.txt_floor);
						holder.likeText = (TextView) convertView.findViewById(R.id.txt_like);
						holder.postTitleText = (TextView) convertView.findViewById(R.id.title);
						holder.imageLayout = (LinearLayout) convertView.findViewById(R.id.image_layout);
						holder.separatorView = convertView.findViewById(R.id.post_detail_separate);
						holder.authTypeImage = (ImageView) convertView.findViewById(R.id.auth_type_image);
						holder.deleteText = (TextView) convertView.findViewById(R.id.txt_del);
						holder.bestText = (TextView) convertView.findViewById(R.id.txt_good);
						holder.lockText = (TextView) convertView.findViewById(R.id.txt_lock);
						holder.topText = (TextView) convertView.findViewById(R.id.txt_top);
						holder.postForbidText = (TextView) convertView.findViewById(R.id.txt_forbid);
						holder.attendText = (TextView) convertView.findViewById(R.id.txt_attend);
						convertView.setTag(holder);
					} else {
						holder = (PostViewHolder) convertView.getTag();
					}
					bindPostHeader(holder, position);
				} else {
					ReplyViewHolder holder;
					if (convertView == null) {
						convertView = inflater.inflate(R.layout.item_vfans_topic_detail_list_comment, null);
						// Reply rows also store a PostViewHolder, whose post-only fields stay
						// null; the cast to PostViewHolder on reuse below depends on that.
						holder = new PostViewHolder();
						holder.nameText = (TextView) convertView.findViewById(R.id.name);
						holder.avatarImage = (ImageView) convertView.findViewById(R.id.profile);
						holder.contentText = (TextView) convertView.findViewById(R.id.txt_content);
						holder.timeText = (TextView) convertView.findViewById(R.id.txt_time);
						holder.reportText = (TextView) convertView.findViewById(R.id.txt_report);
						holder.replyText = (TextView) convertView.findViewById(R.id.txt_reply);
						holder.floorText = (TextView) convertView.findViewById(R.id.txt_floor);
						holder.imageGrid = (GridView) convertView.findViewById(R.id.image_gv);
						holder.beCommentView = convertView.findViewById(R.id.be_comment_view);
						holder.beCommentImageLayout = convertView.findViewById(R.id.be_comment_image_layout);
						holder.beCommentNameText = (TextView) convertView.findViewById(R.id.be_comment_name);
						holder.beCommentFloorText = (TextView) convertView.findViewById(R.id.be_comment_floor);
						holder.beCommentContentText = (TextView) convertView.findViewById(R.id.be_comment_content);
						holder.beReplyImage = (ImageView) convertView.findViewById(R.id.be_reply_image);
						holder.beCommentTimeText = (TextView) convertView.findViewById(R.id.be_comment_time);
						holder.authTypeImage = (ImageView) convertView.findViewById(R.id.auth_type_image);
						holder.deleteText = (TextView) convertView.findViewById(R.id.txt_del);
						holder.forbidText = (TextView) convertView.findViewById(R.id.txt_forbid);
						convertView.setTag(holder);
					} else {
						holder = (PostViewHolder) convertView.getTag();
					}
					bindReplyItem(holder, position);
				}
				return convertView;
			}

			// Binds the post row: title with badges and topics, follow label, like count, author,
			// time, content with emoticons, images, and the actions allowed for the current user.
			// Listeners are set again on every call because the row view is recycled.
			private void bindPostHeader(PostViewHolder postHolder, int position) {
				// Guards against a bind arriving before the post row exists.
				if (items == null || items.size() < position + 1) {
					return;
				}
				Post post = (Post) items.get(position);
				if (post == null) {
					return;
				}
				// The separator below the post is hidden when the post is the only row, that is,
				// when it has no replies yet.
				if (items.size() == 1) {
					postHolder.separatorView.setVisibility(View.GONE);
				} else {
					postHolder.separatorView.setVisibility(View.VISIBLE);
				}
                // The hot badge is only passed when the post is neither pinned nor marked best.
                ForumPostListFragment.setTitleWithTags(VFansTopicDetailActivity.this,
                        postHolder.postTitleText, post.title, post.topest == 1, post.best == 1,
                        post.recommend == 1, false, post.topest != 1 && post.best != 1 && post.hotest == 1,
                        post.referenceResourceFlag == 1);

				TopicSpans.appendTopics(context, postHolder.postTitleText, post.topics);

				// State 0 shows a white follow label. State 1 shows the followed label, with the
				// mutual icon when attendedState is 1. Any other value hides the label with
				// INVISIBLE, so it keeps its space.
				if (attendState == 0) {
					postHolder.attendText.setVisibility(View.VISIBLE);
					postHolder.attendText.setTextColor(0xffffffff);
					postHolder.attendText.setBackgroundResource(R.drawable.topic_detail_attend_bg);
					Drawable top = getResources().getDrawable(R.drawable.homepage_follow1);
					top.setBounds(0, 0, top.getMinimumWidth(),
							top.getMinimumHeight());
					postHolder.attendText.setCompoundDrawables(top, null, null, null);
					postHolder.attendText.setText("关注");
				} else if (attendState == 1) {
					postHolder.attendText.setBackgroundResource(R.drawable.topic_detail_attend_bg1);
					postHolder.attendText.setTextColor(0xffddc4a2);
					postHolder.attendText.setVisibility(View.VISIBLE);
					if (attendedState == 1) {
						Drawable top = getResources().getDrawable(R.drawable.commutative);
						top.setBounds(0, 0, top.getMinimumWidth(),
								top.getMinimumHeight());
						postHolder.attendText.setCompoundDrawables(top, null, null, null);
					} else {
						postHolder.attendText.setCompoundDrawables(null, null, null, null);
					}
					postHolder.attendText.setText("已关注");
				} else {
					postHolder.attendText.setVisibility(View.INVISIBLE);
				}
				// From 10000 on, the count is shown in units of ten thousand with one decimal and
				// the R.string.wan suffix: 12345 becomes 1.2345 and is shown as "1.2" plus the
				// suffix.
				if (post.lightCounts >= 10000) {
					float ftLikeNum = (float) post.lightCounts / (float) 10000;
					DecimalFormat decimalFormat = new DecimalFormat("##0.0");
					String strLikeNum = decimalFormat.format(ftLikeNum)
							+ VFansTopicDetailActivity.this.getResources()
									.getString(R.string.wan);
					postHolder.likeText.setText(strLikeNum);
				} else {
					postHolder.likeText.setText(String.valueOf(post.lightCounts));
				}

				// Keeps authorId current for the delete check below and for the top menu.
				if (post.user != null) {
					authorId = post.user.getUserId();
				}

				postHolder.attendText.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Follows or unfollows the author depending on attendState; see
						// toggleFollow.
						toggleFollow();
					}
				});

                bindUser(postHolder, post.user);

                postHolder.timeText.setText(DateUtil.formatRelative(post.publishTime, new boolean[] { true }));

                // Only parsedContent is rendered, first as HTML and then re-wrapped into emoticon
                // spans. The span result replaces the text only when it is non-empty, and the last
                // argument is true when the author has perm item codes.
                if (!StringUtil.isEmpty(post.parsedContent)) {
                    postHolder.contentText.setVisibility(View.VISIBLE);
                    CommonUtils.setHtmlText(postHolder.contentText, post.parsedContent);
                    SpannableString ss = EmoticonManager.getInstance().toSpannable(VFansTopicDetailActivity.this, postHolder.contentText.getText(), (post.user != null && !TextUtils.isEmpty(post.user.permItemCodeStr)));
                    if (ss != null && ss.length() > 0) {
                        postHolder.contentText.setText(ss);
                    }
				}
                else {
                    postHolder.contentText.setVisibility(View.GONE);
                }


				// A long press opens the shared copy popup with the displayed text. Returning true
				// consumes the press.
				postHolder.contentText.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {

						if (v instanceof  TextView) {
							TextView textView = (TextView) v;
							if (textView != null && textView.getText() != null) {
								String content = textView.getText().toString();
								TopicDetailActivity.showCopyPopup(VFansTopicDetailActivity.this, v, content);
							}

						}
						return true;
					}
				});

				// Rows without images also drop their old image views, because the row may be
				// recycled.
				if (post.imageList != null && post.imageList.size() > 0) {
					postHolder.imageLayout.setVisibility(View.VISIBLE);
					fillImageLayout(postHolder.imageLayout, post.imageList, true);
				} else {
					postHolder.imageLayout.setVisibility(View.GONE);
					postHolder.imageLayout.removeAllViews();
				}

				// Liking needs a login. Only a successful response raises the local count and
				// turns the label green, while the scale animation starts at once whatever the
				// result.
				postHolder.likeText.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(final View v) {
						if (!MyApplication.getInstance().isLoggedIn()) {
							CommonUtils.gotoLogin(VFansTopicDetailActivity.this, getResources().getString(R.string.comment_need_login_tips), "社区-粉丝圈");
							return;
						}

						ApiHolder.getCommunityApi().likePost(postId, new ApiCallback2<ApiResponse>() {

							@Override
							public void onApiSuccess(ApiResponse data) {
								if (isFinishing()) {
									return;
								}
								if (data != null && data.isSuccess()) {
									post.lightCounts++;
									postHolder.likeText.setText(String.valueOf(post.lightCounts));
									Drawable top = getResources().getDrawable(
											R.drawable.community_like_green);
									top.setBounds(0, 0, top.getMinimumWidth(),
											top.getMinimumHeight());
									postHolder.likeText.setCompoundDrawables(top, null,
											null, null);
									postHolder.likeText.setTextColor(getResources()
											.getColor(R.color.green));
								}
							}

							@Override
							public boolean isCanceled() {
								return isFinishing();
							}

							@Override
							public void onApiFailure(int code, String msg) {
								if (isFinishing())
									return;
								ToastUtil.showSingleToast(VFansTopicDetailActivity.this, msg);
							}
						});
						Animation scaleAnim = AnimationUtils.loadAnimation(
								VFansTopicDetailActivity.this, R.anim.scale_out);
						v.startAnimation(scaleAnim);
					}
				});

				// Reports the whole post; the reply rows add a commentId to the same screen.
				postHolder.reportText.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!MyApplication.getInstance().isLoggedIn()) {
                            CommonUtils.gotoLogin(VFansTopicDetailActivity.this,
                                    getResources().getString(R.string.comment_need_login_tips), "社区-粉丝圈");
							return;
						}
						Intent i = new Intent(context, CommunityReportActivity.class);
						i.putExtra("postId", postId);
						startActivity(i);
					}
				});
				// Delete is offered to the author or to a moderator holding delete_tie.
				// showDeleteDialog type 0 means the post.
				if (authorId == MyApplication.getInstance().getLoginUserId() || VFansTopicDetailActivity.this.canDeletePost) {
					postHolder.deleteText.setVisibility(View.VISIBLE);
					postHolder.deleteText.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							showDeleteDialog(0, null);
						}
					});
				} else {
					postHolder.deleteText.setVisibility(View.GONE);
				}

                // All moderator labels are hidden first and re-shown per flag, so a recycled row
                // never keeps a stale label.
                postHolder.postForbidText.setVisibility(View.GONE);
                postHolder.bestText.setVisibility(View.GONE);
                postHolder.lockText.setVisibility(View.GONE);
                postHolder.topText.setVisibility(View.GONE);

                // The label shows the muted or the mute text from post.forbid. A tap builds the
                // shared dialog once (only when the post has a user), points banTargetView at this
                // label and resets the dialog with the author id and the post id.
                if (canForbid) {
                    if (post.forbid == 1) {
                        postHolder.postForbidText.setText( "已禁言");
                    } else {
                        postHolder.postForbidText.setText("禁言");
                    }
                    postHolder.postForbidText.setVisibility(View.VISIBLE);
					postHolder.postForbidText.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(final View v) {
							if (banReasons != null) {
								if (banDialog == null && post.user != null) {
									banDialog = new ReportForbidDialog(VFansTopicDetailActivity.this, banReasons, new ReportForbidDialog.OnForbidListener() {
										@Override
										public void onResult(int code) {
											// Code 200 from the dialog marks the label last tapped
											// as muted.
											if (code == 200 && banTargetView != null) {
												banTargetView.setText("已禁言");
											}
										}
									});
								}
								if (post.user != null) {
									banTargetView = (TextView) v;
									banDialog.reset(post.user.getUserId(), post.id);
									banDialog.show();
								}
							} else {
								// Reasons are not loaded yet, so this tap only starts the request.
								loadBanReasons();
							}
						}
					});
                }

                // The best toggle is sent to the server. On code 200 the label flips by comparing
                // its current text, and post.best itself stays unchanged until the next load.
                if (canBest) {
                    if (post.best == 1) {
                        postHolder.bestText.setText( "已加精");
                    } else {
                        postHolder.bestText.setText("加精");
                    }
                    postHolder.bestText.setVisibility(View.VISIBLE);
					postHolder.bestText.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            ApiHolder.getCommunityApi().markPostBest(String.valueOf(post.id), new ApiCallback2<BaseRespone>() {
                                @Override
                                public boolean isCanceled() {
                                    return isFinishing();
                                }

                                @Override
                                public void onApiFailure(int code, String msg) {
                                    if (isFinishing() || StringUtil.isEmpty(msg)) {
                                        return;
                                    }
                                    ToastUtil.showToast(getApplicationContext(), msg);
                                }

                                @Override
                                public void onApiSuccess(BaseRespone data) {
                                 if (isFinishing() || null == data) {
                                     return;
                                 }
                                    if (data.getCode() == 200) {
                                        if (((TextView) v).getText().toString().equals("加精")) {
                                            ((TextView) v).setText("已加精");
                                        } else {
                                            ((TextView) v).setText("加精");
                                        }
                                    }
                                    // Unlike the lock and pin handlers, this one only toasts the
                                    // server message when it is non-empty.
                                    if (!StringUtil.isEmpty(data.getMsg())) {
                                        ToastUtil.showToast(getApplicationContext(), data.getMsg());
                                    }
                                }
                            });
                        }
                    });
                }

                // Same pattern as best: lockStatus 1 shows the locked label, and a 200 response
                // flips the label text.
                if (canLock) {
                    if (post.lockStatus == 1) {
                        postHolder.lockText.setText( "已锁定");
                    } else {
                        postHolder.lockText.setText("锁定");
                    }
                    postHolder.lockText.setVisibility(View.VISIBLE);
					postHolder.lockText.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            ApiHolder.getCommunityApi().lockPost(String.valueOf(post.id), new ApiCallback2<BaseRespone>() {
                                @Override
                                public boolean isCanceled() {
                                    return isFinishing();
                                }

                                @Override
                                public void onApiFailure(int code, String msg) {
                                    if (isFinishing() || StringUtil.isEmpty(msg)) {
                                        return;
                                    }
                                    ToastUtil.showToast(getApplicationContext(), msg);
                                }

                                @Override
                                public void onApiSuccess(BaseRespone data) {
                                    if (isFinishing() || null == data) {
                                        return;
                                    }
                                    if (data.getCode() == 200) {
                                        if (((TextView) v).getText().toString().equals("锁定")) {
                                            ((TextView) v).setText("已锁定");
                                        } else {
                                            ((TextView) v).setText("锁定");
                                        }
                                    }
                                    ToastUtil.showToast(getApplicationContext(), data.getMsg());
                                }
                            });
                        }
                    });
                }
                // Same pattern for pinning: topest 1 shows the pinned label, and a 200 response
                // flips the text.
                if (canTop) {
                    if (post.topest == 1) {
                        postHolder.topText.setText( "已置顶");
                    } else {
                        postHolder.topText.setText("置顶");
                    }
                    postHolder.topText.setVisibility(View.VISIBLE);
					postHolder.topText.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            ApiHolder.getCommunityApi().pinPost(String.valueOf(post.id), new ApiCallback2<BaseRespone>() {
                                @Override
                                public boolean isCanceled() {
                                    return isFinishing();
                                }

                                @Override
                                public void onApiFailure(int code, String msg) {
                                    if (isFinishing() || StringUtil.isEmpty(msg)) {
                                        return;
                                    }
                                    ToastUtil.showToast(getApplicationContext(), msg);
                                }

                                @Override
                                public void onApiSuccess(BaseRespone data) {
                                    if (isFinishing() || null == data) {
                                        return;
                                    }
                                    if (data.getCode() == 200) {
                                        if (((TextView) v).getText().toString().equals("置顶")) {
                                            ((TextView) v).setText("已置顶");
                                        } else {
                                            ((TextView) v).setText("置顶");
                                        }
                                    }
                                    ToastUtil.showToast(getApplicationContext(), data.getMsg());
                                }
                            });
                        }
                    });
                }
			}

			// Binds one reply row: a removed placeholder or the content, the picture grid, the
			// quoted comment, then time, author and the reply, report, delete and forbid actions.
			private void bindReplyItem(ReplyViewHolder holder, int position) {
				if (items == null || items.size() < position + 1) {
					return;
				}
				Object object = items.get(position);
				// The post and null rows are skipped, which also covers row 0 drawn with the reply
				// layout.
				if (object == null || object instanceof Post) {
					return;
				}
				final PostReply reply = (PostReply) items.get(position);
				if (reply == null) {
					return;
				}

                // Status 1 shows the removed-for-violation placeholder in its own colour and hides
                // the pictures and the quote.
                if (reply.status == 1) {
                    holder.contentText.setVisibility(View.VISIBLE);
                    holder.contentText.setText("==该帖因违规已被删除==");
                    holder.contentText.setTextColor(0xffbe9574);
                    holder.imageGrid.setVisibility(View.GONE);
                    holder.beCommentView.setVisibility(View.GONE);
                } else {
					// The normal colour is set back because a recycled row may still carry the
					// placeholder colour.
					holder.contentText.setTextColor(0xff724719);
                    // Emptiness is tested on content while parsedContent is what gets rendered,
                    // the same way the post header does it.
                    if (!StringUtil.isEmpty(reply.content)) {
                        holder.contentText.setVisibility(View.VISIBLE);
                        CommonUtils.setHtmlText(holder.contentText, reply.parsedContent);
                        SpannableString ss = EmoticonManager.getInstance().toSpannable(VFansTopicDetailActivity.this, holder.contentText.getText(), (reply.user != null && !TextUtils.isEmpty(reply.user.permItemCodeStr)));
                        if (ss != null && ss.length() > 0) {
                            holder.contentText.setText(ss);
                        }
                    }
                    else {
                        holder.contentText.setVisibility(View.GONE);
                    }
                    if (reply.imageList != null && reply.imageList.size() > 0) {
                        holder.imageGrid.setVisibility(View.VISIBLE);
                        fillReplyImages(holder, reply.imageList);
                    } else {
                        holder.imageGrid.setVisibility(View.GONE);
                    }
                    // A reply to another comment shows that comment's author, floor ("posted on
                    // floor N"), content or removed placeholder, first picture and time inside
                    // beCommentView.
                    if (reply.beComment != null) {
                        holder.beCommentView.setVisibility(View.VISIBLE);
                        final PostReply beComment = reply.beComment;
                        if (reply.beUser != null) {
                            if (!StringUtil.isEmpty(reply.beUser.getNickName())) {
								holder.beCommentNameText.setText(reply.beUser.getNickName());
                            } else {
                                holder.beCommentNameText.setText("");
                            }
                        } else {
                            holder.beCommentNameText.setText("");
                        }
                        holder.beCommentFloorText.setText(String.format("发表于%d楼", beComment.floorCount));
                        if (beComment.status == 1) {
                            holder.beCommentContentText.setVisibility(View.VISIBLE);
                            holder.beCommentContentText.setText("==该帖因违规已被删除==");
                            holder.beCommentImageLayout.setVisibility(View.GONE);
                        } else {
                            if (StringUtil.isEmpty(beComment.content)) {
                                holder.beCommentContentText.setVisibility(View.GONE);
                            }
                            else {
                                CommonUtils.setHtmlText(holder.beCommentContentText, beComment.parsedContent);
                                // Quoted text uses the fixed-size emoticon spans. Membership is
                                // taken from the quoted user rather than the reply's author.
                                SpannableString ss = EmoticonManager.getInstance().toSpannableFixedSize(VFansTopicDetailActivity.this, holder.beCommentContentText.getText(), (reply.beUser != null && !TextUtils.isEmpty(reply.beUser.permItemCodeStr)));
                                if (ss != null && ss.length() > 0) {
                                    holder.beCommentContentText.setText(ss);
                                }
                                holder.beCommentContentText.setVisibility(View.VISIBLE);
                            }

                            if (beComment.imageList != null) {
                                if (beComment.imageList.size() > 0) {
									holder.beCommentImageLayout.setVisibility(View.VISIBLE);
                                    OnClickListener beReplyClick = new OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            // Opens the viewer at index 1, since the viewer
                                            // positions used by this activity are 1-based.
                                            openBigImages(1, CommonUtils.toImageItems(beComment.imageList));
                                        }
                                    };
                                    holder.beReplyImage.setOnClickListener(beReplyClick);
                                    // Only the first quoted picture is shown, with a default
                                    // drawable; a missing URL leaves the image view as it was.
                                    if (!StringUtil.isEmpty(beComment.imageList.get(0).smallImageUrl)) {
										ImageLoader.loadImage(VFansTopicDetailActivity.this, beComment.imageList.get(0).smallImageUrl,
												holder.beReplyImage, false, null, null,
                                                getResources().getDrawable(R.drawable.community_be_comment_default_pic), null);
                                    }
                                } else {
									holder.beCommentImageLayout.setVisibility(View.GONE);
                                }
                            } else {
								holder.beCommentImageLayout.setVisibility(View.GONE);
                            }
                        }
                        String date = DateUtil.formatRelative(beComment.publishTime, new boolean[]{true});
                        holder.beCommentTimeText.setText(date);
                    } else {
                        holder.beCommentView.setVisibility(View.GONE);
                    }
                }

				holder.contentText.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {

						if (v instanceof  TextView) {
							TextView textView = (TextView) v;
							if (textView != null && textView.getText() != null) {
								String content = textView.getText().toString();
								TopicDetailActivity.showCopyPopup(VFansTopicDetailActivity.this, v, content);
							}

						}
						return true;
					}
				});

				String time = DateUtil.formatRelative(reply.publishTime, new boolean[]{true});
				holder.timeText.setText(time);
				bindUser(holder, reply.user);

				// Sets replyCommentId first and then setReplyTarget, which checks the login,
				// clears the draft and changes the hint to name the reply's author.
				holder.replyText.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						replyCommentId = reply.commentId;
						if (reply.user != null) {
							setReplyTarget(reply.user.getUserId(), reply.user.getNickName());
						}
					}
				});

				// The report screen gets the post id and this reply's commentId.
				holder.reportText.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!MyApplication.getInstance().isLoggedIn()) {
							CommonUtils
									.gotoLogin(VFansTopicDetailActivity.this,
											getResources().getString(R.string.comment_need_login_tips), "社区-粉丝圈");
							return;
						}
						Intent i = new Intent(VFansTopicDetailActivity.this,
								CommunityReportActivity.class);
						i.putExtra("postId", postId);
						i.putExtra("commentId", reply.commentId);
						startActivity(i);
					}
				});

				// Own replies can always be deleted. Moderators with delete_tie_comment can delete
				// any reply that is not already removed.
				if ((reply.user != null && reply.user.getUserId() == MyApplication.getInstance().getLoginUserId()) || (VFansTopicDetailActivity.this.canDeleteReply && reply.status != 1)) {
					holder.deleteText.setVisibility(View.VISIBLE);
					holder.deleteText.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							showDeleteDialog(1, reply);
						}
					});
				} else {
					holder.deleteText.setVisibility(View.GONE);
				}

				// Same flow as the post's forbid label, but the dialog is reset with reply.tieId.
				// Because banTargetView is reassigned on each tap, the result lands on the label
				// tapped last.
				if (canForbid) {
					if (reply.forbid == 1) {
						holder.forbidText.setText( "已禁言");
					} else {
						holder.forbidText.setText( "禁言");
					}
					holder.forbidText.setVisibility(View.VISIBLE);
					holder.forbidText.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(final View v) {

							if (banReasons != null) {
								if (banDialog == null) {
									banDialog = new ReportForbidDialog(VFansTopicDetailActivity.this, banReasons, new ReportForbidDialog.OnForbidListener() {
										@Override
										public void onResult(int code) {
											if (code == 200 && banTargetView != null) {
												banTargetView.setText("已禁言");
											}
										}
									});
								}

								if (reply.user != null) {
									banTargetView = (TextView) v;
									banDialog.reset(reply.user.getUserId(), reply.tieId);
									banDialog.show();
								}
							} else {
								loadBanReasons();
							}
						}
					});
				} else {
					holder.forbidText.setVisibility(View.GONE);
				}
			}
            
            // Fills name, signature, avatar and auth badge. A null user shows the unknown-user
            // label and the default avatar and returns before any click listener is set.
            private void bindUser(final ReplyViewHolder holder, final UserInfo user) {
                if (user == null) {
                    holder.nameText.setText("未知用户");
					holder.floorText.setText("");
                    holder.avatarImage.setImageResource(R.drawable.user_profile_default);
                    return;
                }
                if (!StringUtil.isEmpty(user.getNickName())) {
                    // For a PostViewHolder the title view is passed along with the name view.
                    if (holder instanceof PostViewHolder) {
                        UserBadgeHelper.applyUserNameToViews(context, holder.nameText, ((PostViewHolder)holder).postTitleText, user,
								(user != null && !TextUtils.isEmpty(user.permItemCodeStr)),
								false, true, true, null);
                    } else {
						UserBadgeHelper.applyUserName(context, holder.nameText, user,
								(user != null && !TextUtils.isEmpty(user.permItemCodeStr)),
								false, true, true, null);
                    }
					// floorText shows the user's signature here, not a floor number.
					holder.floorText.setText(user.getSignature());
                } else {
                    holder.nameText.setText("");
					holder.floorText.setText("");
                }
				if (!StringUtil.isEmpty(user.getAvatarUrl())) {
					ImageLoader.loadProfile(VFansTopicDetailActivity.this, user.getAvatarUrl(), holder.avatarImage);
                } else {
                    holder.avatarImage.setImageResource(R.drawable.user_profile_default);
                }
                
				// The avatar opens that user's home page and logs the icon click.
				holder.avatarImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AnalyticsUtil.logEventWithParams(VFansTopicDetailActivity.this,
								"m_user_icon_click", null);
						VFansTopicDetailActivity.this.startActivity(new Intent(VFansTopicDetailActivity.this, UserHomePageActivity.class).putExtra("userId", user.getUserId()));
					}
				});

				// The auth badge needs both a positive userAuthStatus and an image URL.
				if (user.userAuthStatus > 0 && !StringUtil.isEmpty(user.authTypeImgUrl)) {
					holder.authTypeImage.setVisibility(View.VISIBLE);
					ImageLoader.loadImage(VFansTopicDetailActivity.this, user.authTypeImgUrl, holder.authTypeImage);
				} else {
					holder.authTypeImage.setVisibility(View.GONE);
				}
				
            }

			// Rebuilds the vertical list of post images: one inflated item per image with a small
			// URL, a GIF badge for .gif URLs, and a placeholder background and logo until loading
			// succeeds. Sizes are written back into each ImageUrl and marked scaled, so later
			// binds keep them.
			private void fillImageLayout(LinearLayout layout, final List<ImageUrl> imageList, final boolean isPost) {
				if (imageList == null || imageList.size() < 1) {
					return;
				}

				int size = imageList.size();
				OnClickListener imageClickListener;

				layout.removeAllViews();

				imageClickListener = new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The tag holds i + 1. Skipped images still advance i, so the tag stays a
						// 1-based index into the full list passed to the viewer.
						Integer index = (Integer) v.getTag();
						openBigImages(index, CommonUtils.toImageItems(imageList));
					}
				};

				for (int i = 0; i < size; i++) {
					ImageUrl image = imageList.get(i);
					if (image == null || StringUtil.isEmpty(image.smallImageUrl)) {
						continue;
					}
					View convertView  = inflater.inflate(R.layout.post_detail_img_item, null);
					final ImageView imgView = (ImageView) convertView.findViewById(R.id.image);
					final ImageView logoView = (ImageView) convertView.findViewById(R.id.logo);

					if (image.smallImageUrl.endsWith(".gif")) {
						convertView.findViewById(R.id.gifView).setVisibility(View.VISIBLE);
					} else {
						convertView.findViewById(R.id.gifView).setVisibility(View.GONE);
					}

					imgView.setBackgroundColor(0xFFf6eacf);
					imgView.setTag(i + 1);
					imgView.setScaleType(ImageView.ScaleType.FIT_XY);
					imgView.setOnClickListener(imageClickListener);

					// Example with screenWidth 1080 px and 3 px per dp. A 1200x800 post image is
					// at least maxImageWidth 600, so it becomes 1080-66=1014 wide and 676 high. A
					// 400x300 one lies between 200 and 600; the available 1080-216=864 exceeds
					// 600, so it becomes 600x450. Images under 200 keep their size.
					if (!image.scaled) {
						if (
                                image.width >= maxImageWidth
                                ) {
							float ratio = (float) image.height / (float) image.width;
                            if (isPost) {
                                image.width = screenWidth - DensityUtil.dpToPx(VFansTopicDetailActivity.this, 22);
                            }
                            else {
                                image.width = screenWidth - DensityUtil.dpToPx(VFansTopicDetailActivity.this, 72);
                            }
                            image.height = (int) ((float) image.width * ratio);
							image.scaled = true;
                        }
                        else if (
                                image.width < maxImageWidth
                                && image.width >= minImageWidth
                                ) {
                            float ratio = (float) image.height / (float) image.width;
                            int availableWidth = screenWidth - DensityUtil.dpToPx(VFansTopicDetailActivity.this, 72);
                            if (maxImageWidth > availableWidth) {
                                image.width = availableWidth;
                            }
                            else {
                                image.width = maxImageWidth;
                            }
                            image.height = (int) ((float) image.width * ratio);
							image.scaled = true;
                        }
					}

					FrameLayout.LayoutParams imgLayoutParams = null;
					// The height gets 10 dp extra; unknown sizes fall back to WRAP_CONTENT.
					if (image.width > 0 && image.height > 0) {
						imgLayoutParams = new FrameLayout.LayoutParams(image.width, image.height + DensityUtil.dpToPx(VFansTopicDetailActivity.this, 10));
					} else {
						imgLayoutParams = new FrameLayout.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT
						);
					}
					logoView.setVisibility(View.VISIBLE);
					// The logo stays visible until onSuccess hides it and clears the background;
					// onError leaves the placeholder in place.
					ImageLoader.loadImage(VFansTopicDetailActivity.this, image.smallImageUrl, imgView, false, null, null, null, new ImageLoader.ImageLoadCallback() {
						@Override
						public void onSuccess() {
							logoView.setVisibility(View.GONE);
							imgView.setBackgroundColor(0x0);
						}

						@Override
						public void onError() {

						}
					});

					layout.addView(convertView, imgLayoutParams);
				}
			}

			// Sizes the grid from the picture count: 1 to 3 pictures give 90 dp, 4 to 6 give 200
			// dp, and 7 or more give 300 dp. A new adapter is set on every bind, and taps open the
			// viewer at position + 1.
			private void fillReplyImages(ReplyViewHolder holder, final List<ImageUrl> imageList) {
				if (imageList == null || imageList.size() <= 0) {
					return;
				}

				int dp = 300;
				if (imageList.size() < 4) {
					dp = 90;
				} else if (imageList.size() > 3 && imageList.size() < 7) {
					dp = 200;
				}
				android.view.ViewGroup.LayoutParams params = holder.imageGrid.getLayoutParams();
				params.height = DensityUtil.dpToPx(context, dp);
				holder.imageGrid.setLayoutParams(params);

				holder.imageGrid.setAdapter(new ReplyImageAdapter(imageList));
				holder.imageGrid.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						openBigImages(position + 1, CommonUtils.toImageItems(imageList));
					}
				});
			}

			// Adapter for a reply's picture grid. It copies the given list into its own ArrayList,
			// so the caller must pass a non-null list, which fillReplyImages guarantees.
			class ReplyImageAdapter extends BaseAdapter {
				ArrayList<ImageUrl> urls = new ArrayList<ImageUrl>();

				public ReplyImageAdapter(List<ImageUrl> urls) {
					this.urls.addAll(urls);
				}

				@Override
				public int getCount() {
					return urls != null ? urls.size() : 0;
				}

				@Override
				public Object getItem(int position) {
					if (urls != null && urls.size() > position) {
						return urls.get(position);
					} else {
						return null;
					}
				}

				@Override
				public long getItemId(int position) {
					return 0;
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {

					// Holder pattern as in the main adapter. An item without a small URL leaves
					// the recycled cell's image untouched.
					ImageHolder holder;
					if (convertView == null) {
						holder = new ImageHolder();
						convertView = inflater.inflate(R.layout.item_community_vfans_reply_image, null);
						holder.image = (ImageView) convertView.findViewById(R.id.image);
						holder.gifBadge = (ImageView) convertView.findViewById(R.id.gifView);
						convertView.setTag(holder);
					} else {
						holder = (ImageHolder) convertView.getTag();
					}

					ImageUrl item = urls.get(position);
					if (item != null && !StringUtil.isEmpty(item.smallImageUrl)) {
						if (item.smallImageUrl.endsWith(".gif")) {
							holder.gifBadge.setVisibility(View.VISIBLE);
						} else {
							holder.gifBadge.setVisibility(View.GONE);
						}
						ImageLoader.loadImage(VFansTopicDetailActivity.this, item.smallImageUrl, holder.image, false, null, null, null, null);
					}

					return convertView;
				}

				class ImageHolder {
					ImageView image;
					ImageView gifBadge;
				}
			}
		};

		// A double tap on the top bar scrolls back to the top.
		findViewById(R.id.top_view).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clickTimer == null) {
					clickTimer = new ClickThrottle();
				}
				if (clickTimer.isDoubleClick()) {
					scrollToTop();
				}

			}
		});

		titleText = (TextView) findViewById(R.id.title);

		contentEdit = (EditText) findViewById(R.id.edt_content);

		publishButton = (TextView) findViewById(R.id.btn_publish);
		// Publish, the picture button and the menu entries all go through the activity's onClick.
		publishButton.setOnClickListener(this);

		picButton = findViewById(R.id.btn_pic);
		(findViewById(R.id.btn_pic_layout)).setOnClickListener(this);
		picNumText = (TextView) findViewById(R.id.pic_num);

		selectedHolder = findViewById(R.id.selected_holder);
		selectedHolder.setVisibility(View.GONE);
		selectedHintText = (TextView) findViewById(R.id.selected_hint);
		// Horizontal strip with 6 dp gaps. Its adapter is only attached in showPicturePanel.
		selectedRecycler = (RecyclerView) findViewById(R.id.selected_view);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		selectedRecycler.setLayoutManager(layoutManager);
		int spacing = DensityUtil.dpToPx(this, 6);
		SpaceItemDecoration decoration = new SpaceItemDecoration(spacing);
		selectedRecycler.addItemDecoration(decoration);
		selectedPicAdapter = new SelectedPicAdapter();

		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		topMenuButton = (ImageView) findViewById(R.id.top_menu);
		shareLayout = findViewById(R.id.top_menu_share);
		shareLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap on the popup container itself closes it.
				shareLayout.setVisibility(View.GONE);
			}
		});
		// Toggles the menu popup and re-evaluates delete visibility on each open, since authorId
		// and canDeletePost can change after loads finish.
		topMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (shareLayout.getVisibility() == View.GONE) {
					shareLayout.setVisibility(View.VISIBLE);
				} else {
					shareLayout.setVisibility(View.GONE);
				}
				deleteLayout.setVisibility(
						authorId == MyApplication.getInstance().getLoginUserId() || VFansTopicDetailActivity.this.canDeletePost ? View.VISIBLE : View.GONE
				);
			}
		});

		collectText = (TextView) findViewById(R.id.post_txt_collect);

		collectLayout = findViewById(R.id.post_collect_layout);
		reportLayout = findViewById(R.id.post_report_layout);
		deleteLayout = findViewById(R.id.post_del_layout);
		shareEntryLayout = findViewById(R.id.post_share_layout);
		collectLayout.setOnClickListener(this);
		reportLayout.setOnClickListener(this);
		deleteLayout.setOnClickListener(this);
		shareEntryLayout.setOnClickListener(this);

		errorTipsText = (TextView) findViewById(R.id.error_tips);

		refreshLayout = (PullToRefreshListView) findViewById(R.id.map_list);
		// The inner list takes the adapter and scroll/load-more listeners, while the outer layout
		// handles pull-to-refresh.
		listView = refreshLayout.getrefreshableView();

		refreshLayout.setOnRefreshListener(this);
		listView.setOnLoadMoreListener(this);

		listView.setOnScrollListener(this);
		listView.setAdapter(replyAdapter);

		// The listener uses emoticonPager and emoticonButton, which are assigned further down;
		// layout callbacks only arrive after initViews has returned.
		contentEdit.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			// The list gets shorter when the keyboard opens; hide the emoticon panel then
			@Override
			public void onGlobalLayout() {
				int innerListHeight = listView.getHeight();
				if (innerListHeight < lastListHeight) {
					emoticonPager.setVisibility(View.GONE);
                    emoticonButton.setSelected(false);
                }
				// Each layout stores the height so the next one compares against it, which means
				// that only a shrink, not the height itself, closes the pager.
				lastListHeight = innerListHeight;

			}
		});

		emoticonButton = findViewById(R.id.btn_emoticon);
		emoticonButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Focus moves to the draft first, then the selected state decides between
				// returning to the keyboard and opening the pager.
				AnalyticsUtil.logEvent(context, "emoticon_btn_click", null);
				contentEdit.requestFocus();
                if (v.isSelected()) {
                    showTextInput();
                }
                else {
					showEmoticonPanel();
                }
			}
		});

		emoticonPager = (ViewPager) findViewById(R.id.emoticon_pager);
		emoticonAdapter = new EmoticonPagerAdapter(getSupportFragmentManager(), new EmoticonLayout.OnEmoticonListener() {
            @Override
            public void onEmoticonClick(EmoticonGroup group, EmoticonItem emoticon) {
				if (emoticon == null || emoticon.code == null) {
					return;
				}
				try {
					EditText editText = contentEdit;
					int cursor = editText.getSelectionStart();

					// An emoticon is plain text of the form [groupName_emoticonCode] shown as a
					// span. The draft, and so the sent comment, keep the code.
					SpannableString ss = EmoticonManager.getInstance().toSpannableFixedSize(context, String.format("[%s_%s]", group.name, emoticon.code), MyApplication.getInstance().isVip());
					// An empty span result means nothing is inserted.
					if (ss == null || ss.length() <= 0) {
						return;
					}
					// Inserts at the cursor without replacing any selected text.
					editText.getText().replace(cursor, cursor, ss, 0, ss.length());

				} catch (Exception e) {
					e.printStackTrace();
				}

            }

            @Override
            public boolean onDeleteClick(boolean byLongPress) {
				// Only a long press deletes here. Every path returns false.
				if (byLongPress) {
					try {
						EditText editText = contentEdit;
						int start = editText.getSelectionStart();
						String all = editText.getText().toString();
						String before;
						// Example: the text "hi[a_b]" with the cursor at 7 ends in ']', so
						// lastIndexOf('[') finds 2 and delete(2, 7) leaves "hi". Text not ending
						// in ']', or without a '[', loses one character.
						if (start < all.length()) {
							before = all.substring(0, start);
						} else {
							before = all;
						}

						// Remove a whole "[...]" emoticon code before the cursor, otherwise one character
						boolean deleted = false;
						if (start > 0) {
							String end = all.substring(start - 1, start);
							if ("]".equals(end)) {
								int index = before.lastIndexOf("[");
								if (index >= 0 && index < start) {
									editText.getText().delete(index, start);
									deleted = true;
								}
							}
						}

						if (!deleted) {
							if (start > 0) {
								editText.getText().delete(start - 1, start);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
                return false;
            }
        });
		emoticonPager.setAdapter(emoticonAdapter);

	}

	/**
	 * Asks the input method to show the keyboard for the given field; a null field is ignored.
	 */
	public void showKeyboard(EditText editText) {
		if (editText != null) {
			InputMethodManager manager = (InputMethodManager) editText.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			manager.showSoftInput(editText, 0);
		}
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// The collect label offers the opposite of the current state: collected posts call
			// cancelFavor, the others favoritePost. Both need a login and close the popup.
			case R.id.post_collect_layout:
				if (!MyApplication.getInstance().isLoggedIn()) {
					CommonUtils.gotoLogin(VFansTopicDetailActivity.this, getResources().getString(R.string.comment_need_login_tips),
							"社区-粉丝圈");
					return;
				}
				if (collected) {
					ApiHolder.getCommunityApi().cancelFavor(postId, new ApiCallback2<ApiResponse>() {

						@Override
						public boolean isCanceled() {
							return isFinishing();
						}

						@Override
						public void onApiSuccess(ApiResponse data) {
							if (isFinishing())
								return;
							if (data.isSuccess()) {
								updateCollectState(false);
								ToastUtil.showSingleToast(getApplicationContext(), "取消收藏成功");
							} else {
								ToastUtil.showSingleToast(VFansTopicDetailActivity.this, data.getMsg());
							}
						}

						@Override
						public void onApiFailure(int code, String msg) {
							if (isFinishing())
								return;
							ToastUtil.showSingleToast(VFansTopicDetailActivity.this, msg);
						}
					});
				} else {
					ApiHolder.getCommunityApi().favoritePost(postId, new ApiCallback2<ApiResponse>() {

						@Override
						public boolean isCanceled() {
							return isFinishing();
						}

						@Override
						public void onApiSuccess(ApiResponse data) {
							if (isFinishing())
								return;
							if (data.isSuccess()) {
								updateCollectState(true);
								ToastUtil.showSingleToast(getApplicationContext(), "收藏成功");
							} else {
								ToastUtil.showSingleToast(VFansTopicDetailActivity.this, data.getMsg());
							}
						}

						@Override
						public void onApiFailure(int code, String msg) {
							if (isFinishing())
								return;
							ToastUtil.showSingleToast(VFansTopicDetailActivity.this, msg);
						}
					});
				}
				shareLayout.setVisibility(View.GONE);
				break;
			case R.id.post_share_layout:
				shareLayout.setVisibility(View.GONE);
				// The share entry closes the popup and shares the loaded post, or fetches it first
				// (see shareCurrentPost).
				shareCurrentPost();
				break;
			case R.id.post_report_layout:
				if (!MyApplication.getInstance().isLoggedIn()) {
					CommonUtils.gotoLogin(VFansTopicDetailActivity.this, getResources().getString(R.string.comment_need_login_tips),
							"社区-粉丝圈");
					return;
				}
				Intent i = new Intent(VFansTopicDetailActivity.this, CommunityReportActivity.class);
				i.putExtra("postId", postId);
				startActivity(i);
				shareLayout.setVisibility(View.GONE);
				break;
			case R.id.post_del_layout:
				if (!MyApplication.getInstance().isLoggedIn()) {
					CommonUtils.gotoLogin(VFansTopicDetailActivity.this, getResources().getString(R.string.comment_need_login_tips),
							"社区-粉丝圈");
					return;
				}
				shareLayout.setVisibility(View.GONE);
				showDeleteDialog(0, null);
				break;
			// With no pictures chosen this opens the camera/album chooser. Otherwise the button's
			// selected state toggles between the picture strip and the keyboard.
			case R.id.btn_pic_layout:
                if (selectedPics.size() == 0) {
                    addPicture();
                }
                else {
                    if (picButton.isSelected()) {
                        showTextInput();
                    }
                    else {
						showPicturePanel();
                    }
                }
				break;
			case R.id.btn_publish:
				AnalyticsUtil.logEventWithParams(this, "vfan_reply_click", null);
				if (!MyApplication.getInstance().isLoggedIn()) {
					CommonUtils.gotoLogin(VFansTopicDetailActivity.this, getResources().getString(R.string.comment_need_login_tips),
							"社区-粉丝圈");
					return;
				}
				// The publish event is logged before the login check, so taps by logged-out users
				// are counted too.
				publishReply();
				break;
		}
	}

	/**
	 * When the post is not loaded yet, this only fetches it through loadPostDetail; the user has
	 * to tap share again to open the share screen.
	 */
	private void shareCurrentPost() {
		if (post != null) {
			sharePost(post);
		} else {
			loadPostDetail();
		}

	}

	/**
	 * The share URL is built by putting the post id into the {id} placeholder. The picture is the
	 * first post image (small URL preferred); a relative path gets a host prefix, and posts
	 * without images use a fixed default picture.
	 */
	private void sharePost(Post item) {
		if (item != null) {
			ShareEntity shareEntity = new ShareEntity();
			shareEntity.setTitle("粉丝圈-" + item.title);
			shareEntity.setTagUrl(Constant.POST_SHARE_URL.replace("{id}", item.id + ""));

			String url = null;
			if (item.imageList != null && item.imageList.size() > 0) {
				ImageUrl image = item.imageList.get(0);
				if (!StringUtil.isEmpty(image.smallImageUrl)) {
					url = image.smallImageUrl;
				} else {
					url = image.imageUrl;
				}
			}

			if (url != null && !url.startsWith("http")) {
				url = "http://images.example" + url;
			}
			if (url != null) {
				shareEntity.setImgUrl(url);
			} else {
				shareEntity.setImgUrl("http://static.example/resources/images/img5.jpg");
			}
			shareEntity.setContent(item.blankContent);
			Intent intent = new Intent(VFansTopicDetailActivity.this, SharePlaformActivity.class);
			intent.putExtra("ShareEntity", shareEntity);
			startActivity(intent);

		}
	}

	/**
	 * Refreshes post, forumId, author and reply name without touching items or the page count. It
	 * needs a network and a postId above 0.
	 */
	private void loadPostDetail() {
		if (NetToolUtil.isNetworkAvailable(this)) {
			if (postId > 0) {
				ApiHolder.getCommunityApi().getPost(postId, new ApiCallback2<ApiResponse<PostDetail>>() {

					@Override
					public boolean isCanceled() {
						return isFinishing();
					}

					@Override
					public void onApiSuccess(ApiResponse<PostDetail> data) {
						if (isFinishing())
							return;
						if (data != null && data.getResult() != null) {
							PostDetail bean = data.getResult();
							if (bean != null && bean.tie != null) {
								post = bean.tie;
								if (forumId <= 0 && bean.tie.tieba != null) {
									forumId = bean.tie.tieba.id;
									if (forumId > 0 && ((MyApplication) getApplication()).isLoggedIn()) {
										loadOperationRoles();
									}
								}
								if (bean.tie.user != null) {
									authorId = bean.tie.user.getUserId();
									replyAuthorName = bean.tie.user.getNickName();
								}
								replyAdapter.notifyDataSetChanged();
							}
						}
					}

					@Override
					public void onApiFailure(int code, String msg) {

					}
				});
			}
		} else {
			ToastUtil.showSingleToast(getApplicationContext(), getString(R.string.connect_net));
		}
	}

    /**
     * Returns early while a reply is in flight. Text rules only apply without pictures: "a" is
     * rejected, "ab" passes, and more than 2000 characters is rejected; with pictures any text,
     * even empty, passes. Then it locks submission, hides the keyboard and starts checkCanComment.
     */
    private void publishReply() {
		if (!canSubmit) {
			if (postId > 0) {
				ToastUtil.showSingleToast(context,"正在回帖中，请稍候...");
			}
			return;
		}
        AnalyticsUtil.logEvent(this, "vfans_addcomment", null);
        if (contentEdit.getText() != null) {
            commentContent = contentEdit.getText().toString();
        }
        
        // Lengths are measured after collapsing blank lines, so the checks below see the text that
        // will be sent.
        commentContent = ContributeUtil.collapseBlankLines(commentContent);
        if (selectedPics.size() < 1) {
            if (StringUtil.isEmpty(commentContent) || commentContent.length() < 2) {
                ToastUtil.showSingleToast(getApplicationContext(), "请输入回复内容至少2个字或上传图片");
                return;
            }
            if (commentContent.length() > 2000) {
                ToastUtil.showSingleToast(this, "内容不能大于2000个字");
                return;
            }
        }

		canSubmit = false;
        hideKeyboard();

        checkCanComment();
    }

	/**
	 * Asks the server whether this user may comment on the post for the current replyUserId. Code
	 * 1 continues to the upload or the submit; any other answer unlocks submission and shows the
	 * server's reason.
	 */
	private void checkCanComment() {

		// Returns right away after onDestroy has cleared context.
		if (this.context == null) {
			return;
		}
		ApiHolder.getCommunityApi().getPostCanComment(postId, replyUserId, new ApiCallback2<ApiResponse<PostCanComment>>() {

			@Override
			public boolean isCanceled() {
				return isFinishing();
			}

			@Override
			public void onApiSuccess(ApiResponse<PostCanComment> data) {
				if (isFinishing())
					return;
				// canCommentInfo must be stored before the upload or the submit, because they read
				// isTiePrevious and selbezoToken from it.
				if (data.isSuccess() && data.getResult() != null) {
					canCommentInfo = data.getResult();
					if (data.getResult().canSubmitCode == 1) {
						if (selectedPics.size() > 0) {
							uploadPics(selectedPics);
						}
						else {
							submitReply();
						}
					} else {
						canSubmit = true;
						ToastUtil.showSingleToast(getApplicationContext(), data.getResult().canSubmitMsg);
					}
				} else {
					canSubmit = true;
					ToastUtil.showSingleToast(getApplicationContext(), data.getMsg());
				}
			}

			@Override
			public void onApiFailure(int code, String msg) {
				if (context == null || isFinishing()) {
					return;
				}
					canSubmit = true;
					ToastUtil.showSingleToast(getApplicationContext(), msg);

			}
		});
	}
    
    /**
     * Uploads the chosen pictures, passing isTiePrevious from canCommentInfo. Success stores the
     * returned items and calls submitReply; failure unlocks submission and toasts.
     */
    private void uploadPics(final ArrayList<String> items) {
        if (this.context == null || items == null || items.size() == 0) {
            return;
        }
        ApiHolder.getCommunityApi().uploadImages(
                canCommentInfo.isTiePrevious,
                800, 4,
                items, null,
                new ApiCallback2<ContributeUploadImagesResult>() {

            @Override
            public boolean isCanceled() {
                return isFinishing();
            }

            @Override
            public void onApiSuccess(ContributeUploadImagesResult data) {
                if (context == null || isFinishing()) {
                    return;
                }
				uploadedImages = data.getDataItems();
                submitReply();
            }

            @Override
            public void onApiFailure(int code, String msg) {
                if (context == null || isFinishing()) {
                    return;
                }
				canSubmit = true;
				ToastUtil.showSingleToast(context, msg);
            }
        });
    }

	/**
	 * Sends the comment with the token from canCommentInfo, the uploaded pictures and
	 * replyCommentId. Empty text together with an empty non-null picture list sends nothing and
	 * only unlocks submission.
	 */
	private void submitReply() {
		if (StringUtil.isEmpty(commentContent) && uploadedImages != null && uploadedImages.size() < 1) {
			canSubmit = true;
		} else if (NetToolUtil.isNetworkAvailable(this)) {
			ApiHolder.getCommunityApi().createComment(
                2,
					postId, commentContent,
					canCommentInfo.selbezoToken,
					uploadedImages,
					new ApiCallback2<ApiResponse<CommentId>>() {

                @Override
                public boolean isCanceled() {
                    return isFinishing();
                }

                @Override
						public void onApiSuccess(ApiResponse<CommentId> data) {
							if (isFinishing())
								return;
							AnalyticsUtil.logEvent(VFansTopicDetailActivity.this, "vfans_addcomment_success", null);
							canSubmit = true;

							if (data.isSuccess()) {
								ToastUtil.showSingleToast(getApplicationContext(), data.getMsg());
								// After a successful send, the target goes back to the post and
								// the pictures and draft are cleared before the input returns to
								// text mode.
								replyCommentId = -1;
                        if (uploadedImages != null) {
							uploadedImages.clear();
                        }
						if (selectedPics != null) {
                        	selectedPics.clear();
						}

						hideKeyboard();

                        contentEdit.setText("");
                        showTextInput();

								hasMore = true;
								// Rows are cleared before the reload, so the check below always
								// sees 0 rows and page goes back to 1.
								items.clear();
								replyAdapter.notifyDataSetChanged();
								if (items.size() <= 21) {
									page = 1;
								}

								// Reloads with atEnd true so the list jumps to the last row, where
								// the new reply is expected. The reload also resets replyUserId
								// and the hint to the post author.
								loadPosts(true);
							} else {
								ToastUtil.showSingleToast(getApplicationContext(), data.getMsg());
							}
						}

						@Override
						public void onApiFailure(int code, String msg) {
							if (context == null || isFinishing()) {
								return;
							}
							canSubmit = true;
							ToastUtil.showSingleToast(getApplicationContext(), msg);

					}
				}, replyCommentId
			);
		} else {
			ToastUtil.showSingleToast(getApplicationContext(), getString(R.string.connect_net));
		}
	}

	/**
	 * Requires a login. It then aims the next reply at the given user, clears the draft and sets
	 * the hint to "reply" plus the name, or just "reply" when the name is empty.
	 */
	private void setReplyTarget(long userId, String userName) {
		if (!MyApplication.getInstance().isLoggedIn()) {
			CommonUtils.gotoLogin(VFansTopicDetailActivity.this, getResources().getString(R.string.comment_need_login_tips),
					"社区-粉丝圈");
			return;
		}
		replyUserId = userId;
		contentEdit.setText("");
		if (!StringUtil.isEmpty(userName)) {
			contentEdit.setHint(String.format("回复%s", userName));
		}
		else {
			contentEdit.setHint("回复");
		}
	}
    
	/**
	 * Looks the loading views up lazily and starts a linear rotation on the spinner image.
	 */
	public void showLoading() {
		if (loadingView == null) {
			loadingView = findViewById(R.id.loading);
			loadingImage = (ImageView) findViewById(R.id.img);
		}
		if (loadingView != null) {
			loadingView.setVisibility(View.VISIBLE);
			Animation ra = AnimationUtils.loadAnimation(this,
					R.anim.round_loading);
			ra.setInterpolator(new LinearInterpolator());
			loadingImage.startAnimation(ra);
		}

	}

	/**
	 * Only acts while the loading view is visible, so repeated calls are harmless.
	 */
	public void hideLoading() {
		if (loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
			loadingView.setVisibility(View.GONE);
			loadingImage.clearAnimation();
		}
	}

	/**
	 * Requests page `page` of the post and its replies. When hasMore is false it only stops both
	 * spinners and toasts that there is no more data. postId 0 still makes a request, and only a
	 * negative id is refused.
	 */
	private void loadPosts(final boolean atEnd) {

        if (!hasMore) {
            ToastUtil.showSingleToastResId(getApplicationContext(), R.string.no_more_data);
            listView.onLoadMoreComplete();
            refreshLayout.onRefreshComplete();
            return;
        }

		if (postId < 0) {
			ToastUtil.showSingleToast(getApplicationContext(), "帖子不存在");
		} else if (NetToolUtil.isNetworkAvailable(this)) {

			ApiHolder.getCommunityApi().getPostDetailOpt(postId, page, true, new ApiCallback2<ApiResponse<PostDetail>>() {

				@Override
				public boolean isCanceled() {
					return isFinishing();
				}

				@Override
				public void onApiSuccess(ApiResponse<PostDetail> data) {
					if (isFinishing())
						return;
					// Both list spinners are stopped before the rows change.
					hideLoading();
					listView.onLoadMoreComplete();
					refreshLayout.onRefreshComplete();
					applyPostDetail(data);
                    if (atEnd) {
                        // With atEnd the list jumps to the last row after the page is applied.
                        listView.setSelection(items.size() - 1);
                    }
					errorTipsText.setVisibility(View.GONE);
					topMenuButton.setVisibility(View.VISIBLE);
				}

				@Override
				public void onApiFailure(int code, String msg) {
					if (isFinishing())
						return;

					hideLoading();
					listView.onLoadMoreComplete();
					refreshLayout.onRefreshComplete();
					// A failure sets hasMore to false, so load-more does nothing until a refresh;
					// the error text replaces the list and the menu button is hidden.
					hasMore = false;
					ToastUtil.showSingleToast(getApplicationContext(), msg);
					errorTipsText.setVisibility(View.VISIBLE);
					errorTipsText.setText(msg);
					topMenuButton.setVisibility(View.GONE);
				}
			});
		} else {
			ToastUtil.showSingleToast(getApplicationContext(), getString(R.string.connect_net));
		}
	}

	/**
	 * A collected post shows the uncollect icon and the cancel-collect text; any other post shows
	 * the collect icon and the "collect topic" text.
	 */
	private void updateCollectState(boolean collect) {
		if (collect) {
			collected = true;
			Drawable top = getResources().getDrawable(
					R.drawable.post_uncollect);
			top.setBounds(0, 0, top.getMinimumWidth(),
					top.getMinimumHeight());
			collectText.setCompoundDrawables(top, null, null,
					null);
			collectText.setText("取消收藏");
		} else {
			collected = false;
			Drawable top = getResources().getDrawable(R.drawable.post_collect);
			top.setBounds(0, 0, top.getMinimumWidth(), top.getMinimumHeight());
			collectText.setCompoundDrawables(top, null, null, null);
			collectText.setText("收藏主题");
		}
	}

    /**
     * Pull-to-refresh starts over from page 1 with hasMore reset and the rows cleared first.
     */
    @Override
	public void onRefresh() {
		page = 1;
		items.clear();
		replyAdapter.notifyDataSetChanged();
		hasMore = true;
		loadPosts(false);
	}

	@Override
	public void onLoadMore() {
		// Requests the next page; loadPosts itself stops the spinners when no more data is
		// expected.
		loadPosts(false);
	}
	

	/**
	 * Request 0 comes from the album picker or the preview screen and replaces the whole selection
	 * with the returned "filelist". Request 2 is the camera. In both cases an empty selection
	 * falls back to text input.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
                // Request 0 reads the returned data whatever the result code; no data leaves the
                // selection unchanged.
                if (data != null) {
                    Bundle bundle = data.getBundleExtra("filelist");
					selectedPics.clear();
					selectedPics.addAll(bundle.getStringArrayList("filelist"));
					selectedPicAdapter.notifyDataSetChanged();
					showPicturePanel();
                }
				if (selectedPics.size() == 0) {
					showTextInput();
				}
                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    // The photo is looked up by the name stored in addPicture. A missing file
                    // toasts and breaks before the empty-selection check.
                    File cameraFile = new File(Environment.getExternalStorageDirectory(), "mctools/user/" + captureFileName);
                    if (!cameraFile.exists()) {
                        ToastUtil.showSingleToast(getApplicationContext(), getString(R.string.file_not_found));
                        break;
                    }
                    // Camera photos are appended only while below MAX.
                    if (selectedPics.size() < MAX) {
						selectedPics.add(cameraFile.toString());
						selectedPicAdapter.notifyDataSetChanged();
                    }
					showPicturePanel();
                }
				if (selectedPics.size() == 0) {
					showTextInput();
				}
                break;
            }
    }

	/**
	 * Screen width in pixels, set in onCreate and used for image sizing.
	 */
	private int screenWidth;

	/**
	 * Post-row holder. It adds the like, moderator, title, separator, follow and post-forbid views
	 * to the shared reply fields.
	 */
	class PostViewHolder extends ReplyViewHolder {
		public TextView likeText;
		public TextView lockText;
		public TextView topText;
		public TextView bestText;
		public TextView postTitleText;
		public View separatorView;
		public TextView attendText;
		public TextView postForbidText;
	}

	/**
	 * View references shared by both row types. imageLayout is used by the post row, while
	 * imageGrid and the beComment views are used by reply rows.
	 */
	class ReplyViewHolder {
		public TextView nameText;
		public ImageView avatarImage;
		public TextView timeText;
		public TextView contentText;
		public TextView reportText;
		public TextView replyText;
		public TextView floorText;
		public LinearLayout imageLayout;
		public GridView imageGrid;

		public View beCommentView;
		public View beCommentImageLayout;
		public TextView beCommentNameText;
		public TextView beCommentFloorText;
		public TextView beCommentTimeText;

		public TextView beCommentContentText;
		public ImageView beReplyImage;
		public ImageView authTypeImage;
		public TextView deleteText;
		public TextView forbidText;
	}

	/**
	 * When scrolling stops, the title shows "updates" at the top of the list and the post title
	 * further down, when one is loaded.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE) {
			if(listView.getFirstVisiblePosition() == 0){
				titleText.setText("动态");
			}else{
				if (post != null && !StringUtil.isEmpty(post.title)) {
					titleText.setText(post.title);
				}
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}
	
	/**
	 * The position is 1-based, as every caller passes it. The list is put in the bundle under
	 * "images" through a Serializable cast.
	 */
	public void openBigImages(int selectImagePosition,
			List<JsToJavaResponse.ImageItem> pics) {
		Intent intent = new Intent(this, WebBigImageActivity.class);
		intent.putExtra("position", selectImagePosition);
		Bundle bundle = new Bundle();
		bundle.putSerializable("images", (Serializable) pics);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Largest number of pictures per reply. The picker, camera, strip and counter all use it.
	 */
	private static final int MAX = 9;

	/**
	 * Updates the badge count and the hint: 3 chosen pictures show "3 chosen, 6 left"; with none
	 * chosen the badge is hidden.
	 */
	public void refreshSelectedPics() {
		if (selectedPics.size() > 0) {
			picNumText.setText(String.valueOf(selectedPics.size()));
			picNumText.setVisibility(View.VISIBLE);
		}
		else {
			picNumText.setVisibility(View.GONE);
		}
		selectedHintText.setText(String.format("已选%d张图片，还剩%d张可选", selectedPics.size(), MAX - selectedPics.size()));
	}

	/**
	 * Refuses once MAX pictures are chosen. Otherwise it shows a reused action sheet where item 0
	 * starts the camera and item 1 opens the album picker; the sheet closes after either choice.
	 */
	public void addPicture() {
		if (selectedPics.size() >= MAX) {
			ToastUtil.showSingleToast(getApplicationContext(), String.format(getResources().getString(R.string.toast_topic_detail_add_nomore_pic), MAX));
			return;
		}

		if (actionSheet == null) {
			actionSheet = new ActionSheet(this);
		}
		actionSheet.showItems(
			null,
			new String[] { getResources()
				.getString(R.string.take_picture),
				getResources().getString(R.string.pick_from_album) }, new ActionSheetListener.ActionSheetCallback<Integer>() {
				@Override
				public void onItemSelected(Integer i) {
					if (i == 0) {
						Intent takePictureIntent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
						File pictures = new File(Environment
							.getExternalStorageDirectory(),
							"mctools/user");
						if (!pictures.exists()) {
							pictures.mkdirs();
						}
						// The current time in milliseconds names the photo, and onActivityResult
						// finds it through captureFileName.
						captureFileName = String.valueOf(System
							.currentTimeMillis());
						File photoLocation = new File(pictures,
							captureFileName);
						takePictureIntent
							.putExtra(MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(photoLocation));
						try {
							// Without a camera app the ActivityNotFoundException is swallowed and
							// nothing happens.
							startActivityForResult(
								takePictureIntent,
								2);
						} catch (ActivityNotFoundException e) {
						}
					} else if (i == 1) {
                        openImagePicker();
					}

					actionSheet.dismiss();

				}
			});
	}

    /**
     * Passes the current selection and MAX to the picker. Its result, request 0, replaces the
     * selection.
     */
    private void openImagePicker() {
        Intent intent = new Intent(this, AImgFileListActivity.class);
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("filelist",selectedPics);
        intent.putExtra("filelist", bundle);
        intent.putExtra("pickNum", MAX);
        startActivityForResult(intent, 0);
    }

    /**
     * Opens the preview at the given position with the selection as both lists and pickNum set to
     * its size. Its result also arrives as request 0 and replaces the selection.
     */
    private void previewSelectedPic(int position) {
        if (position >= 0 && position < selectedPics.size()) {
            Intent intent=new Intent(context,PreviewImageActivity.class);
            Bundle bundle=new Bundle();
            bundle.putStringArrayList("filelist", selectedPics);
			bundle.putStringArrayList("allfilelist",  selectedPics);
			intent.putExtra("pickNum", selectedPics.size());
            intent.putExtra("filelist", bundle);
            intent.putExtra("pos", position);
			startActivityForResult(intent, 0);
        }
    }

	/**
	 * Hides the keyboard, then 50 ms later closes the emoticon pager, selects the picture button,
	 * attaches the strip adapter and scrolls to its last item, which is the add tile while fewer
	 * than MAX pictures are chosen.
	 */
	private void showPicturePanel() {
		hideKeyboard();

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				emoticonButton.setSelected(false);
				((ImageView) emoticonButton).setImageResource(R.drawable.emoticon_btn_icon);
				emoticonPager.setVisibility(View.GONE);

				picButton.setSelected(true);
				selectedHolder.setVisibility(View.VISIBLE);
				selectedRecycler.setAdapter(selectedPicAdapter);
				selectedRecycler.scrollToPosition(selectedPicAdapter.getItemCount() - 1);
				refreshSelectedPics();

			}
		}, 50);
	}

    /**
     * The emoticon button shows the keyboard icon at once; 200 ms later the picture strip closes
     * and the pager opens with the button selected.
     */
    private void showEmoticonPanel() {
        hideKeyboard();
		((ImageView) emoticonButton).setImageResource(R.drawable.input_icon);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
				picButton.setSelected(false);
				selectedHolder.setVisibility(View.GONE);

				emoticonPager.setVisibility(View.VISIBLE);
				emoticonButton.setSelected(true);
            }
        }, 200);
    }

	/**
	 * Only acts when a focused view with a window token exists.
	 */
	private void hideKeyboard() {
		if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(VFansTopicDetailActivity.this
							.getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

    /**
     * Resets both buttons and panels, restores the emoticon icon, focuses the draft and shows the
     * keyboard 100 ms later.
     */
    private void showTextInput() {
		refreshSelectedPics();
		picButton.setSelected(false);
		emoticonButton.setSelected(false);
		selectedHolder.setVisibility(View.GONE);
		emoticonPager.setVisibility(View.GONE);
		((ImageView) emoticonButton).setImageResource(R.drawable.emoticon_btn_icon);
		contentEdit.requestFocus();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showKeyboard(contentEdit);
            }
        }, 100);
    }

	/**
	 * Applies one page: updates post, relation, forum, collected state and the reply target, then
	 * builds pageRows with the response's post ahead of its comments. Example: page 1 with the
	 * post and 19 replies gives 20 rows, so hasMore stays true; the post and 5 replies give 6
	 * rows, so hasMore becomes false.
	 */
	private void applyPostDetail(ApiResponse<PostDetail> data) {
		if (data != null && data.getResult() != null) {
			PostDetail bean = data.getResult();
			if (bean != null && bean.tie != null) {
				post = bean.tie;
				loadRelation(bean.tie.user);
			}
			if (forumId <= 0 && bean != null && bean.tie != null && bean.tie.tieba != null) {
				forumId = bean.tie.tieba.id;
				if (forumId > 0 && ((MyApplication) getApplication()).isLoggedIn()) {
					loadOperationRoles();
				}
			}
			if (bean.isStore == 1) {
				updateCollectState(true);
			} else {
				updateCollectState(false);
			}

			ArrayList<Object> pageRows = new ArrayList<Object>();
			if (bean != null && bean.tie != null) {
				if (bean.tie.user != null) {
					authorId = bean.tie.user.getUserId();
					replyAuthorName = bean.tie.user.getNickName();
					// Every applied page resets the reply target and the hint to the post author.
					replyUserId = authorId;

					if (!StringUtil.isEmpty(replyAuthorName)) {
						contentEdit.setHint(String.format("回复%s", replyAuthorName));
					}
					else {
						contentEdit.setHint("回复");
					}
				}
				pageRows.add(bean.tie);
			}
			if (bean.tieComments != null && bean.tieComments.size() > 0) {
				for (PostReply reply : bean.tieComments) {
					pageRows.add(reply);
				}
			}

			// page reaches 2 right after the first page is applied, and only then are the old rows
			// cleared before the new ones are added.
			page++;
			if (page == 2) {
				items.clear();
			}

			int size = 20;
			if (pageRows.size() >= size) {
				hasMore = true;
			} else {
				hasMore = false;
			}

			items.addAll(pageRows);
			replyAdapter.notifyDataSetChanged();
		} else {
			ToastUtil.showSingleToast(getApplicationContext(), "数据请求失败");
		}
	}

	/**
	 * Logged-out users get state 0, so the follow label shows and a tap leads to login. Logged-in
	 * users get attend/attended from the server; a failure leaves the relation unknown and the
	 * label hidden.
	 */
	private void loadRelation(UserInfo user) {
		if (!MyApplication.getInstance().isLoggedIn()) {
			attendState = 0;
			replyAdapter.notifyDataSetChanged();
			return;
		}

		if (user != null && user.getUserId() >= 1) {
			ApiHolder.getUserApi().getRelatives(user.getUserId(), new ApiCallback2<ApiResponse<UserRelativeResult>>() {

				@Override
				public void onApiSuccess(ApiResponse<UserRelativeResult> data) {
					if (isFinishing()) {
						return;
					}
					if (data != null && data.getResult() != null && data.getResult().userRelaWrap != null
							&& data.getResult().userRelaWrap.userRela != null) {
						attendState = data.getResult().userRelaWrap.userRela.attend;
						attendedState = data.getResult().userRelaWrap.userRela.attended;
						replyAdapter.notifyDataSetChanged();
					}
				}

				@Override
				public boolean isCanceled() {
					return isFinishing();
				}

				@Override
				public void onApiFailure(int code, String msg) {
				}
			});
		}
	}

	/**
	 * Requires a login and a known author. State 0 follows; any other state unfollows. Success
	 * changes attendState only and rebinds the header, while attendedState stays as loaded.
	 */
	private void toggleFollow() {
		if (!MyApplication.getInstance().isLoggedIn()) {
			CommonUtils.gotoLogin(VFansTopicDetailActivity.this, null,
					"社区-粉丝圈");
			return;
		}

		if (post == null || post.user == null
				|| post.user.getUserId() < 1) {
			return;
		}
		if (attendState == 0) {
			ApiHolder.getUserApi().followUser(1, post.user.getUserId(), new ApiCallback2<ApiResponse>() {
				@Override
				public void onApiSuccess(ApiResponse data) {
					if (isFinishing()) {
						return;
					}
					if (data.isSuccess()) {
						attendState = 1;
						Toast.makeText(getApplicationContext(), "关注成功",
								Toast.LENGTH_SHORT).show();
						replyAdapter.notifyDataSetChanged();
					} else {
						ToastUtil.showToast(getApplicationContext(), data.getMsg());
					}
				}

				@Override
				public boolean isCanceled() {
					return isFinishing();
				}

				@Override
				public void onApiFailure(int code, String msg) {
					if (isFinishing()) {
						return;
					}
					ToastUtil.showToast(getApplicationContext(), msg);
				}
			});
		} else {
			ApiHolder.getUserApi().unfollowUser(1, post.user.getUserId(), new ApiCallback2<ApiResponse>() {

				@Override
				public void onApiSuccess(ApiResponse data) {
					if (isFinishing()) {
						return;
					}
					if (data.isSuccess()) {
						attendState = 0;
						Toast.makeText(getApplicationContext(), "取消关注成功",
								Toast.LENGTH_SHORT).show();
						replyAdapter.notifyDataSetChanged();
					} else {
						Toast.makeText(getApplicationContext(), data.getMsg(),
								Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onApiFailure(int code, String msg) {
					if (isFinishing()) {
						return;
					}
					Toast.makeText(getApplicationContext(), msg,
							Toast.LENGTH_SHORT).show();

				}

				@Override
				public boolean isCanceled() {
					return isFinishing();
				}
			});
		}
	}

	/**
	 * Loads the current user's operations in this forum and maps each known operation code to one
	 * can* flag. An empty or failed result leaves the flags untouched, and the header and rows are
	 * rebound once all flags are set.
	 */
	private void loadOperationRoles() {
		ApiHolder.getCommunityApi().getForumOperations(((MyApplication) getApplication()).getLoginUserId(), forumId, 2, new ApiCallback2
				<ApiResponse<ForumOperationList>>() {

			@Override
			public boolean isCanceled() {
				return isFinishing();
			}

			@Override
			public void onApiFailure(int code, String msg) {
				if (isFinishing()) {
					return;
				}
				ToastUtil.showSingleToast(getApplicationContext(), msg);
			}

			@Override
			public void onApiSuccess(ApiResponse<ForumOperationList> data) {
				if (isFinishing() || data == null || data.getResult() == null || data.getResult().items == null || data.getResult().items.size() <= 0) {
					return;
				}
				operationRoles.clear();
				operationRoles.addAll(data.getResult().items);
				for (ForumOperationRole role : operationRoles) {
					if ("delete_tie".equals(role.operationCode)) {
						canDeletePost = true;
					} else if ("delete_tie_comment".equals(role.operationCode)) {
						canDeleteReply = true;
					} else if ("do_topest_tie".equals(role.operationCode)) {
						canTop = true;
					} else if ("lock_tie".equals(role.operationCode)) {
						canLock = true;
					} else if ("forbid_tie".equals(role.operationCode)) {
						canForbid = true;
					} else if ("do_best_tie".equals(role.operationCode)) {
						canBest = true;
					}
				}
				replyAdapter.notifyDataSetChanged();
			}
		});
	}
    
    /**
     * One Dialog object is reused, but its content is inflated again on every call. Type 0 asks
     * about the post; any other type asks about the given reply.
     */
    private void showDeleteDialog(final int type, final PostReply reply) {
        if (this.deleteDialog == null) {
            this.deleteDialog = new Dialog(VFansTopicDetailActivity.this,
                    R.style.loading_dialog);
        }
        LayoutInflater inflater = LayoutInflater
                .from(VFansTopicDetailActivity.this);
        View view = inflater
                .inflate(R.layout.dialog_del_post, null);
        TextView dialogContentTextView = (TextView) view
                .findViewById(R.id.dialog_content);
        if (type == 0) {
            dialogContentTextView.setText(getResources().getString(R.string.community_del_post_dialog_content_1));
        }
        else {
            dialogContentTextView.setText(getResources().getString(R.string.community_del_post_dialog_content_2));
        }
        Button okButton = (Button) view.findViewById(R.id.ok);
        Button cancelButton = (Button) view
                .findViewById(R.id.cancel);
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Own posts and replies use the user endpoints, and moderators use the moderator
                // endpoints. With neither right nothing is sent, and the dialog always closes.
                if (type == 0) {
                    if (authorId == MyApplication.getInstance().getLoginUserId()) {
                        deletePost();
                    } else if (VFansTopicDetailActivity.this.canDeletePost) {
                        deletePostAsAdmin();
                    }
                }
                else if (reply.user != null && reply.user.getUserId() == MyApplication.getInstance().getLoginUserId()) {
                    deleteComment(reply);
                } else if (VFansTopicDetailActivity.this.canDeleteReply) {
                    deleteReplyAsAdmin(reply);
                }
                deleteDialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
            }
        });
        Display display = getWindowManager().getDefaultDisplay();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Width is 83% of the display, for example 896 px on a 1080 px screen.
        params.width = (int) (display.getWidth() * 0.83);
        deleteDialog.setCanceledOnTouchOutside(true);
        deleteDialog.setCancelable(true);
        deleteDialog.setContentView(view, params);

        deleteDialog.show();
    }
    
    
    /**
     * A successful delete of the post closes this screen.
     */
    private void deletePost() {
        ApiHolder.getCommunityApi().deletePost(postId,
                new ApiCallback2<ApiResponse>() {

            @Override
            public boolean isCanceled() {
                return isFinishing();
            }

            @Override
            public void onApiSuccess(ApiResponse data) {
                if (isFinishing()) {
                    return;
                }
                if (data.isSuccess()) {
                    ToastUtil.showSingleToast(getApplicationContext(), "删除帖子成功");
                    finish();
                } else {
                    ToastUtil.showSingleToast(VFansTopicDetailActivity.this, data.getMsg());
                }
            }

            @Override
            public void onApiFailure(int code, String msg) {
                if (isFinishing()) {
                    return;
                }
                ToastUtil.showSingleToast(VFansTopicDetailActivity.this, msg);
            }

        });
    }

    /**
     * A successful delete removes the same reply object from items and redraws. Other rows keep
     * their place, and failures only toast.
     */
    private void deleteComment(final PostReply reply) {
        if (reply != null) {
            ApiHolder.getCommunityApi().deleteReply(reply.commentId,
                    new ApiCallback2<ApiResponse>() {

                @Override
                public boolean isCanceled() {
                    return isFinishing();
                }

                @Override
                public void onApiSuccess(ApiResponse data) {
                    if (isFinishing()) {
                        return;
                    }
                    if (data.isSuccess()) {
                        ToastUtil.showSingleToast(getApplicationContext(), "删除回帖成功");
                        items.remove(reply);
                        if(replyAdapter != null) {
                            replyAdapter.notifyDataSetChanged();
                        }
                    } else {
                        ToastUtil.showSingleToast(VFansTopicDetailActivity.this, data.getMsg());
                    }
                }

                @Override
                public void onApiFailure(int code, String msg) {
                    if (isFinishing()) {
                        return;
                    }
                    ToastUtil.showSingleToast(VFansTopicDetailActivity.this, msg);

                }
            });
        }
    }

    /**
     * Moderator version of deletePost; success also closes the screen.
     */
    private void deletePostAsAdmin() {
        ApiHolder.getCommunityApi().deletePostAsModerator(postId,
                new ApiCallback2<ApiResponse>() {

            @Override
            public boolean isCanceled() {
                return isFinishing();
            }

            @Override
            public void onApiSuccess(ApiResponse data) {
                if (isFinishing()) {
                    return;
                }
                if (data.isSuccess()) {
                    ToastUtil.showSingleToast(getApplicationContext(), "删除帖子成功");
                    finish();
                } else {
                    ToastUtil.showSingleToast(VFansTopicDetailActivity.this, data.getMsg());
                }
            }

            @Override
            public void onApiFailure(int code, String msg) {
                if (isFinishing()) {
                    return;
                }
                ToastUtil.showSingleToast(VFansTopicDetailActivity.this, msg);
            }

        });
    }

    /**
     * Moderator version of deleteComment; the row disappears the same way on success.
     */
    private void deleteReplyAsAdmin(final PostReply reply) {
        if (reply != null) {
            ApiHolder.getCommunityApi().deleteReplyAsModerator(reply.commentId,
                new ApiCallback2<ApiResponse>() {

                    @Override
                    public boolean isCanceled() {
                        return isFinishing();
                    }

                    @Override
                    public void onApiSuccess(ApiResponse data) {
                        if (isFinishing()) {
                            return;
                        }
                        if (data.isSuccess()) {
                            ToastUtil.showSingleToast(getApplicationContext(), "删除回复成功");
                            items.remove(reply);
                            if(replyAdapter != null) {
								replyAdapter.notifyDataSetChanged();
                            }
                        } else {
                            ToastUtil.showSingleToast(VFansTopicDetailActivity.this, data.getMsg());
                        }
                    }

                    @Override
                    public void onApiFailure(int code, String msg) {
                        if (isFinishing()) {
                            return;
                        }
                        ToastUtil.showSingleToast(VFansTopicDetailActivity.this, msg);
                    }
                }
            );
        }
    }

	/**
	 * Strip of chosen pictures with a trailing add tile while fewer than MAX are chosen. Any
	 * removal calls notifyDataSetChanged, so every row is rebound and the positions captured by
	 * the listeners stay current.
	 */
	private class SelectedPicAdapter extends RecyclerView.Adapter<SelectedPicHolder> {

		@Override
		public SelectedPicHolder onCreateViewHolder(ViewGroup parent,
												   int viewType) {
			return createHolder(parent, viewType);
		}

		public SelectedPicHolder createHolder(ViewGroup parent,
												 int viewType) {

			View view = inflater.inflate(R.layout.community_recyclerview_item,
				parent, false);
			return new SelectedPicHolder(view);
		}

		@Override
		public void onBindViewHolder(final SelectedPicHolder holder, final int position) {
			bindHolder(holder, position);
		}

		/**
		 * Positions past the selection form the add tile: the remove and title views are hidden
		 * and the tile opens the camera/album chooser.
		 */
		public void bindHolder(final SelectedPicHolder holder, final int position) {
			if (position >= selectedPics.size()) {
				holder.removeButton.setVisibility(View.GONE);
				holder.titleText.setVisibility(View.GONE);
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.image.getLayoutParams();
				layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
				holder.image.setImageResource(R.drawable.post_add_more_pic_bg);
				holder.image.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						addPicture();
					}
				});

			}
			else {
				holder.imageId = null;
				holder.removeButton.setVisibility(View.VISIBLE);
				holder.titleText.setVisibility(View.GONE);

				// Each picture is 100 dp high and its width follows its aspect ratio.
				int maxHeight = DensityUtil.dpToPx(context, 100);

				String uri = selectedPics.get(position);
				// For an http picture the size comes from the post's image at the same index, and
				// its tieImageId is kept for removal. When no such image exists the width falls
				// back to WRAP_CONTENT.
				if (uri.startsWith("http")) {
					int width = ViewGroup.LayoutParams.WRAP_CONTENT;
					if (post != null && post.imageList != null && post.imageList.size() > position) {
						width = (int)((float)post.imageList.get(position).width / (float)post.imageList.get(position).height * maxHeight);
						holder.imageId = post.imageList.get(position).tieImageId;
					}
					((RelativeLayout.LayoutParams) holder.image.getLayoutParams()).width = width;
					ImageLoader.loadImage(context, uri, holder.image, true);
				}
				else {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// inJustDecodeBounds reads only the file's dimensions without allocating a
					// bitmap. Example: a 4000x3000 photo at 300 px height gets a width of 400 px.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(uri, options);

					int width = (int) ((float) options.outWidth / (float) options.outHeight * maxHeight);
					((RelativeLayout.LayoutParams) holder.image.getLayoutParams()).width = width;
					ImageLoader.loadResized(context, new File(uri), holder.image, width, maxHeight, true, null);
				}

				holder.image.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						previewSelectedPic(position);
					}
				});
				holder.removeButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only http pictures carry an id, so removing a local file records
						// nothing.
						Integer id = (Integer) holder.imageId;
						if (id != null) {
							deletedPicIds.add(id);
						}
						selectedPics.remove(position);
						selectedPicAdapter.notifyDataSetChanged();
						refreshSelectedPics();

					}
				});
			}

		}

		/**
		 * Example: 3 chosen pictures give 4 items, the last being the add tile, while 9 give
		 * exactly 9 items and no tile.
		 */
		@Override
		public int getItemCount() {
			int count = selectedPics == null ? 0 : selectedPics.size();
			return count < MAX ? count + 1 : MAX;
		}
	}

	/**
	 * Holder for one strip item; imageId carries the tieImageId of an http picture and is null for
	 * local files.
	 */
	private class SelectedPicHolder extends RecyclerView.ViewHolder {
		public ImageView image;
		public ImageButton removeButton;
		public Object imageId;
		public TextView titleText;

		public SelectedPicHolder(View view) {
			super(view);
			if (view != null) {
				image = (ImageView) view.findViewById(R.id.image);
				removeButton = (ImageButton) view.findViewById(R.id.btn_remove);
				titleText = (TextView) view.findViewById(R.id.txt_title);
			}
		}
	}

}
