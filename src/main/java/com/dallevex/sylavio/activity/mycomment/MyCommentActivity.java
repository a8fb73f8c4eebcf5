/*
 * Shows the user's own comments in an expandable list, with each comment as a group and up to
 * replyLimit of its replies as children, and lets the user like, copy, answer or report a reply.
 * loadComments fetches one page at a time, appends it to comments and stores each comment's reply
 * list in replyMap under its comment id. CommentAdapter reads both collections, so they are filled
 * together before notifyDataSetChanged. onLoadMore uses the last stored response to decide whether
 * another page exists, and page is the index sent with the next request. A separate status request
 * made in onCreate sets canReport, which controls the report action in each reply's popup.
 * likeReply raises the cached like count in replyMap when the server confirms a like.
 */
package com.dallevex.sylavio.activity.mycomment;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;
import com.dallevex.sylavio.activity.callback.OnTouchCallback;
import com.dallevex.sylavio.activity.common.UserReportActivity;
import com.dallevex.sylavio.activity.user.UserHomePageActivity;
import com.dallevex.sylavio.activity.user.message.CommentAllReplyActivity;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.app.util.AppCommonUtil;
import com.sylavio.app.widget.LoadMoreExpandableListview;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.CommentFunctionStatus;
import com.sylavio.model.entity.CommentReplyItem;
import com.sylavio.model.entity.MyComment;
import com.sylavio.model.entity.MyCommentResponse;
import com.sylavio.model.result.CommentReplyLikeResult;
import com.sylavio.netapi.response.ApiResponse;
import com.sylavio.util.DateUtil;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.StringUtil;
import com.sylavio.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyCommentActivity extends BaseActionBarActivity
        implements LoadMoreExpandableListview.OnLoadMoreListener {

    CommentAdapter commentAdapter;
    LoadMoreExpandableListview commentList;
    LinearLayout connectLayout;
    TextView connectDescView;
    TextView noCommentView;
    private View loadingView;
    private ImageView loadingImage;
    /**
     * Last result passed to loadComments' success callback, kept so onLoadMore can read its page
     * count and index. It is replaced even when the response carries an error code or is null.
     */
    MyCommentResponse response = null;
    /**
     * Every comment loaded so far, appended page after page. Adapter group positions are indices
     * into this list.
     */
    List<MyComment> comments = new ArrayList<MyComment>();
    private OnTouchCallback touchCallback = null;
    /**
     * Page index sent with the next getMyComments request. It starts at 1 and goes up by one only
     * after a response whose comments list is non-null.
     */
    int page = 1;
    /**
     * Set to this at the start of onCreate. The adapter and the API callbacks use it as their
     * context.
     */
    private Activity activity = null;
    /**
     * Reply lists keyed by comment id, filled from each loaded page. A later page with the same
     * comment id overwrites the earlier entry. handleLikeResult edits the items here in place, so
     * the adapter sees new counts on its next redraw.
     */
    private Map<Long, List<CommentReplyItem>> replyMap = new HashMap<Long, List<CommentReplyItem>>();
    /**
     * Largest number of reply rows shown under one comment. The row at index replyLimit - 1 also
     * shows the all-replies link.
     */
    private int replyLimit = 5;

    /**
     * Starts true, so reporting is allowed until the status request answers. It becomes false when
     * the server's canInform is anything other than "1", null included.
     */
    private boolean canReport = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;
        // The layout must be set before the findViewById lookups below, or they would return null.
        setContentView(R.layout.my_comment);
        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(getResources().getString(R.string.my_comment));
        commentList = (LoadMoreExpandableListview) findViewById(R.id.map_list);
        connectLayout = (LinearLayout) findViewById(R.id.connect);
        // The adapter is attached before any load starts, so the first notifyDataSetChanged from
        // loadComments reaches the list.
        commentAdapter = new CommentAdapter();
        commentList.setAdapter(commentAdapter);
        commentList.setOnLoadMoreListener(this);
        // Returning false lets the list still handle the touch itself, for scrolling and
        // load-more, after the optional callback runs.
        commentList.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (touchCallback != null) {
                    touchCallback.onTouch();
                }
                return false;
            }
        });
        connectDescView = (TextView) findViewById(R.id.connnet_desc);
        noCommentView = (TextView) findViewById(R.id.no_comment);
        // The retry button checks connectivity again. When a network is present it hides the
        // offline panel, shows the spinner and requests the current page; otherwise it only
        // toasts.
        findViewById(R.id.btn_conect).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!NetToolUtil.isNetworkAvailable(MyCommentActivity.this)) {
                    showToast(getResources().getString(R.string.connect_net));
                } else {
                    Log.i("-", "connect");
                    connectLayout.setVisibility(View.GONE);
                    showLoading();
                    loadComments();
                }
            }
        });
        // On a connection the first page loads at once. Offline, the list is hidden and the retry
        // panel is shown instead.
        boolean isConnected = NetToolUtil.isNetworkAvailable(this);
        if (isConnected) {
            showLoading();
            loadComments();
        } else {
            commentList.setVisibility(View.GONE);
            connectLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
            if (connectDescView != null) {
                connectDescView.setText(getResources().getString(R.string.no_wifi_map));
            }
        }
        MyApplication application = MyApplication.getInstance();
        // This status request is sent whether or not a network was found above. Its only effect is
        // on canReport.
        ApiHolder.getFriendApi().getCommentFunctionStatus(application.getCookies(), application.getToken(),
                application.getLoginUserId(), new ApiCallback2<ApiResponse>() {
                    @Override
                    public void onApiSuccess(ApiResponse result) {
                        handleStatus(result);
                    }

                    @Override
                    public boolean isCanceled() {
                        // Returning isFinishing tells the callback layer to drop results once the
                        // activity is closing.
                        return isFinishing();
                    }

                    public void handleStatus(ApiResponse result) {
                        // The cast assumes a successful result holds a CommentFunctionStatus.
                        if (!isFinishing() && result.isSuccess()) {
                            CommentFunctionStatus status = (CommentFunctionStatus) result.getResult();
                            canReport = "1".equals(status.canInform);
                        }
                    }

                    // On failure canReport keeps its current value, which is true unless a status
                    // reply already set it.
                    @Override
                    public void onApiFailure(int errorCode, String errorMessage) {
                    }
                });
    }

    /**
     * The first load, the retry button and load-more all use this one request. The page index read
     * at call time decides which page comes back.
     */
    private void loadComments() {
        ApiHolder.getUserApi().getMyComments(new ApiCallback2<MyCommentResponse>() {

            @Override
            public void onApiSuccess(MyCommentResponse result) {
                handleComments(result);
            }

            @Override
            public boolean isCanceled() {
                return isFinishing();
            }

            public void handleComments(MyCommentResponse result) {
                if (!isFinishing()) {
                    // Called on both success and failure so the list leaves its load-more state
                    // whatever the outcome.
                    commentList.onLoadMoreComplete();
                    connectLayout.setVisibility(View.GONE);
                    // Stored before validation, so onLoadMore sees even a failed response and will
                    // request the same page again.
                    response = result;
                    if (response != null && response.getCode() == 200
                            && response.getResult() != null) {
                        if (response.getResult().getComments() != null) {
                            // Example: the first load uses page 1 and leaves page at 2 for the
                            // next request. An empty but non-null list still advances the page.
                            page++;
                            comments.addAll(response.getResult().getComments());
                            for (MyComment comment : response.getResult().getComments())
                                replyMap.put(comment.getCommentId(), comment.getReplyList());
                            // This checks the total across all pages. An empty later page keeps
                            // the comments already shown visible.
                            if (comments.size() > 0) {
                                commentList.setVisibility(View.VISIBLE);
                                commentAdapter.notifyDataSetChanged();
                                noCommentView.setVisibility(View.GONE);
                            } else {
                                noCommentView.setVisibility(View.VISIBLE);
                                commentList.setVisibility(View.GONE);
                            }
                        } else {
                            // A null comments list hides the whole list, including comments from
                            // earlier pages, and shows the no-comment text.
                            noCommentView.setVisibility(View.VISIBLE);
                            noCommentView.setText(getResources().getString(R.string.my_comment_no_comment));
                            commentList.setVisibility(View.GONE);
                        }
                    } else {
                        // On an error code or a null result, the server message or a generic error
                        // text is shown. The list's visibility is left as it was.
                        noCommentView.setVisibility(View.VISIBLE);
                        if (response != null) {
                            noCommentView.setText(response.getMsg());
                        } else {
                            noCommentView.setText(getResources().getString(R.string.unknown_error));
                        }
                    }
                    // Runs in every branch, so the spinner stops once any response arrives while
                    // the activity is alive.
                    hideLoading();
                }

            }

            @Override
            public void onApiFailure(int errorCode, String errorMessage) {
                // Failure reports the error text in the no-comment view. Comments already shown
                // stay in the list.
                if (!isFinishing()) {
                    hideLoading();
                    commentList.onLoadMoreComplete();
                    noCommentView.setVisibility(View.VISIBLE);
                    noCommentView.setText(errorMessage);
                }
            }
        }, page, new Object[0]);
    }

    /**
     * The loading views are looked up on the first call only. If the loading layout is missing,
     * nothing is shown, loadingView stays null, and the lookup is tried again on the next call.
     */
    @Override
    public void showLoading() {
        if (loadingView == null) {
            loadingView = findViewById(R.id.loading);
            loadingImage = (ImageView) findViewById(R.id.img);
            if (loadingView != null) {
                loadingView.setVisibility(View.VISIBLE);
                // A fresh animation is loaded on every call. The linear interpolator makes it run
                // at a constant rate rather than easing in and out.
                Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.round_loading);
                LinearInterpolator lin = new LinearInterpolator();
                operatingAnim.setInterpolator(lin);
                loadingImage.startAnimation(operatingAnim);

            }
        } else {
            loadingView.setVisibility(View.VISIBLE);
            Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.round_loading);
            LinearInterpolator lin = new LinearInterpolator();
            operatingAnim.setInterpolator(lin);
            loadingImage.startAnimation(operatingAnim);
        }
    }

    @Override
    public void hideLoading() {
        // Does nothing if showLoading never found the loading layout.
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
            loadingImage.clearAnimation();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Cookies, token and user id come from the application object. Both ids are sent as strings.
     */
    private void likeReply(String commentId,String replyId) {
        Map<String, String> headers = ((MyApplication) activity.getApplicationContext()).getCookies();
        String token = ((MyApplication) activity.getApplicationContext()).getToken();
        long userId = ((MyApplication) activity.getApplicationContext()).getLoginUserId();
        ApiHolder.getFriendApi().likeReply(headers, token, userId, commentId, replyId,
                new ApiCallback2<CommentReplyLikeResult>() {
                    @Override
                    public void onApiSuccess(CommentReplyLikeResult result) {
                        handleLikeResult(result);
                    }

                    @Override
                    public boolean isCanceled() {
                        return isFinishing();
                    }

                    @Override
                    public void onApiFailure(int code, String msg) {
                        ToastUtil.showToast(activity, msg);
                    }

                    public void handleLikeResult(CommentReplyLikeResult result) {
                        if (!isFinishing()) {
                            // The reply is found through the ids echoed in the result, not through
                            // the arguments. A result without a light record changes no count but
                            // still shows the toast.
                            if (result != null && result.getReplyLight() != null) {
                                List<CommentReplyItem> replys = replyMap.get(result.getReplyLight().getCommentId());
                                if (replys != null) {
                                    for (CommentReplyItem item : replys) {
                                        // Example: if the result names reply 42 of comment 7, the
                                        // item with reply id 42 in replyMap's list for 7 goes from
                                        // 3 to 4 likes. The count changes by a local +1, not by a
                                        // value from the server.
                                        if (item.getReplyId() == result.getReplyLight().getReplyId().intValue()) {
                                            item.setLightCounts(item.getLightCounts() + 1);
                                        }
                                    }
                                }
                                commentAdapter.notifyDataSetChanged();
                            }

                            // Shown for every result while the activity is alive, even when no
                            // local count was changed.
                            ToastUtil.showToast(activity, getResources().getString(R.string.comment_has_like));

                        }

                    }
                });
    }

    /**
     * Groups are the entries of comments and children are the entries of replyMap for each
     * comment. Both ids are plain positions, which is why hasStableIds returns false.
     */
    class CommentAdapter extends BaseExpandableListAdapter {

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return getReply(groupPosition, childPosition);
        }

        @Override
        public Object getGroup(int groupPosition) {
            return getComment(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return comments.size();
        }

        public MyComment getComment(int groupPosition) {
            return comments.get(groupPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * Returns the reply count capped at replyLimit. For example, 8 replies give 5 rows and 3
         * replies give 3. A null comment, a comment id of 0 or no stored list gives 0 rows.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            MyComment comment = getComment(groupPosition);
            if (comment != null && comment.getCommentId() != 0 && replyMap.get(comment.getCommentId()) != null) {
                if (replyMap.get(comment.getCommentId()).size() > replyLimit) {
                    return replyLimit;
                } else {
                    return replyMap.get(comment.getCommentId()).size();
                }
            } else {
                return 0;
            }

        }

        /**
         * Returns null when the comment has no entry in replyMap. childPosition stays inside the
         * list because getChildrenCount never exceeds its size.
         */
        public CommentReplyItem getReply(int groupPosition, int childPosition) {
            CommentReplyItem reply = null;
            MyComment comment = getComment(groupPosition);
            if (comment != null) {
                List<CommentReplyItem> replys = replyMap.get(comment.getCommentId());
                if (replys == null) {
                    return null;
                }
                reply = replys.get(childPosition);
            }
            return reply;

        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent) {
            // Rows are recycled through the view holder stored as the tag, so the findViewById
            // calls run once per inflated row.
            CommentViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(MyCommentActivity.this).inflate(
                        R.layout.my_comment_list_item, null);
                holder = new CommentViewHolder();
                holder.headView = (ImageView) convertView.findViewById(R.id.head);
                holder.nicknameView = (TextView) convertView.findViewById(R.id.nickname);
                holder.timeView = (TextView) convertView.findViewById(R.id.time);
                holder.contentView = (TextView) convertView.findViewById(R.id.content);
                holder.likeView = (TextView) convertView.findViewById(R.id.like);
                holder.commentFromView = (TextView) convertView.findViewById(R.id.comment_from);
                holder.spreadActionView = convertView.findViewById(R.id.sprend_action);
                holder.arrowView = (ImageView) convertView.findViewById(R.id.arrow);
                holder.authTypeImageView = (ImageView) convertView.findViewById(R.id.auth_type_image);
                convertView.setTag(holder);

            } else {
                holder = (CommentViewHolder) convertView.getTag();
            }
            final MyComment comment = getComment(groupPosition);
            if (comment != null) {
                holder.timeView.setText(DateUtil.formatRelative(comment.getCreateTime()));
                holder.contentView.setText(comment.getContent());
                // The like text is the raw count followed by the localized suffix, for example 12
                // plus that string.
                holder.likeView.setText(comment.getLightCounts() + getResources().getString(R.string.comment_like));
                // Subject type 1 gets the article prefix and type 2 gets a placeholder chosen by
                // its sub type. Any other type shows only the title.
                if (comment.getCommentSubjectType() == 1) {
                    holder.commentFromView.setText(getResources().getString(R.string.my_comment_artical) + comment.getoTitle());
                } else if (comment.getCommentSubjectType() == 2) {
                    holder.commentFromView.setText(AppCommonUtil.getPlaceholder(comment.getoSubType()) + comment.getoTitle());
                } else {
                    holder.commentFromView.setText(comment.getoTitle());
                }
                // Only types 1 and 2 open a detail page. Type 1 passes 0 as its sub type; other
                // types ignore the click.
                holder.commentFromView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (comment.getCommentSubjectType() == 1) {
                            AppCommonUtil.openDetailPage(MyCommentActivity.this, 0, -1, comment.getoTitle(), comment.getObjectId());
                        } else if (comment.getCommentSubjectType() == 2) {
                            AppCommonUtil.openDetailPage(MyCommentActivity.this, comment.getoSubType(), -1, comment.getoTitle(), comment.getObjectId());
                        }

                    }
                });
                // Avatar and nickname come from the application's logged-in user, not from the
                // comment, so every group row shows the same header.
                String headUrl = ((MyApplication) getApplication()).getAvatarUrl();
                String nickName = ((MyApplication) getApplication()).getNickName();
                if (headUrl != null) {
                    ImageLoader.loadProfile(MyCommentActivity.this, headUrl, holder.headView);
                } else {
                    holder.headView.setImageResource(R.drawable.user_profile_default);
                }
                if (nickName != null) {
                    holder.nicknameView.setText(nickName);
                }
                // The badge appears only when the current user is authenticated and a badge URL is
                // present; otherwise it is hidden.
                if (MyApplication.getInstance().isAuthed() && !StringUtil.isEmpty(MyApplication.getInstance().authTypeImgUrl)) {
                    ImageLoader.loadImage(activity, MyApplication.getInstance().authTypeImgUrl, holder.authTypeImageView);
                    holder.authTypeImageView.setVisibility(View.VISIBLE);
                } else {
                    holder.authTypeImageView.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {
            // Uses the same recycling pattern as getGroupView, with the reply row layout.
            ReplyViewHolder holder;
            if (convertView == null) {
                holder = new ReplyViewHolder();
                convertView = LayoutInflater.from(activity).inflate(
                        R.layout.comment_reply_item, null);
                holder.contentView = (TextView) convertView.findViewById(R.id.content);
                holder.headView = (ImageView) convertView.findViewById(R.id.head);
                holder.nameView = (TextView) convertView.findViewById(R.id.name);
                holder.timeView = (TextView) convertView.findViewById(R.id.time);
                holder.likeView = (TextView) convertView.findViewById(R.id.like);
                holder.replayLineView = (TextView) convertView.findViewById(R.id.replay_line);
                holder.replayBottomLineView = (TextView) convertView.findViewById(R.id.replay_bottom_line);
                holder.allReplyView = (TextView) convertView.findViewById(R.id.all_reply);
                holder.warperView = convertView.findViewById(R.id.warper);
                holder.authTypeImageView = (ImageView) convertView.findViewById(R.id.auth_type_image);
                convertView.setTag(holder);
            } else {
                holder = (ReplyViewHolder) convertView.getTag();
            }

            final CommentReplyItem reply = getReply(groupPosition, childPosition);
            if (reply != null) {

                // Name, avatar, badge and profile link are bound only when the reply carries user
                // data.
                if (reply.getUserSimple() != null) {
                    holder.nameView.setText(reply.getUserSimple().getNickName());
                    String imageUrl = reply.getUserSimple().getAvatarUrl();
                    // The avatar is loaded only for a URL that is non-empty and not the literal
                    // text "null".
                    if (imageUrl != null && !imageUrl.equals("null") && !imageUrl.trim().equals("")) {
                        ImageLoader.loadProfile(activity, imageUrl, holder.headView);
                    }
                    // An authenticated author keeps the badge visible even when there is no badge
                    // URL to load.
                    if (reply.getUserSimple().isAuthed()) {
                        if (!StringUtil.isEmpty(reply.getUserSimple().authTypeImgUrl)) {
                            ImageLoader.loadImage(activity, reply.getUserSimple().authTypeImgUrl, holder.authTypeImageView);
                        }
                        holder.authTypeImageView.setVisibility(View.VISIBLE);
                    } else {
                        holder.authTypeImageView.setVisibility(View.GONE);
                    }
                    holder.headView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(activity, UserHomePageActivity.class);
                            // The author's id is passed under the key "userId" for the profile
                            // page.
                            intent.putExtra("userId", reply.getUserSimple().getUserId());
                            startActivity(intent);
                        }
                    });
                }
                holder.contentView.setText(reply.getReplyContent());
                holder.timeView.setText(StringUtil.formatTimeAgo(String.valueOf(reply.getCreateTime())));
                holder.likeView.setText(reply.getLightCounts() + getResources().getString(R.string.comment_like));
            }
            // Example with 3 replies: rows 0 and 1 show the separator line and row 2 shows the
            // bottom line. With 5 or more, row 4 shows the all-replies link and the bottom line.
            if (childPosition == replyLimit - 1) {
                holder.allReplyView.setVisibility(View.VISIBLE);
                holder.replayLineView.setVisibility(View.GONE);
                holder.replayBottomLineView.setVisibility(View.VISIBLE);
            } else {
                holder.allReplyView.setVisibility(View.GONE);
                if (childPosition == getChildrenCount(groupPosition) - 1) {
                    holder.replayBottomLineView.setVisibility(View.VISIBLE);
                    holder.replayLineView.setVisibility(View.GONE);
                } else {
                    holder.replayLineView.setVisibility(View.VISIBLE);
                    holder.replayBottomLineView.setVisibility(View.GONE);
                }
            }
            // The listener is attached on every row, but the link is only visible on the row at
            // index replyLimit - 1.
            holder.allReplyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyComment comment = getComment(groupPosition);
                    Intent intent = new Intent(activity, CommentAllReplyActivity.class);
                    intent.putExtra("commmendId", comment.getCommentId());
                    // -2 is passed as beReplyId when opening the full thread without a target
                    // reply.
                    intent.putExtra("beReplyId", (long) -2);
                    startActivity(intent);
                }
            });
            // Each tap builds a new focusable popup with reply, copy and report actions. A
            // background drawable is set so touches outside the popup can dismiss it.
            holder.warperView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    View contentView = LayoutInflater.from(activity).inflate(
                            R.layout.comment_pop, null);
                    final PopupWindow popWindow = new PopupWindow(contentView,
                            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
                    popWindow.setOutsideTouchable(true);
                    popWindow.setBackgroundDrawable(new BitmapDrawable());
                    TextView replyButton = (TextView) contentView.findViewById(R.id.reply);
                    replyButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The reply is fetched again by position when the button is pressed,
                            // then its id is passed as beReplyId so the thread screen opens
                            // targeting it.
                            CommentReplyItem commentReplyItem = getReply(groupPosition,
                                    childPosition);
                            MyComment comment = getComment(groupPosition);
                            Intent intent = new Intent(activity, CommentAllReplyActivity.class);
                            intent.putExtra("commmendId", comment.getCommentId());
                            intent.putExtra("beReplyId", commentReplyItem.getReplyId());
                            startActivity(intent);
                            popWindow.dismiss();
                        }
                    });

                    // 复制
                    TextView copy = (TextView) contentView.findViewById(R.id.copy);
                    copy.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(activity.CLIPBOARD_SERVICE);
                            // Copies the text of the reply captured when this row was bound.
                            ClipData clipData = ClipData.newPlainText("mctools", reply.getReplyContent());
                            clipboard.setPrimaryClip(clipData);
                            Toast.makeText(activity,
                                    getResources().getString(R.string.comment_copy_success),
                                    Toast.LENGTH_SHORT).show();
                            popWindow.dismiss();
                        }
                    });
                    // 举报
                    TextView report = (TextView) contentView.findViewById(R.id.report);
                    report.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // Uses canReport as it stands at tap time, so a status reply that
                            // arrives after the popup opened is still respected.
                            if(canReport) {
                                CommentReplyItem commentReplyItem = getReply(groupPosition,
                                        childPosition);
                                Intent intent = new Intent(activity, UserReportActivity.class);
                                // The comment id is taken from the reply item itself here, while
                                // the reply action reads it from the group comment.
                                intent.putExtra("commmendId", commentReplyItem.getCommentId());
                                intent.putExtra("beReplyId", commentReplyItem.getReplyId());
                                startActivity(intent);
                            }else{
                                ToastUtil.showToast(activity.getApplicationContext(), "非常抱歉，举报功能已关闭");

                            }
                            popWindow.dismiss();
                        }
                    });
                    // Example: a view whose top sits at y = 100 gets the popup at y = 60. At y =
                    // 30 the subtraction would go negative, so y stays 30.
                    int[] location = new int[2];
                    v.getLocationInWindow(location);
                    popWindow.showAtLocation(v, Gravity.TOP, location[0],
                            location[1] - 40 >= 0 ? location[1] - 40 : location[1]);
                    popWindow.setOutsideTouchable(true);
                }
            });
            // A like is sent only when a network is present and a user is logged in. A logged-out
            // tap sends nothing and shows no message. The scale animation plays in every case.
            holder.likeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (NetToolUtil.isNetworkAvailable(activity)) {
                        if (((MyApplication) activity.getApplicationContext()).isLoggedIn()) {
                            likeReply(String.valueOf(reply.getCommentId()),String.valueOf(reply.getReplyId()));
                        }
                    } else {
                        ToastUtil.showToast(activity,
                                getResources().getString(R.string.comment_check_network));
                    }
                    // 点赞动画
                    final Animation animation = AnimationUtils.loadAnimation(activity, R.anim.scale_out);
                    v.startAnimation(animation);
                }
            });
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Rows are not selectable as list items; the views inside each row handle their own
            // clicks.
            return false;
        }

        class CommentViewHolder {
            ImageView headView;
            TextView nicknameView;
            TextView contentView;
            TextView timeView;
            TextView likeView;
            TextView commentFromView;
            View spreadActionView;
            ImageView arrowView;
            ImageView authTypeImageView;
        }

        class ReplyViewHolder {
            ImageView headView;
            TextView nameView;
            TextView contentView;
            TextView timeView;
            TextView replayLineView;
            TextView allReplyView;
            TextView replayBottomLineView;
            TextView likeView;
            View warperView;
            ImageView authTypeImageView;
        }

    }

    /**
     * More pages are requested only while the last response's page count exceeds its page index.
     * Without a result from an earlier load, the current page is requested again.
     */
    @Override
    public void onLoadMore() {
        // Without a network the list's loading state is released and the connect hint is shown.
        if (NetToolUtil.isNetworkAvailable(this)) {
            if (response == null || response.getResult() == null) {
                loadComments();
                return;
            }
            Log.i("onLoadMore", "count:" + response.getResult().getPage().getPageCount() + ", index:" + response.getResult().getPage().getPageIndex());
            // Example: page count 3 and page index 2 fetch another page. Page index 3 ends loading
            // and shows the no-more-comments toast.
            if (response.getResult().getPage().getPageCount() > response.getResult().getPage().getPageIndex()) {
                loadComments();
            } else {
                commentList.onLoadMoreComplete();
                showToast(getResources().getString(R.string.comment_no_more_comment_toast));
            }
        } else {
            commentList.onLoadMoreComplete();
            showToast(getResources().getString(R.string.connect_net));
        }
    }

    /**
     * Static and created from the application context, so one toast is shared by all instances. A
     * quick run of messages replaces the text instead of queuing new toasts.
     */
    private static Toast toast;

    /**
     * The first call creates the toast and later calls only change its text before showing it
     * again.
     */
    public void showToast(String msg) {

        if (toast == null) {
            toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
        } else {
            toast.setText(msg);
        }
        toast.show();
    }

}
