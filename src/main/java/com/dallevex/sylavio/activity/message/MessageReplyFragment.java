/*
 * Shows the current user's reply messages of sub type 1 in a list, lets them answer a reply inline
 * through a text field with an emoticon panel, and opens the content a reply belongs to. Rows are
 * paged from replyDao and bound by ReplyAdapter. Before it acts, a row's reply button or a tap on
 * the row asks the server, through checkComment, whether the comment still exists. The reply
 * button stores replyObjectId, replySubjectType and replyId, and the send branch of onClick reads
 * them, then resets replyId to -1 so each send needs a fresh target.
 */
package com.dallevex.sylavio.activity.message;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.emoticon.EmoticonGroup;
import com.dallevex.sylavio.activity.emoticon.EmoticonItem;
import com.dallevex.sylavio.activity.emoticon.EmoticonLayout;
import com.dallevex.sylavio.activity.emoticon.EmoticonManager;
import com.dallevex.sylavio.activity.emoticon.EmoticonPagerAdapter;
import com.dallevex.sylavio.activity.user.UserBadgeHelper;
import com.dallevex.sylavio.activity.user.UserHomePageActivity;
import com.dallevex.sylavio.activity.user.message.UserMessageActivity;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.util.AppCommonUtil;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.CommentCheckEntity;
import com.sylavio.model.persistence.MessageReplyList;
import com.sylavio.model.result.CommentSubmitResult;
import com.sylavio.util.AnalyticsUtil;
import com.sylavio.util.DateUtil;
import com.sylavio.util.StringUtil;
import com.sylavio.util.ToastUtil;

import java.util.List;
import java.util.Map;

/**
 * 回复我的
 */
public class MessageReplyFragment extends BaseMessageReplyFragment implements View.OnClickListener{

	/**
	 * Stays null until initViews runs, which is why notifyDataChanged checks it before use.
	 */
	private ReplyAdapter replyAdapter;
	/**
	 * The listeners wired before this field is assigned only read it when they fire, which is
	 * after initViews has finished.
	 */
	private ViewPager emoticonPager;
	private EmoticonPagerAdapter emoticonAdapter;
	/**
	 * Its selected state means the emoticon panel is open, and its icon switches between the
	 * emoticon and input images to match.
	 */
	private View emoticonButton;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Views are found through getView(), so the wiring has to wait until the fragment's view
		// exists.
		initViews();
	}
	
	/**
	 * The same sub type 1 is what getTotalCount and queryReplies pass to the DAO.
	 */
	@Override
	protected int getSubType(){
		return 1;
	}

	private void initViews() {
		replyAdapter = new ReplyAdapter();
		listView.setAdapter(replyAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ReplyItem item = items.get(position);
				// In edit mode a tap only flips the row's selection. Otherwise the server check
				// runs before the target page opens.
				if(editMode){
					toggleItem(item);
				}else{
					openReply(item);
				}
			}
		});
		listView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the list hides the keyboard and collapses the input bar and emoticon
				// panel back to the top layout. Returning false leaves scrolling and item clicks
				// to the list.
				if (getActivity().getCurrentFocus() != null
						&& getActivity().getCurrentFocus().getWindowToken() != null) {
					inputMethodManager.hideSoftInputFromWindow(getActivity()
							.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				topLayout.setVisibility(View.VISIBLE);
				inputBottomLayout.setVisibility(View.GONE);
				emoticonPager.setVisibility(View.GONE);
				emoticonButton.setSelected(false);
				((ImageView) emoticonButton).setImageResource(R.drawable.emoticon_btn_icon);
				return false;
			}
		});
		
		commentEdit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping the text field brings up the keyboard in place of the panel, so the
				// panel is closed and the emoticon icon restored.
				emoticonPager.setVisibility(View.GONE);
				emoticonButton.setSelected(false);
				
				emoticonPager.setVisibility(View.GONE);
				emoticonButton.setSelected(false);
				((ImageView) emoticonButton).setImageResource(R.drawable.emoticon_btn_icon);
			}
		});
		
		emoticonButton = getView().findViewById(R.id.btn_emoticon);
		emoticonButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View view) {
				AnalyticsUtil.logEvent(appContext, "emoticon_btn_click", null);
				// Focus goes to the field so the keyboard and inserted emoticons both target it.
				commentEdit.requestFocus();
				// Closing the panel shows the keyboard 100 ms later. Opening it hides the keyboard
				// first and shows the panel 100 ms later, so the panel takes the space once the
				// keyboard has had time to go.
				if(view.isSelected()){
					emoticonPager.setVisibility(View.GONE);
					view.setSelected(false);
					((ImageView) view).setImageResource(R.drawable.emoticon_btn_icon);
					
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							showKeyboard(commentEdit);
						}
					}, 100);
					
				}else{
					hideKeyboard();
					((ImageView) emoticonButton).setImageResource(R.drawable.input_icon);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							emoticonPager.setVisibility(View.VISIBLE);
							view.setSelected(true);
						}
					}, 100);
				}
			}
		});
		
		emoticonPager = (ViewPager) getView().findViewById(R.id.emoticon_pager);
		// Each emoticon is written as "[group_code]", e.g. group "g" and code "x" give "[g_x]". It
		// is turned into a fixed-size spannable using the user's VIP flag and inserted at the
		// cursor.
		emoticonAdapter = new EmoticonPagerAdapter(getChildFragmentManager(), new EmoticonLayout.OnEmoticonListener() {
			
			@Override
			public void onEmoticonClick(EmoticonGroup emoticonGroup, EmoticonItem emoticonItem) {
				try{
					if(emoticonItem!=null&&emoticonItem.code!=null){
						EditText editText = commentEdit;
						int startIndex = editText.getSelectionStart();
						SpannableString spannable = EmoticonManager.getInstance().toSpannableFixedSize(appContext,String.format("[%s_%s]", emoticonGroup.name,emoticonItem.code), MyApplication.getInstance().isVip());
						if(spannable!=null && spannable.length()>0){
							// Replacing the empty range start..start inserts the text without
							// removing any.
							editText.getText().replace(startIndex,startIndex, spannable, 0, spannable.length());
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			
			@Override
			public boolean onDeleteClick(boolean deleteMode) {
				try{
					if(deleteMode){
						EditText editText = commentEdit;
						int endIndex = editText.getSelectionStart();
						// Only the text before the cursor is searched for "[", so the removed
						// range never reaches past the cursor.
						String editStr = editText.getText().toString();
						String str;
						if(endIndex<editStr.length()){
							str = editStr.substring(0, endIndex);
						}else{
							str = editStr;
						}
						// a trailing "[...]" is removed as one emoticon
						boolean isEmotion = false;
						// A delete just after "]" deletes back to the last "[" before the
						// cursor, so any bracketed text goes at once. For example, "ab[g_x]" with
						// the cursor at 7 gives start 2, and delete(2, 7) leaves "ab".
						if(endIndex>0 && "]".equals(editStr.substring(endIndex-1,endIndex))){
							int start = str.lastIndexOf("[");
							if(start>=0 && start<endIndex){
								editText.getText().delete(start, endIndex);
								isEmotion = true;
							}else{
								isEmotion = false;
							}
						}
						// With no bracket match, one character before the cursor goes. At cursor 0
						// nothing is removed.
						if(!isEmotion && endIndex>0){
							editText.getText().delete(endIndex-1, endIndex);
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				return false;
			}
		});
		emoticonPager.setAdapter(emoticonAdapter);
	}
	
	/**
	 * Fetches the input manager itself and does nothing when no view has focus. Any exception is
	 * printed and dropped.
	 */
	private void hideKeyboard() {
		try{
			if (getActivity().getCurrentFocus() != null
					&& getActivity().getCurrentFocus().getWindowToken() != null) {
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getActivity()
						.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void onClick(View v) {
		// The base class handles its own ids first, and this switch adds only the send button.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.msg_send:
			String commentContent = commentEdit.getText().toString();
			// The checks run in order: blank text, then a byte length below 6 from
			// StringUtil.getByteLength, then a complete reply target. Any of the three ids still
			// at -1 means no reply target was picked.
			if (commentContent.trim().length() < 1) {
				ToastUtil.showSingleToast(appContext, appContext.getResources()
						.getString(R.string.comment_input_content_toast));
			} else if (StringUtil.getByteLength(commentContent)< 6) {
				ToastUtil.showSingleToast(appContext,
						appContext.getResources().getString(
								R.string.comment_char_not_six_toast));
			} else if (replySubjectType != -1 && replyId != -1 && replyObjectId != -1) {
				Map<String, String> header = ((MyApplication) appContext.getApplicationContext()).getCookies();
				String token = ((MyApplication) appContext.getApplicationContext()).getToken();
				long userId = ((MyApplication) appContext.getApplicationContext()).getLoginUserId();
				// The comment text is read again here, and the context object id is sent as a
				// string.
				ApiHolder.getFriendApi().submitComment(header, token, userId,
						replyId, String.valueOf(replyObjectId), replySubjectType, commentEdit.getText().toString(),
						new ApiCallback2<CommentSubmitResult>(){
					@Override
					public void onApiSuccess(CommentSubmitResult result) {
						// isAdded guards view work once the fragment is detached, and isCanceled
						// tells the callback to skip delivery in that case.
						if (isAdded()) {
							ToastUtil.showSingleToast(appContext, "回复成功！");
							topLayout.setVisibility(View.VISIBLE);
							inputBottomLayout.setVisibility(View.GONE);
							commentEdit.setText("");
							replyId = -1;
						}
					}

					@Override
					public void onApiFailure(int code, String errorMsg) {
						if (isAdded()) {
							ToastUtil.showSingleToast(appContext, errorMsg);
						}
					}

					@Override
					public boolean isCanceled() {
						return !isAdded();
					}
					
				});
				// The input UI collapses at once, without waiting for the server result. Clearing
				// replyId means another send without a new target falls into the final else
				// branch.
				InputMethodManager imm2 = (InputMethodManager) appContext
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm2.hideSoftInputFromWindow(commentEdit.getWindowToken(), 0);
				emoticonPager.setVisibility(View.GONE);
				emoticonButton.setSelected(false);
				((ImageView) emoticonButton).setImageResource(R.drawable.emoticon_btn_icon);
				replyId = -1;
				topLayout.setVisibility(View.VISIBLE);
				inputBottomLayout.setVisibility(View.GONE);
			} else {
				// Without a reply target, sending only closes the input bar.
				topLayout.setVisibility(View.VISIBLE);
				inputBottomLayout.setVisibility(View.GONE);
			}
			break;
		}
	}

	@Override
	protected long getTotalCount() {
		return replyDao.countBySubTypes(currentUserId, 1, 0);
	}

	@Override
	protected List<MessageReplyList> queryReplies(long pageSize) {
		// Paging starts after the loadedCount rows already shown, so each call fetches the next
		// page.
		return replyDao.queryPageBySubTypes(currentUserId, 0, 1, loadedCount, pageSize);
	}

	@Override
	protected int getTabIndex() {
		return 1;
	}


	/**
	 * Reads the base class's items list, and a null list counts as empty.
	 */
	class ReplyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items ==null ? 0 : items.size();
		}

		public ReplyItem getReplyAt(int position) {
			return items == null ? null : items.get(position);
		}

		@Override
		public Object getItem(int position) {
			return getReplyAt(position);
		}


		@Override
		public long getItemId(int position) {
			// The id is just the row position.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ReplyItemHolder holder;
			// New rows get a holder stored as the view tag, and recycled rows reuse it.
			if (convertView == null) {
				holder = new ReplyItemHolder();
				convertView = holder.createView(appContext);
				convertView.setTag(holder);
			}else{
				holder = (ReplyItemHolder)convertView.getTag();
			}
			
			final ReplyItem item = items.get(position);
			//该改变背景色了
			if(item.isNew){
				convertView.setBackgroundResource(R.drawable.new_fans_bg);
			}else{
				convertView.setBackgroundResource(R.drawable.orange_deep_btn);
			}
			
			if(StringUtil.isEmpty(item.avatarUrl)){
				holder.icon.setImageResource(R.drawable.user_profile_default);
			}else{
				ImageLoader.loadProfile(appContext, item.avatarUrl, holder.icon);
			}
			
			// Every listener is set again on each bind, so a recycled row acts on its current item
			// and not the one it first showed.
			holder.headLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(appContext,UserHomePageActivity.class);
					intent.putExtra("userId", item.senderUserId);
					startActivity(intent);
				}
			});
			
			holder.delIcon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					toggleItem(item);
				}
			});
			// The delete icon shows only in edit mode, and its image reflects the item's selected
			// flag.
			if(editMode){
				holder.delIcon.setVisibility(View.VISIBLE);
				if(item.selected){
					//选中按钮
					holder.delIcon.setImageResource(R.drawable.msg_del_on);
				}else{
					holder.delIcon.setImageResource(R.drawable.msg_del_chose);
				}
			}else{
				holder.delIcon.setVisibility(View.GONE);
			}
			
			// When ext is 1 (my own message board), a fixed string replaces the subject and the title is hidden.
			if (item.ext == 1) {
				holder.subjectContent.setText(appContext.getResources().getString(R.string.userhome_message_my));
				holder.subjectTitle.setVisibility(View.GONE);
			} else {
				holder.subjectTitle.setVisibility(View.VISIBLE);
				holder.subjectContent.setText("");
				SpannableString spannable = EmoticonManager.getInstance().toSpannableFixedSize(appContext, item.replyContent, MyApplication.getInstance().isVip());
				if(spannable!=null && spannable.length()>0){
					holder.subjectContent.append(spannable);
				}
			}
			// The floor number is filled into a string resource.
			holder.floorText.setText(appContext.getResources().getString(R.string.message_comment_reply_floor_num,item.floorCount));
			holder.time.setText(DateUtil.formatRelative(item.sendDate));
			holder.commentContent.setText(item.content);
			// The content is set as plain text first and then read back for emoticon conversion.
			// The spans replace it only when the conversion gives a non-empty result.
			SpannableString spannable = EmoticonManager.getInstance().toSpannable(
					appContext, holder.commentContent.getText(), MyApplication.getInstance().isVip());
			if (spannable != null && spannable.length() > 0) {
				holder.commentContent.setText(spannable);
			}
			
			UserBadgeHelper.applyTextWithVip(getActivity(), holder.name, item.nickName, item.hasPermission, null);
			
			holder.articleButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					openReply(item);
				}
			});
			
			holder.replyButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Replying first asks the server whether the comment still exists.
					// checkComment 1 opens the input bar aimed at it, and anything else removes
					// the row.
					ApiHolder.getFriendApi().checkComment(item.objectId,new ApiCallback2<CommentCheckEntity>(){
						@Override
						public void onApiSuccess(CommentCheckEntity result) {
							if (isAdded() && result!=null) {
								if (result.checkComment == 1) {
									// The view changes are posted to the UI thread.
									getActivity().runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											MessageReplyFragment.this.getView().findViewById(R.id.top).setVisibility(View.GONE);
											inputBottomLayout.setVisibility(View.VISIBLE);
											// These three values are the target the send button
											// later submits.
											replyObjectId = item.contextObjectId;
											replySubjectType = item.commentSubjectType;
											replyId = item.objectId;
											commentEdit.setHint(getResources().getString(R.string.comment_reply)+item.nickName+": ");
											commentEdit.requestFocus();
											// Toggling the soft input after focusing the field
											// brings the keyboard up for typing.
											inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
										}
									});
									
								} else {
									ToastUtil.showSingleToast(appContext,"您回复的评论已经被删除！");
									// The row's current index is looked up, since rows may have moved since binding.
									int index = items.indexOf(item);
									if (index >= 0) {
										deleteItem(index);
									}
								}
							}
						}

						@Override
						public void onApiFailure(int code, String errorMsg) {
							ToastUtil.showSingleToast(appContext,errorMsg);
						}

						@Override
						public boolean isCanceled() {
							return !isAdded();
						}
					});
				}
			});
			
			return convertView;
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Each time this tab becomes visible, the emoticon packs are initialised and red point 1
		// is cleared on the host, which is cast to MessageCommentAllReplyActivity.
		if (isVisibleToUser) {
			EmoticonManager.initPacks();
			((MessageCommentAllReplyActivity)getActivity()).clearRedPoint(1);
		}
	}
	
	private void openReply(final ReplyItem item){
		// Opening follows the same existence check as replying. A missing comment is cleaned up
		// instead of opened.
		ApiHolder.getFriendApi().checkComment(item.objectId, new ApiCallback2<CommentCheckEntity>(){
			@Override
			public void onApiSuccess(CommentCheckEntity result) {
				if (isAdded() && result!=null) {
					if (result.checkComment == 1) {
						// item.commentSubjectType selects the page to open, and unlisted types do nothing. For
						// type 2 the page type comes from item.contextObjectSubType.
						switch (item.commentSubjectType) {
						case 1:
							AppCommonUtil.openDetailPage(appContext,0,-1,"",item.contextObjectId);
							break;
						case 3:
							Intent intent = new Intent(appContext,UserMessageActivity.class);
							// When ext is 1, the current user's own message page is opened
							// instead of the target's.
							if (item.ext == 1) {
								intent.putExtra("userId", currentUserId);
								intent.putExtra("userName",((MyApplication) appContext.getApplicationContext()).getNickName());
							}else{
								intent.putExtra("userId", item.contextObjectId);
								intent.putExtra("userName",item.ext2);
							}
							appContext.startActivity(intent);
							break;
						case 110:
							AppCommonUtil.openDetailPage(appContext,110,item.contextObjectSubType,"",item.contextObjectId);
							break;
						case 210:
							AppCommonUtil.openDetailPage(appContext,210,-1,"",item.contextObjectId);
							break;
						case 2:
							AppCommonUtil.openDetailPage(appContext,item.contextObjectSubType,-1,"",item.contextObjectId);
							break;
						}

					} else {
						ToastUtil.showSingleToast(appContext,"您回复的评论已经被删除！");
						// The missing comment is purged from the local DAO by message id, from
						// items and the list, from the server, and from any notice matching its
						// content.
						MessageReplyList reply = replyDao.findByMessageId(item.messageId);
						if(reply!=null){
							replyDao.deleteById(reply.id.intValue());
						}
						items.remove(item);
						replyAdapter.notifyDataSetChanged();
						deleteRemoteReplies(String.valueOf(item.messageId));
						clearNoticeIfMatches(item.content);
					}
				}
			}

			@Override
			public void onApiFailure(int code, String errorMsg) {
				if(isAdded()){
					ToastUtil.showSingleToast(appContext, errorMsg);
				}
			}

			@Override
			public boolean isCanceled() {
				return !isAdded();
			}
		});
	}

	@Override
	protected void notifyDataChanged() {
		// This can be called before initViews has created the adapter, hence the null check.
		if (replyAdapter != null) {
			replyAdapter.notifyDataSetChanged();
		}
	}
	
}
