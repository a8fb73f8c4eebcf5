/*
 * Fills the base reply fragment's list with replies of one sub type for the current user, counting
 * and paging them through replyDao with loadedCount as the offset. The base class's shared items
 * list and editMode flag drive both the adapter and the click handling. In edit mode a tap on a
 * row or on its delete icon toggles that reply's selection. Otherwise the row or its article
 * button opens TopicDetailActivity for the post.
 */
package com.dallevex.sylavio.activity.message;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.community.TopicDetailActivity;
import com.dallevex.sylavio.activity.emoticon.EmoticonManager;
import com.dallevex.sylavio.activity.user.UserBadgeHelper;
import com.dallevex.sylavio.activity.user.UserHomePageActivity;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.model.persistence.MessageReplyList;
import com.sylavio.util.DateUtil;
import com.sylavio.util.StringUtil;

import java.util.List;

/**
 * 社区回复: replies to my posts in the community (reply sub type 71), tab 0 of
 * MessageCommentAllReplyActivity. A row opens the post it belongs to.
 */
public class MessageReplyListFragment extends BaseMessageReplyFragment {

	private static final int SUB_TYPE = 71;

	private ReplyAdapter replyAdapter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		replyAdapter = new ReplyAdapter();
		listView.setAdapter(replyAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions at or past items.size() are dropped, so items.get cannot throw for a
				// row that is not a loaded reply.
				if (position >= items.size()) {
					return;
				}
				ReplyItem item = items.get(position);
				if (editMode) {
					toggleItem(item);
				} else {
					openPost(item);
				}
			}
		});
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// getActivity is null while the fragment is detached, and the hint can arrive then. The
		// cast expects the host to be MessageCommentAllReplyActivity, where index 0 matches
		// getTabIndex.
		if (isVisibleToUser && getActivity() != null) {
			((MessageCommentAllReplyActivity) getActivity()).clearRedPoint(0);
		}
	}

	private void openPost(ReplyItem item) {
		Intent intent = new Intent(appContext, TopicDetailActivity.class);
		intent.putExtra("postId", String.valueOf(item.contextObjectId));
		startActivity(intent);
	}

	@Override
	protected int getSubType() {
		return SUB_TYPE;
	}

	@Override
	protected int getTabIndex() {
		return 0;
	}

	@Override
	protected long getTotalCount() {
		return replyDao.countByUserAndSubType(currentUserId, SUB_TYPE);
	}

	@Override
	protected List<MessageReplyList> queryReplies(long pageSize) {
		// loadedCount is the offset, so each call returns the next page after the rows already
		// shown. For example, with 20 loaded and pageSize 20 it asks for rows 20 to 39.
		return replyDao.queryPage(currentUserId, SUB_TYPE, loadedCount, pageSize);
	}

	@Override
	protected void notifyDataChanged() {
		// The adapter exists only once onActivityCreated has run, so a change reported earlier is
		// skipped.
		if (replyAdapter != null) {
			replyAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Reads the shared items list directly, so any change to that list needs notifyDataChanged
	 * before the list view next asks for rows.
	 */
	class ReplyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ReplyItemHolder holder;
			// Rows are recycled: a new view stores its holder as the tag and a reused one gets it
			// back from there. That is why every field below is reset on each bind.
			if (convertView == null) {
				holder = new ReplyItemHolder();
				convertView = holder.createView(appContext);
				convertView.setTag(holder);
			} else {
				holder = (ReplyItemHolder) convertView.getTag();
			}
			final ReplyItem item = items.get(position);
			convertView.setBackgroundResource(item.isNew ? R.drawable.new_fans_bg : R.drawable.orange_deep_btn);
			if (StringUtil.isEmpty(item.avatarUrl)) {
				holder.icon.setImageResource(R.drawable.user_profile_default);
			} else {
				ImageLoader.loadProfile(appContext, item.avatarUrl, holder.icon);
			}
			// Listeners are set again on each bind because they capture this row's item. Without
			// that, a recycled view would act on the reply it showed before.
			holder.headLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(appContext, UserHomePageActivity.class);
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
			if (editMode) {
				holder.delIcon.setVisibility(View.VISIBLE);
				holder.delIcon.setImageResource(item.selected ? R.drawable.msg_del_on : R.drawable.msg_del_chose);
			} else {
				holder.delIcon.setVisibility(View.GONE);
			}
			holder.subjectTitle.setVisibility(View.VISIBLE);
			// Cleared first because append adds to whatever a recycled view already holds. An
			// empty or null spannable leaves the line blank.
			holder.subjectContent.setText("");
			SpannableString subject = EmoticonManager.getInstance().toSpannableFixedSize(appContext, item.replyContent, MyApplication.getInstance().isVip());
			if (subject != null && subject.length() > 0) {
				holder.subjectContent.append(subject);
			}
			holder.floorText.setText(appContext.getResources().getString(R.string.message_comment_reply_floor_num, item.floorCount));
			holder.time.setText(DateUtil.formatRelative(item.sendDate));
			// The plain text is set first and then read back from the view to build the emoticon
			// version. That version replaces it only when non-empty, so a null result keeps the
			// plain text.
			holder.commentContent.setText(item.content);
			SpannableString content = EmoticonManager.getInstance().toSpannable(appContext, holder.commentContent.getText(), MyApplication.getInstance().isVip());
			if (content != null && content.length() > 0) {
				holder.commentContent.setText(content);
			}
			UserBadgeHelper.applyTextWithVip(getActivity(), holder.name, item.nickName, item.hasPermission, null);
			// Hidden on every bind, so a recycled row does not show it.
			holder.replyButton.setVisibility(View.GONE);
			holder.articleButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openPost(item);
				}
			});
			return convertView;
		}
	}
}
