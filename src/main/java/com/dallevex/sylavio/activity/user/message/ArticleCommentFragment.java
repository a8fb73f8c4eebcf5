/*
 * Shows a paged list of comments on one user's board, with up to five replies under each, and lets
 * the user post, reply to, like, copy, report and delete comments, with an emoticon panel beside
 * the input box. onActivityCreated wires the views, asks for the first page and for the comment
 * function status, and sets up the emoticon panel. Each page response is merged into comments and
 * repliesByComment, and the inner CommentListAdapter reads both maps directly to build group and
 * child rows. The fragment itself is the callback for page loads and comment submits, while like,
 * delete and status requests use anonymous callbacks that check isAdded before touching views. A
 * reply target is stored in replyToCommentId by the reply menus, sent with the next submit, and
 * reset to -1 afterwards.
 */
package com.dallevex.sylavio.activity.user.message;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseFragment;
import com.dallevex.sylavio.activity.common.UserReportActivity;
import com.dallevex.sylavio.activity.emoticon.EmoticonGroup;
import com.dallevex.sylavio.activity.emoticon.EmoticonItem;
import com.dallevex.sylavio.activity.emoticon.EmoticonLayout;
import com.dallevex.sylavio.activity.emoticon.EmoticonManager;
import com.dallevex.sylavio.activity.emoticon.EmoticonPagerAdapter;
import com.dallevex.sylavio.activity.user.UserBadgeHelper;
import com.dallevex.sylavio.activity.user.UserHomePageActivity;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.util.CommonUtils;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.app.widget.CommentReplyTextView;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshBase;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshExpandableListView;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.core.api.ApiCallback3;
import com.sylavio.model.Constant;
import com.sylavio.model.entity.CommentFunctionStatus;
import com.sylavio.model.entity.CommentReplyItem;
import com.sylavio.model.entity.CommentResource;
import com.sylavio.model.entity.cloud.BaseRespone;
import com.sylavio.model.entity.loginentity.UserInfo;
import com.sylavio.model.result.CommentListResult;
import com.sylavio.model.result.CommentReplyLikeResult;
import com.sylavio.model.result.CommentSubmitResult;
import com.sylavio.netapi.response.ApiResponse;
import com.sylavio.util.AnalyticsUtil;
import com.sylavio.util.DateUtil;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.StringUtil;
import com.sylavio.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Serves as refresh and load-more listener for the list, as ApiCallback2 for comment submits and
 * as ApiCallback3 for comment pages, so results of different requests arrive in different
 * onApiSuccess overloads.
 */
public class ArticleCommentFragment extends BaseFragment implements PullToRefreshBase.OnRefreshListener,
		PullToRefreshBase.OnLoadMoreListener, ApiCallback2, ApiCallback3<CommentListResult> {

	/**
	 * When true, the comment box takes focus as soon as the views are set up in onActivityCreated.
	 */
	private boolean focusOnStart;

	private Activity activity;
	private LayoutInflater inflater;

	private PullToRefreshExpandableListView refreshListView;
	private PullToRefreshExpandableListView.MyExpandableListView listView;

	private CommentListAdapter adapter;
	private EditText commentEdit;
	private LinearLayout tipsLayout;

	private InputMethodManager inputMethodManager;

	/**
	 * Total comment count taken from the page data of the last list response.
	 */
	private int commentCount;
	/**
	 * Page number sent by the next loadComments call. It is 1 on start and after a refresh, which
	 * makes the next response replace the list instead of appending to it.
	 */
	private int nextPage = 1;
	/**
	 * Set from the last response by comparing page count with page index; onLoadMore issues a
	 * request only while this is true.
	 */
	private boolean hasMore = false;
	/**
	 * Cap on the replies shown under each comment; the reply at position maxVisibleReplies - 1
	 * also shows the link to the full reply list.
	 */
	private int maxVisibleReplies = 5;

	private int pendingIndex = 0;

	private long boardOwnerId;
	private String boardOwnerNick;

	/**
	 * Subject type sent with page loads and submits; the two-argument constructor sets it to the
	 * user type, otherwise it stays 0.
	 */
	private int sourceType;

	/**
	 * Comment being replied to, or -1 for a new top-level comment. The reply menus set it, and the
	 * send handler sends it and then resets it to -1.
	 */
	private long replyToCommentId = -1;

	/**
	 * Groups of the adapter in display order; a submitted comment is inserted at index 0 and a
	 * deleted one removed.
	 */
	private List<CommentResource> comments = new ArrayList<CommentResource>();

	/**
	 * Replies keyed by comment id, filled from each page. Entries are replaced per id when a page
	 * repeats a comment and are not removed on refresh or delete.
	 */
	private Map<Long, List<CommentReplyItem>> repliesByComment = new HashMap<Long, List<CommentReplyItem>>();

	/**
	 * Report switch, true until the function status response sets it; when false the report items
	 * show a toast instead of opening the report screen.
	 */
	private boolean canReport = true;

	/**
	 * When non-empty, the send handler rewrites the box to the reply prefix plus this name and
	 * raises the minimum length by the name's length.
	 */
	private String replyToName;
	private boolean hasPendingReply;

	@Override
	public void onApiSuccess(Object o) {
		// The fragment is passed as an ApiCallback2 only to the comment submit, so this object is
		// always a CommentSubmitResult. Comment list pages arrive through onApiSuccess(ApiResponse) instead.
		addSubmittedComment((CommentSubmitResult) o);
	}

	/**
	 * Fields keep their defaults here, so boardOwnerId is 0, boardOwnerNick null and sourceType 0.
	 */
	public ArticleCommentFragment() {

	}

	/**
	 * Binds the fragment to one board owner. The id is the object id in page loads, submits and
	 * comment likes, and one of the two ids that may delete a comment.
	 */
	public ArticleCommentFragment(long boardOwnerId, String boardOwnerNick) {
		this.boardOwnerId = boardOwnerId;
		this.boardOwnerNick = boardOwnerNick;
		this.sourceType = Constant.TYPE_SUBJECTTYPE_USER;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so the root's layout params from the XML are not applied
		// against the container.
		View v = inflater.inflate(R.layout.detail_fragment_comment_artical, null);

		// Kept for inflating group rows in CommentListAdapter.getGroupView.
		this.inflater = inflater;

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Cached for the many callbacks below, which use it as context for toasts, intents and
		// services.
		activity = getActivity();

		inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

		((TextView)getView().findViewById(R.id.msg_send)).setOnClickListener(sendClickListener);

		((TextView) getView().findViewById(R.id.connect_desc)).setText(getText(R.string.usermessage_empty));

		// Empty-state view; the adapter's notifyDataSetChanged shows it while comments is empty.
		tipsLayout = (LinearLayout) getView().findViewById(R.id.tips);

		commentEdit = (EditText) getView().findViewById(R.id.comment_edittext);
        commentEdit.setHint(getResources().getString(R.string.comment_message_to_ta));
		// The watcher warns at the length limit, and the focus listener moves the hint into the
		// view tag while the box is focused.
		commentEdit.addTextChangedListener(commentTextWatcher);
		commentEdit.setOnFocusChangeListener(focusChangeListener);

		if (focusOnStart) {
			commentEdit.requestFocus();
		}

		refreshListView = (PullToRefreshExpandableListView) getView().findViewById(R.id.listview);
		listView = refreshListView.getrefreshableView();

		// The adapter has no list of its own; it reads comments and repliesByComment on every
		// layout pass.
		adapter = new CommentListAdapter();
		listView.setAdapter(adapter);
		listView.setGroupIndicator(null);
		listView.setDivider(null);
		refreshListView.setVisibility(View.VISIBLE);

		// Touching the list hides the keyboard and the emoticon panel, but only when a focused
		// view with a window token exists. It returns false so the list still scrolls and handles
		// the touch.
		refreshListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// 隐藏输入法
				if (getActivity().getCurrentFocus() != null
						&& getActivity().getCurrentFocus().getWindowToken() != null) {
					inputMethodManager.hideSoftInputFromWindow(getActivity()
							.getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);

					// 隐藏表情
					emoticonPager.setVisibility(View.GONE);
					emoticonButton.setSelected(false);
					((ImageView) emoticonButton).setImageResource(R.drawable.emoticon_btn_icon);
				}
				return false;
			}
		});

		// Pull-down refresh and load-more both come back to this fragment, which requests pages
		// with itself as callback.
		refreshListView.setOnRefreshListener(this);
		listView.setOnLoadMoreListener(this);


		// First page request; nextPage is 1 here, so the response clears comments before adding
		// the page.
		ApiHolder.getFriendApi()
				.loadComments(boardOwnerId, sourceType, nextPage, this);

		final MyApplication application = MyApplication.getInstance();

		// Reads the comment functions allowed for the logged-in user, using the application's
		// cookies, token and user id.
		ApiHolder.getFriendApi().getCommentFunctionStatus(application.getCookies(), application.getToken(),
				application.getLoginUserId(), new ApiCallback2() {
			@Override
			public void onApiSuccess(Object o) {
				handleFunctionStatus((ApiResponse) o);
			}

			@Override
			public boolean isCanceled() {
				// Reports the request as canceled once the fragment is no longer added to its
				// activity.
				return !isAdded();
			}

			public void handleFunctionStatus(ApiResponse response) {
				if (isAdded() && response.isSuccess()) {
					CommentFunctionStatus status = (CommentFunctionStatus) response.getResult();
					// Only the string "1" enables reporting; any other value, including null,
					// turns it off.
					canReport = "1".equals(status.canInform);
				}
			}

			@Override
			public void onApiFailure(int code, String message) {
			}
		});



		// 隐藏表情
		commentEdit.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// A shrinking list height means something took screen space, such as the
						// keyboard, so the emoticon panel is hidden. Example: height 1200 then 700
						// hides the panel; 700 then 1200 leaves it. lastListHeight starts at 0, so
						// the first layout never hides it.
						int listHeight = refreshListView.getHeight();
						if (listHeight < lastListHeight) {
							emoticonPager.setVisibility(View.GONE);
							emoticonButton.setSelected(false);
						}
						lastListHeight = listHeight;
					}
				});

		// 表情
		emoticonButton = getView().findViewById(R.id.btn_emoticon);
		// The button's selected state means the emoticon panel is showing. Each click flips
		// between panel and keyboard, and the 100 ms delay puts the second step after the hide
		// request of the first.
		emoticonButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				AnalyticsUtil.logEvent(activity,"emoticon_btn_click",null);
				commentEdit.requestFocus();
				if (view.isSelected()) {
					// 切换为显示输入法
					emoticonPager.setVisibility(View.GONE);
					view.setSelected(false);
					((ImageView) view).setImageResource(R.drawable.emoticon_btn_icon);
					// 调起键盘
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							showSoftInput(commentEdit);
						}
					},100);

				} else {
					// 切换为显示表情
					hideSoftInput();
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							((ImageView) view).setImageResource(R.drawable.input_icon);
							emoticonPager.setVisibility(View.VISIBLE);
							view.setSelected(true);
						}
					}, 100);
				}
			}
		});

		emoticonPager = (ViewPager) getView().findViewById(R.id.emoticon_pager);
		// Emoticon pages live in child fragments; the listener below writes chosen emoticons into
		// and deletes them from commentEdit.
		emoticonPagerAdapter = new EmoticonPagerAdapter(getChildFragmentManager(),
				new EmoticonLayout.OnEmoticonListener() {
					@Override
					public void onEmoticonClick(EmoticonGroup emoticonGroup, EmoticonItem itemEntity) {
						try {
							if (isAdded() && itemEntity != null
									&& itemEntity.code != null) {
								EditText editText = commentEdit;
								// Emoticons from the VIP group are refused once the box already
								// holds MAX_VIP_EMOTICON_PER_COMMENT of them. Example: with one
								// present, the count 1 is >= 1, so a second one only shows the
								// toast.
								if(emoticonGroup.name.equals("VIP表情")
										&& EmoticonManager.getInstance().
										countVipEmoticons(editText.getText())
										>= MAX_VIP_EMOTICON_PER_COMMENT){
									ToastUtil.showSingleToast(activity.getApplicationContext(),
											String.format("最多支持%d个会员表情",MAX_VIP_EMOTICON_PER_COMMENT));
								}else {
									// The emoticon is written as the token "[group_code]" and
									// turned into a fixed-size image span before insertion at the
									// cursor.
									int index = editText.getSelectionStart();
									SpannableString span = EmoticonManager.getInstance().toSpannableFixedSize(activity,
											String.format("[%s_%s]", emoticonGroup.name, itemEntity.code),
											MyApplication.getInstance().isVip());
									if (span != null && span.length() > 0) {
										// Replacing the empty range index..index inserts the span
										// without removing any text.
										editText.getText().replace(index, index, span, 0, span.length());
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public boolean onDeleteClick(boolean delete) {
						try {
							if (isAdded() && delete) {
								EditText editText = commentEdit;
								int currentIndex = editText.getSelectionStart();
								String content = editText.getText().toString();
								String currentContent = content;
								// Cutting the text at the cursor keeps the "[" search from
								// matching a token after the cursor.
								if (currentIndex < content.length()) {
									currentContent = currentContent.substring(0, currentIndex);
								}
								boolean tokenDeleted = false;
								if (currentIndex > 0
										&& "]".equals(content.substring(currentIndex - 1, currentIndex))) {
									int startIndex = currentContent.lastIndexOf("[");
									if (startIndex >= 0 && startIndex < currentIndex) {
										tokenDeleted = true;
										editText.getText().delete(startIndex, currentIndex);
									}
								}
								if (!tokenDeleted && currentIndex > 0) {
									editText.getText().delete(currentIndex - 1, currentIndex);
								}
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						return false;
					}
				});
		emoticonPager.setAdapter(emoticonPagerAdapter);
	}

	/**
	 * Asks the input method for the given box, which must already be focusable and attached; a
	 * null box is ignored.
	 */
	public void showSoftInput(EditText editText) {
		if(editText != null){
			InputMethodManager mImm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			mImm.showSoftInput(editText, 0);
		}
	}

	/**
	 * Hides the keyboard only if the activity has a focused view with a window token.
	 */
	private void hideSoftInput() {
		if (getActivity().getCurrentFocus() != null
				&& getActivity().getCurrentFocus().getWindowToken() != null) {
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getActivity()
							.getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Opens the login flow with the comment login tip.
	 */
	private void showLoginTips() {
		CommonUtils.gotoLogin(activity,
				getResources().getString(R.string.comment_need_login_tips), "评论");
	}


	/**
	 * Three cases: without network the indicator stops and a toast shows; with no more pages the
	 * indicator just stops; otherwise the page in nextPage is requested.
	 */
	@Override
	public void onLoadMore() {
		if (NetToolUtil.isNetworkAvailable(activity)) {
			if (!hasMore)
				listView.onLoadMoreComplete();
			else {
				ApiHolder.getFriendApi()
						.loadComments(boardOwnerId, sourceType, nextPage, this);
			}
		} else {
			listView.onLoadMoreComplete();
			ToastUtil.showSingleToast(activity,
					getResources().getString(R.string.connect_net));
		}
	}

	@Override
	public void onApiFailure(int errorCode, String errorMessage) {
		if (isAdded()) {

			// Either a refresh or a load-more may be in flight, so both indicators are completed.
			// Failures of the comment submit also land here and show the server message.
			hideLoading();
			refreshListView.onRefreshComplete();
			listView.onLoadMoreComplete();

			ToastUtil.showToast(activity.getApplicationContext(),  errorMessage);
		}
	}

	/**
	 * Merges one page of comments. Both indicators are completed first because either a refresh or
	 * a load-more may have issued the request.
	 */
	@Override
	public void onApiSuccess(ApiResponse<CommentListResult> apiResponse) {
		if (isAdded()) {
			try {
				refreshListView.onRefreshComplete();
				listView.onLoadMoreComplete();

				if (apiResponse != null) {
					// nextPage still holds the page just requested, so a refresh or the first load
					// clears the list. Example: refresh sets 1 and clears; the server returns next
					// 2; load-more then requests 2 and appends.
					if (nextPage == 1) {
						comments.clear();
					}
					CommentListResult result = apiResponse.getResult();
					// Page data is read right after the result, so a response without it ends in
					// the catch below after the list may already be cleared.
					commentCount = apiResponse.getPage().getCount();

					nextPage = apiResponse.getPage().getNext();
					if (null != result.getCommonCommentList()) {
						comments.addAll(result.getCommonCommentList());
						// Replies are stored per comment id, so the adapter can look them up by
						// the group's comment; a repeated id overwrites the earlier list.
						for (CommentResource comment : result.getCommonCommentList())
							repliesByComment.put(comment.getCommentId(), comment.getReplyList());
					}
					// 分页
					if (apiResponse.getPage().getPageCount() > apiResponse.getPage().getPageIndex()) {
						// More pages remain while the page count exceeds the current index: with 3
						// pages, index 1 or 2 leaves hasMore true and index 3 makes it false.
						hasMore = true;
					} else {
						hasMore = false;
					}
					adapter.notifyDataSetChanged();

				}
			} catch (Exception ex) {
				// Exceptions while merging are printed, and whatever was merged before the
				// exception stays in the list.
				ex.printStackTrace();
			}
		}
	}

	// 评论点赞
	private void likeComment(final CommentResource entity, String objectId, String cmtId) {
		// Likes a top-level comment using the application's cookies, token and login user id.
		// objectId is the board owner id and cmtId the comment id, both as strings.
		Map<String, String> header = ((MyApplication) activity
				.getApplicationContext()).getCookies();
		String token = ((MyApplication) activity.getApplicationContext())
				.getToken();
		long userId = ((MyApplication) activity.getApplicationContext()).getLoginUserId();

		ApiHolder.getFriendApi().likeComment(header, token, userId, objectId, cmtId, new ApiCallback2() {
			@Override
			public void onApiSuccess(Object o) {
				onLikeSuccess((JSONObject) o);
			}

			@Override
			public boolean isCanceled() {
				return !isAdded();
			}

			@Override
			public void onApiFailure(int errorCode, String errorMessage) {
				if (isAdded()) {
					ToastUtil
							.showSingleToast(activity, errorMessage);
				}
			}

			public void onLikeSuccess(JSONObject jsonObject) {
				if (isAdded()) {
					if (entity != null) {
						// On success the row is updated locally, count plus one and marked as
						// liked, so the group row shows the pressed icon without reloading the
						// page.
						entity.setLightCounts(entity.getLightCounts().intValue() + 1);
						entity.setCurrentLike(true);
						adapter.notifyDataSetChanged();
					}
					ToastUtil.showSingleToast(activity, getResources().getString(R.string.comment_has_like));
				}
			}
		});

	}

	// 评论回复点赞
	private void likeReply(String commentId, String replyId) {
		// Likes one reply; both ids are sent as strings built from the reply item.
		Map<String, String> header = ((MyApplication) activity
				.getApplicationContext()).getCookies();
		String token = ((MyApplication) activity.getApplicationContext())
				.getToken();
		long userId = ((MyApplication) activity.getApplicationContext()).getLoginUserId();

		ApiHolder.getFriendApi().likeReply(header, token, userId, commentId, replyId, new ApiCallback2() {
			@Override
			public void onApiSuccess(Object o) {
				onReplyLikeSuccess((CommentReplyLikeResult) o);
			}

			@Override
			public boolean isCanceled() {
				return !isAdded();
			}

			@Override
			public void onApiFailure(int errorCode, String errorMessage) {
				if (isAdded()) {
					ToastUtil
							.showSingleToast(activity, errorMessage);
				}
			}

			public void onReplyLikeSuccess(CommentReplyLikeResult updated) {
				if (isAdded()) {
					if (updated != null && updated.getReplyLight() != null) {
						// The reply list is found through the comment id returned by the server,
						// and the reply is matched on its id; a missing list only refreshes the
						// view.
						List<CommentReplyItem> replies = repliesByComment
								.get(updated.getReplyLight().getCommentId().longValue());
						if (replies != null) {
							for (CommentReplyItem item : replies) {
								if (item.getReplyId() == (updated.getReplyLight().getReplyId().intValue())) {
									item.setLightCounts(item.getLightCounts().intValue() + 1);
								}
							}
						}
						adapter.notifyDataSetChanged();
					}
					ToastUtil.showSingleToast(activity, getResources().getString(R.string.comment_has_like));
				}
			}
		});
	}

	/**
	 * Deletes a comment on the server. The local row is removed only when the response code is
	 * 200; otherwise a non-empty server message is shown.
	 */
	private void deleteComment(final CommentResource entity) {
		Map<String, String> header = ((MyApplication) activity
				.getApplicationContext()).getCookies();
		String token = ((MyApplication) activity.getApplicationContext())
				.getToken();
		long userId = ((MyApplication) activity.getApplicationContext()).getLoginUserId();

		ApiHolder.getFriendApi().deleteComment(header, token, userId, entity.getCommentId(),
				new ApiCallback2() {
					@Override
					public void onApiSuccess(Object o) {
						handleDeleteResult((BaseRespone) o);
					}

					@Override
					public boolean isCanceled() {
						return !isAdded();
					}

					@Override
					public void onApiFailure(int errorCode, String errorMessage) {
						if (isAdded()) {
							ToastUtil
									.showSingleToast(activity , errorMessage);
						}
					}

					public void handleDeleteResult(BaseRespone value) {
						if (isAdded()) {
							if (value.getCode() == 200) {
								// List.remove(Object) uses equals, so the row is removed only if
								// the entity still matches an item in comments.
								comments.remove(entity);
								adapter.notifyDataSetChanged();
							} else {
								String msg = value.getMsg();
								if (!StringUtil.isEmpty(msg)) {
									ToastUtil.showSingleToast(
											activity, msg);
								}
							}
						}

					}
				});
	}

	/**
	 * Lets the API layer know the fragment is detached, for page loads and submits that use this
	 * fragment as callback.
	 */
	@Override
	public boolean isCanceled() {
		return !isAdded();
	}

	/**
	 * Puts the new comment at the top without a reload; commentCount and repliesByComment are left
	 * as they are.
	 */
	public void addSubmittedComment(CommentSubmitResult result) {
		if (isAdded()) {

			UserMessageActivity.needRefresh = false;
			comments.add(0, result.getComment());
			adapter.notifyDataSetChanged();

			ToastUtil.showSingleToast(activity, getResources().getString(R.string.comment_message_success));
		}
	}

	/**
	 * Groups are the entries of comments and children are their replies, capped at
	 * maxVisibleReplies. Ids are positions, which is why hasStableIds returns false.
	 */
	class CommentListAdapter extends BaseExpandableListAdapter {

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return getReply(groupPosition, childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
        public View getChildView(final int groupPosition,
				final int childPosition, boolean isLastChild, View convertView,
				final ViewGroup viewGroup) {

			// Views are reused through a holder stored in the row's tag, so every field set below
			// must be set for each reply or it keeps the old row's value.
			CommentReplyHolder holder = null;

			if (convertView == null) {
				holder = new CommentReplyHolder();
				convertView = LayoutInflater.from(activity).inflate(
						R.layout.comment_reply_item, null);
				holder.contentView = (CommentReplyTextView) convertView
                        .findViewById(R.id.content);
				holder.avatarView = (ImageView) convertView.findViewById(R.id.head);
				holder.nameView= (TextView) convertView
                        .findViewById(R.id.name);
				holder.floorView = (TextView) convertView.findViewById(R.id.floor_num);
				holder.timeView = (TextView) convertView.findViewById(R.id.time);
				holder.likeView = (TextView) convertView.findViewById(R.id.like);
				holder.replyLineView = (TextView) convertView.findViewById(R.id.replay_line);
				holder.replyBottomView = (TextView) convertView.findViewById(R.id.replay_bottom_line);
				holder.allReplyView = (TextView) convertView.findViewById(R.id.all_reply);
				holder.wrapperView = convertView.findViewById(R.id.warper);
				holder.authIconView = (ImageView) convertView.findViewById(R.id.auth_type_image);

				convertView.setTag(holder);
			} else {
				holder = (CommentReplyHolder) convertView.getTag();
			}

			final CommentReplyItem reply = getReply(groupPosition, childPosition);
			if (reply != null) {
				if(reply.getUserSimple() != null){
					holder.nameView.setText(reply.getUserSimple().getNickName());

					holder.contentView.setNicknameColor(getResources().getColor(R.color.comment_reply_nickname_textcolor));
					// A reply aimed at a user is built with that user's nickname as a clickable
					// part; a plain reply just gets its text.
					final UserInfo beUser = reply.getBeUser();
					if(beUser != null){
						holder.contentView.setReplyText(
								0L, null, beUser.getUserId(), beUser.getNickName(), reply.getReplyContent());
					}else{
						holder.contentView.setText(reply.getReplyContent());
					}

					// Emoticon tokens in the text just set are turned into images; VIP images are
					// allowed when the author's permItemCodeStr is non-empty.
					SpannableString content = EmoticonManager.getInstance().toSpannable(activity,
							holder.contentView.getText(),
							(reply.getUserSimple()!=null
									&& !TextUtils.isEmpty(reply.getUserSimple().permItemCodeStr)));
					if (content != null && content.length() > 0) {
						holder.contentView.setText(content);
					}

					if(reply.getFloorCount() != null){
						// Floor number followed by a superscript "#", so floor 3 shows as 3 with a
						// raised #.
						holder.floorView.setText(Html.fromHtml(reply.getFloorCount()+"<sup>#</sup>"));
					}

					String profile = reply.getUserSimple().getAvatarUrl();

					// The avatar is loaded only for a real URL; null, the literal "null" and blank
					// strings are skipped.
					if (profile != null && !profile.equals("null")
                            && !profile.trim().equals("")) {
						ImageLoader.loadProfile(activity, profile, holder.avatarView);
					}


					if (reply.getUserSimple().isAuthed()){
						if (!StringUtil.isEmpty(reply.getUserSimple().authTypeImgUrl)) {
							ImageLoader.loadImage(activity, reply.getUserSimple().authTypeImgUrl, holder.authIconView);
						}
						holder.authIconView.setVisibility(View.VISIBLE);
					}else {
						holder.authIconView.setVisibility(View.GONE);
					}

					holder.avatarView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {

							Intent intent = new Intent(activity, UserHomePageActivity.class);
							intent.putExtra("userId", reply.getUserSimple().getUserId());
							startActivity(intent);

						}
					});
				}
				holder.timeView.setText(DateUtil.formatRelative(reply.getCreateTime()));
				holder.likeView.setText((reply.getLightCounts()) + getResources().getString(R.string.comment_like));
			}


			// With the cap of 5, the child at position 4 shows the "all replies" link and the
			// bottom line, which also happens when a comment has exactly five replies. Other
			// children show the bottom line only when last, e.g. position 2 of 3, and the
			// separator line otherwise.
			if (childPosition == maxVisibleReplies - 1) {

				holder.allReplyView.setVisibility(View.VISIBLE);
				holder.replyLineView.setVisibility(View.GONE);
				holder.replyBottomView.setVisibility(View.VISIBLE);

			} else {

				holder.allReplyView.setVisibility(View.GONE);

				if (childPosition == getChildrenCount(groupPosition) - 1) {

					holder.replyBottomView.setVisibility(View.VISIBLE);
					holder.replyLineView.setVisibility(View.GONE);
				} else {
					holder.replyLineView.setVisibility(View.VISIBLE);
					holder.replyBottomView.setVisibility(View.GONE);
				}
			}

			// Opens the full reply list for this reply's comment, passing the comment id under
			// "commmendId" and -2 as beReplyId.
			holder.allReplyView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					CommentResource entity = getComment(groupPosition);
					Intent intent = new Intent(activity,
							CommentAllReplyActivity.class);
					intent.putExtra("commmendId", entity.getCommentId());
					intent.putExtra("beReplyId", -2L);
					startActivity(intent);
				}
			});

			// Tapping a reply opens a popup menu with reply, copy and report. The popup is
			// focusable and closes on outside touches, which the background drawable supports.
			holder.wrapperView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						View contentView = LayoutInflater.from(activity)
                                .inflate(R.layout.comment_pop, null);
						final PopupWindow popupWindow = new PopupWindow(
								contentView, LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT, true);
						popupWindow.setOutsideTouchable(true);
						popupWindow.setBackgroundDrawable(new BitmapDrawable());

						((TextView) contentView.findViewById(R.id.reply))
                                .setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {

										// Replying from a reply targets the parent comment, and
										// the self-check compares the login user with the
										// comment's author, not the reply's.
										CommentReplyItem reply = getReply(groupPosition, childPosition);
										CommentResource entity = getComment(groupPosition);
										if (((MyApplication) activity
												.getApplicationContext()).getLoginUserId() != entity.getUserSimple().getUserId()) {

											replyToCommentId = entity.getCommentId();

											commentEdit.requestFocus();
	    				 					commentEdit.setHint(getResources().getString(R.string.comment_reply) + entity.getUserSimple().getNickName() + ": ");
											inputMethodManager.toggleSoftInput(0,
													InputMethodManager.HIDE_NOT_ALWAYS);
											popupWindow.dismiss();
										} else {

											ToastUtil.showSingleToast(activity, 
													activity.getResources().getString(R.string.reply_cannt_self));
										}
									}
								});

						((TextView)contentView.findViewById(R.id.copy))
                                .setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View view) {
											ClipboardManager cmb = (ClipboardManager) activity
													.getSystemService(Context.CLIPBOARD_SERVICE);
											// Copies the raw reply content, not the emoticon spans
											// shown in the row.
											ClipData myClip = ClipData.newPlainText("mctools",
													reply.getReplyContent());
											cmb.setPrimaryClip(myClip);

											Toast.makeText(activity,
													getResources().getString(R.string.comment_copy_success),
													Toast.LENGTH_SHORT).show();
											popupWindow.dismiss();
										}
									});

						((TextView)contentView.findViewById(R.id.report))
                                .setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {

										// Reports pass the reply's comment id and its own reply
										// id; when reporting is off only a toast shows.
										if(canReport) {
											Intent intent = new Intent(
                                                    activity, UserReportActivity.class);
											// 被评论者ID
											intent.putExtra("commmendId",
													reply.getCommentId());
											intent.putExtra("beReplyId", reply.getReplyId());
											startActivity(intent);
										}else {
											ToastUtil.showToast(activity.getApplicationContext(), "非常抱歉，举报功能已关闭");
										}

										popupWindow.dismiss();
									}
								});


						// The popup is drawn 40 px above the row when that stays on screen.
						// Example: y = 100 gives 60, y = 30 stays 30.
						int[] location = new int[2];
						v.getLocationInWindow(location);
						int popupY = location[1];

						if (popupY - 40 >= 0) {
							popupY -= 40;
						}

						popupWindow.showAtLocation(v, Gravity.LEFT | Gravity.TOP,
								location[0], popupY);
					}
				});


			// Likes a reply only with network and a logged-in user; the scale animation runs in
			// every case.
			holder.likeView.setOnClickListener(new View.OnClickListener() {

                //点赞
				@Override
				public void onClick(View v) {

					if (NetToolUtil.isNetworkAvailable(activity)) {
						if (((MyApplication) activity
                                .getApplicationContext()).isLoggedIn()) {
							//点赞了
							likeReply(String.valueOf(reply.getCommentId()), String.valueOf(reply.getReplyId()));
						} else {
							showLoginTips();
						}
					} else {
						ToastUtil.showSingleToast(activity,
								getResources().getString(R.string.comment_check_network));
					}
					v.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.scale_out));
				}
			});

			holder.nameView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent intent = new Intent(activity, UserHomePageActivity.class);
					intent.putExtra("userId", reply.getUserSimple().getUserId());
					startActivity(intent);

				}
			});

			// Nicknames inside the reply text open that user's home page by the id the view
			// reports.
			holder.contentView.setOnNicknameClickListener(
					new CommentReplyTextView.OnNicknameClickListener() {
				@Override
				public void onNicknameClick(long id, String nickname) {
					Intent intent = new Intent(activity, UserHomePageActivity.class);
					intent.putExtra("userId", id);
					startActivity(intent);
				}
			});

			return convertView;
		}

		/**
		 * Returns the reply count capped at maxVisibleReplies. Example: 8 replies give 5, 3 give
		 * 3, and a comment with no entry or no id gives 0.
		 */
		@Override
		public int getChildrenCount(int groupPosition) {
			CommentResource entity = getComment(groupPosition);
			if (entity != null && entity.getCommentId() != null) {
				if (repliesByComment.get(entity.getCommentId()) != null) {
					if (repliesByComment.get(entity.getCommentId()).size() > maxVisibleReplies) {
						return maxVisibleReplies;
					} else {
						return repliesByComment.get(entity.getCommentId()).size();
					}
				}
			}
			return 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return getComment(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return comments.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded,
			View convertView, ViewGroup viewGroup) {

			CommentHolder holder = null;

			if (convertView == null) {
				holder = new CommentHolder();
				// Group rows use the inflater saved in onCreateView, also without a parent.
				convertView = inflater.inflate(R.layout.user_message_list_item, null);
				holder.avatarView = (ImageView) convertView.findViewById(R.id.head);
				holder.nameView= (TextView) convertView
                        .findViewById(R.id.name);
				holder.contentView = (CommentReplyTextView) convertView
                        .findViewById(R.id.content);
				holder.rewardStampView = convertView.findViewById(R.id.reward_stamp);
				holder.likeView = (TextView) convertView.findViewById(R.id.like);
				holder.replyView = (TextView) convertView.findViewById(R.id.reply);
				holder.timeView = (TextView) convertView.findViewById(R.id.time);
				holder.spreadActionView = convertView.findViewById(R.id.sprend_action);
				holder.arrowView = (ImageView) convertView.findViewById(R.id.arrow);
				holder.authIconView = (ImageView) convertView.findViewById(R.id.auth_type_image);
				holder.beLayout = convertView.findViewById(R.id.be_layout);
				holder.beUserView = (TextView)convertView.findViewById(R.id.be_user);
				holder.beContentView = (TextView)convertView.findViewById(R.id.be_content);
				holder.floorNumView = (TextView)convertView.findViewById(R.id.floor_num);
				convertView.setTag(holder);
			} else {
				holder = (CommentHolder) convertView.getTag();
			}

			final CommentResource entity = getComment(groupPosition);
			if(entity != null){
				if(entity.getUserSimple() != null){
					String profile = entity.getUserSimple().getAvatarUrl();

					// Unlike reply rows, a missing avatar falls back to the default image, so
					// recycled rows do not keep another user's picture.
					if (profile != null && !profile.equals("null")
                            && !profile.trim().equals("")) {
						ImageLoader.loadProfile(activity, profile, holder.avatarView);
					} else {
						holder.avatarView.setImageResource(R.drawable.user_profile_default);
					}

					UserBadgeHelper.applyUserName(activity, holder.nameView, entity.getUserSimple(),
							entity.getUserSimple()!=null
									&& !TextUtils.isEmpty(entity.getUserSimple().permItemCodeStr),
							false, true, true, null);

					if (entity.getUserSimple().isAuthed()){
						if (!StringUtil.isEmpty(entity.getUserSimple().authTypeImgUrl)){
							ImageLoader.loadImage(activity,
							        entity.getUserSimple().authTypeImgUrl, holder.authIconView);
						}
						holder.authIconView.setVisibility(View.VISIBLE);
					}else {
						holder.authIconView.setVisibility(View.GONE);
					}

				}

				// A quoted comment is shown only when both the quoted comment id and its author id
				// are non-zero; it lists the author, date and emoticon-rendered content.
				if(entity.beCmtId != 0 && entity.beUserId != 0){
					holder.beLayout.setVisibility(View.VISIBLE);
					holder.beUserView.setText(entity.beUser.nickName + "发表于" +
							DateUtil.formatIsoDateTime(entity.beComment.createTime));
					// Cleared first because the span is appended, and a recycled row would
					// otherwise keep the previous text.
					holder.beContentView.setText("");
					SpannableString str = EmoticonManager.getInstance().
						toSpannableFixedSize(activity, entity.beComment.content,
									entity.beUser!=null
											&& !TextUtils.isEmpty(entity.beUser.permItemCodeStr));
					if(str != null && str.length() > 0){
						holder.beContentView.append(str);
					}
				}else{
					holder.beLayout.setVisibility(View.GONE);
				}

				// Floor shown with the "楼" suffix, and cleared when missing so recycled rows don't
				// show an old floor.
				if(entity.getFloorCount() != null){
					holder.floorNumView.setText(entity.getFloorCount() + "楼");
				}else{
					holder.floorNumView.setText("");
				}

				// Escaped angle brackets are restored before emoticon conversion. Example: "a
				// &lt;b&gt;" becomes "a <b>".
				String content = entity.getContent();
				holder.contentView.setText("");//评论内容
                holder.contentView.append(content.replaceAll("&lt;", "<").replaceAll("&gt;",">"));
				SpannableString viewSpan = EmoticonManager.getInstance()
                        .toSpannable(activity, holder.contentView.getText(),
								entity.getUserSimple()!=null
										&& !TextUtils.isEmpty(entity.getUserSimple().permItemCodeStr));
				if(viewSpan != null && viewSpan.length() > 0){
					holder.contentView.setText(viewSpan);
				}
				holder.likeView.setText(entity.getLightCounts() + getResources().getString(R.string.comment_like));

				String time = DateUtil.formatRelative(entity.getCreateTime());
				holder.timeView.setText(time);

				// Liked rows get the pressed icon in green; others get the plain icon in a fixed
				// tan color, set each time because rows are reused.
				if (entity.getCurrentLike()) {
					Drawable drawable = getResources().getDrawable(R.drawable.ic_like_press);
	                /// 这一步必须要做,否则不会显示.
	                drawable.setBounds(0, 0, drawable.getMinimumWidth(),
	                		drawable.getMinimumHeight());
	                holder.likeView.setCompoundDrawables(drawable, null, null, null);
                    holder.likeView.setTextColor(getResources().getColor(R.color.green));
				} else {
					Drawable drawable = getResources().getDrawable(R.drawable.ic_like);
	                drawable.setBounds(0, 0, drawable.getMinimumWidth(),
	                		drawable.getMinimumHeight());
	                holder.likeView.setCompoundDrawables(drawable, null, null, null);
                    holder.likeView.setTextColor(Color.parseColor("#ddc4a2"));
				}

				holder.avatarView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						Intent intent = new Intent(activity, UserHomePageActivity.class);
						intent.putExtra("userId", entity.getUserSimple().getUserId());
						startActivity(intent);

					}
				});


		        // The "more" button opens the comment menu with reply, copy and, for allowed
		        // users, delete; report is hidden here.
		        holder.spreadActionView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						View contentView = LayoutInflater.from(activity)
                                .inflate(R.layout.comment_pop, null);
						final TextView replyMenuView = ((TextView)contentView.findViewById(R.id.reply));
						final TextView reportMenuView = ((TextView)contentView.findViewById(R.id.report));
						final View reportDivView = contentView.findViewById(R.id.div_report);
						// 不显示这两项
						reportMenuView.setVisibility(View.GONE);
						reportDivView.setVisibility(View.GONE);
						final TextView deleteMenuView = ((TextView)contentView.findViewById(R.id.delete));
						final View deleteDivView = contentView.findViewById(R.id.div_delete);
						long userId = ((MyApplication) activity
                                .getApplicationContext()).getLoginUserId();

						// The delete item is shown when the current user id equals boardOwnerId or
						// the comment author's id.
						boolean showDel = (userId == boardOwnerId) || (userId == entity.getUserSimple().getUserId());
						deleteMenuView.setVisibility(showDel ? View.VISIBLE : View.GONE);
						deleteDivView.setVisibility(showDel ? View.VISIBLE : View.GONE);



						final PopupWindow popupWindow = new PopupWindow(
								contentView, LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT, true);
						popupWindow.setOutsideTouchable(true);
						popupWindow.setBackgroundDrawable(new BitmapDrawable());

						replyMenuView.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										//回复评论
										if (((MyApplication)activity.getApplicationContext()).getLoginUserId() != entity.getUserSimple().getUserId()) {

											// Stores the target for the next send and shows the
											// author's name in the hint; the keyboard is toggled
											// up.
											replyToCommentId = entity.getCommentId();

											commentEdit.requestFocus();
											commentEdit.setHint(getResources().getString(R.string.comment_reply) + entity.getUserSimple().getNickName() + ": ");
											inputMethodManager.toggleSoftInput(0,
													InputMethodManager.HIDE_NOT_ALWAYS);

											popupWindow.dismiss();
											popupWindow.dismiss();
										} else {

											ToastUtil.showSingleToast(activity,
													activity.getResources().getString(R.string.reply_cannt_self));
										}
									}
								});
						((TextView)contentView.findViewById(R.id.copy))
                                .setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View view) {
											ClipboardManager cmb = (ClipboardManager) activity
													.getSystemService(Context.CLIPBOARD_SERVICE);
											// Copies the comment with the same unescaping as the
											// displayed text.
											ClipData myClip = ClipData.newPlainText("mctools",
													entity.getContent().replaceAll("&lt;", "<")
                                                            .replaceAll("&gt;",">"));
											cmb.setPrimaryClip(myClip);

											Toast.makeText(activity,
													getResources().getString(R.string.comment_copy_success),
													Toast.LENGTH_SHORT).show();
											popupWindow.dismiss();
										}
							});
						reportMenuView.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View view) {
											if(canReport) {
												//举报
												Intent intent = new Intent(activity, UserReportActivity.class);
												// 被评论者ID
												intent.putExtra("commmendId", entity.getCommentId());
												intent.putExtra("beReplyId", -2L);
												startActivity(intent);
											}else {
												ToastUtil.showToast(activity.getApplicationContext(), "非常抱歉，举报功能已关闭");
											}
											popupWindow.dismiss();
										}
									});
						// Deletes through deleteComment, which removes the row only after the
						// server accepts.
						deleteMenuView.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										deleteComment(entity);
										popupWindow.dismiss();
									}
								});

						// The popup is drawn 20 px above the button when that stays on screen.
						// Example: y = 15 stays 15, y = 200 gives 180.
						int[] location = new int[2];
						v.getLocationInWindow(location);
						int popupY = location[1];

						if (popupY - 20 >= 0) {
							popupY -= 20;
						}

						popupWindow.showAtLocation(v, Gravity.TOP,
								location[0], popupY);
					}
				});

		        // Same reply action as the menu item, taken directly from the row's reply button.
		        holder.replyView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							//回复评论
							if (((MyApplication)activity
                                    .getApplicationContext()).getLoginUserId() != entity.getUserSimple().getUserId()) {

								replyToCommentId = entity
                                        .getCommentId();

								commentEdit.requestFocus();
								commentEdit.setHint(getResources().getString(R.string.comment_reply) + entity.getUserSimple().getNickName() + ": ");
								inputMethodManager.toggleSoftInput(0,
										InputMethodManager.HIDE_NOT_ALWAYS);

							} else {

								ToastUtil.showSingleToast(activity,
										activity.getResources().getString(R.string.reply_cannt_self));
							}
						}
					});

				// Likes the comment with the board owner id as object id, only with network and a
				// logged-in user; the animation runs in every case.
				holder.likeView.setOnClickListener(new View.OnClickListener() {

	                //点赞
					@Override
					public void onClick(View v) {

						if (NetToolUtil.isNetworkAvailable(activity)) {
							if (((MyApplication) activity
                                    .getApplicationContext()).isLoggedIn()) {
								//点赞了
								likeComment(entity, String.valueOf(boardOwnerId), String.valueOf(entity.getCommentId()));
							} else {
								showLoginTips();
							}
						} else {
							ToastUtil.showSingleToast(activity,
									getResources().getString(R.string.comment_check_network));
						}
						v.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.scale_out));
					}
				});

				holder.nameView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent intent = new Intent(activity, UserHomePageActivity.class);
						intent.putExtra("userId", entity.getUserSimple().getUserId());
						startActivity(intent);

					}
				});

			}

			convertView.setClickable(false);
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are positions, which change when a comment is inserted at the top or removed.
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Reply rows are not selectable; their clicks are handled by listeners on inner views.
			return false;
		}

		@Override
		public void onGroupCollapsed(int groupPosition) {
			super.onGroupCollapsed(groupPosition);
		}

		@Override
		public void onGroupExpanded(int groupPosition) {
			super.onGroupExpanded(groupPosition);
		}

		/**
		 * Every list change in this fragment goes through here, so the empty-state view stays in
		 * step with comments.
		 */
		@Override
		public void notifyDataSetChanged() {

			if(comments.size() == 0) {
				tipsLayout.setVisibility(View.VISIBLE);
			}else {
				tipsLayout.setVisibility(View.GONE);
			}
			super.notifyDataSetChanged();
		}

		/**
		 * Returns null for an index at or past the end, which the row builders treat as an empty
		 * row.
		 */
		public CommentResource getComment(int index) {
			if (index < comments.size()) {
				return comments.get(index);
			} else {
				return null;
			}
		}

		/**
		 * Indexes the full reply list, not the capped one; callers stay within getChildrenCount,
		 * so childIndex is below the list size.
		 */
		public CommentReplyItem getReply(int groupIndex, int childIndex) {
			CommentResource entity = getComment(groupIndex);
			if (entity != null) {
				List<CommentReplyItem> replies = repliesByComment.get(entity.getCommentId());
				if (replies == null) {
					return null;
				} else {
					return (CommentReplyItem) replies.get(childIndex);
				}
			}
			return null;
		}

		/**
		 * Holds the child row's views so getChildView can reuse them without repeated lookups.
		 */
		class CommentReplyHolder {

			ImageView avatarView;
			TextView nameView;
			TextView floorView;
			CommentReplyTextView contentView;
			TextView timeView;

			TextView replyLineView;
			TextView allReplyView;
			TextView replyBottomView;
			TextView likeView;
			View wrapperView;
			ImageView authIconView;
		}

		/**
		 * Holds the group row's views so getGroupView can reuse them without repeated lookups.
		 */
		class CommentHolder {

			ImageView avatarView;
			TextView nameView;
			CommentReplyTextView contentView;
			View rewardStampView;
			TextView likeView;
			TextView replyView;
			TextView timeView;
			View spreadActionView;
			ImageView arrowView;
			ImageView authIconView;
			View beLayout;
			TextView beUserView;
			TextView beContentView;
			TextView floorNumView;
		}
	}


	@Override
	public void onRefresh() {

		// Setting nextPage back to 1 makes onApiSuccess(ApiResponse) clear the list before adding the fresh
		// first page.
		hasMore = false;
		nextPage = 1;

		ApiHolder.getFriendApi()
        .loadComments(boardOwnerId, sourceType, nextPage, this);
	}

	/**
	 * One VIP emoticon per comment, checked both when an emoticon is inserted and when the comment
	 * is sent.
	 */
	private static final int MAX_VIP_EMOTICON_PER_COMMENT = 1; /*表情限制*/
	/**
	 * Sends the box's text as a new comment or as a reply to replyToCommentId. The result arrives
	 * in onApiSuccess(Object) or onApiFailure; the box, reply target and keyboard are reset as
	 * soon as the request is made, without waiting for it.
	 */
	View.OnClickListener sendClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int minLength = 1;
			if(!StringUtil.isEmpty(replyToName)){
				commentEdit.setText(getResources().getString(R.string.comment_reply)
						+ replyToName);
				// With a reply name the text must be longer than the prefix, e.g. the name "Ann"
				// needs at least 5 trimmed characters.
				minLength = replyToName.length() + 2;
			}
			String commentText = commentEdit.getText().toString();
			// Whitespace does not count, so "   " trims to length 0 and is refused with the
			// minimum of 1.
			if (commentText.trim().length() < minLength) {
				Toast.makeText(activity,
                        getResources().getString(R.string.comment_input_content_toast),
                        Toast.LENGTH_SHORT).show();
			} else {
				MyApplication application = (MyApplication) activity.getApplicationContext();
				if (application.isLoggedIn()) {
					int vipEmoticonsCount = EmoticonManager.getInstance().
							countVipEmoticons(commentEdit.getText());
					// Pasted or typed text can bypass the insert check, so the count is checked
					// again; more than one VIP emoticon stops the send.
					if(vipEmoticonsCount > MAX_VIP_EMOTICON_PER_COMMENT){
						ToastUtil.showSingleToast(activity.getApplicationContext(),
								String.format("最多支持%d个会员表情", MAX_VIP_EMOTICON_PER_COMMENT));
						return;
					}

					Map<String, String> header = application.getCookies();
					String token = application.getToken();
					long userId = application.getLoginUserId();
					ApiHolder.getFriendApi().submitComment(header, token, userId,
							replyToCommentId,
							String.valueOf(boardOwnerId), sourceType, commentText, ArticleCommentFragment.this);

					hasPendingReply = false;
					replyToName = null;
					commentEdit.setText("");
					commentEdit.clearFocus();
					inputMethodManager.hideSoftInputFromWindow(commentEdit
                            .getWindowToken(), 0);

					//发送后恢复为-1
					replyToCommentId = -1;
				} else {

					showLoginTips();

					// A logged-out send also drops the reply target, so the next send after login
					// starts as a top-level comment.
					replyToCommentId = -1;
				}
			}

		}
	};

	/**
	 * List height seen at the previous global layout, compared by the layout listener to detect
	 * shrinking.
	 */
	private int lastListHeight;
	private EmoticonPagerAdapter emoticonPagerAdapter;
	private ViewPager emoticonPager;
	private View emoticonButton;
	/**
	 * On focus the hint is saved in the view tag and cleared; on blur the saved hint is put back.
	 * A hint set while focused, such as a reply hint, is shown only until the next blur.
	 */
	View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View view, boolean focused) {
			EditText mEmojiEditText = (EditText) view;

			if (focused) {
				mEmojiEditText.setTag(mEmojiEditText.getHint().toString());
				mEmojiEditText.setHint("");
			} else {
				mEmojiEditText.setHint(mEmojiEditText.getTag().toString());
			}

		}

	};
	
	
	/**
	 * Watches the box for the 300-character limit.
	 */
	TextWatcher commentTextWatcher = new TextWatcher() {
		
		private CharSequence tempSequence;

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Keeps the latest text so afterTextChanged can measure it.
			tempSequence = s;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		@Override
		public void afterTextChanged(Editable s) {
			// Characters left before 300; the warning shows only when exactly 0 remain. Example:
			// 299 characters plus one typed gives 0 and a toast, while 301 gives -1 and none.
			int number = 300 - tempSequence.toString().length();

			if(number == 0){
				ToastUtil.showSingleToast(activity, activity.getResources().getString(R.string.contribute_edittext_warning));
			}
		}
	};

}
