/*
 * Displays one community post and its paged replies in a pull-to-refresh list, with replying,
 * liking, following, collecting, sharing, editing, deleting, reporting and, for moderators,
 * featuring, recommending, pinning, locking and muting. onCreate resolves the post id from extras
 * or a deep-link URI and restores any saved reading position. loadPage then fetches a page, from
 * pageCache when it can, and handlePageResponse merges its rows into items, which the anonymous
 * adapter renders as a Post header followed by PostReply rows tagged with their page number. Those
 * tags drive previous and next page loading, the page indicator, the page picker and cache
 * updates. Moderator flags, follow state, referenced resources, mute reasons and reward data
 * arrive through separate requests that update fields and refresh the adapter, and network
 * callbacks return early once the activity is finishing.
 */
package com.dallevex.sylavio.activity.community;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.sylavio.app.widget.gifsupport.GifImageView;
import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.common.GestureBackBaseActivity;
import com.dallevex.sylavio.activity.dialog.ReportForbidDialog;
import com.dallevex.sylavio.activity.emoticon.EmoticonManager;
import com.dallevex.sylavio.activity.resource.ResourceDetailActivity;
import com.dallevex.sylavio.activity.user.UserBadgeHelper;
import com.dallevex.sylavio.activity.user.UserHomePageActivity;
import com.dallevex.sylavio.activity.web.AnimationHandler;
import com.dallevex.sylavio.activity.web.WebBigImageActivity;
import com.dallevex.sylavio.share.SharePlaformActivity;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.util.CommonUtils;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.app.util.ClickThrottle;
import com.sylavio.app.widget.numberpicker.NumberPicker;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshBase;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshListView;
import com.sylavio.base.AppExecutors;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.core.channel.AppPrefs;
import com.sylavio.model.Constant;
import com.sylavio.model.entity.ContributeImageItem;
import com.sylavio.model.entity.ImageUrl;
import com.sylavio.model.entity.JsToJavaResponse;
import com.sylavio.model.entity.Page;
import com.sylavio.model.entity.ShareEntity;
import com.sylavio.model.entity.UserRelativeResult;
import com.sylavio.model.entity.cloud.BaseRespone;
import com.sylavio.model.entity.community.Forum;
import com.sylavio.model.entity.community.ForumOperationList;
import com.sylavio.model.entity.community.ForumOperationRole;
import com.sylavio.model.entity.community.Post;
import com.sylavio.model.entity.community.PostCanComment;
import com.sylavio.model.entity.community.PostDetail;
import com.sylavio.model.entity.community.PostRefResource;
import com.sylavio.model.entity.community.PostReply;
import com.sylavio.model.entity.community.PostType;
import com.sylavio.model.entity.community.RefResourceList;
import com.sylavio.model.entity.loginentity.UserInfo;
import com.sylavio.model.entity.reward.CanBeRewardResult;
import com.sylavio.model.enums.McResourceBaseTypeEnums;
import com.sylavio.netapi.RewardApi;
import com.sylavio.netapi.response.ApiResponse;
import com.sylavio.netapi.response.ResponseCallback;
import com.sylavio.pesdk.mcfloat.util.LauncherUtil;
import com.sylavio.util.AnalyticsUtil;
import com.sylavio.util.DateUtil;
import com.sylavio.util.DensityUtil;
import com.sylavio.util.FileSizeFormatter;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.StringUtil;
import com.sylavio.util.ToastUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TopicDetailActivity extends GestureBackBaseActivity implements OnClickListener, OnScrollListener, PullToRefreshBase.OnRefreshListener, PullToRefreshListView.OnLoadMoreListener {
    /**
     * Replaced whenever a response carries a tie, from either loadPostDetail or
     * handlePageResponse, and null until then. While it is null, sharePost and editPost fall back
     * to loadPostDetail with an Operation.
     */
    private Post post;//帖子详情
    /**
     * Parsed from the string extra or the deep-link query in onCreate. A value that fails to parse
     * leaves it at 0, and loadPage only turns away negative ids.
     */
    private long postId;//帖子id
    /**
     * Zero when neither the extras nor the URI supply a forum. The first post response that
     * carries a tieba then fills it in and, for a logged-in user, triggers loadOperationRoles.
     */
    private long forumId;//论坛id

    /**
     * Created once and reused. showDeleteDialog inflates a fresh content view into it on every
     * call, so the text and button targets match the latest request.
     */
    private Dialog deleteDialog;

    /**
     * Looked up lazily by showLoading together with loadingImage, so showLoading does not depend
     * on initViews for these two views.
     */
    private View loadingView;

    private ImageView loadingImage;

    private TextView titleText;//帖子标题

    private TextView errorTips;//页面错误提示文本框

    private TextView sortText;//显示排序的文本框

    /**
     * Shows the "current/total" text written by updatePageIndicator and opens the page picker.
     * initViews disables it until the first all-replies page response enables it again.
     */
    private Button goActionButton;

    PullToRefreshListView refreshListView;

    /**
     * Inner list of refreshListView. It owns the load-more footer that onLoadMoreComplete closes,
     * while refreshListView owns the pull header that onRefreshComplete closes.
     */
    PullToRefreshListView.MyListView listView;

    private Button replyButton;//回复按钮

    /**
     * Set only for previous-page loads (type 0). It is cleared when a cached page is prepended or
     * when any network page response arrives. prefetchPreviousPage skips while it is set, so fast
     * scrolling at the top does not stack requests.
     */
    boolean loading;

    private ImageView louzhuView;

    private ImageView menuView;

    private View menuShareLayout;

    /**
     * Index of the first visible row at the previous onScroll call. onScroll compares it with the
     * new index to notice the user scrolling back to row 0.
     */
    private int lastFirstVisible = 0;

    /**
     * Screen y in pixels of the first visible child at the previous onScroll call. A rise of more
     * than 10 while row 0 stays first counts as a pull toward the previous page.
     */
    private int lastScrollY = 0;

    private LayoutInflater inflater;

    /**
     * ClickThrottle with a 1000 ms interval. It is used to recognise a double tap on the top bar,
     * which calls scrollToTop.
     */
    private ClickThrottle clickTimer;

    private TextView collectText;

    private TextView shareText;

    private TextView reportText;

    private TextView editText;

    private TextView deleteText;

    private TextView startGameText;

    private View collectLayout;

    private View shareLayout;

    private View reportLayout;

    private View editLayout;

    private View deleteLayout;

    /**
     * Image width thresholds in pixels read from AppPrefs, with 600 and 200 as defaults when the
     * stored value is -1. bindImages uses them to choose how far to resize each image.
     */
    private int maxImageWidth;

    private int minImageWidth;

    private int screenWidth;

    /**
     * Display-ordered rows that the adapter reads directly. A Post sits at index 0 only when page
     * 1 is loaded, followed by PostReply rows whose index field holds their page number. Every
     * change must be followed by notifyDataSetChanged.
     */
    private ArrayList<Object> items = new ArrayList<Object>();

    /**
     * Paging data from the most recent response. It is null until one arrives, which is why
     * loadPage accepts any positive page index at first. Its page count bounds navigation, the
     * picker and the indicator.
     */
    private Page page;

    /**
     * Rows of each fetched page, keyed by page number. handlePageResponse stores every page except
     * the last, since the last one can still gain replies. loadPage serves types 0, 1 and 2 from
     * here without a request. The cache is cleared when the order or filter changes, and on type 3
     * reloads.
     */
    SparseArray<ArrayList<Object>> pageCache = new SparseArray<ArrayList<Object>>();

    /**
     * Comment to scroll to, taken from the "commentId" extra, or -1. It takes precedence over
     * lastReadCommentId both in the first request and in the jump search. handlePageResponse
     * resets it to -1 after the first response.
     */
    private long initCommentId = -1;

    /**
     * Id of the reply just written, returned by WritePostActivity. A type 5 load looks for it
     * among the fetched rows and selects it.
     */
    private long targetCommentId = -1;

    /**
     * Reply target handed to WritePostActivity. -1 means a reply to the post itself; any other
     * value is the comment the user tapped reply on. Every reply entry point sets it before
     * calling replyToPost.
     */
    private long replyCommentId = -1;

    /**
     * When true, pages load every reply. When false, they load only authorId's replies. The
     * view_louzhu click flips it and restarts from page 1.
     */
    private boolean allReplies = true;

    /**
     * Reply order sent with each page request, restored in onCreate and saved by the sort toggle
     * through AppPrefs. It also decides which end of the list loadMoreIfNeeded and onLoadMore
     * treat as the place new replies appear.
     */
    private boolean ascending = true;

    /**
     * User id of the post author, 0 until known. Post responses and bindPostItem both write it. It
     * drives the author-only request, the author badge on replies and who may delete the post.
     */
    private long authorId = 0;

    private String authorName;

    /**
     * Ids of replies the user just posted with images, added in onActivityResult.
     * handlePageResponse rewrites the image hosts of each such reply once and then drops the id.
     */
    private ArrayList<Long> imageCommentIds = new ArrayList<Long>();

    DisplayMetrics displayMetrics;

    /**
     * Mirrors the collect menu entry through setCollectState and decides whether a tap cancels or
     * adds the favourite.
     */
    private boolean collected;

    /**
     * Reading position restored from preferences only when the saved post id equals this post;
     * otherwise both fields stay -1. They are cleared after the first page response so later loads
     * do not jump.
     */
    private long lastReadPostId = -1;

    private long lastReadCommentId = -1;

    /**
     * Follow-up action once loadPostDetail has the post. NONE only refreshes state, SHARE opens
     * the share screen and EDIT starts the edit permission check.
     */
    private enum Operation {
        NONE, SHARE, EDIT,
    }

    /**
     * Obtained lazily in showGotoPage. onDestroy uses it to remove gotoPageView, which lives in
     * its own window rather than in the activity layout.
     */
    protected WindowManager windowManager;

    private List<ContributeImageItem> images = new ArrayList<ContributeImageItem>();

    /**
     * Page picker overlay, built once in showGotoPage and afterwards only shown or hidden by
     * visibility. It stays attached to the window until onDestroy.
     */
    View gotoPageView;

    /**
     * True while a reply-permission check is in flight, so repeated taps on reply send one
     * request. Both callbacks clear it unless the activity is already finishing.
     */
    boolean replying;

    /**
     * False when the post's lockStatus is 1; replyToPost then only shows a toast.
     */
    boolean canReply = true;

    /**
     * Follow state of the post author as shown in the header. 0 means not followed and 1 means
     * followed; any other value hides the follow button. It stays -1 until loadAttendState
     * answers, and logged-out users get 0.
     */
    private int attendState = -1;

    private int attendedState = -1;

    private List<ForumOperationRole> operationRoles = new ArrayList<ForumOperationRole>();

    private List<PostRefResource> refResources;

    /**
     * The moderator flags from here down are only ever set to true, by loadOperationRoles from
     * matching operation codes. The adapter and the menu read them to show the delete, best,
     * recommend, pin, lock and mute controls.
     */
    private boolean canDeletePost = false;

    private boolean canDeleteReply = false;

    private boolean isAuthor = false;

    private boolean canBest = false;

    private boolean canRecommend = false;

    private boolean canTop = false;

    private boolean canLock = false;

    private boolean canForbid = false;

    /**
     * Makes loadRewardInfo send its request at most once for the life of this activity, even
     * though each page 1 response calls it.
     */
    private boolean rewardRequested;

    private UserInfo authorInfo;

    /**
     * Views of the reward overlay built in showRewardPanel. The packed tab and the spread panel
     * swap on taps, and the root catches taps outside the spread panel.
     */
    private View rewardRootView, rewardPackedView, rewardSpreadView;

    private GifImageView rewardGif;

    /**
     * Mute reasons from the server string, split on ';'. The array is null until loadForbidWords
     * succeeds; while it is null, the mute buttons request it again instead of opening the dialog.
     */
    private String[] forbidReasons;

    /**
     * Built on the first mute tap and then reused; reset gives it the current user and post each
     * time.
     */
    private ReportForbidDialog forbidDialog;

    /**
     * Mute button that opened the dialog most recently. The dialog's single listener changes this
     * button's label on code 200.
     */
    private TextView forbidTargetView;

    /**
     * Set once the post is locked, pinned or featured, and never cleared. Both delete entry points
     * for the post then show a toast and stop.
     */
    private boolean hasLockedOrTop = false;

    /**
     * The post id comes from the "postId" extra or, failing that, from a deep-link URI. forumId
     * tries the long extra, then the string extra, then the URI. The saved reading position is
     * restored before the first request because loadPage sends it. loadPostDetail runs only when a
     * comment is targeted: the first response is then tagged with the page the server reports,
     * which need not be 1, and only page 1 responses set author and lock state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.community_topic_detail);
        Intent intent = getIntent();
        String pid = intent.getStringExtra("postId");
        forumId = intent.getLongExtra("forumId", 0);
        if (forumId == 0) {
            String fid = getIntent().getStringExtra("forumId");

            if (!StringUtil.isEmpty(fid)) {
                Long parsedForumId = StringUtil.parseLongOrDefault(fid, 0l);
                if (parsedForumId != null) {
                    this.forumId = parsedForumId;
                }
            }
        }
        // Deep links carry postId and forumId as query parameters. forumId from the URI is read
        // only when a postId was found there.
        if (StringUtil.isEmpty(pid)) {
            Uri uri = getIntent().getData();
            if (uri != null) {
                pid = uri.getQueryParameter("postId");
                if (!StringUtil.isEmpty(pid)) {
                    String fid = uri.getQueryParameter("forumId");
                    if (!StringUtil.isEmpty(fid)) {
                        Long parsedForumId = StringUtil.parseLongOrDefault(fid, 0l);
                        if (parsedForumId != null) {
                            this.forumId = parsedForumId;
                        }
                    }
                }
            }
        }
        // With showTie true the saved reading position is ignored, so the post opens at its start
        // or at commentId.
        boolean showTie = intent.getBooleanExtra("showTie", false);
        SharedPreferences sp = LauncherUtil.getPrefs(Context.MODE_PRIVATE);
        WindowManager wm = this.getWindowManager();
        displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        // For example, if preferences hold lastReadPostId 42 and pid is "42", lastReadCommentId is
        // loaded. For pid "43", lastReadPostId is reset to -1 and lastReadCommentId stays -1.
        if (sp != null && !showTie) {
            lastReadPostId = sp.getLong("lastReadPostId", -1);
            if (lastReadPostId != -1 && String.valueOf(lastReadPostId).equals(pid)) {
                lastReadCommentId = sp.getLong("lastReadCommentId", -1);
            } else {
                lastReadPostId = -1;
            }
        }
        String commentId = intent.getStringExtra("commentId");
        if (!StringUtil.isEmpty(commentId)) {
            initCommentId = Long.valueOf(commentId);
        }
        // A pid that fails to parse only prints the error and leaves postId at 0.
        if (pid != null) {
            try {
                postId = Long.valueOf(pid);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Double-tap detector for the top bar.
        clickTimer = new ClickThrottle();
        clickTimer.setIntervalMs(1000);

        inflater = LayoutInflater.from(this);

        // Read before the first loadPage so the first request already uses the saved order.
        ascending = AppPrefs.isTopicViewPositive(this);

        screenWidth = DensityUtil.getScreenWidth(this);

        // Must come before showLoading and loadPage, which touch the list, buttons and adapter set
        // up here.
        initViews();

        showLoading();

        // A stored value of -1 means unset, in which case 600 px and 200 px apply.
        maxImageWidth = AppPrefs.getCommunityWidthLarge(this);
        if (maxImageWidth == -1) {
            maxImageWidth = 600;
        }
        minImageWidth = AppPrefs.getCommunityWidthSmall(this);
        if (minImageWidth == -1) {
            minImageWidth = 200;
        }
        // Fetches the header separately whenever there is a jump target.
        if (initCommentId != -1 || lastReadCommentId != -1) {
            loadPostDetail(Operation.NONE);
        }
        // Type 3 reload of page 1. In the all-replies mode the request also carries initCommentId
        // or lastReadCommentId.
        loadPage(1, 3);

        // Without a forum id, the role request waits until a response supplies the post's tieba.
        if (forumId > 0 && ((MyApplication) (getApplication())).isLoggedIn()) {
            loadOperationRoles();
        }
        loadForbidWords();

        EmoticonManager.initPacks();
    }

    /**
     * Saves the first visible reply on every pause, so leaving and returning can resume there.
     */
    @Override
    protected void onPause() {
        saveReadPosition();
        super.onPause();
    }

    /**
     * gotoPageView was added to the WindowManager directly, so it is not removed along with the
     * activity's own views and has to be detached here.
     */
    @Override
    protected void onDestroy() {
        saveReadPosition();
        if (gotoPageView != null && gotoPageView.getParent() != null && windowManager != null) {
            windowManager.removeView(gotoPageView);
        }
        super.onDestroy();
    }

    /**
     * Writes the post and comment id of the first visible reply with commit. If the first visible
     * row is the Post header, the list is empty or anything throws, the finally block removes both
     * keys instead. The next visit then starts from the beginning rather than from a stale place.
     */
    private void saveReadPosition() {
        SharedPreferences sp = LauncherUtil.getPrefs(Context.MODE_PRIVATE);
        boolean saved = false;
        try {
            int pos = listView.getFirstVisiblePosition();
            if (pos >= 0) {
                Object item = adapter.getItem(pos);
                if (item != null && item instanceof PostReply) {
                    PostReply reply = (PostReply) item;
                    if (sp != null) {
                        SharedPreferences.Editor e = sp.edit();
                        e.putLong("lastReadCommentId", reply.commentId);
                        e.putLong("lastReadPostId", reply.tieId);
                        e.commit();
                        saved = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (!saved) {
                if (sp != null) {
                    SharedPreferences.Editor e = sp.edit();
                    e.remove("lastReadPostId");
                    e.remove("lastReadCommentId");
                    e.commit();
                }
            }
        }
    }

    /**
     * Fetches the logged-in user's moderator operations for forumId and maps each known operation
     * code to a can* flag; unknown codes are ignored. An empty or missing list changes nothing,
     * and a failure only shows the message. The adapter is refreshed so the header and reply rows
     * gain the new controls.
     */
    private void loadOperationRoles() {
        ApiHolder.getCommunityApi().getForumOperations(((MyApplication) (getApplication())).getLoginUserId(), forumId, 1, new ApiCallback2<ApiResponse<ForumOperationList>>() {
            @Override
            public boolean isCanceled() {
                return isFinishing();
            }

            @Override
            public void onApiSuccess(ApiResponse<ForumOperationList> apiResponse) {
                if (isFinishing())
                    return;
                if (apiResponse != null && apiResponse.getResult() != null && apiResponse.getResult().items != null &&
                        apiResponse.getResult().items.size() > 0) {
                    operationRoles.clear();
                    operationRoles.addAll(apiResponse.getResult().items);
                    for (ForumOperationRole r : operationRoles) {
                        if ("delete_tie".equals(r.operationCode)) {
                            canDeletePost = true;
                        } else if ("delete_tie_comment".equals(r.operationCode)) {
                            canDeleteReply = true;
                        } else if ("do_topest_tie".equals(r.operationCode)) {
                            canTop = true;
                        } else if ("lock_tie".equals(r.operationCode)) {
                            canLock = true;
                        } else if ("forbid_tie".equals(r.operationCode)) {
                            canForbid = true;
                        } else if ("do_best_tie".equals(r.operationCode)) {
                            canBest = true;
                        } else if ("do_recommend_tie".equals(r.operationCode)) {
                            canRecommend = true;
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onApiFailure(int code, String msg) {
                if (!isFinishing()) {
                    ToastUtil.showSingleToast(getApplicationContext(), msg);
                }
            }
        });
    }

    /**
     * Analytics payload holding the tapped label under "item", so events carry the text shown at
     * that moment.
     */
    private Map<String, String> buildItemParams(String item) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("item", item);
        return params;
    }

    /**
     * Click handler for the top menu entries, the author filter icon, the reply button, the page
     * indicator button and the sort entry. The menu entries hide the menu and log their label.
     */
    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.post_share_layout:
                menuShareLayout.setVisibility(View.GONE);
                AnalyticsUtil.logEventWithParams(TopicDetailActivity.this, "m_post_detail_menu", buildItemParams(shareText.getText().toString()));
                sharePost();
                break;
            case R.id.post_collect_layout:
                if (!MyApplication.getInstance().isLoggedIn()) {
                    CommonUtils.gotoLogin(TopicDetailActivity.this, getResources().getString(R.string.comment_need_login_tips), "社区-帖子详情");
                } else {
                    AnalyticsUtil.logEventWithParams(TopicDetailActivity.this, "m_post_detail_menu", buildItemParams(collectText.getText().toString()));
                    // The call is chosen from the current collected flag. The flag and label
                    // change only after the server confirms, so a failed request leaves both as
                    // they were.
                    if (collected) {
                        ApiHolder.getCommunityApi().cancelFavor(postId, new ApiCallback2<ApiResponse>() {
                            @Override
                            public boolean isCanceled() {
                                return TopicDetailActivity.this.isFinishing();
                            }

                            @Override
                            public void onApiSuccess(ApiResponse apiResponse) {
                                if (!isFinishing()) {
                                    if (apiResponse.isSuccess()) {
                                        setCollectState(false);
                                        ToastUtil.showSingleToast(getApplicationContext(), "取消收藏成功");
                                    } else {
                                        ToastUtil.showSingleToast(TopicDetailActivity.this, apiResponse.getMsg());
                                    }
                                }
                            }

                            @Override
                            public void onApiFailure(int code, String msg) {
                                if (!isFinishing()) {
                                    ToastUtil.showSingleToast(TopicDetailActivity.this, msg);
                                }
                            }
                        });
                    } else {
                        ApiHolder.getCommunityApi().favoritePost(postId, new ApiCallback2<ApiResponse>() {
                            @Override
                            public boolean isCanceled() {
                                return TopicDetailActivity.this.isFinishing();
                            }

                            @Override
                            public void onApiSuccess(ApiResponse apiResponse) {
                                if (!isFinishing()) {
                                    if (apiResponse.isSuccess()) {
                                        setCollectState(true);
                                        ToastUtil.showSingleToast(getApplicationContext(), "收藏成功");
                                    } else {
                                        ToastUtil.showSingleToast(TopicDetailActivity.this, apiResponse.getMsg());
                                    }
                                }
                            }

                            @Override
                            public void onApiFailure(int code, String msg) {
                                if (!isFinishing()) {
                                    ToastUtil.showSingleToast(TopicDetailActivity.this, msg);
                                }
                            }
                        });
                    }
                    // The menu closes as soon as the request is sent, before the result arrives.
                    menuShareLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.post_report_layout:
                if (!MyApplication.getInstance().isLoggedIn()) {
                    CommonUtils.gotoLogin(TopicDetailActivity.this, getResources().getString(R.string.comment_need_login_tips), "社区-帖子详情");
                } else {
                    AnalyticsUtil.logEventWithParams(TopicDetailActivity.this, "m_post_detail_menu", buildItemParams(reportText.getText().toString()));
                    Intent intent = new Intent(TopicDetailActivity.this, CommunityReportActivity.class);
                    intent.putExtra("postId", postId);
                    startActivity(intent);
                    menuShareLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.post_del_layout:
                menuShareLayout.setVisibility(View.GONE);
                AnalyticsUtil.logEventWithParams(TopicDetailActivity.this, "m_post_detail_menu", buildItemParams(deleteText.getText().toString()));
                // Locked, pinned or featured posts cannot be deleted from here; the toast points
                // the user to the officials.
                if (hasLockedOrTop) {
                    ToastUtil.showSingleToast(TopicDetailActivity.this, "精华帖，置顶帖，锁定帖删除请联系官方");
                    return;
                }
                // Type 0 means the whole post; showDeleteDialog then picks the author or moderator
                // delete call.
                showDeleteDialog(0, null);
                break;
            case R.id.post_edit_layout:
                menuShareLayout.setVisibility(View.GONE);
                AnalyticsUtil.logEventWithParams(TopicDetailActivity.this, "m_post_detail_menu", buildItemParams(editText.getText().toString()));
                editPost();
                break;
            // Toggles the author-only filter. items and pageCache are cleared because cached pages
            // belong to the previous filter. Page 1 is then fetched as a jump (type 2), which
            // replaces the list and selects its first row.
            case R.id.view_louzhu:
                if (allReplies) {
                    allReplies = false;
                    louzhuView.setImageResource(R.drawable.louzhu_on);
                    AnalyticsUtil.logEventWithParams(TopicDetailActivity.this, "m_post_detail_menu", buildItemParams("只看楼主"));
                } else {
                    allReplies = true;
                    louzhuView.setImageResource(R.drawable.louzhu_off);

                    AnalyticsUtil.logEventWithParams(TopicDetailActivity.this, "m_post_detail_menu", buildItemParams("查看全部"));
                }
                menuShareLayout.setVisibility(View.GONE);
                showLoading();

                items.clear();
                pageCache.clear();
                adapter.notifyDataSetChanged();

                loadPage(1, 2);
                break;
            case R.id.topic_interact_reply:

                // -1 makes WritePostActivity treat this as a reply to the post rather than to a
                // comment.
                replyCommentId = -1;

                replyToPost(authorId, authorName);
                break;
            // The page indicator button opens the page picker.
            case R.id.btn_go_action:
                showGotoPage();
                break;
            case R.id.post_txt_view_sort:

                AnalyticsUtil.logEventWithParams(TopicDetailActivity.this, "m_post_detail_menu", buildItemParams(sortText.getText().toString()));

                // The label always names the order the user can switch to, not the current one:
                // after switching to descending, the entry offers ascending with the positive
                // icon. The new order is saved, the cache is dropped and page 1 is reloaded,
                // because every page changes content.
                if (ascending) {
                    ascending = false;
                    Drawable drawable = getResources().getDrawable(R.drawable.post_order_positive);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    sortText.setCompoundDrawables(drawable, null, null, null);
                    sortText.setText("正序查看");
                } else {
                    ascending = true;
                    Drawable drawable = getResources().getDrawable(R.drawable.post_order_inverted);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    sortText.setCompoundDrawables(drawable, null, null, null);
                    sortText.setText("倒序查看");
                }
                AppPrefs.setTopicViewPositive(this, ascending);

                menuShareLayout.setVisibility(View.GONE);
                showLoading();

                items.clear();
                pageCache.clear();
                adapter.notifyDataSetChanged();

                loadPage(1, 2);
                break;
        }
    }

    /**
     * Called after a reply is written, to bring the new reply into view. In author-only mode with
     * another user as author, the user's reply is not part of the filtered list, so nothing loads.
     * In ascending order, the tail page is reloaded with type 4 only when it is the last page, or
     * page 1 when only the header is shown. In descending order, page 1 is reloaded as type 5,
     * which selects targetCommentId, but only when the header is at the top.
     */
    private void loadMoreIfNeeded() {
        if (authorId > 0 && authorId != MyApplication.getInstance().getLoginUserId() && !allReplies) {
            return;
        }
        if (items != null && items.size() >= 1) {
            if (ascending) {
                // For example, with pageCount 4 and the tail reply tagged 4, page 4 is fetched
                // again and merged. With the tail on page 2 nothing happens.
                Object tail = items.get(items.size() - 1);
                if (tail instanceof PostReply) {
                    int tailPage = ((PostReply) tail).index;
                    if (tailPage == page.getPageCount()) {
                        loadPage(((PostReply) tail).index, 4);
                    }
                } else {
                    loadPage(1, 4);
                }
            } else {
                Object head = items.get(0);
                if (head instanceof Post) {
                    loadPage(1, 5);
                }
            }
        }
    }

    /**
     * Request code 0 routes the result to the reply branch of onActivityResult, which picks up the
     * new comment id.
     */
    private void openWritePost(long authorId, String authorName) {
        Intent intent = new Intent(this, WritePostActivity.class);
        intent.putExtra("postId", postId);
        intent.putExtra("commentId", replyCommentId);
        intent.putExtra("beReplyUserId", authorId);
        intent.putExtra("beReplyUserName", authorName);
        startActivityForResult(intent, 0);
    }

    /**
     * Checks login and lock state, then asks the server whether this user may comment.
     * canSubmitCode 1 opens the editor; any other code shows the server's canSubmitMsg. The
     * replying flag drops taps made while the check is pending.
     */
    private void replyToPost(final long beReplyUserId, final String beReplyUserName) {
        AnalyticsUtil.logEvent(this, "post_addcomment", null);
        if (!MyApplication.getInstance().isLoggedIn()) {
            CommonUtils.gotoLogin(this, getResources().getString(R.string.comment_need_login_tips), "社区-帖子详情");
            return;
        }
        if (!canReply) {
            ToastUtil.showSingleToast(getApplicationContext(), "帖子已锁定，不能回复");
            return;
        }
        if (!replying) {
            replying = true;
            ApiHolder.getCommunityApi().getPostCanComment(postId, beReplyUserId, new ApiCallback2<ApiResponse<PostCanComment>>() {
                @Override
                public boolean isCanceled() {
                    return TopicDetailActivity.this.isFinishing();
                }

                @Override
                public void onApiSuccess(ApiResponse<PostCanComment> apiResponse) {
                    if (!isFinishing()) {
                        replying = false;
                        if (apiResponse.isSuccess() && apiResponse.getResult() != null) {
                            if (apiResponse.getResult().canSubmitCode == 1) {
                                openWritePost(beReplyUserId, beReplyUserName);
                            } else {
                                ToastUtil.showSingleToast(getApplicationContext(), apiResponse.getResult().canSubmitMsg);
                            }
                        } else {
                            ToastUtil.showSingleToast(getApplicationContext(), apiResponse.getMsg());
                        }
                    }
                }

                @Override
                public void onApiFailure(int code, String msg) {
                    if (!isFinishing()) {
                        replying = false;
                        ToastUtil.showSingleToast(getApplicationContext(), msg);
                    }
                }
            });
        }
    }

    /**
     * Finds the overlay on first use and restarts the linear rotation on each call. It returns
     * quietly when the layout has no loading view.
     */
    public void showLoading() {
        if (loadingView == null) {
            loadingView = findViewById(R.id.loading);
            loadingImage = (ImageView) findViewById(R.id.img);
        }
        if (loadingView == null) {
            return;
        }
        loadingView.setVisibility(View.VISIBLE);
        Animation rotate = AnimationUtils.loadAnimation(this, R.anim.round_loading);
        rotate.setInterpolator(new LinearInterpolator());
        loadingImage.startAnimation(rotate);
    }

    /**
     * Hides the overlay only when it is showing, and stops the rotation along with it.
     */
    public void hideLoading() {
        if (loadingView != null) {
            if (loadingView.getVisibility() == View.VISIBLE) {
                loadingView.setVisibility(View.GONE);
                loadingImage.clearAnimation();
            }
        }
    }

    /**
     * Fetches the post alone, without replies, to fill post, author, lock and forum state, then
     * runs op. When the post references resources and op is EDIT, editing is left to
     * loadRefResources, so refResources is complete before WritePostActivity receives it. With no
     * network it only shows a toast, and with postId 0 or less it does nothing.
     */
    private void loadPostDetail(final Operation op) {
        if (NetToolUtil.isNetworkAvailable(this)) {
            if (postId > 0) {
                ApiHolder.getCommunityApi().getPost(postId, new ApiCallback2<ApiResponse<PostDetail>>() {
                    @Override
                    public boolean isCanceled() {
                        return TopicDetailActivity.this.isFinishing();
                    }

                    @Override
                    public void onApiSuccess(ApiResponse<PostDetail> apiResponse) {
                        if (isFinishing()) {
                            return;
                        }
                        if (apiResponse != null) {
                            PostDetail detail = apiResponse.getResult();
                            if (detail != null) {
                                if (detail.tie != null) {
                                    post = detail.tie;
                                    // True only for a logged-in user whose id equals the id of the
                                    // post's user. It decides which menu entries the menu listener
                                    // in initViews shows.
                                    isAuthor = ((MyApplication) (getApplication())).isLoggedIn() &&
                                            (detail.tie.user != null && detail.tie.user.getUserId() == ((MyApplication) (getApplication())).getLoginUserId());
                                    // A forumId from the intent is kept. The post's forum is used
                                    // only when none was given, and then the role request is made.
                                    if (forumId <= 0 && detail.tie.tieba != null) {
                                        forumId = detail.tie.tieba.id;
                                        if (forumId > 0 && ((MyApplication) (getApplication())).isLoggedIn()) {
                                            loadOperationRoles();
                                        }
                                    }
                                    if (detail.tie.referenceResourceFlag == 1) {
                                        loadRefResources(op);
                                    } else {
                                        if (refResources != null) {
                                            refResources.clear();
                                        }
                                    }
                                    if (detail.tie.user != null) {
                                        authorId = detail.tie.user.getUserId();
                                        authorName = detail.tie.user.getNickName();
                                    }

                                    // The flag is only ever set here, never cleared.
                                    if (detail.tie.lockStatus == 1 || detail.tie.topest == 1 || detail.tie.best == 1) {
                                        hasLockedOrTop = true;
                                    }

                                    // The background follows the lock state, but the enabled state
                                    // is not touched, so replyToPost can still explain the lock
                                    // with a toast.
                                    if (detail.tie.lockStatus == 1) {
                                        canReply = false;
                                        replyButton.setBackgroundResource(R.drawable.sign_btn_unclickable);
                                    } else {
                                        canReply = true;
                                        replyButton.setBackgroundResource(R.drawable.background_orange_round_selector);
                                    }
                                    // Setting a background resource can apply the drawable's own
                                    // padding, so the padding is reset to zero after each change.
                                    replyButton.setPadding(0,0,0,0);

                                    adapter.notifyDataSetChanged();
                                    if (op == Operation.SHARE) {
                                        sharePostDetail(post);
                                    } else if (op == Operation.EDIT && detail.tie.referenceResourceFlag != 1) {
                                        checkAndEditPost(post);
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onApiFailure(int i, String s) {

                    }
                });
            }
        } else {
            ToastUtil.showSingleToast(getApplicationContext(), getString(R.string.connect_net));
        }
    }

    /**
     * Requests the mute reasons as one string and splits it on ';', so "a;b;c" gives three
     * reasons. It is public and is also called from the mute buttons whenever the reasons are
     * still null. An empty result or a failure leaves forbidReasons unchanged.
     */
    public void loadForbidWords() {
        try {
            ApiHolder.getCommunityApi().getForbidReasons(new ApiCallback2<ApiResponse<String>>() {
                @Override
                public boolean isCanceled() {
                    return TopicDetailActivity.this.isFinishing();
                }

                @Override
                public void onApiSuccess(ApiResponse<String> apiResponse) {
                    if (isFinishing()) {
                        return;
                    }
                    if (apiResponse != null && apiResponse.getResult() != null) {
                        String res = apiResponse.getResult();
                        if (!StringUtil.isEmpty(res)) {
                            forbidReasons = res.split(";");
                        }
                    }
                }

                @Override
                public void onApiFailure(int i, String s) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // type: 0 previous page, 1 next page, 2 jump to page, 3 reload, 4 reload tail page, 5 reload and locate the new reply
    private void loadPage(final int pageIndex, final int type) {
        // loadPage works in this order: reject a negative post id or an out-of-range page, serve
        // types 0, 1 and 2 from pageCache when present, check the network, then call one of two
        // endpoints depending on allReplies. Both paths close the refresh or load-more indicator
        // that the type opened and pass the response to handlePageResponse, which merges rows
        // according to type.
        if (postId < 0) {
            ToastUtil.showSingleToast(getApplicationContext(), "帖子不存在");
            return;
        }
        // For example, with pageCount 5, pageIndex 6 or 0 returns at once. Before the first
        // response page is null, so only the lower bound applies.
        if (pageIndex <= 0 || (page != null && page.getPageCount() < pageIndex)) {
            return;
        }

        if (type == 0) {
            loading = true;
        }

        // Types 3, 4 and 5 always go to the server, because they exist to pick up new or freshly
        // written replies.
        if (type != 3 && type != 4 && type != 5) {
            ArrayList<Object> pageItems = pageCache.get(pageIndex);
            if (pageItems != null) {
                // Type 1 appends the cached page after the current tail.
                if (type == 1) {
                    listView.onLoadMoreComplete();
                    items.addAll(pageItems);
                    adapter.notifyDataSetChanged();
                } else if (type == 0) {
                    refreshListView.onRefreshComplete();
                    items.addAll(0, pageItems);
                    int newCount = pageItems.size();
                    adapter.notifyDataSetChanged();
                    if (pageIndex == 1) {
                        listView.setSelection(newCount - 1);
                    } else {
                        listView.setSelection(newCount - 1);
                    }
                    loading = false;
                } else if (type == 2) {
                    refreshListView.onRefreshComplete();
                    items.clear();
                    items.addAll(pageItems);
                    adapter.notifyDataSetChanged();
                    listView.setSelection(0);
                }
                // Cached results still update the indicator, then return without touching the
                // network.
                updatePageIndicator();
                return;
            }
        }
        // The network check comes after the cache lookup, so cached pages open offline.
        if (!NetToolUtil.isNetworkAvailable(this)) {
            ToastUtil.showSingleToast(getApplicationContext(), getString(R.string.connect_net));
            return;
        }
        if (type == 1) {
            AnalyticsUtil.logEventWithParams(TopicDetailActivity.this, "m_post_pullup_loadmore", null);
        }
        // When allReplies is true, every reply loads. When it is false, only authorId's replies
        // load.
        if (allReplies) {
            // All-replies endpoint. Its last argument is a comment id for the server:
            // initCommentId, else lastReadCommentId, and -1 once handlePageResponse has reset
            // both.
            ApiHolder.getCommunityApi().getPostDetailOpt(postId, pageIndex, ascending, new ApiCallback2<ApiResponse<PostDetail>>() {
                @Override
                public boolean isCanceled() {
                    return TopicDetailActivity.this.isFinishing();
                }

                @Override
                public void onApiSuccess(ApiResponse<PostDetail> apiResponse) {
                    if (!isFinishing()) {
                        // initViews disables the page and reply buttons. The first response from
                        // this endpoint, success or failure, enables them.
                        if (!goActionButton.isEnabled()) {
                            goActionButton.setEnabled(true);
                        }
                        if (!replyButton.isEnabled()) {
                            replyButton.setEnabled(true);
                        }
                        // The overlay is hidden only for page 1 requests, which covers the first
                        // load and every filter or sort reload.
                        if (pageIndex == 1) {
                            hideLoading();
                        }
                        // Types 1 and 4 start from the load-more footer and all other types from
                        // the pull header, so each response closes the matching one.
                        if (type == 1) {
                            listView.onLoadMoreComplete();
                        } else if (type == 4) {
                            listView.onLoadMoreComplete();
                        } else {
                            refreshListView.onRefreshComplete();
                        }

                        loading = false;
                        handlePageResponse(apiResponse, pageIndex, type);

                        // A successful page clears any earlier error and shows the menu and filter
                        // icons. A failure does the reverse and puts the message in errorTips.
                        errorTips.setVisibility(View.GONE);
                        menuView.setVisibility(View.VISIBLE);
                        louzhuView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onApiFailure(int code, String msg) {
                    if (!isFinishing()) {
                        if (!goActionButton.isEnabled()) {
                            goActionButton.setEnabled(true);
                        }
                        if (!replyButton.isEnabled()) {
                            replyButton.setEnabled(true);
                        }
                        if (pageIndex == 1) {
                            hideLoading();
                        }
                        if (type == 1) {
                            listView.onLoadMoreComplete();
                        } else if (type == 4) {
                            listView.onLoadMoreComplete();
                        } else {
                            refreshListView.onRefreshComplete();
                        }
                        loading = false;
                        ToastUtil.showSingleToast(getApplicationContext(), msg);
                        errorTips.setVisibility(View.VISIBLE);
                        errorTips.setText(msg);
                        menuView.setVisibility(View.GONE);
                        louzhuView.setVisibility(View.GONE);
                    }
                }
            }, initCommentId == -1 ? lastReadCommentId : initCommentId);
        } else {
            // Author-only endpoint, filtered by authorId. Unlike the all-replies call, it sends no
            // comment id.
            ApiHolder.getCommunityApi().getPostDetail(postId, pageIndex, ascending, authorId, new ApiCallback2<ApiResponse<PostDetail>>() {
                @Override
                public boolean isCanceled() {
                    return TopicDetailActivity.this.isFinishing();
                }

                @Override
                public void onApiSuccess(ApiResponse<PostDetail> apiResponse) {
                    if (!isFinishing()) {
                        if (type == 1) {
                            listView.onLoadMoreComplete();
                        } else if (type == 4) {
                            listView.onLoadMoreComplete();
                        } else {
                            refreshListView.onRefreshComplete();
                        }
                        if (pageIndex == 1) {
                            hideLoading();
                        }
                        loading = false;
                        handlePageResponse(apiResponse, pageIndex, type);
                        errorTips.setVisibility(View.GONE);
                        menuView.setVisibility(View.VISIBLE);
                        louzhuView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onApiFailure(int code, String msg) {
                    if (!isFinishing()) {
                        if (type == 1) {
                            listView.onLoadMoreComplete();
                        } else if (type == 4) {
                            listView.onLoadMoreComplete();
                        } else {
                            refreshListView.onRefreshComplete();
                        }
                        if (pageIndex == 1) {
                            hideLoading();
                        }
                        loading = false;
                        ToastUtil.showSingleToast(getApplicationContext(), msg);
                        errorTips.setVisibility(View.VISIBLE);
                        errorTips.setText(msg);
                        menuView.setVisibility(View.GONE);
                        louzhuView.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Replaces refResources with the server's list, creating the list on first use, and refreshes
     * the header so bindRefResources redraws. For EDIT it then continues to checkAndEditPost. An
     * empty result leaves refResources empty rather than null.
     */
    private void loadRefResources(final Operation operation) {
        ApiHolder.getCommunityApi().getRefResources(postId, new ApiCallback2<RefResourceList>() {
            @Override
            public boolean isCanceled() {
                return TopicDetailActivity.this.isFinishing();
            }

            @Override
            public void onApiSuccess(RefResourceList refResourceList) {
                if (!isFinishing()) {
                    if (refResources == null) {
                        refResources = new ArrayList<PostRefResource>();
                    } else {
                        refResources.clear();
                    }
                    if (refResourceList != null && refResourceList.items != null && refResourceList.items.size() > 0) {
                        refResources.addAll(refResourceList.items);
                    }
                    adapter.notifyDataSetChanged();
                    if (operation == Operation.EDIT) {
                        checkAndEditPost(post);
                    }
                }
            }

            @Override
            public void onApiFailure(int i, String s) {

            }
        });
    }

    /**
     * Applies one page response. It updates post-level state and builds this page's rows: the Post
     * first, only for page 1, then the replies tagged with the page number. It merges the rows
     * into items by type, caches non-final pages, refreshes the indicator and selects the jump
     * target if one is set. The one-shot jump ids are cleared at the end whether or not anything
     * was found.
     */
    private void handlePageResponse(ApiResponse<PostDetail> pageResp, final int pageIndex, final int type) {
        PostReply targetReply = null;
        if (pageResp != null && pageResp.getResult() != null) {
            PostDetail detail = pageResp.getResult();
            if (detail != null && detail.tie != null) {
                // Any response with a tie replaces post and refreshes the follow state for its
                // author.
                post = detail.tie;
                loadAttendState(detail.tie.user);
            }
            if (forumId <= 0 && detail != null && detail.tie != null && detail.tie.tieba != null) {
                forumId = detail.tie.tieba.id;
                if (forumId > 0 && ((MyApplication) (getApplication())).isLoggedIn()) {
                    loadOperationRoles();
                }
            }
            // Recomputed on every response; false when the response has no tie.
            isAuthor = ((MyApplication) (getApplication())).isLoggedIn() &&
                    (detail != null && detail.tie != null && detail.tie.user != null && detail.tie.user.getUserId() == ((MyApplication) (getApplication())).getLoginUserId());
            // Uses the requested index. Referenced resources are fetched again for each page 1
            // request and cleared when the post has none.
            if (detail != null && detail.tie != null && pageIndex == 1) {
                if (detail.tie.referenceResourceFlag == 1) {
                    loadRefResources(Operation.NONE);
                } else {
                    if (refResources != null) {
                        refResources.clear();
                    }
                }
            }
            // The favourite state follows each response, so the menu label matches the server
            // after every page load.
            if (detail.isStore == 1) {
                setCollectState(true);
            } else {
                setCollectState(false);
            }
            ArrayList<Object> pageRows = new ArrayList<Object>();
            // The page number comes from the server when it sends one, so rows are tagged and
            // cached under the page actually returned. A request for page 1 answered with page 3
            // gives rows tagged 3 and no header row.
            int newPageIndex = pageIndex;
            if (pageResp.getPage() != null) {
                newPageIndex = pageResp.getPage().getPageIndex();
                this.page = pageResp.getPage();
            }

            // Author, lock state and the header row are taken only from page 1 responses.
            if (detail != null && detail.tie != null && newPageIndex == 1) {
                if (detail.tie.user != null) {
                    authorInfo = detail.tie.user;
                    // loadRewardInfo guards itself, so repeated page 1 loads send at most one
                    // reward request.
                    loadRewardInfo(authorInfo.userId);
                    authorId = detail.tie.user.getUserId();
                    authorName = detail.tie.user.getNickName();
                }

                if (detail.tie.lockStatus == 1 || detail.tie.topest == 1 || detail.tie.best == 1) {
                    hasLockedOrTop = true;
                }

                if (detail.tie.lockStatus == 1) {
                    canReply = false;
                    replyButton.setBackgroundResource(R.drawable.sign_btn_unclickable);
                } else {
                    canReply = true;
                    replyButton.setBackgroundResource(R.drawable.background_orange_round_selector);
                }
                replyButton.setPadding(0,0,0,0);

                pageRows.add(detail.tie);
            }

            if (detail.tieComments != null && detail.tieComments.size() > 0) {
                for (PostReply reply : detail.tieComments) {
                    reply.index = newPageIndex;
                    // For a type 5 load, the first reply whose commentId matches targetCommentId
                    // becomes the row to select.
                    if (type == 5 && targetReply == null) {
                        if (targetCommentId == Long.valueOf(reply.commentId)) {
                            targetReply = reply;
                        }
                    }
                    // replies just posted with images: point their image urls at the resource host
                    if (imageCommentIds.contains(reply.commentId)) {
                        int imageCount = reply.imageList.size();
                        for (int i = 0; i < imageCount; i++) {
                            ImageUrl image = reply.imageList.get(i);
                            if (!StringUtil.isEmpty(image.smallImageUrl) && image.smallImageUrl.startsWith("http://")) {
                                int ix = image.smallImageUrl.indexOf("/images");
                                if (ix > 0) {
                                    image.smallImageUrl = "http://assets.example" + image.smallImageUrl.substring(ix);
                                    reply.imageList.get(i).smallImageUrl = image.smallImageUrl;
                                }
                            }
                            if (!StringUtil.isEmpty(image.imageUrl) && image.imageUrl.startsWith("http://")) {
                                int ix = image.imageUrl.indexOf("/images");
                                if (ix > 0) {
                                    image.imageUrl = "http://assets.example" + image.imageUrl.substring(ix);
                                    reply.imageList.get(i).imageUrl = image.imageUrl;
                                }
                            }
                        }
                        imageCommentIds.remove(Long.valueOf(reply.commentId));
                    }
                    pageRows.add(reply);
                }
            }
            // Rows are merged only when paging data exists; otherwise they are built but not added
            // to the list.
            if (page != null) {
                if (type == 1) {
                    listView.onLoadMoreComplete();
                    items.addAll(pageRows);
                    adapter.notifyDataSetChanged();
                } else if (type == 0) {
                    refreshListView.onRefreshComplete();
                    items.addAll(0, pageRows);
                    adapter.notifyDataSetChanged();
                    int newCount = pageRows.size();
                    if (newPageIndex == 1) {
                        listView.setSelection(newCount - 1);
                    } else {
                        listView.setSelection(newCount - 1);
                    }
                } else if (type == 2) {
                    refreshListView.onRefreshComplete();
                    items.clear();
                    items.addAll(pageRows);
                    adapter.notifyDataSetChanged();

                    listView.setSelection(0);
                } else if (type == 3) {
                    pageCache.clear();
                    refreshListView.onRefreshComplete();
                    items.clear();
                    items.addAll(pageRows);
                    adapter.notifyDataSetChanged();
                } else if (type == 4) {
                    // For page 1 the list is replaced outright. If the old and new tails are both
                    // the Post, there are still no replies. If both are replies with the same
                    // commentId on the last page, no reply was added.
                    if (newPageIndex == 1) {
                        Object oldTail = items.size() > 0 ? items.get(items.size() - 1) : null;
                        items.clear();
                        items.addAll(pageRows);
                        adapter.notifyDataSetChanged();
                        if (items.size() > 0 && pageRows.size() > 0) {
                            Object tail = pageRows.get(pageRows.size() - 1);
                            if (oldTail != null && oldTail instanceof Post) {
                                if (tail != null && tail instanceof Post) {
                                    ToastUtil.showSingleToast(this, "没有更多了");
                                }
                            } else if (oldTail != null && oldTail instanceof PostReply && tail instanceof PostReply) {
                                if (((PostReply) oldTail).commentId == ((PostReply) tail).commentId &&
                                        page.getPageCount() == newPageIndex) {
                                    ToastUtil.showSingleToast(this, "没有更多了");
                                }
                            }
                        }
                    } else {
                        // For later pages, rows already tagged with this page are removed and the
                        // fresh page is appended at the end. Only the last 20 rows are scanned, or
                        // all rows when there are fewer; for example, with 45 rows, positions 25
                        // to 44 are checked.
                        int pos = this.listView.getFirstVisiblePosition();
                        int end = items.size();
                        int limit = 20;
                        ArrayList<Object> staleRows = new ArrayList<Object>();
                        Object last = null;
                        if (end > limit) {
                            for (int i = end - limit; i < end; i++) {
                                last = items.get(i);
                                if (last != null && last instanceof PostReply) {
                                    if (((PostReply) last).index == newPageIndex) {
                                        staleRows.add(last);
                                    }
                                }
                            }
                        } else {
                            for (int i = 0; i < end; i++) {
                                last = items.get(i);
                                if (last != null && last instanceof PostReply) {
                                    if (((PostReply) last).index == newPageIndex) {
                                        staleRows.add(last);
                                    }
                                }
                            }
                        }
                        // last is the final row scanned, which is the old tail. If it matches the
                        // new tail on the last page, nothing new arrived.
                        if (last != null && pageRows.size() > 0 && ((PostReply) last).commentId == ((PostReply) pageRows.get(pageRows.size() - 1)).commentId &&
                                page.getPageCount() == newPageIndex) {
                            ToastUtil.showSingleToast(this, "没有更多了");
                        }
                        items.removeAll(staleRows);
                        items.addAll(pageRows);
                        adapter.notifyDataSetChanged();
                    }
                } else if (type == 5) {
                    items.clear();
                    items.addAll(pageRows);
                    adapter.notifyDataSetChanged();

                    if (targetReply != null) {
                        int pos = items.indexOf(targetReply);
                        if (pos > -1 && pos < items.size()) {
                            listView.setSelection(pos);
                        }
                    }
                }
                // The last page is never cached, so its reloads always reach the server and show
                // new replies.
                if (newPageIndex != page.getPageCount()) {
                    pageCache.put(newPageIndex, pageRows);
                }
                updatePageIndicator();

                // Jump target: initCommentId first, else the saved lastReadCommentId.
                long toSelected = initCommentId;
                if (toSelected == -1) {
                    toSelected = lastReadCommentId;
                }

                // The search runs only while the list holds at most 20 rows, or 21 with the
                // header. Finding the reply selects it and removes the saved position with apply,
                // so it is not reused on the next visit.
                if (toSelected > 0 && (items.size() <= 20 || (detail.tie != null && items.size() <= 21))) {
                    int count = items.size();
                    for (int i = 0; i < count; i++) {
                        Object object = items.get(i);
                        if (object instanceof PostReply) {
                            PostReply r = (PostReply) object;
                            if (r.commentId == toSelected) {
                                listView.setSelection(i);
                                SharedPreferences sp = LauncherUtil.getPrefs(Context.MODE_PRIVATE);
                                if (sp != null) {
                                    SharedPreferences.Editor e = sp.edit();
                                    e.remove("lastReadPostId");
                                    e.remove("lastReadCommentId");
                                    e.apply();
                                }
                                break;
                            }
                        }
                    }
                }
            }
        } else {
            // A null response or result gets a generic failure toast, and items stay as they were.
            ToastUtil.showSingleToast(getApplicationContext(), "数据请求失败");
        }
        // The jump ids are one-shot: later requests send -1 and skip the search.
        initCommentId = -1;
        lastReadCommentId = -1;
        lastReadPostId = -1;
    }

    /**
     * Logged-out users get state 0 at once, which shows the follow button; tapping it leads to
     * login through toggleAttend. A missing user or an id below 1 leaves the state untouched, and
     * failures are ignored.
     */
    private void loadAttendState(UserInfo user) {
        if (!MyApplication.getInstance().isLoggedIn()) {
            attendState = 0;
            adapter.notifyDataSetChanged();
            return;
        }
        if (user == null || user.getUserId() < 1) {
            return;
        }
        ApiHolder.getUserApi().getRelatives(user.getUserId(), new ApiCallback2<ApiResponse<UserRelativeResult>>() {
            @Override
            public boolean isCanceled() {
                return isFinishing();
            }

            @Override
            public void onApiSuccess(ApiResponse<UserRelativeResult> userRelativeResultApiResponse) {
                if (isFinishing()) {
                    return;
                }
                if (userRelativeResultApiResponse != null && userRelativeResultApiResponse.getResult() != null &&
                        userRelativeResultApiResponse.getResult().userRelaWrap != null &&
                        userRelativeResultApiResponse.getResult().userRelaWrap.userRela != null) {
                    // attend drives the header button; attendedState is stored beside it.
                    attendState = userRelativeResultApiResponse.getResult().userRelaWrap.userRela.attend;
                    attendedState = userRelativeResultApiResponse.getResult().userRelaWrap.userRela.attended;
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onApiFailure(int i, String s) {

            }
        });
    }

    /**
     * Follows when attendState is 0 and unfollows otherwise; bindPostItem shows the button only
     * for states 0 and 1. The state changes only after the server confirms, and then the header
     * rebinds.
     */
    private void toggleAttend() {
        if (!MyApplication.getInstance().isLoggedIn()) {
            CommonUtils.gotoLogin(this, null, "社区-帖子详情");
            return;
        }
        if (post == null || post.user == null || post.user.getUserId() < 1) {
            return;
        }
        if (attendState == 0) {
            ApiHolder.getUserApi().followUser(1, post.user.getUserId(), new ApiCallback2<ApiResponse>() {
                @Override
                public boolean isCanceled() {
                    return isFinishing();
                }

                @Override
                public void onApiSuccess(ApiResponse apiResponse) {
                    if (isFinishing()) {
                        return;
                    }
                    if (apiResponse.isSuccess()) {
                        attendState = 1;
                        Toast.makeText(getApplicationContext(), "关注成功", Toast.LENGTH_SHORT).show();
                        adapter.notifyDataSetChanged();
                    } else {
                        ToastUtil.showToast(getApplicationContext(), apiResponse.getMsg());
                    }
                }

                @Override
                public void onApiFailure(int i, String s) {
                    if (isFinishing()) {
                        return;
                    }
                    ToastUtil.showToast(getApplicationContext(), s);
                }
            });
        } else {
            ApiHolder.getUserApi().unfollowUser(1, post.user.getUserId(), new ApiCallback2<ApiResponse>() {
                @Override
                public boolean isCanceled() {
                    return isFinishing();
                }

                @Override
                public void onApiSuccess(ApiResponse apiResponse) {
                    if (isFinishing()) {
                        return;
                    }
                    if (apiResponse.isSuccess()) {
                        attendState = 0;
                        Toast.makeText(getApplicationContext(), "取消关注成功", Toast.LENGTH_SHORT).show();
                        adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(getApplicationContext(), apiResponse.getMsg(), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onApiFailure(int i, String s) {
                    if (isFinishing()) {
                        return;
                    }
                    Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Two row types over items: type 0 is the Post header and type 1 is a reply. getViewTypeCount
     * returns 2, so recycled views never cross between the two layouts.
     */
    BaseAdapter adapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items == null ? null : items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 is the header only when items[0] is a Post. After a jump to a later page,
            // the first row is a reply and uses the reply layout.
            if (position == 0 && items.get(0) instanceof Post) {
                return 0;
            }
            return 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        // Inflates each row layout once and caches its views in a holder set as the tag, then
        // binds the row.
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (getItemViewType(position) == 0) {
                PostViewHolder holder;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.topic_detail_list_item, null);
                    holder = new PostViewHolder();
                    holder.nameText = (TextView) convertView.findViewById(R.id.name);
                    holder.avatarImage = (ImageView) convertView.findViewById(R.id.profile);
                    holder.contentText = (TextView) convertView.findViewById(R.id.txt_content);
                    holder.contentLayout = (LinearLayout) convertView.findViewById(R.id.content_layout);
                    holder.timeText = (TextView) convertView.findViewById(R.id.txt_time);
                    holder.reportText = (TextView) convertView.findViewById(R.id.txt_report);
                    holder.replyText = (TextView) convertView.findViewById(R.id.txt_reply);
                    holder.floorText = (TextView) convertView.findViewById(R.id.txt_floor);
                    holder.likeText = (TextView) convertView.findViewById(R.id.txt_like);
                    holder.titleText = (TextView) convertView.findViewById(R.id.title);
                    holder.postTypeText = (TextView) convertView.findViewById(R.id.post_type);
                    holder.postTagText = (TextView) convertView.findViewById(R.id.post_tag);
                    holder.pvText = (TextView) convertView.findViewById(R.id.txt_pv);
                    holder.commentCountText = (TextView) convertView.findViewById(R.id.txt_comment);
                    holder.imageLayout = (LinearLayout) convertView.findViewById(R.id.image_layout);
                    holder.separatorView = convertView.findViewById(R.id.post_detail_separate);
                    holder.authTypeImage = (ImageView) convertView.findViewById(R.id.auth_type_image);
                    holder.deleteText = (TextView) convertView.findViewById(R.id.txt_del);
                    holder.resLayout = (LinearLayout) convertView.findViewById(R.id.res_layout);

                    holder.goodText = (TextView) convertView.findViewById(R.id.txt_good);
                    holder.lockText = (TextView) convertView.findViewById(R.id.txt_lock);
                    holder.topText = (TextView) convertView.findViewById(R.id.txt_top);
                    holder.postForbidText = (TextView) convertView.findViewById(R.id.txt_forbid);
                    holder.recommendText = (TextView) convertView.findViewById(R.id.txt_recommend);

                    convertView.setTag(holder);
                } else {
                    holder = (PostViewHolder) convertView.getTag();
                }

                bindPostItem(holder, position);
            } else {
                ReplyViewHolder holder;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.topic_detail_list_comment_item, null);
                    // The reply layout also gets a PostViewHolder instance, so the cast to
                    // PostViewHolder on recycled views holds for both layouts. Header-only fields
                    // stay null in reply rows.
                    holder = new PostViewHolder();
                    holder.nameText = (TextView) convertView.findViewById(R.id.name);
                    holder.louzhuText = (TextView) convertView.findViewById(R.id.louzhu);
                    holder.avatarImage = (ImageView) convertView.findViewById(R.id.profile);
                    holder.contentText = (TextView) convertView.findViewById(R.id.txt_content);
                    holder.contentLayout = (LinearLayout) convertView.findViewById(R.id.content_layout);
                    holder.timeText = (TextView) convertView.findViewById(R.id.txt_time);
                    holder.reportText = (TextView) convertView.findViewById(R.id.txt_report);
                    holder.replyText = (TextView) convertView.findViewById(R.id.txt_reply);
                    holder.floorText = (TextView) convertView.findViewById(R.id.txt_floor);
                    holder.imageLayout = (LinearLayout) convertView.findViewById(R.id.image_layout);
                    holder.beCommentView = convertView.findViewById(R.id.be_comment_view);
                    holder.beCommentImageLayout = convertView.findViewById(R.id.be_comment_image_layout);
                    holder.beCommentName = (TextView) convertView.findViewById(R.id.be_comment_name);
                    holder.beCommentFloor = (TextView) convertView.findViewById(R.id.be_comment_floor);
                    holder.beCommentContent = (TextView) convertView.findViewById(R.id.be_comment_content);
                    holder.beReplyImage = (ImageView) convertView.findViewById(R.id.be_reply_image);
                    holder.beCommentTime = (TextView) convertView.findViewById(R.id.be_comment_time);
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

        // Binds the header: title with tags, forum and type links, follow button, counters,
        // author, content, images, referenced resources, and the action and moderator buttons.
        // Conditional views are shown or hidden explicitly because the row view may be recycled.
        private void bindPostItem(final PostViewHolder holder, int position) {
            if(items == null || items.size() < position + 1) {
                return;
            }
            final Post post = (Post) items.get(position);
            if (post == null) {
                return;
            }
            // With only the header in the list there are no replies below it, so the separator is
            // hidden.
            if (items.size() == 1) {
                holder.separatorView.setVisibility(View.GONE);
            } else {
                holder.separatorView.setVisibility(View.VISIBLE);
            }

            // The hot tag is passed only when the post is neither pinned nor featured.
            ForumPostListFragment.setTitleWithTags(TopicDetailActivity.this, holder.titleText, post.title, (post.topest == 1), (post.best == 1), (post.recommend == 1), false, !(post.topest == 1 || post.best == 1) && post.hotest == 1, post.referenceResourceFlag == 1);
            TopicSpans.appendTopics(TopicDetailActivity.this, holder.titleText, post.topics);

            final Forum forum = post.tieba;
            if (forum != null && !StringUtil.isEmpty(forum.name)) {
                holder.postTypeText.setText(forum.name);
                holder.postTypeText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(TopicDetailActivity.this, ForumActivity.class);
                        intent.putExtra("forum", forum);
                        startActivity(intent);
                    }
                });
            }

            // Tapping the type tag opens the forum filtered by that type and finishes this screen.
            if (post.tieType == null || StringUtil.isEmpty(post.tieType.name)) {
                holder.postTagText.setOnClickListener(null);
                holder.postTagText.setVisibility(View.GONE);
            } else {
                holder.postTagText.setText(post.tieType.name);
                holder.postTagText.setVisibility(View.VISIBLE);
                holder.postTagText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (forum != null) {
                            startActivity(new Intent(TopicDetailActivity.this, ForumActivity.class).putExtra("forum", forum)
                                    .putExtra("postType", post.tieType.id));
                            finish();
                        }
                    }
                });
            }

            // 0 shows a filled follow button and 1 an outlined followed one. Any other value keeps
            // the space but hides the button.
            if (attendState == 0) {
                holder.floorText.setVisibility(View.VISIBLE);
                holder.floorText.setText("关注");
                holder.floorText.setTextColor(0xffffffff);
                holder.floorText.setBackgroundResource(R.drawable.topic_detail_attend_bg);
            } else if (attendState == 1) {
                holder.floorText.setBackgroundResource(R.drawable.topic_detail_attend_bg1);
                holder.floorText.setTextColor(0xffea8600);
                holder.floorText.setVisibility(View.VISIBLE);
                holder.floorText.setText("已关注");
            } else {
                holder.floorText.setVisibility(View.INVISIBLE);
            }

            // Counts of 10000 or more are shown in ten-thousands with one decimal and the
            // R.string.wan suffix: 12345 becomes 1.2345, formatted as "1.2". Smaller counts are
            // shown as the plain number.
            if (post.lightCounts >= 10000) {
                double value = post.lightCounts / 10000f;
                DecimalFormat format = new DecimalFormat("##0.0");
                String count = format.format(value) + getResources().getString(R.string.wan);
                holder.likeText.setText(count);
            } else {
                holder.likeText.setText(String.valueOf(post.lightCounts));
            }

            if (post.pvCounts >= 10000) {
                double value = post.pvCounts / 10000f;
                DecimalFormat format = new DecimalFormat("##0.0");
                String count = format.format(value) + getResources().getString(R.string.wan);
                holder.pvText.setText(count);
            } else {
                holder.pvText.setText(String.valueOf(post.pvCounts));
            }

            if (post.replyCounts >= 10000) {
                double value = post.replyCounts / 10000f;
                DecimalFormat format = new DecimalFormat("##0.0");
                String count = format.format(value) + getResources().getString(R.string.wan);
                holder.commentCountText.setText(count);
            } else {
                holder.commentCountText.setText(String.valueOf(post.replyCounts));
            }
            // authorId is refreshed from the Post being bound, which keeps the reply badges and
            // delete checks in line with the header.
            if (post.user != null) {
                authorId = post.user.getUserId();
            }

            holder.floorText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleAttend();
                }
            });
            bindUser(holder, post.user);

            holder.timeText.setText(DateUtil.formatRelative(post.publishTime, true));

            // The HTML is rendered first, then emoticon codes in the resulting text are replaced.
            // The last argument allows extra emoticons for users with a non-empty permItemCodeStr.
            if (StringUtil.isEmpty(post.parsedContent)) {
                holder.contentText.setVisibility(View.GONE);
            } else {
                holder.contentText.setVisibility(View.VISIBLE);
                CommonUtils.setHtmlText(holder.contentText, post.parsedContent);

                SpannableString spanText = EmoticonManager.getInstance().toSpannable(TopicDetailActivity.this, holder.contentText.getText(),
                        (post.user != null && !TextUtils.isEmpty(post.user.permItemCodeStr)));
                if (spanText != null && spanText.length() > 0) {
                    holder.contentText.setText(spanText);
                }
            }

            // A long press offers to copy the displayed text through showCopyPopup.
            holder.contentText.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (v instanceof TextView) {
                        TextView tv = (TextView) v;
                        if (tv != null && tv.getText() != null) {
                            String content = tv.getText().toString();
                            showCopyPopup(TopicDetailActivity.this, v, content);
                        }
                    }
                    return true;
                }
            });

            if (post.imageList != null && post.imageList.size() > 0) {
                holder.imageLayout.setVisibility(View.VISIBLE);
                bindImages(holder.imageLayout, post.imageList, true);
            } else {
                holder.imageLayout.setVisibility(View.GONE);
                holder.imageLayout.removeAllViews();
            }
            holder.bindRefResources();
            holder.likeText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (!MyApplication.getInstance().isLoggedIn()) {
                        CommonUtils.gotoLogin(TopicDetailActivity.this, getResources().getString(R.string.comment_need_login_tips), "社区-帖子详情");
                    } else {
                        // The counter and green icon change only after the server confirms, while
                        // the scale animation starts right away.
                        ApiHolder.getCommunityApi().likePost(postId, new ApiCallback2<ApiResponse>() {
                            @Override
                            public boolean isCanceled() {
                                return TopicDetailActivity.this.isFinishing();
                            }

                            @Override
                            public void onApiSuccess(ApiResponse apiResponse) {
                                if (!isFinishing()) {
                                    if (apiResponse != null && apiResponse.isSuccess()) {
                                        post.lightCounts++;
                                        holder.likeText.setText(String.valueOf(post.lightCounts));
                                        Drawable drawable = getResources().getDrawable(R.drawable.community_like_green);
                                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                                        holder.likeText.setCompoundDrawables(drawable, null, null, null);
                                        holder.likeText.setTextColor(getResources().getColor(R.color.green));
                                    }
                                }
                            }

                            @Override
                            public void onApiFailure(int code, String msg) {
                                if (!isFinishing()) {
                                    ToastUtil.showSingleToast(TopicDetailActivity.this, msg);
                                }
                            }
                        });

                        Animation scaleOut = AnimationUtils.loadAnimation(TopicDetailActivity.this, R.anim.scale_out);
                        v.startAnimation(scaleOut);
                    }
                }
            });

            // The header's reply button always replies to the post itself.
            holder.replyText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    replyCommentId = -1;

                    replyToPost(authorId, authorName);
                }
            });

            holder.reportText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!MyApplication.getInstance().isLoggedIn()) {
                        CommonUtils.gotoLogin(TopicDetailActivity.this, getResources().getString(R.string.comment_need_login_tips), "社区-帖子详情");
                    } else {
                        Intent intent = new Intent(TopicDetailActivity.this, CommunityReportActivity.class);
                        intent.putExtra("postId", postId);
                        startActivity(intent);
                    }
                }
            });

            // Shown to the author or to a user with delete_tie. The click repeats the locked,
            // pinned or featured check before opening the dialog.
            if (authorId == MyApplication.getInstance().getLoginUserId() || canDeletePost) {
                holder.deleteText.setVisibility(View.VISIBLE);
                holder.deleteText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (hasLockedOrTop) {
                            ToastUtil.showSingleToast(TopicDetailActivity.this, "精华帖，置顶帖，锁定帖删除请联系官方");
                            return;
                        }
                        showDeleteDialog(0, null);
                    }
                });
            } else {
                holder.deleteText.setVisibility(View.GONE);
            }


            // All moderator buttons are hidden first, since the row may be recycled, and then
            // shown one by one according to the matching flag.
            holder.postForbidText.setVisibility(View.GONE);
            holder.goodText.setVisibility(View.GONE);
            holder.recommendText.setVisibility(View.GONE);
            holder.lockText.setVisibility(View.GONE);
            holder.topText.setVisibility(View.GONE);

            // On code 200 the label flips by reading its current text, and the server message is
            // shown either way. The same pattern repeats for recommend, lock and pin.
            if (canBest) {
                if (post.best == 1) {
                    holder.goodText.setText("已加精");
                } else {
                    holder.goodText.setText("加精");
                }
                holder.goodText.setVisibility(View.VISIBLE);
                holder.goodText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        ApiHolder.getCommunityApi().markPostBest(String.valueOf(post.id), new ApiCallback2<BaseRespone>() {
                            @Override
                            public boolean isCanceled() {
                                return TopicDetailActivity.this.isFinishing();
                            }

                            @Override
                            public void onApiSuccess(BaseRespone apiResponse) {
                                if (!isFinishing()) {
                                    if (apiResponse != null) {
                                        if (apiResponse.getCode() == 200) {
                                            String text = ((TextView) v).getText().toString();
                                            if (text.equals("加精")) {
                                                ((TextView) v).setText("已加精");
                                            } else {
                                                ((TextView) v).setText("加精");
                                            }
                                        }
                                        ToastUtil.showToast(getApplicationContext(), apiResponse.getMsg());
                                    }
                                }
                            }

                            @Override
                            public void onApiFailure(int code, String msg) {
                                if (!isFinishing()) {
                                    if (!StringUtil.isEmpty(msg))
                                        ToastUtil.showToast(getApplicationContext(), msg);
                                }
                            }
                        });
                    }
                });
            }

            if (canRecommend) {
                if (post.recommend == 1) {
                    holder.recommendText.setText("已推荐");
                } else {
                    holder.recommendText.setText("推荐");
                }
                holder.recommendText.setVisibility(View.VISIBLE);
                holder.recommendText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        ApiHolder.getCommunityApi().recommendPost(String.valueOf(post.id), new ApiCallback2<BaseRespone>() {
                            @Override
                            public boolean isCanceled() {
                                return TopicDetailActivity.this.isFinishing();
                            }

                            @Override
                            public void onApiSuccess(BaseRespone apiResponse) {
                                if (!isFinishing()) {
                                    if (apiResponse != null) {
                                        if (apiResponse.getCode() == 200) {
                                            String text = ((TextView) v).getText().toString();
                                            if (text.equals("推荐")) {
                                                ((TextView) v).setText("已推荐");
                                            } else {
                                                ((TextView) v).setText("推荐");
                                            }
                                        }
                                        ToastUtil.showToast(getApplicationContext(), apiResponse.getMsg());
                                    }
                                }
                            }

                            @Override
                            public void onApiFailure(int code, String msg) {
                                if (!isFinishing()) {
                                    if (!StringUtil.isEmpty(msg))
                                        ToastUtil.showToast(getApplicationContext(), msg);
                                }
                            }
                        });
                    }
                });
            }

            if (canLock) {
                if (post.lockStatus == 1) {
                    holder.lockText.setText("已锁定");
                } else {
                    holder.lockText.setText("锁定");
                }
                holder.lockText.setVisibility(View.VISIBLE);
                holder.lockText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        ApiHolder.getCommunityApi().lockPost(String.valueOf(post.id), new ApiCallback2<BaseRespone>() {
                            @Override
                            public boolean isCanceled() {
                                return TopicDetailActivity.this.isFinishing();
                            }

                            @Override
                            public void onApiSuccess(BaseRespone apiResponse) {
                                if (!isFinishing()) {
                                    if (apiResponse != null) {
                                        if (apiResponse.getCode() == 200) {
                                            String text = ((TextView) v).getText().toString();
                                            if (text.equals("锁定")) {
                                                ((TextView) v).setText("已锁定");
                                            } else {
                                                ((TextView) v).setText("锁定");
                                            }
                                        }
                                        ToastUtil.showToast(getApplicationContext(), apiResponse.getMsg());
                                    }
                                }
                            }

                            @Override
                            public void onApiFailure(int code, String msg) {
                                if (!isFinishing()) {
                                    if (!StringUtil.isEmpty(msg))
                                        ToastUtil.showToast(getApplicationContext(), msg);
                                }
                            }
                        });
                    }
                });
            }


            if (canTop) {
                if (post.topest == 1) {
                    holder.topText.setText("已置顶");
                } else {
                    holder.topText.setText("置顶");
                }
                holder.topText.setVisibility(View.VISIBLE);
                holder.topText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        ApiHolder.getCommunityApi().pinPost(String.valueOf(post.id), new ApiCallback2<BaseRespone>() {
                            @Override
                            public boolean isCanceled() {
                                return TopicDetailActivity.this.isFinishing();
                            }

                            @Override
                            public void onApiSuccess(BaseRespone apiResponse) {
                                if (!isFinishing()) {
                                    if (apiResponse != null) {
                                        if (apiResponse.getCode() == 200) {
                                            String text = ((TextView) v).getText().toString();
                                            if (text.equals("置顶")) {
                                                ((TextView) v).setText("已置顶");
                                            } else {
                                                ((TextView) v).setText("置顶");
                                            }
                                        }
                                        ToastUtil.showToast(getApplicationContext(), apiResponse.getMsg());
                                    }
                                }
                            }

                            @Override
                            public void onApiFailure(int code, String msg) {
                                if (!isFinishing()) {
                                    if (!StringUtil.isEmpty(msg))
                                        ToastUtil.showToast(getApplicationContext(), msg);
                                }
                            }
                        });
                    }
                });
            }

            // The mute dialog is built once with the loaded reasons. Each tap points
            // forbidTargetView at this button and resets the dialog with the author's id and the
            // post id. Without reasons, a tap only starts loadForbidWords, so a second tap is
            // needed.
            if (canForbid) {
                if (post.forbid == 1) {
                    holder.postForbidText.setText("已禁言");
                } else {
                    holder.postForbidText.setText("禁言");
                }
                holder.postForbidText.setVisibility(View.VISIBLE);
                holder.postForbidText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if (forbidReasons != null) {
                            if (forbidDialog == null) {
                                forbidDialog = new ReportForbidDialog(TopicDetailActivity.this, forbidReasons, new ReportForbidDialog.OnForbidListener() {
                                    @Override
                                    public void onResult(int code) {
                                        if (code == 200 && forbidTargetView != null) {
                                            forbidTargetView.setText("已禁言");
                                        }
                                    }
                                });
                            }
                            if (post.user != null) {
                                forbidTargetView = (TextView) v;
                                forbidDialog.reset(post.user.getUserId(), post.id);
                                forbidDialog.show();
                            }
                        } else {
                            loadForbidWords();
                        }
                    }
                });
            }


        }

        // Binds a reply row: either a removal notice or the content and images, then the quoted
        // comment it answers, the floor label, the author, and the reply, report, delete and mute
        // buttons.
        private void bindReplyItem(final ReplyViewHolder holder, int position) {
            if(items == null || items.size() < position + 1) {
                return;
            }

            final Object postObj = items.get(position);
            if (postObj == null) {
                return;
            }
            if (postObj instanceof Post) {
                return;
            }

            final PostReply reply = (PostReply) items.get(position);
            if (reply == null) {
                return;
            }

            // status 1 shows a removal notice in place of the content and hides the images and the
            // quote.
            if (reply.status == 1) {
                holder.contentText.setVisibility(View.VISIBLE);
                holder.contentText.setText("==该帖因违规已被删除==");
                holder.imageLayout.setVisibility(View.GONE);
                holder.beCommentView.setVisibility(View.GONE);
            } else {
                if (StringUtil.isEmpty(reply.content)) {
                    holder.contentText.setVisibility(View.GONE);
                } else {
                    holder.contentText.setVisibility(View.VISIBLE);

                    CommonUtils.setHtmlText(holder.contentText, reply.parsedContent);

                    SpannableString spanText = EmoticonManager.getInstance().toSpannable(TopicDetailActivity.this, holder.contentText.getText(),
                            (reply.user != null && !TextUtils.isEmpty(reply.user.permItemCodeStr)));
                    if (spanText != null && spanText.length() > 0) {
                        holder.contentText.setText(spanText);
                    }
                }
                if (reply.imageList != null && reply.imageList.size() > 0) {
                    holder.imageLayout.setVisibility(View.VISIBLE);
                    bindImages(holder.imageLayout, reply.imageList, false);
                } else {
                    holder.imageLayout.setVisibility(View.GONE);
                    holder.imageLayout.removeAllViews();
                }

                // When the reply answers another comment, a quote block shows that comment's
                // author, floor, text or removal notice, first image and time.
                if (reply.beComment != null) {
                    holder.beCommentView.setVisibility(View.VISIBLE);
                    final PostReply beComment = reply.beComment;
                    if (reply.beUser == null) {
                        holder.beCommentName.setText("");
                    } else {
                        if (!StringUtil.isEmpty(reply.beUser.getNickName())) {
                            holder.beCommentName.setText(reply.beUser.getNickName());
                        } else {
                            holder.beCommentName.setText("");
                        }
                    }
                    // For example, floorCount 7 gives "发表于7楼".
                    holder.beCommentFloor.setText(String.format("发表于%d楼", beComment.floorCount));

                    if (beComment.status == 1) {
                        holder.beCommentContent.setVisibility(View.VISIBLE);
                        holder.beCommentContent.setText("==该帖因违规已被删除==");
                        holder.beCommentImageLayout.setVisibility(View.GONE);
                    } else {
                        if (StringUtil.isEmpty(beComment.content)) {
                            holder.beCommentContent.setVisibility(View.GONE);
                        } else {

                            CommonUtils.setHtmlText(holder.beCommentContent, beComment.parsedContent);

                            SpannableString spanText = EmoticonManager.getInstance().toSpannableFixedSize(TopicDetailActivity.this, holder.beCommentContent.getText(),
                                    (reply.beUser != null && !TextUtils.isEmpty(reply.beUser.permItemCodeStr)));
                            if (spanText != null && spanText.length() > 0) {
                                holder.beCommentContent.setText(spanText);
                            }

                            holder.beCommentContent.setVisibility(View.VISIBLE);
                        }
                        // Only the first image of the quoted comment is shown as a thumbnail. A
                        // tap opens the viewer with all of its images, starting at position 1.
                        if (beComment.imageList != null) {
                            if (beComment.imageList.size() > 0) {
                                holder.beCommentImageLayout.setVisibility(View.VISIBLE);
                                View.OnClickListener listener = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        openImageViewer(1, CommonUtils.toImageItems(beComment.imageList));
                                    }
                                };

                                holder.beReplyImage.setOnClickListener(listener);
                                if (!StringUtil.isEmpty(beComment.imageList.get(0).smallImageUrl))
                                    ImageLoader.loadImage(TopicDetailActivity.this, beComment.imageList.get(0).smallImageUrl, holder.beReplyImage, false, null, null,
                                            getResources().getDrawable(R.drawable.community_be_comment_default_pic), null);
                            } else {
                                holder.beCommentImageLayout.setVisibility(View.GONE);
                            }
                        } else {
                            holder.beCommentImageLayout.setVisibility(View.GONE);
                        }
                    }
                    holder.beCommentTime.setText(DateUtil.formatRelative(beComment.publishTime, true));
                } else {
                    holder.beCommentView.setVisibility(View.GONE);
                }
            }

            holder.contentText.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (v instanceof TextView) {
                        TextView tv = (TextView) v;
                        if (tv != null && tv.getText() != null) {
                            String content = tv.getText().toString();
                            showCopyPopup(TopicDetailActivity.this, v, content);
                        }
                    }
                    return true;
                }
            });

            holder.timeText.setText(DateUtil.formatRelative(reply.publishTime, true));
            // Floors 2, 3 and 4 get fixed names; every other floor is shown as its number followed
            // by "楼".
            if (reply.floorCount == 2) {
                holder.floorText.setText("沙发");
            } else if (reply.floorCount == 3) {
                holder.floorText.setText("板凳");
            } else if (reply.floorCount == 4) {
                holder.floorText.setText("地板");
            } else {
                holder.floorText.setText(reply.floorCount + "楼");
            }

            bindUser(holder, reply.user);

            // Replying to a reply stores its commentId first, so WritePostActivity receives it. A
            // reply without a user cannot be answered.
            holder.replyText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    TopicDetailActivity.this.replyCommentId = reply.commentId;
                    if (reply.user != null) {
                        replyToPost(reply.user.getUserId(), reply.user.getNickName());
                    }
                }
            });

            holder.reportText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!MyApplication.getInstance().isLoggedIn()) {
                        CommonUtils.gotoLogin(TopicDetailActivity.this, getResources().getString(R.string.comment_need_login_tips), "社区-帖子详情");
                    } else {
                        Intent intent = new Intent(TopicDetailActivity.this, CommunityReportActivity.class);
                        intent.putExtra("postId", postId);
                        intent.putExtra("commentId", reply.commentId);
                        startActivity(intent);
                    }
                }
            });

            // Shown for the user's own reply, or to moderators with delete_tie_comment when the
            // reply is not already removed.
            if ((reply.user != null && reply.user.getUserId() == MyApplication.getInstance().getLoginUserId())
                    || (canDeleteReply && reply.status != 1)) {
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

            // Same mute flow as the header, but keyed on the reply's author; it uses the reply's
            // tieId as the post id.
            if (canForbid) {
                if (reply.forbid == 1) {
                    holder.forbidText.setText("已禁言");
                } else {
                    holder.forbidText.setText("禁言");
                }
                holder.forbidText.setVisibility(View.VISIBLE);
                holder.forbidText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if (forbidReasons != null) {
                            if (forbidDialog == null) {
                                forbidDialog = new ReportForbidDialog(TopicDetailActivity.this, forbidReasons, new ReportForbidDialog.OnForbidListener() {
                                    @Override
                                    public void onResult(int code) {
                                        if (code == 200 && forbidTargetView != null) {
                                            forbidTargetView.setText("已禁言");
                                        }
                                    }
                                });
                            }
                            if (reply.user != null) {
                                forbidTargetView = (TextView) v;
                                forbidDialog.reset(reply.user.getUserId(), reply.tieId);
                                forbidDialog.show();
                            }
                        } else {
                            loadForbidWords();
                        }
                    }
                });
            } else {
                holder.forbidText.setVisibility(View.GONE);
            }

        }

        // Fills name, badge, avatar and verification icon for the header or a reply, and links the
        // name and avatar to the user's home page. A null user shows a placeholder name and avatar
        // and drops the name link.
        private void bindUser(final ReplyViewHolder holder, final UserInfo user) {
            if (user == null) {
                holder.nameText.setText("未知用户");
                holder.avatarImage.setImageResource(R.drawable.user_profile_default);
                if (holder.louzhuText != null) {
                    holder.louzhuText.setVisibility(View.GONE);
                }
                holder.nameText.setOnClickListener(null);
            } else {
                if (!StringUtil.isEmpty(user.getNickName())) {
                    // The header passes its title view too, so
                    // UserBadgeHelper.applyUserNameToViews can decorate both views.
                    if (holder instanceof PostViewHolder) {
                        UserBadgeHelper.applyUserNameToViews(TopicDetailActivity.this, holder.nameText, ((PostViewHolder) holder).titleText, user, (user != null && !TextUtils.isEmpty(user.permItemCodeStr)), false, true, true, null);
                    } else {
                        UserBadgeHelper.applyUserName(TopicDetailActivity.this, holder.nameText, user, (user != null && !TextUtils.isEmpty(user.permItemCodeStr)), false, true, true, null);
                    }
                } else {
                    holder.nameText.setText("");
                }

                // louzhuText is assigned only for reply rows, so the header skips this. A reply by
                // the post author shows the author badge.
                if (holder.louzhuText != null) {
                    holder.louzhuText.setVisibility(user.getUserId() == authorId ? View.VISIBLE : View.GONE);
                }
                if (!StringUtil.isEmpty(user.getAvatarUrl())) {
                    ImageLoader.loadProfile(TopicDetailActivity.this, user.getAvatarUrl(), holder.avatarImage);
                } else {
                    holder.avatarImage.setImageResource(R.drawable.user_profile_default);
                }
                holder.avatarImage.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsUtil.logEventWithParams(TopicDetailActivity.this, "m_user_icon_click", null);
                        startActivity(new Intent(TopicDetailActivity.this, UserHomePageActivity.class)
                                .putExtra("userId", user.getUserId())
                                .putExtra("pageIndex", 1));
                    }
                });
                // The verification icon needs both a positive userAuthStatus and an icon URL.
                if (user.userAuthStatus > 0 && !StringUtil.isEmpty(user.authTypeImgUrl)) {
                    holder.authTypeImage.setVisibility(View.VISIBLE);
                    ImageLoader.loadImage(TopicDetailActivity.this, user.authTypeImgUrl, holder.authTypeImage);
                } else {
                    holder.authTypeImage.setVisibility(View.GONE);
                }

                holder.nameText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(TopicDetailActivity.this, UserHomePageActivity.class)
                                .putExtra("userId", user.getUserId())
                                .putExtra("pageIndex", 1));
                    }
                });
            }
        }

        // Rebuilds the image list of a post or reply. Each image gets a 1-based tag for the
        // viewer, a GIF marker when its small URL ends in ".gif", and a white background and logo
        // until it loads. Sizes are computed once per ImageUrl and written back into it with the
        // scaled flag, so rebinding a recycled row reuses them.
        private void bindImages(final LinearLayout layout, final List<ImageUrl> images, final boolean isPost) {
            if ((images == null) || (images.size() < 1)) {
                return;
            }
            int size = images.size();
            layout.removeAllViews();
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer i = (Integer) v.getTag();
                    openImageViewer(i, CommonUtils.toImageItems(images));
                }
            };
            for (int i = 0; i < size; i++) {
                final ImageUrl imgUrl = images.get(i);
                // Images without a small URL are skipped, but the tags follow positions in the
                // full list, so a skipped image still counts.
                if (imgUrl == null || StringUtil.isEmpty(imgUrl.smallImageUrl)) {
                    continue;
                }
                float scale = 0;
                FrameLayout.LayoutParams params;
                View v = inflater.inflate(R.layout.post_detail_img_item, null);

                final ImageView imageView = (ImageView) v.findViewById(R.id.image);
                final ImageView logoView = (ImageView) v.findViewById(R.id.logo);
                if (imgUrl.smallImageUrl.endsWith(".gif")) {
                    v.findViewById(R.id.gifView).setVisibility(View.VISIBLE);
                } else {
                    v.findViewById(R.id.gifView).setVisibility(View.GONE);
                }
                imageView.setBackgroundColor(0xffffffff);
                imageView.setTag(i + 1);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setOnClickListener(listener);
                // Images at least maxImageWidth wide fill the screen less 22 dp in the post, or
                // less 72 dp in replies. Images between minImageWidth and maxImageWidth are set to
                // maxImageWidth, capped at the screen less 72 dp. Narrower ones keep their size,
                // and height keeps the ratio. At 1080 px width, density 3 and max 600, an 800×400
                // post image becomes 1014×507 and a 300×600 reply image becomes 600×1200.
                if (!imgUrl.scaled) {
                    float rate = (float) imgUrl.height / imgUrl.width;
                    if (imgUrl.width >= maxImageWidth) {
                        if (isPost) {
                            imgUrl.width = screenWidth - DensityUtil.dpToPx(TopicDetailActivity.this, 22);
                        } else {
                            imgUrl.width = screenWidth - DensityUtil.dpToPx(TopicDetailActivity.this, 72);
                        }
                        imgUrl.height = (int) (rate * imgUrl.width);
                        imgUrl.scaled = true;
                    } else if (imgUrl.width < maxImageWidth && imgUrl.width >= minImageWidth) {
                        int availableWidth = screenWidth - DensityUtil.dpToPx(TopicDetailActivity.this, 72);

                        if (maxImageWidth > availableWidth) {
                            imgUrl.width = availableWidth;
                        } else {
                            imgUrl.width = maxImageWidth;
                        }
                        imgUrl.height = (int) (rate * imgUrl.width);
                        imgUrl.scaled = true;
                    }
                }
                // The frame is 10 dp taller than the image. Above twice the screen height, the
                // frame height is capped at twice the screen height plus 10 dp, and scale holds
                // the ratio used for cropping. With a 2000 px screen and a 1000×5000 image, scale
                // is 4.0.
                if (imgUrl.width > 0 && imgUrl.height > 0) {
                    // very tall images are cropped to twice the screen height
                    if (imgUrl.height > displayMetrics.heightPixels * 2) {
                        scale = displayMetrics.heightPixels * 2.0f / imgUrl.width;
                        params = new FrameLayout.LayoutParams(imgUrl.width, displayMetrics.heightPixels * 2 + DensityUtil.dpToPx(TopicDetailActivity.this, 10));
                    } else {
                        params = new FrameLayout.LayoutParams(imgUrl.width, imgUrl.height + DensityUtil.dpToPx(TopicDetailActivity.this, 10));
                    }
                } else {
                    // Without known dimensions the frame wraps the loaded image.
                    params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                }
                logoView.setVisibility(View.VISIBLE);
                final float finalScale = scale;
                ImageLoader.loadImage(TopicDetailActivity.this, imgUrl.smallImageUrl, imageView, null, new ImageLoader.ImageLoadCallback() {

                    @Override
                    public void onSuccess() {
                        // After loading, a tall image's bitmap is cut from the top to width ×
                        // scale pixels, matching the capped frame; for example, 500 × 4.0 gives
                        // 2000 px for a 500 px wide bitmap. The logo and background are then
                        // removed.
                        Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                        int width = bitmap.getWidth();
                        if (imgUrl.height > displayMetrics.heightPixels * 2) {
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, (int) (width * finalScale));
                            imageView.setImageBitmap(bitmap);
                        }
                        logoView.setVisibility(View.GONE);
                        imageView.setBackgroundColor(0x00000000);
                    }

                    @Override
                    public void onError() {

                    }
                });
                layout.addView(v, params);
            }
        }
    };

    /**
     * Header holder. It extends ReplyViewHolder so bindUser accepts both kinds of row, and adds
     * the counters, tags, moderator buttons and referenced-resource list that only the header
     * shows.
     */
    class PostViewHolder   extends ReplyViewHolder {

        public TextView commentCountText;

        public TextView goodText;

        public TextView topText;

        public TextView lockText;

        public TextView postForbidText;

        public TextView recommendText;

        public View separatorView;

        public LinearLayout resLayout;

        public TextView likeText;

        public TextView titleText;

        public TextView postTypeText;

        public TextView postTagText;

        public TextView pvText;


        /**
         * Rebuilds the referenced-resource list from refResources. Every entry but the first is
         * preceded by a 1 dp divider with 10 dp side margins. Each entry shows cover, title, type,
         * publisher and size, and a tap opens the resource. Null entries are skipped without a
         * divider.
         */
        private void bindRefResources() {
            resLayout.removeAllViews();
            if (refResources == null || refResources.size() == 0) {
                resLayout.setVisibility(View.GONE);
                return;
            }
            final int hMargin = DensityUtil.dpToPx(TopicDetailActivity.this, 10);
            final int divHeight = DensityUtil.dpToPx(TopicDetailActivity.this, 1);
            int count = 0;
            for (int i = 0; i < refResources.size(); i++) {
                final PostRefResource resource = refResources.get(i);
                if (resource == null) {
                    continue;
                }
                if (count != 0) {
                    View v = new View(TopicDetailActivity.this);
                    v.setBackgroundColor(0xfff1e6d3);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, divHeight);
                    params.setMargins(hMargin, 0, hMargin, 0);
                    resLayout.addView(v, params);
                }
                count++;

                View v = getLayoutInflater().inflate(R.layout.post_ref_resource_item, null);
                ImageView thumbImage = (ImageView) v.findViewById(R.id.res_cover);

                // Covers that do not start with "http" are treated as paths on the media host.
                if (resource.coverImage != null && resource.coverImage.startsWith("http")) {
                    ImageLoader.loadImage(TopicDetailActivity.this, resource.coverImage, thumbImage, true);
                } else {
                    ImageLoader.loadImage(TopicDetailActivity.this, "http://media.example" + resource.coverImage, thumbImage, true);
                }
                TextView titleTxt = (TextView) v.findViewById(R.id.txt_title);
                titleTxt.setText(resource.title);
                TextView typeTxt = (TextView) v.findViewById(R.id.txt_type);
                // Only the four listed resource types get a label; any other type keeps the text
                // from the freshly inflated layout.
                if (resource.innerTypeId.intValue() == McResourceBaseTypeEnums.Map.getCode()) {
                    typeTxt.setText(McResourceBaseTypeEnums.Map.getName());
                } else if (resource.innerTypeId.intValue() == McResourceBaseTypeEnums.Script.getCode()) {
                    typeTxt.setText(McResourceBaseTypeEnums.Script.getName());
                } else if (resource.innerTypeId.intValue() == McResourceBaseTypeEnums.Texture.getCode()) {
                    typeTxt.setText(McResourceBaseTypeEnums.Texture.getName());
                } else if (resource.innerTypeId.intValue() == McResourceBaseTypeEnums.Skin.getCode()) {
                    typeTxt.setText(McResourceBaseTypeEnums.Skin.getName());
                }

                TextView publisherTxt = (TextView) v.findViewById(R.id.txt_publisher);
                publisherTxt.setText("发布者:" + resource.authorUserName);
                publisherTxt.setVisibility(TextUtils.isEmpty(resource.authorUserName) ? View.GONE : View.VISIBLE);

                TextView sizeTxt = (TextView) v.findViewById(R.id.txt_size);

                // The size is passed to FileSizeFormatter as a string, which is empty when
                // objectSize is null.
                sizeTxt.setText(FileSizeFormatter.formatSize(TopicDetailActivity.this, resource.objectSize != null ? resource.objectSize.intValue() + "" : ""));

                resLayout.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                v.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openRefResource(resource);
                    }
                });

            }
            resLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Views shared by the header and reply rows; fields not assigned in getView stay null.
     */
    class ReplyViewHolder {

        public TextView nameText;

        public TextView louzhuText;

        public ImageView avatarImage;

        public TextView timeText;

        public TextView contentText;

        public TextView reportText;

        public TextView replyText;

        public TextView floorText;

        public TextView forbidText;

        public LinearLayout imageLayout;

        public View beCommentView;

        public View beCommentImageLayout;

        public TextView beCommentName;

        public TextView beCommentFloor;

        public TextView beCommentTime;

        public TextView beCommentContent;

        public ImageView beReplyImage;

        public ImageView authTypeImage;

        public TextView deleteText;

        public LinearLayout contentLayout;
    }

    /**
     * The label names the action the next tap performs: once the post is collected it offers
     * cancelling, otherwise collecting.
     */
    private void setCollectState(boolean collected) {
        if (collected) {
            this.collected = true;
            Drawable drawable = getResources().getDrawable(R.drawable.post_unlike);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            collectText.setCompoundDrawables(drawable, null, null, null);
            collectText.setText("取消收藏");
        } else {
            this.collected = false;
            Drawable drawable = getResources().getDrawable(R.drawable.icon_center_favorite);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            collectText.setCompoundDrawables(drawable, null, null, null);
            collectText.setText("收藏主题");
        }
    }

    /**
     * When the header is loaded, the list jumps to it if row 0 is already first and otherwise
     * smooth-scrolls. Without the header, page 1 is reloaded as type 3, which replaces the list.
     */
    public void scrollToTop() {
        if (items != null && items.size() > 0) {
            if (items.get(0) instanceof Post) {
                if (listView.getFirstVisiblePosition() == 0) {
                    listView.setSelection(0);
                } else {
                    listView.smoothScrollToPosition(0);
                    // smooth scrolling may stop early; retry a few times, then jump
                    final int[] retries = {0};
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Checks every 50 ms. Up to four more smooth scrolls are tried while
                            // the list is not at the top, then setSelection(0) finishes, so the
                            // final jump comes at about 250 ms at the latest.
                            if (retries[0]++ < 4 && listView.getFirstVisiblePosition() > 0) {
                                listView.smoothScrollToPosition(0);
                                handler.postDelayed(this, 50);
                            } else {
                                listView.setSelection(0);
                            }
                        }
                    }, 50);
                }
            } else {
                loadPage(1, 3);
            }
        } else {
            loadPage(1, 3);
        }
    }

    /**
     * Binds views and listeners once, from onCreate. The page and reply buttons start disabled
     * until the first all-replies response.
     */
    private void initViews() {
        findViewById(R.id.top_view).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A double tap on the top bar scrolls to the start; the throttle decides what
                // counts as a double tap.
                if (clickTimer == null) {
                    clickTimer = new ClickThrottle();
                }
                if (clickTimer.isDoubleClick()) {
                    scrollToTop();
                }
            }
        });
        titleText = (TextView) findViewById(R.id.title);
        findViewById(R.id.back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        louzhuView = (ImageView) findViewById(R.id.view_louzhu);
        louzhuView.setOnClickListener(this);
        menuView = (ImageView) findViewById(R.id.top_menu);
        menuShareLayout = findViewById(R.id.top_menu_share);
        menuShareLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                menuShareLayout.setVisibility(View.GONE);
            }
        });
        menuView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu entries are refreshed each time the menu opens. The sort label names
                // the other order, collect and report show for non-authors, edit only for the
                // author, and delete for the author or holders of delete_tie.
                if (menuShareLayout.getVisibility() == View.GONE) {
                    menuShareLayout.setVisibility(View.VISIBLE);
                    if (ascending) {
                        Drawable drawable = getResources().getDrawable(R.drawable.post_order_inverted);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        sortText.setCompoundDrawables(drawable, null, null, null);
                        sortText.setText("倒序查看");
                    } else {
                        Drawable drawable = getResources().getDrawable(R.drawable.post_order_positive);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        sortText.setCompoundDrawables(drawable, null, null, null);
                        sortText.setText("正序查看");
                    }
                    collectLayout.setVisibility(isAuthor ? View.GONE : View.VISIBLE);
                    reportLayout.setVisibility(isAuthor ? View.GONE : View.VISIBLE);
                    editLayout.setVisibility(isAuthor ? View.VISIBLE : View.GONE);
                    deleteLayout.setVisibility(authorId == MyApplication.getInstance().getLoginUserId()
                            || canDeletePost ? View.VISIBLE : View.GONE);
                } else {
                    menuShareLayout.setVisibility(View.GONE);
                }
            }
        });
        sortText = (TextView) findViewById(R.id.post_txt_view_sort);
        collectText = (TextView) findViewById(R.id.post_txt_collect);
        shareText = (TextView) findViewById(R.id.post_txt_share);
        reportText = (TextView) findViewById(R.id.post_txt_report);
        editText = (TextView) findViewById(R.id.post_txt_edit);
        deleteText = (TextView) findViewById(R.id.post_txt_del);
        startGameText = (TextView) findViewById(R.id.post_start_game);
        collectLayout = findViewById(R.id.post_collect_layout);
        shareLayout = findViewById(R.id.post_share_layout);
        reportLayout = findViewById(R.id.post_report_layout);
        editLayout = findViewById(R.id.post_edit_layout);
        deleteLayout = findViewById(R.id.post_del_layout);
        sortText.setOnClickListener(this);
        startGameText.setOnClickListener(this);
        collectLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        reportLayout.setOnClickListener(this);
        editLayout.setOnClickListener(this);
        deleteLayout.setOnClickListener(this);
        errorTips = (TextView) findViewById(R.id.error_tips);
        refreshListView = (PullToRefreshListView) findViewById(R.id.map_list);
        listView = refreshListView.getrefreshableView();
        refreshListView.setOnRefreshListener(this);
        listView.setOnLoadMoreListener(this);
        listView.setOnScrollListener(this);
        listView.setAdapter(adapter);
        replyButton = (Button) findViewById(R.id.topic_interact_reply);
        replyButton.setOnClickListener(this);
        goActionButton = (Button) findViewById(R.id.btn_go_action);
        goActionButton.setOnClickListener(this);
        goActionButton.setEnabled(false);
        replyButton.setEnabled(false);
    }

    /**
     * Request 0 comes from the reply editor. The returned commentId becomes targetCommentId and is
     * recorded in imageCommentIds when the reply has images, then loadMoreIfNeeded brings it into
     * view. Request 1 comes from the post editor: the OK result is passed on to this activity's
     * caller and page 1 is reloaded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        targetCommentId = data.getLongExtra("commentId", -1);
                        boolean hasImage = data.getBooleanExtra("hasImage", false);
                        if (targetCommentId > 0) {
                            if (hasImage) {
                                imageCommentIds.add(targetCommentId);
                            }
                        }
                    }
                    loadMoreIfNeeded();
                }
                break;
            case 1:
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    loadPage(1, 3);
                }
                break;
        }
    }

    /**
     * The indicator is updated when scrolling stops, not on every frame.
     */
    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE) {
            updatePageIndicator();
        }
    }

    /**
     * Starts a previous-page load when the user moves toward the top. Either the first visible row
     * becomes 0 from a larger index, or it stays 0 and its top edge moves down by more than 10 px
     * between callbacks. For example, with lastScrollY 200, a child now at 215 triggers it and one
     * at 205 does not.
     */
    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (listView.getAdapter() == null) {
            return;
        }
        if (listView.getChildCount() == 0) {
            return;
        }
        View itemView = listView.getChildAt(0);
        if (itemView == null) {
            return;
        }
        int[] loc = new int[2];
        itemView.getLocationOnScreen(loc);
        if (firstVisibleItem == 0) {
            if (firstVisibleItem != lastFirstVisible) {
                if (firstVisibleItem < lastFirstVisible) {
                    prefetchPreviousPage(firstVisibleItem);
                }
            } else {
                if (lastScrollY < loc[1]) {
                    if (loc[1] - lastScrollY > 10) {
                        prefetchPreviousPage(firstVisibleItem);
                    }
                }
            }
        }
        lastFirstVisible = firstVisibleItem;
        lastScrollY = loc[1];
    }

    /**
     * Loads the page before the row's page as type 0; a first row tagged 3 loads page 2. Rows of
     * page 1 give 0, which loadPage rejects. The header is ignored, and the loading flag prevents
     * overlapping requests.
     */
    private void prefetchPreviousPage(int position) {
        if (loading) {
            return;
        }
        if (position < items.size()) {
            Object first = items.get(position);
            if (first instanceof PostReply) {
                int prevPage = ((PostReply) first).index - 1;
                refreshListView.setRefreshingInternal(true);
                loadPage(prevPage, 0);
            }
        }
    }

    /**
     * Pull-to-refresh. An empty list, or one starting with the header, is reloaded from page 1;
     * otherwise the page before the first row is prepended. When the first row is a reply on page
     * 1, nothing is requested.
     */
    @Override
    public void onRefresh() {
        if (items.size() == 0) {
            loadPage(1, 3);
        } else {
            Object first = items.get(0);
            if (first instanceof Post) {
                loadPage(1, 3);
            } else {
                int firstPage = ((PostReply) first).index;
                if (firstPage > 1) {
                    loadPage(firstPage - 1, 0);
                }
            }
        }
    }

    /**
     * Loads the next page when the tail is before the last page. At the last page, ascending order
     * fetches it again as type 4 to pick up new replies. A tail past the page count closes the
     * footer with the "no more" toast, and a list ending in the header reloads page 1 as type 4 in
     * ascending order.
     */
    @Override
    public void onLoadMore() {
        if (items != null && items.size() >= 1) {
            Object tail = items.get(items.size() - 1);
            if (tail instanceof PostReply) {
                int tailPage = ((PostReply) tail).index;
                if (tailPage < page.getPageCount()) {
                    loadPage(tailPage + 1, 1);
                } else if (tailPage == page.getPageCount()) {
                    if (ascending) {
                        loadPage(tailPage, 4);
                    }
                } else {
                    listView.onLoadMoreComplete();
                    ToastUtil.showSingleToast(this, "没有更多了");
                }
            } else {
                if (ascending) {
                    loadPage(1, 4);
                }
            }
        }
    }

    private void openRefResource(PostRefResource res) {
        ResourceDetailActivity.start(this, res.resourceId.longValue());
    }

    /**
     * selected is the 1-based position the callers pass. The image list is cast to Serializable so
     * it can go into the Bundle.
     */
    public void openImageViewer(int selected, List<JsToJavaResponse.ImageItem> items) {
        Intent intent = new Intent(this, WebBigImageActivity.class);
        intent.putExtra("position", selected);
        Bundle data = new Bundle();
        data.putSerializable("images", (Serializable) items);
        intent.putExtras(data);
        startActivity(intent);
    }


    /**
     * Does nothing until paging data exists. The view and its listeners are built once, and the
     * maximum is updated on every call because the page count can grow. The picker starts at the
     * page of the first visible row, or at 1 for the header. The view is added to the window once,
     * full screen, and slides up from its own height over 300 ms.
     */
    public void showGotoPage() {
        if (page != null) {
            if (windowManager == null) {
                windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            }
            if (gotoPageView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                gotoPageView = inflater.inflate(R.layout.goto_page, null);
                final NumberPicker pagePicker = (NumberPicker) gotoPageView.findViewById(R.id.page);
                pagePicker.setVisibaleItems(5);
                pagePicker.setMaxValue(page.getPageCount());
                pagePicker.setMinValue(1);
                pagePicker.setValue(1);
                pagePicker.setFocusable(true);
                pagePicker.setFocusableInTouchMode(true);
                gotoPageView.findViewById(R.id.confirm).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        jumpToPage(pagePicker.getValue());
                        hideGotoPage();
                    }
                });
                gotoPageView.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideGotoPage();
                    }
                });
                gotoPageView.findViewById(R.id.shade).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideGotoPage();
                    }
                });
            }
            NumberPicker pagePicker = (NumberPicker) gotoPageView.findViewById(R.id.page);
            pagePicker.setMaxValue(page.getPageCount());

            int pos = listView.getFirstVisiblePosition();
            if (pos < items.size()) {
                Object obj = items.get(pos);
                if (obj instanceof PostReply) {
                    pagePicker.setValue(((PostReply) obj).index);
                } else {
                    pagePicker.setValue(1);
                }
            } else {
                pagePicker.setValue(1);
            }

            // Attached only when not yet attached. hideGotoPage leaves it attached, so later calls
            // just show it again.
            if (gotoPageView.getParent() == null) {
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
                params.format = PixelFormat.TRANSPARENT;
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.MATCH_PARENT;
                windowManager.addView(gotoPageView, params);
            }
            gotoPageView.setVisibility(View.VISIBLE);

            TranslateAnimation ta = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F,
                    Animation.RELATIVE_TO_SELF, 1.0F, Animation.RELATIVE_TO_SELF, 0.0F
            );
            ta.setDuration(300);
            gotoPageView.startAnimation(ta);
        }
    }

    /**
     * The view is set to GONE and the slide-down animation started; it stays attached to the
     * window until onDestroy.
     */
    private void hideGotoPage() {
        TranslateAnimation ta = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F,
                Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 1.0F
        );
        ta.setDuration(300);
        gotoPageView.setVisibility(View.GONE);
        gotoPageView.startAnimation(ta);
    }

    /**
     * Empties the list first so the target page replaces it. A cached page appears at once;
     * otherwise the page appears after the type 2 response.
     */
    private void jumpToPage(int page) {
        items.clear();
        adapter.notifyDataSetChanged();
        loadPage(page, 2);
    }

    /**
     * Writes "page/count" for the first visible row, e.g. "3/7" for a reply on page 3 of 7, using
     * 1 for the header. It also tells refreshListView whether the header is first and switches the
     * title between the fixed "帖子" and the post title. An empty list or missing paging data shows
     * "0/0".
     */
    private void updatePageIndicator() {
        if (items.size() <= 0 || page == null) {
            goActionButton.setText("0/0");
        } else {
            int first = listView.getFirstVisiblePosition();
            if (first >= items.size() || first < 0) {
                return;
            }
            Object item = items.get(first);
            int index = 1;
            if (item instanceof Post) {
                refreshListView.setAtFirstPage(true);
                index = 1;
                titleText.setText("帖子");
            } else {
                refreshListView.setAtFirstPage(false);
                index = ((PostReply) item).index;
                if (post != null && !StringUtil.isEmpty(post.title)) {
                    titleText.setText(post.title);
                }
            }
            StringBuilder sb = new StringBuilder(String.valueOf(index));
            sb.append("/").append(page.getPageCount());
            goActionButton.setText(sb.toString());
        }
    }

    /**
     * type 0 deletes the post and any other value deletes reply. On confirm, the author's own
     * delete call is tried first, then the moderator call when the flag allows it; with neither,
     * the dialog just closes.
     */
    private void showDeleteDialog(final int type, final PostReply reply) {
        if (deleteDialog == null) {
            deleteDialog = new Dialog(this, R.style.loading_dialog);
        }

        View view = LayoutInflater.from(this).inflate(R.layout.dialog_del_post, null);
        TextView content = (TextView) view.findViewById(R.id.dialog_content);
        if (type == 0) {
            content.setText(getResources().getString(R.string.community_del_post_dialog_content_1));
        } else {
            content.setText(getResources().getString(R.string.community_del_post_dialog_content_2));
        }

        Button okButton = (Button) view.findViewById(R.id.ok);
        Button cancelButton = (Button) view.findViewById(R.id.cancel);
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type == 0) {
                    if (authorId == MyApplication.getInstance().getLoginUserId()) {
                        deletePost();
                    } else if (canDeletePost) {
                        deletePostAsAdmin();
                    }
                } else {
                    if (reply.user != null && reply.user.getUserId() == MyApplication.getInstance().getLoginUserId()) {
                        deleteReply(reply);
                    } else if (canDeleteReply) {
                        deleteReplyAsAdmin(reply);
                    }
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
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The dialog is 83% of the display width, e.g. 896 px on a 1080 px display.
        lp.width = (int) (display.getWidth() * 0.83);
        deleteDialog.setCanceledOnTouchOutside(true);
        deleteDialog.setCancelable(true);
        deleteDialog.setContentView(view, lp);
        deleteDialog.show();
    }

    /**
     * Deletes the user's own post and closes the screen on success; a refusal shows the server
     * message.
     */
    private void deletePost() {
        ApiHolder.getCommunityApi().deletePost(postId, new ApiCallback2<ApiResponse>() {
            @Override
            public boolean isCanceled() {
                return TopicDetailActivity.this.isFinishing();
            }

            @Override
            public void onApiSuccess(ApiResponse apiResponse) {
                if (!isFinishing()) {
                    if (apiResponse.isSuccess()) {
                        ToastUtil.showSingleToast(getApplicationContext(), "删除帖子成功");
                        finish();
                    } else {
                        ToastUtil.showSingleToast(TopicDetailActivity.this, apiResponse.getMsg());
                    }
                }
            }

            @Override
            public void onApiFailure(int i, String s) {
                if (!isFinishing()) {
                    ToastUtil.showSingleToast(TopicDetailActivity.this, s);
                }
            }
        });
    }

    /**
     * Deletes the user's own reply. On success it removes the reply from items and from the cached
     * rows of its page, so a cached reload does not bring it back.
     */
    private void deleteReply(final PostReply reply) {
        if (reply != null) {
            ApiHolder.getCommunityApi().deleteReply(reply.commentId, new ApiCallback2<ApiResponse>() {
                @Override
                public boolean isCanceled() {
                    return TopicDetailActivity.this.isFinishing();
                }

                @Override
                public void onApiSuccess(ApiResponse apiResponse) {
                    if (!isFinishing()) {
                        if (apiResponse.isSuccess()) {
                            ToastUtil.showSingleToast(getApplicationContext(), "删除回帖成功");
                            items.remove(reply);

                            ArrayList<Object> pageReplys = pageCache.get(reply.index);
                            if (pageReplys != null) {
                                if (pageReplys.contains(reply)) {
                                    pageReplys.remove(reply);
                                }
                            }
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            ToastUtil.showSingleToast(TopicDetailActivity.this, apiResponse.getMsg());
                        }
                    }
                }

                @Override
                public void onApiFailure(int i, String s) {
                    if (!isFinishing()) {
                        ToastUtil.showSingleToast(TopicDetailActivity.this, s);
                    }
                }
            });
        }
    }

    /**
     * Moderator version of deletePost, with the same outcome.
     */
    private void deletePostAsAdmin() {
        ApiHolder.getCommunityApi().deletePostAsModerator(postId, new ApiCallback2<ApiResponse>() {
            @Override
            public boolean isCanceled() {
                return TopicDetailActivity.this.isFinishing();
            }

            @Override
            public void onApiSuccess(ApiResponse apiResponse) {
                if (!isFinishing()) {
                    if (apiResponse.isSuccess()) {
                        ToastUtil.showSingleToast(getApplicationContext(), "删除帖子成功");
                        finish();
                    } else {
                        ToastUtil.showSingleToast(TopicDetailActivity.this, apiResponse.getMsg());
                    }
                }
            }

            @Override
            public void onApiFailure(int i, String s) {
                if (!isFinishing()) {
                    ToastUtil.showSingleToast(TopicDetailActivity.this, s);
                }
            }
        });
    }

    /**
     * Moderator version of deleteReply, removing the row from the list and the cache in the same
     * way.
     */
    private void deleteReplyAsAdmin(final PostReply reply) {
        if (reply != null) {
            ApiHolder.getCommunityApi().deleteReplyAsModerator(reply.commentId, new ApiCallback2<ApiResponse>() {
                @Override
                public boolean isCanceled() {
                    return TopicDetailActivity.this.isFinishing();
                }

                @Override
                public void onApiSuccess(ApiResponse apiResponse) {
                    if (!isFinishing()) {
                        if (apiResponse.isSuccess()) {
                            ToastUtil.showSingleToast(getApplicationContext(), "删除回复成功");
                            items.remove(reply);

                            ArrayList<Object> pageReplys = pageCache.get(reply.index);
                            if (pageReplys != null) {
                                if (pageReplys.contains(reply)) {
                                    pageReplys.remove(reply);
                                }
                            }
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            ToastUtil.showSingleToast(TopicDetailActivity.this, apiResponse.getMsg());
                        }
                    }
                }

                @Override
                public void onApiFailure(int i, String s) {
                    if (!isFinishing()) {
                        ToastUtil.showSingleToast(TopicDetailActivity.this, s);
                    }
                }
            });
        }
    }

    /**
     * Shares at once when post is known, otherwise loads it first with Operation.SHARE.
     */
    private void sharePost() {
        if (post != null) {
            sharePostDetail(post);
        } else {
            loadPostDetail(Operation.SHARE);
        }
    }

    /**
     * Builds the share entity: the title prefixed with "社区-", the link from POST_SHARE_URL with
     * {id} replaced, and blankContent as text. The image is the first post image, preferring the
     * small URL and putting relative paths on the media host, or a fixed fallback image when there
     * is none.
     */
    private void sharePostDetail(Post post) {
        if (post != null) {
            ShareEntity entity = new ShareEntity();
            entity.setTitle("社区-" + post.title);
            entity.setTagUrl(Constant.POST_SHARE_URL.replace("{id}", "" + post.id));

            String url = null;

            if (post.imageList != null && post.imageList.size() > 0) {
                ImageUrl img = post.imageList.get(0);
                if (!StringUtil.isEmpty(img.smallImageUrl)) {
                    url = img.smallImageUrl;
                } else {
                    url = img.imageUrl;
                }
            }
            if (url != null && !url.startsWith("http")) {
                url = "http://media.example" + url;
            }
            if (url != null) {
                entity.setImgUrl(url);
            } else {
                entity.setImgUrl("http://site.example/resources/images/img5.jpg");
            }

            entity.setContent(post.blankContent);
            Intent intent = new Intent(this, SharePlaformActivity.class);
            intent.putExtra("ShareEntity", entity);
            startActivity(intent);
        }
    }

    /**
     * Edits at once when post is known, otherwise loads it first with Operation.EDIT.
     */
    private void editPost() {
        if (post != null) {
            checkAndEditPost(post);
        } else {
            loadPostDetail(Operation.EDIT);
        }
    }

    /**
     * Asks the server whether the post may be edited. canSubmitCode 1 opens the editor; any other
     * code shows canSubmitMsg when present. Post types come from the post's forum when it has
     * them, else from a getForum request; if that request fails, the editor opens without types.
     */
    private void checkAndEditPost(final Post post) {
        if (post == null) {
            return;
        }
        if (!NetToolUtil.isNetworkAvailable(this)) {
            ToastUtil.showSingleToast(this, getString(R.string.connect_net));
            return;
        }
        ApiHolder.getCommunityApi().getPostPermission(forumId, post.id, new ApiCallback2<PostCanComment>() {
            @Override
            public boolean isCanceled() {
                return TopicDetailActivity.this.isFinishing();
            }

            @Override
            public void onApiSuccess(final PostCanComment canComment) {
                if (!isFinishing() && canComment != null) {
                    if (canComment.canSubmitCode == 1) {
                        if (post.tieba != null && post.tieba.tieTypes != null) {
                            openEditPost(post, post.tieba.tieTypes, canComment);
                        } else if (post.tieba != null) {
                            ApiHolder.getCommunityApi().getForum(1, post.tieba.id, new ApiCallback2<Forum>() {
                                @Override
                                public boolean isCanceled() {
                                    return TopicDetailActivity.this.isFinishing();
                                }

                                @Override
                                public void onApiSuccess(Forum forum) {
                                    if (!isFinishing()) {
                                        openEditPost(post, forum != null ? forum.tieTypes : null, canComment);
                                    }
                                }

                                @Override
                                public void onApiFailure(int i, String s) {
                                    if (!isFinishing()) {
                                        openEditPost(post, null, canComment);
                                    }
                                }
                            });
                        } else {
                            openEditPost(post, null, canComment);
                        }
                    } else {
                        if (canComment.canSubmitMsg != null) {
                            ToastUtil.showSingleToast(TopicDetailActivity.this, canComment.canSubmitMsg);
                        }
                    }
                }
            }

            @Override
            public void onApiFailure(int i, String s) {
                if (!isFinishing()) {
                    ToastUtil.showSingleToast(TopicDetailActivity.this, s);
                }
            }
        });
    }

    /**
     * Request code 1 brings the result back to onActivityResult, which reloads page 1. The
     * changeForum extra is added only when canChangeTieba is not 1.
     */
    private void openEditPost(Post post, List<PostType> types, PostCanComment canComment) {
        Intent intent = new Intent(this, WritePostActivity.class);
        intent.putExtra("post", post);
        intent.putExtra("refResources", (Serializable) refResources);
        intent.putExtra("canChangeForum", true);
        if (canComment != null && canComment.canChangeTieba != 1) {
            intent.putExtra("changeForum", canComment);
        }
        startActivityForResult(intent, 1);
    }

    /**
     * Static, so it needs no activity state. Copies the text with &lt; and &gt; turned back into <
     * and >. The popup is centred on the anchor, 45 dp above its centre; for example, an anchor
     * centre y of 600 at density 3 gives y 465. It moves to 50 dp from the top when it would sit
     * above the screen, or to 50 dp above the bottom when below it.
     */
    public static void showCopyPopup(final Context context, View view, final String content) {
        if (context == null || content == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        final View layout = inflater.inflate(R.layout.pop_up_message_center_del, null);

        final PopupWindow popup = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        popup.setOutsideTouchable(true);
        // A background drawable is set together with outside touch, because PopupWindow on older
        // platform versions dismisses on outside touches only when it has a background.
        popup.setBackgroundDrawable(new BitmapDrawable());
        TextView copy = (TextView) layout.findViewById(R.id.copy);
        copy.setText("复制全文");
        copy.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

                clipboard.setPrimaryClip(ClipData.newPlainText("mctools", content.replaceAll("&lt;", "<").replaceAll("&gt;", ">")));
                ToastUtil.showSingleToast(context, context.getResources().getString(R.string.comment_copy_success));
                popup.dismiss();
            }
        });
        int[] location = new int[2];

        view.getLocationInWindow(location);

        int[] screenLocation = new int[2];
        view.getLocationOnScreen(screenLocation);
        Rect anchorRect = new Rect(screenLocation[0], screenLocation[1], screenLocation[0] + view.getWidth(), screenLocation[1] + view.getHeight());
        layout.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int width = layout.getMeasuredWidth();
        int height = layout.getMeasuredHeight();
        final int x = anchorRect.centerX() - width / 2;
        int y = anchorRect.centerY() - DensityUtil.dpToPx(context, 45);
        if (y < 0) {
            y = DensityUtil.dpToPx(context, 50);
        } else if (y > DensityUtil.getScreenHeight(context)) {
            y = DensityUtil.getScreenHeight(context) - DensityUtil.dpToPx(context, 50);
        }
        popup.showAtLocation(view, Gravity.NO_GRAVITY, x, y);
    }

    /**
     * Builds the reward overlay and adds it over the content. The GIF bytes are read from a raw
     * resource on a background thread and handed to the view on the UI thread, unless the activity
     * is finishing. The packed tab and the spread panel swap on taps, and the root is clickable
     * only while the panel is spread, so a tap outside folds it. The panel shows up to four donor
     * avatars and the donor count, or the no-reward text when there are none.
     */
    private void showRewardPanel(CanBeRewardResult result) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        View view = LayoutInflater.from(this).inflate(R.layout.reward_resdetail_layout, null);
        rewardPackedView = view.findViewById(R.id.reward_resdetail_packed_view);
        rewardGif = (GifImageView) view.findViewById(R.id.reward_enter_gif);
        AppExecutors.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                new Thread() {
                    @Override
                    public void run() {
                        InputStream is = getResources().openRawResource(R.raw.reward_enter_gif);
                        byte[] gifBytes = null;
                        try {
                            gifBytes = CommonUtils.readStream(is);
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        final byte[] imageBytes = gifBytes;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isFinishing()) {
                                    return;
                                }
                                rewardGif.setBytes(imageBytes);
                                rewardGif.startAnimation();
                            }
                        });

                    }
                }.start();
            }
        });
        rewardRootView = view.findViewById(R.id.dialog_root_view);
        rewardRootView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                rewardRootView.setClickable(false);
                AnimationHandler.disappear(rewardSpreadView, AnimationHandler.LEFT_TO_RIGHT);
                AnimationHandler.display(rewardPackedView, AnimationHandler.RIGHT_TO_LEFT);
            }
        });

        // Starts folded, so the root lets taps through until the packed tab is opened.
        rewardRootView.setClickable(false);

        rewardSpreadView = view.findViewById(R.id.reward_resdetail_spread_view);

        rewardPackedView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                rewardRootView.setClickable(true);
                AnimationHandler.disappear(rewardPackedView, AnimationHandler.LEFT_TO_RIGHT);
                AnimationHandler.display(rewardSpreadView, AnimationHandler.RIGHT_TO_LEFT);
            }
        });
        View rewardBtn = view.findViewById(R.id.res_reward_btn);
        rewardBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        View rankLayout = view.findViewById(R.id.goto_rank_layout);
        View userLayout = view.findViewById(R.id.reward_resdetail_user_layout);
        TextView noRewardText = (TextView) view.findViewById(R.id.no_reward_txt);
        rankLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        if (result != null && result.item != null && result.item.orderUsers != null && result.item.orderUsers.size() > 0) {
            List<ImageView> imageViewList = new ArrayList<ImageView>();
            imageViewList.add((ImageView) view.findViewById(R.id.reward_resdetail_user1));
            imageViewList.add((ImageView) view.findViewById(R.id.reward_resdetail_user2));
            imageViewList.add((ImageView) view.findViewById(R.id.reward_resdetail_user3));
            imageViewList.add((ImageView) view.findViewById(R.id.reward_resdetail_user4));
            int totalSize = result.item.orderUsers.size();
            // Fills at most four avatar slots in order; an entry without an avatar URL leaves its
            // slot unchanged.
            for (int i = 0; i < 4 && i < totalSize; i++) {
                CanBeRewardResult.OrderUsers orderUsers = result.item.orderUsers.get(i);
                if (orderUsers != null && !TextUtils.isEmpty(orderUsers.avatarUrl)) {
                    ImageLoader.loadProfile(TopicDetailActivity.this, orderUsers.avatarUrl, imageViewList.get(i));
                }
            }
            TextView rewardNumText = (TextView) view.findViewById(R.id.reward_num);
            rewardNumText.setText(String.format("%d人为TA投币", result.item.orderCount));
            noRewardText.setVisibility(View.GONE);
            rankLayout.setVisibility(View.VISIBLE);
            userLayout.setVisibility(View.VISIBLE);
        } else {
            noRewardText.setVisibility(View.VISIBLE);
            rankLayout.setVisibility(View.GONE);
            userLayout.setVisibility(View.GONE);
        }
        addContentView(view, layoutParams);
    }

    /**
     * Requests the author's reward info, skipping the user's own posts and any call after the
     * first request. The panel appears only when the result carries a tipUser; errors are ignored.
     */
    private void loadRewardInfo(final long userId) {
        if (MyApplication.getInstance().getLoginUserId() == userId) {
            return;
        }
        if (rewardRequested) {
            return;
        }
        if (!rewardRequested) {
            rewardRequested = true;
        }
        RewardApi.getInstance().requestReward(MyApplication.getInstance().getCookies(), userId, new ResponseCallback<CanBeRewardResult>() {
            @Override
            public void onSuccess(CanBeRewardResult canBeRewardResult) {
                if (isFinishing()) {
                    return;
                }
                if (canBeRewardResult != null) {
                    if (canBeRewardResult.item != null && canBeRewardResult.item.tipUser != null) {
                        showRewardPanel(canBeRewardResult);
                    }
                }
            }

            @Override
            public void onError(int failureCode, String msg) {
            }

            @Override
            public boolean isCanceled() {
                return TopicDetailActivity.this.isFinishing();
            }
        });
    }
}
