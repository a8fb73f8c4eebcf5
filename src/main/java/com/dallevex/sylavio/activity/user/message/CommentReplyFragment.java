/*
 * Shows one comment with its paged replies and lets the user reply, like, copy and report.
 * onCreateView binds the header views and onActivityCreated wires the input box and list, then
 * sends the first reply-page request and a request for whether reporting is allowed. Each page
 * response passes through onApiSuccess(ApiResponse), which rebinds the header comment, appends
 * replies and advances pageIndex; onLoadMore asks for the next page while hasMoreReplies holds.
 * Sending a reply goes out with the current targetReplyId and returns through onApiSuccess(Object)
 * to onReplySuccess, which puts the new reply first and resets targetReplyId to 0.
 */
package com.dallevex.sylavio.activity.user.message;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;
import com.dallevex.sylavio.activity.base.BaseFragment;
import com.dallevex.sylavio.activity.common.UserReportActivity;
import com.dallevex.sylavio.activity.user.UserHomePageActivity;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.util.CommonUtils;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.app.widget.CommentReplyTextView;
import com.sylavio.app.widget.CommentReplyTextView.OnNicknameClickListener;
import com.sylavio.app.widget.LoadMoreListview;
import com.sylavio.app.widget.LoadMoreListview.OnLoadMoreListener;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.core.api.ApiCallback3;
import com.sylavio.model.entity.CommentFunctionStatus;
import com.sylavio.model.entity.CommentReplyItem;
import com.sylavio.model.entity.CommentResource;
import com.sylavio.model.entity.loginentity.UserInfo;
import com.sylavio.model.result.CommentReplyLikeResult;
import com.sylavio.model.result.CommentReplyResult;
import com.sylavio.netapi.response.ApiResponse;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.StringUtil;
import com.sylavio.util.ToastUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CommentReplyFragment extends BaseFragment implements OnLoadMoreListener, ApiCallback2, ApiCallback3<CommentReplyResult> {
	private Activity activity;
	private CommentResource comment = null;
	/**
	 * Page number of the next request. It starts at 1 and goes up by one after each response whose
	 * reply list is non-null, so onLoadMore asks for the page after the last one received.
	 */
	private int pageIndex = 1;
	/**
	 * Set from each page response and read by onLoadMore to decide whether to request another page
	 * or just close the loading footer.
	 */
	private boolean hasMoreReplies = false;
	/**
	 * Id of the reply the next send answers. It starts at -1 or the constructor value, a reply's
	 * "reply" popup action changes it, and it becomes 0 after a reply is sent. A value above 0
	 * makes page responses look that reply up for the hint, and only -2 stops page responses from
	 * focusing the input.
	 */
	private long targetReplyId = -1l;
	private LayoutInflater inflater;
	private LoadMoreListview listView;
	private List<CommentReplyItem> replies = new ArrayList<CommentReplyItem>();
	private ImageView headView;
	private TextView nameView;
	private TextView floorNumView;
	private TextView contentView;
	private EditText commentEdit;
	private TextView likeView;
	private TextView replyCountView;
	private TextView timeView;
	private View spreadActionView;
	private View dataView;
	private View bottomView;
	private View loadingView;
	private ImageView authTypeImage;
	private LinearLayout tipsLayout;
	private CommentResource likedComment;
	private CommentReplyAdapter replyAdapter;
	private InputMethodManager inputMethodManager;
	/** 举报功能开关 */
	private boolean reportEnabled = true;
	/**
	 * Comment whose replies are listed; it is passed to every page request and to replyToComment.
	 */
	private long commentId;
	private int commentType;
	
	private String pendingReplyContent;

	/**
	 * The system uses this constructor when it recreates the fragment, so commentId and
	 * targetReplyId keep their defaults (0 and -1) unless set elsewhere.
	 */
	public CommentReplyFragment (){
		
	}
	
	/**
	 * Opens the screen on commentId with targetReplyId as the reply to answer first; commentType
	 * is fixed at 3.
	 */
	public CommentReplyFragment(long commentId, long targetReplyId) {
		this.commentId = commentId;
		this.targetReplyId = targetReplyId;
		this.commentType = 3;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.comment_allreply_fragment, null);
		this.inflater = inflater;
		headView = (ImageView) rootView.findViewById(R.id.head);
		nameView = (TextView) rootView.findViewById(R.id.name);
		floorNumView = (TextView) rootView.findViewById(R.id.floor_num);
		contentView = (TextView) rootView.findViewById(R.id.content);
		likeView = (TextView) rootView.findViewById(R.id.like);
		replyCountView = (TextView) rootView.findViewById(R.id.replay);
		timeView = (TextView) rootView.findViewById(R.id.time);
		spreadActionView = rootView.findViewById(R.id.sprend_action);
		dataView = rootView.findViewById(R.id.data);
		bottomView = rootView.findViewById(R.id.c_bottom);
		loadingView = rootView.findViewById(R.id.loading);
		authTypeImage = (ImageView) rootView.findViewById(R.id.auth_type_image);
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = getActivity();
		inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		((TextView) getView().findViewById(R.id.msg_send)).setOnClickListener(sendClickListener);
		tipsLayout = (LinearLayout) getView().findViewById(R.id.tips);
		commentEdit = (EditText) getView().findViewById(R.id.comment_edittext);
		commentEdit.addTextChangedListener(textWatcher);
		listView = (LoadMoreListview) getView().findViewById(R.id.listview);
		replyAdapter = new CommentReplyAdapter();
		listView.setAdapter(replyAdapter);
		// Hides the soft keyboard whenever the list is touched. Returning false leaves the event
		// unconsumed, so scrolling and row clicks still work.
		listView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus().getWindowToken() != null) {       
					inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				return false;
			}
		});
		listView.setOnLoadMoreListener(this);
		// The first page request uses pageIndex 1; later pages come from onLoadMore after
		// the reply page handler increments the index.
		ApiHolder.getFriendApi().loadReplies(commentId, pageIndex, this);
		MyApplication app = MyApplication.getInstance();
		
		// Asks whether reporting is allowed. A failure is ignored, so reportEnabled stays at its
		// default of true.
		ApiHolder.getFriendApi().getCommentFunctionStatus(app.getCookies(), app.getToken(), app.getLoginUserId(), new ApiCallback2() {
			
			@Override
			public void onApiSuccess(Object result) {
				handleFunctionStatus((ApiResponse<CommentFunctionStatus>)result);
			}
			
			@Override
			public boolean isCanceled() {
				// Reports the call as canceled once the fragment is no longer added to its
				// activity.
				return !CommentReplyFragment.this.isAdded();
			}

			@Override
			public void onApiFailure(int errorCode, String message) {
				
			}
			
			private void handleFunctionStatus(ApiResponse<CommentFunctionStatus> result) {
				if(result.isSuccess()) {
					CommentFunctionStatus status = result.getResult();
					// Reporting stays enabled only when canInform equals "1". For example "0",
					// "true" or null all turn it off.
					reportEnabled = "1".equals(status.canInform); 
				}
			}
			
		});
	}
	
	/**
	 * Sends the typed text as a reply. Text that is empty after trimming only shows a toast, and a
	 * logged-out user is sent to login. The target is the header comment's object id ("0" when
	 * absent), commentId and the current targetReplyId. comment is set by the first page response.
	 */
	View.OnClickListener sendClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(commentEdit.getText().toString().trim().length() < 1 ) {
				Toast.makeText(activity,getResources().getString(R.string.comment_input_content_toast), Toast.LENGTH_SHORT).show();
			} else {
				if(((MyApplication) activity.getApplicationContext()).isLoggedIn()) {
					Map<String, String> headers = ((MyApplication) activity.getApplicationContext()).getCookies();
					String token = ((MyApplication) activity.getApplicationContext()).getToken();
					long userId = ((MyApplication) activity.getApplicationContext()).getLoginUserId();
					ApiHolder.getFriendApi().replyToComment(headers, token, userId, comment.getObjectId() == null ? "0" : String.valueOf(comment.getObjectId()), String.valueOf(commentId), String.valueOf(targetReplyId), commentEdit.getText().toString(), CommentReplyFragment.this);
					// The input is cleared and the keyboard hidden right after the request is
					// issued, before any answer, so the typed text is gone even if the send fails.
					pendingReplyContent = null;
					commentEdit.setText("");
					commentEdit.clearFocus();
					inputMethodManager.hideSoftInputFromWindow(commentEdit.getWindowToken(), 0);
				} else {
					showLoginTips();
				}
			}
		}
	};
	
	private void showLoginTips() {
		// Opens the login flow with a tip message and a short label for where it was triggered.
		CommonUtils.gotoLogin(activity, getResources().getString(R.string.comment_need_login_tips), "评论");
	}
	
	/**
	 * Warns when the text length is exactly 200 after a change. Typing the 200th character shows
	 * the toast, while 199 or 201 characters show nothing.
	 */
	TextWatcher textWatcher = new TextWatcher() {
		
		private CharSequence changedText;
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Holds the latest text so afterTextChanged can measure it.
			changedText = s;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int after,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if(changedText.toString().length() == 200) {
				ToastUtil.showToast(activity,activity.getResources().getString(R.string.contribute_edittext_warning));
			}
		}
	};

	@Override
	public void onLoadMore() {
		if(NetToolUtil.isNetworkAvailable(activity)) {
			if (hasMoreReplies) {
				// pageIndex was already advanced by the previous response, so this fetches the
				// next unseen page.
				ApiHolder.getFriendApi().loadReplies(commentId, pageIndex, this);
			} else {
				listView.onLoadMoreComplete();
			}
		} else {
			listView.onLoadMoreComplete();
			ToastUtil.showToast(activity, getResources().getString(R.string.connect_net));
		}
	}
	
	@Override
	public void onApiSuccess(ApiResponse<CommentReplyResult> response) {
		if(isAdded()) {
			try {
				// The footer is closed first so a later exception cannot leave it spinning.
				listView.onLoadMoreComplete();
				if (response != null) {
					// comment is replaced on every page, and the listeners below read this field
					// when they are clicked.
					comment = response.getResult().getComment();
					if (comment != null) {
						if (comment.getUserSimple() != null) {
							String profileUrl = comment.getUserSimple().getAvatarUrl();
							// A null, "null" or blank avatar URL skips loading the header avatar
							// and the authentication badge update, so both keep what they showed
							// before.
							if (null == profileUrl || profileUrl.equals("null") || profileUrl.trim().equals("")) {
							} else {
								ImageLoader.loadProfile(activity, profileUrl, headView);
								if (comment.getUserSimple().isAuthed()
										&& !StringUtil.isEmpty(comment.getUserSimple().authTypeImgUrl)) {
									ImageLoader.loadImage(activity, comment.getUserSimple().authTypeImgUrl, authTypeImage);
									authTypeImage.setVisibility(View.VISIBLE);

								} else {
									authTypeImage.setVisibility(View.GONE);
								}
							}
							nameView.setText(comment.getUserSimple().getNickName());
							if (comment.getFloorCount() != null) {
								floorNumView.setText((comment.getFloorCount()) + "楼");
							}

							// Tapping the header avatar opens the comment author's home page,
							// passing the user id as "userId".
							headView.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {

									Intent intent = new Intent(activity, UserHomePageActivity.class);
									intent.putExtra("userId", comment.getUserSimple().getUserId());
									startActivity(intent);
								}
							});
						}
						// Only the &lt; and &gt; entities are turned back into angle brackets;
						// other entities stay as they are.
						contentView.setText(comment.getContent().replaceAll("&lt;", "<").replaceAll("&gt;", ">"));
						likeView.setText(comment.getLightCounts() + getResources().getString(R.string.comment_like));
						// The creation time is turned into a string before being formatted as a
						// relative time.
						String timeAgo = StringUtil.formatTimeAgo(String.valueOf(comment.getCreateTime()));
						timeView.setText(timeAgo);
						// The liked state gets the pressed icon and green text, otherwise the
						// plain icon and a beige color. setCompoundDrawables draws nothing without
						// bounds, which is why setBounds comes first.
						if (comment.getCurrentLike()) {
							Drawable leftDrawable = getResources().getDrawable(R.drawable.ic_like_press);
							leftDrawable.setBounds(0, 0, leftDrawable.getMinimumWidth(), leftDrawable.getMinimumHeight());
							likeView.setCompoundDrawables(leftDrawable, null, null, null);
							likeView.setTextColor(getResources().getColor(R.color.green));
						} else {
							Drawable leftDrawable = getResources().getDrawable(R.drawable.ic_like);
							leftDrawable.setBounds(0, 0, leftDrawable.getMinimumWidth(), leftDrawable.getMinimumHeight());
							likeView.setCompoundDrawables(leftDrawable, null, null, null);
							likeView.setTextColor(Color.parseColor("#ddc4a2"));
						}
						// Liking needs a network and a login. The scale animation runs in every
						// case, even when only a toast or the login prompt follows.
						likeView.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (NetToolUtil.isNetworkAvailable(activity)) {
									if (((MyApplication) activity.getApplicationContext()).isLoggedIn()) {
										likeComment(String.valueOf(comment.getObjectId()), String.valueOf(comment.getCommentId()));
									} else {
										showLoginTips();
									}
								} else {
									ToastUtil.showToast(activity, getResources().getString(R.string.comment_check_network));
								}
								v.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.scale_out));
							}
						});
						// The header's action view opens a popup offering reply, copy and report
						// for the top-level comment.
						spreadActionView.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								View popView = LayoutInflater.from(activity).inflate(R.layout.comment_pop, null);
								final PopupWindow popup = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT,
										ViewGroup.LayoutParams.WRAP_CONTENT, true);
								((TextView) popView.findViewById(R.id.reply)).setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										// Only the hint changes here and targetReplyId is left
										// alone, so the send still goes to whichever target was
										// set before.
										if (comment.getUserSimple() != null) {
											commentEdit.setHint(getResources().getString(R.string.comment_reply) + comment.getUserSimple().getNickName() + ": ");
										}
										Editable etext = commentEdit.getText();
										if (etext instanceof Spannable) {
											Spannable spanText = (Spannable) etext;
											Selection.setSelection(spanText, spanText.length());
										}
										popup.dismiss();
	
										// Focus is made possible and requested before SHOW_FORCED
										// opens the keyboard on the input.
										commentEdit.setFocusable(true);
										commentEdit.setFocusableInTouchMode(true);
										commentEdit.requestFocus();
										commentEdit.requestFocusFromTouch();
										InputMethodManager imm = (InputMethodManager) commentEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
										imm.showSoftInput(commentEdit, InputMethodManager.SHOW_FORCED);
									}
								});
								((TextView) popView.findViewById(R.id.copy)).setOnClickListener(new OnClickListener() {
									
									@Override
									public void onClick(View v) {
										ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
										// Copies the text as currently shown in the header, which
										// already has the entities unescaped.
										cm.setPrimaryClip(ClipData.newPlainText("mctools", contentView.getText()));
										Toast.makeText(activity, getResources().getString(R.string.comment_copy_success), Toast.LENGTH_SHORT).show();
										popup.dismiss();
									}
								});
								((TextView) popView.findViewById(R.id.report)).setOnClickListener(new OnClickListener() {
									
									@Override
									public void onClick(View v) {
										MyApplication app = (MyApplication) activity.getApplicationContext();
										if(app.isLoggedIn()) {
											if(reportEnabled) {
												Intent intent = new Intent(activity, UserReportActivity.class);
												// The "commmendId" key carries the comment id, and a
												// beReplyId of -2 marks a report on the comment
												// itself rather than on a reply.
												intent.putExtra("commmendId", comment.getCommentId());
												intent.putExtra("beReplyId", -2l);
												startActivity(intent);
											} else {
												ToastUtil.showToast(activity.getApplicationContext(), "非常抱歉，举报功能已关闭");
											}
											// The popup closes after a report or the
											// disabled-report toast, but stays open when the login
											// prompt is shown.
											popup.dismiss();
										} else {
											showLoginTips();
										}
									}
								});
								int[] location = new int[2];
								v.getLocationInWindow(location);
								// Places the popup 20 px above the anchor's window position unless
								// that would be negative. For example y=150 gives 130, and y=12
								// stays 12.
								popup.showAtLocation(v, Gravity.TOP, location[0], (location[1] - 20) >= 0 ? (location[1] - 20) : location[1]);
								// A touch on the popup that reaches its root view closes it;
								// returning false leaves the event unconsumed.
								popView.setOnTouchListener(new OnTouchListener() {
	
									@Override
									public boolean onTouch(View v, MotionEvent event) {
										if (popup != null && popup.isShowing()) {
											popup.dismiss();
										}
										return false;
									}
								});
							}
						});
					}
					// Replies are appended in arrival order. A full page of 20 or more sets
					// hasMoreReplies, and a shorter page clears it.
					List<CommentReplyItem> replyList = response.getResult().getReplyList();
					if (replyList != null) {
						replies.addAll(replyList);
						pageIndex++;
						if (replyList.size() >= 20) {
							hasMoreReplies = true;
						} else {
							hasMoreReplies = false;
						}
						replyAdapter.notifyDataSetChanged();
					}
					((BaseActionBarActivity) activity).setActionBarTitle(getResources().getString(R.string.comment_reply_all) + "(" + (response.getPage() == null ? 0 : response.getPage().getCount()) + ")");
					replyCountView.setText(response.getPage() == null ? "0" : response.getPage().getCount().toString());
					// When page info exists it decides hasMoreReplies instead of the page size.
					// For example pageCount 3 with pageIndex 2 gives true, and 3 with 3 gives
					// false. Without page info the size-based value from above stays.
					if (response.getPage() == null ? hasMoreReplies : response.getPage().getPageCount() > response.getPage().getPageIndex()) {
						hasMoreReplies = true;
					} else {
						hasMoreReplies = false;
					}
					// For a positive target, the loop searches every reply loaded so far.
					// replyItem is cleared after each miss, so it ends null when nothing matches
					// and the hint falls back to the comment author.
					if(targetReplyId > 0l) {
						Iterator<CommentReplyItem> iterator = replies.iterator();
						CommentReplyItem replyItem = null;
						while (iterator.hasNext()) {
							replyItem = iterator.next();
							if (replyItem.getReplyId() == targetReplyId) {
								break;
							}
							replyItem = null;
						}
						if(null != replyItem) {
							targetReplyId = replyItem.getReplyId();
							if (replyItem.getUserSimple() != null) {
								commentEdit.setHint(getResources().getString(R.string.comment_reply) + replyItem.getUserSimple().getNickName() + ": ");
							}
						} else {
							if (comment.getUserSimple() != null) {
								commentEdit.setHint(getResources().getString(R.string.comment_reply) + comment.getUserSimple().getNickName() + ": ");
							}
						}
					} else {
						if (comment.getUserSimple() != null) {
							commentEdit.setHint(getResources().getString(R.string.comment_reply) + comment.getUserSimple().getNickName() + ": ");
						}
					}
					// Places the cursor at the end of any text already in the input.
					Editable etext = commentEdit.getText();
					if (etext instanceof Spannable) {
						Spannable spanText = (Spannable) etext;
						Selection.setSelection(spanText, spanText.length());
					}
					// The first successful response swaps the loading view for the content and the
					// input bar.
					loadingView.setVisibility(View.GONE);
					bottomView.setVisibility(View.VISIBLE);
					dataView.setVisibility(View.VISIBLE);
					// Unless the target is -2, every page response focuses the input and toggles
					// the keyboard.
					if(targetReplyId != -2l) {
						commentEdit.requestFocus();
						inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onApiFailure(int errorCode, String message) {
		ToastUtil.showToast(activity, message);
	}
	
	@Override
	public void onApiSuccess(Object result) {
		// Only the reply request uses this fragment as its ApiCallback2, so the result is cast to
		// CommentReplyResult.
		onReplySuccess((CommentReplyResult) result);
	}
	
	/**
	 * Backs the list directly with the replies field. Item ids are positions, so they shift when
	 * onReplySuccess inserts at index 0.
	 */
	class CommentReplyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return replies.size();
		}

		public CommentReplyItem getReplyAt(int position) {
			return replies.get(position);
		}

		@Override
		public Object getItem(int position) {
			return getReplyAt(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ReplyViewHolder holder = null;
			if (convertView == null) {
				holder = new ReplyViewHolder();
				convertView = LayoutInflater.from(activity).inflate(R.layout.comment_reply_item, null);
				holder.contentView = (CommentReplyTextView) convertView.findViewById(R.id.content);
				holder.avatar = (ImageView) convertView.findViewById(R.id.head);
				holder.nameView = (TextView) convertView.findViewById(R.id.name);
				holder.floorNumView = (TextView) convertView.findViewById(R.id.floor_num);
				holder.timeView = (TextView) convertView.findViewById(R.id.time);
				holder.container = convertView.findViewById(R.id.warper);
				holder.likeView = (TextView) convertView.findViewById(R.id.like);
				holder.authTypeImage = (ImageView) convertView.findViewById(R.id.auth_type_image);
				convertView.setTag(holder);
			} else {
				holder = (ReplyViewHolder) convertView.getTag();
			}
			final CommentReplyItem item = getReplyAt(position);
			if (item != null) {
				if (item.getUserSimple() != null) {
					holder.nameView.setText(item.getUserSimple().getNickName());
					holder.contentView.setNicknameColor(getResources().getColor(R.color.comment_reply_nickname_textcolor));
					UserInfo beUser = item.getBeUser();
					// When the reply answers another user, the text is built with that user's
					// clickable nickname, otherwise the plain reply content is shown.
					if(beUser != null) {
						holder.contentView.setReplyText(0l, null, beUser.getUserId(), beUser.getNickName(), item.getReplyContent());
					} else {
						holder.contentView.setText(item.getReplyContent());
					}
					if (item.getFloorCount() != null) {
						// The floor number is rendered with a superscript # through Html.fromHtml.
						holder.floorNumView.setText(Html.fromHtml(item.getFloorCount() + "<sup>#</sup>"));
					}
					String profileUrl = item.getUserSimple().getAvatarUrl();
					// Unlike the header, a missing avatar URL shows the default profile image, so
					// recycled rows do not keep another user's picture.
					if (profileUrl == null || profileUrl.equals("null") || profileUrl.trim().equals("")) {
						holder.avatar.setImageResource(R.drawable.user_profile_default);
					} else {
						ImageLoader.loadProfile(activity, profileUrl, holder.avatar);
					}
					
					// Badge visibility follows isAuthed alone. The badge image is only loaded when
					// its URL is non-empty.
					if(item.getUserSimple().isAuthed()) {
						if(!StringUtil.isEmpty(item.getUserSimple().authTypeImgUrl)) {
							ImageLoader.loadImage(activity, item.getUserSimple().authTypeImgUrl, holder.authTypeImage);
						}
						holder.authTypeImage.setVisibility(View.VISIBLE);
						
					} else {
						holder.authTypeImage.setVisibility(View.GONE);
					}
				}
				holder.timeView.setText(StringUtil.formatTimeAgo(String.valueOf(item.getCreateTime())));
				holder.replyId = item.getReplyId();
				holder.likeView.setText(item.getLightCounts()+getResources().getString(R.string.comment_like));
			}

			holder.container.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					View popView = LayoutInflater.from(activity).inflate(R.layout.comment_pop, null);
					final PopupWindow popup = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
					((TextView) popView.findViewById(R.id.reply)).setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Choosing reply on a row makes that reply the send target and names
							// its author in the hint. Unlike the header action, it does not focus
							// the input or open the keyboard.
							targetReplyId = item.getReplyId();
							if(item.getUserSimple() != null) {
								commentEdit.setHint(getResources().getString(R.string.comment_reply) + item.getUserSimple().getNickName() + ": ");
							}
							Editable etext = commentEdit.getText();
							if (etext instanceof Spannable) {
								Spannable spanText = (Spannable) etext;
								Selection.setSelection(spanText, spanText.length());
							}
							popup.dismiss();

						}
					});
					((TextView) popView.findViewById(R.id.copy)).setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
							// Copies the raw reply content rather than the rendered text with the
							// nickname prefix.
							cm.setPrimaryClip(ClipData.newPlainText("mctools", item.getReplyContent()));
							Toast.makeText(activity, getResources().getString(R.string.comment_copy_success), Toast.LENGTH_SHORT).show();
							popup.dismiss();
						}
					});
					((TextView) popView.findViewById(R.id.report)).setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							MyApplication app = (MyApplication) activity.getApplicationContext();
							if(app.isLoggedIn()) {
								if(reportEnabled) {
									Intent intent = new Intent(activity, UserReportActivity.class);
									// Reports this reply by its comment id and its own reply id.
									intent.putExtra("commmendId", item.getCommentId());
									intent.putExtra("beReplyId", item.getReplyId());
									startActivity(intent);
								} else {
									ToastUtil.showToast(activity.getApplicationContext(), "非常抱歉，举报功能已关闭");
								}
								popup.dismiss();
							} else {
								showLoginTips();
							}
						}
					});
					int[] location = new int[2];
					v.getLocationInWindow(location);
					popup.showAtLocation(v, Gravity.TOP, location[0], (location[1] - 20) >=0 ? (location[1] - 20) : location[1]);
					popView.setOnTouchListener(new OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (popup != null && popup.isShowing()) {
								popup.dismiss();
							}
							return false;
						}
					});

				}
			});
			// Likes this reply after the same network and login checks as the header. The
			// animation plays in every case.
			holder.likeView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (NetToolUtil.isNetworkAvailable(activity)) {
						if (((MyApplication) activity.getApplicationContext()).isLoggedIn()) {
							likeReply(String.valueOf(item.getCommentId()), String.valueOf(item.getReplyId()));
						} else {
							showLoginTips();
						}
					} else {
						ToastUtil.showToast(activity, getResources().getString(R.string.comment_check_network));
					}
					v.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.scale_out));
				}
			});
			holder.avatar.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(item.getUserSimple() != null) {
						Intent intent = new Intent(activity, UserHomePageActivity.class);
						intent.putExtra("userId", item.getUserSimple().getUserId());
						startActivity(intent);
					}
				}
			});
			// Opens the reply author's home page.
			holder.nameView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, UserHomePageActivity.class);
					intent.putExtra("userId", item.getUserSimple().getUserId());
					startActivity(intent);
				}
			});
			// The id and name come from the user passed to setReplyText, which is the user being
			// replied to.
			holder.contentView.setOnNicknameClickListener(new OnNicknameClickListener() {
				@Override
				public void onNicknameClick(long id, String name) {
					Intent intent = new Intent(activity, UserHomePageActivity.class);
					intent.putExtra("userId", id);
					startActivity(intent);
				}
			});
			
			return convertView;
		}

		/**
		 * Caches one row's child views so getView does not search the layout again when a row is
		 * recycled.
		 */
		class ReplyViewHolder {
			ImageView avatar;
			TextView nameView;
			TextView floorNumView;
			CommentReplyTextView contentView;
			TextView timeView;
			TextView likeView;
			View container;
			long replyId;
			ImageView authTypeImage;
		}

	}
	
	/**
	 * Sends a like for the header comment. On success it adds one to likedComment's count and
	 * marks it liked when that field holds a comment, refreshes the list, and always shows the
	 * liked toast while the fragment is added.
	 */
	private void likeComment(String objectId, String commentId) {
		Map<String, String> headers = ((MyApplication) activity.getApplicationContext()).getCookies();
		String token = ((MyApplication) activity.getApplicationContext()).getToken();
		long uid = ((MyApplication) activity.getApplicationContext()).getLoginUserId();
		ApiHolder.getFriendApi().likeComment(headers, token, uid, objectId, commentId, new ApiCallback2() {
			
			@Override
			public void onApiSuccess(Object result) {
				handleLikeResult((JSONObject)result);
			}
			
			@Override
			public boolean isCanceled() {
				return !isAdded();
			}
			
			@Override
			public void onApiFailure(int errorCode, String message) {
				if(isAdded()) {
					ToastUtil.showToast(activity, message);
				}
			}
			
			private void handleLikeResult(JSONObject result) {
				if(isAdded()) {
					if(likedComment != null) {
						likedComment.setLightCounts(likedComment.getLightCounts() + 1);
						likedComment.setCurrentLike(true );
						replyAdapter.notifyDataSetChanged();
					}
					ToastUtil.showToast(activity, getResources().getString(R.string.comment_has_like));
				}
			}
		});
	}

	/**
	 * Sends a like for one reply. On success every loaded reply with the returned reply id gets
	 * one more like locally, for example 4 becomes 5, rather than taking a count from the server.
	 */
	private void likeReply(String commentId, String replyId) {

		Map<String, String> headers = ((MyApplication) activity.getApplicationContext()).getCookies();
		String token = ((MyApplication) activity.getApplicationContext()).getToken();
		long userId = ((MyApplication) activity.getApplicationContext()).getLoginUserId();
		
		ApiHolder.getFriendApi().likeReply(headers, token, userId, commentId, replyId, new ApiCallback2() {
			
			@Override
			
			public void onApiSuccess(Object result) {
				handleLikeReplyResult((CommentReplyLikeResult)result);
			}
			
			@Override
			public boolean isCanceled() {
				return !isAdded();
			}
			
			@Override
			public void onApiFailure(int errorCode, String message) {
				if(isAdded()) {
					ToastUtil.showToast(activity, message);
				}
			}
			
			private void handleLikeReplyResult(CommentReplyLikeResult result) {
				if(isAdded()) {
					if(result != null && result.getReplyLight() != null) {
						if(replies != null) {
							for(CommentReplyItem item: replies) {
								if(item.getReplyId() == result.getReplyLight().getReplyId()) {
									item.setLightCounts(item.getLightCounts() + 1);
								}
							}
						}
						replyAdapter.notifyDataSetChanged();
					}
					ToastUtil.showToast(activity, getResources().getString(R.string.comment_has_like));
				}
			}
		});
	}

	@Override
	public boolean isCanceled() {
		return !isAdded();
	}
	
	/**
	 * Runs after a reply is sent. The new reply is put at index 0, so it shows at the top rather
	 * than after the loaded pages. targetReplyId becomes 0, which is neither above 0 nor -2, so
	 * later sends answer the comment itself and the hint goes back to the comment author.
	 */
	public void onReplySuccess(CommentReplyResult result) {
		if(isAdded()) {
			if(result.getReply() != null) {
				replies.add(0, result.getReply());
				replyAdapter.notifyDataSetChanged();
			}
			ToastUtil.showToast(activity, getResources().getString(R.string.comment_reply_success));
			targetReplyId = 0l;
			if (comment.getUserSimple() != null) {
				commentEdit.setHint(getResources().getString(R.string.comment_reply) + comment.getUserSimple().getNickName() + ": ");
			}
			Editable etext = commentEdit.getText();
			if (etext instanceof Spannable) {
				Spannable spanText = (Spannable) etext;
				Selection.setSelection(spanText, spanText.length());
			}
		}
	}

}
