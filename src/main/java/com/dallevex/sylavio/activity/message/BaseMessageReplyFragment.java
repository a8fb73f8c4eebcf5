/*
 * Shows a paged list of reply messages for one message sub-type, backed by a local reply store
 * that is filled from the server. On creation it clears reply notification counts, builds the
 * views, shows the first local page and starts a refresh; the refresh listener calls
 * fetchRemoteReplies, which saves new replies on a background executor and ends in refreshUi,
 * which reloads the first page from local storage. loadPage pages through local rows twenty at a
 * time using the subclass's getTotalCount and queryReplies, then asks the server for sender info
 * to set each item's permission flag. An edit mode lets the user select items by message id and
 * delete them locally and remotely, and a broadcast receiver triggers a fetch when a matching push
 * arrives. Subclasses supply the sub-type, tab index, row count, page query and adapter refresh.
 */
package com.dallevex.sylavio.activity.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseFragment;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshBase;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshListView;
import com.sylavio.base.AppExecutors;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.MessageListReplyResult;
import com.sylavio.model.entity.loginentity.UserInfoList;
import com.sylavio.model.entity.loginentity.UserMiniInfo;
import com.sylavio.model.persistence.MessageCenterList;
import com.sylavio.model.persistence.MessageReplyList;
import com.sylavio.persistence.MessageCenterDao;
import com.sylavio.persistence.MessageReplyDao;
import com.sylavio.persistence.MessageUpdateTimeStore;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public abstract class BaseMessageReplyFragment extends BaseFragment implements
		View.OnClickListener, MessageChatView, PullToRefreshBase.OnRefreshListener,
		PullToRefreshListView.OnLoadMoreListener {
	protected InputMethodManager inputMethodManager;
	/**
	 * Set only by enterEditMode and exitEditMode; the fragment itself never reads it, so it is
	 * there for the subclass's drawing code.
	 */
	protected boolean editMode;

	protected EditText commentEdit;
	protected TextView selectAllButton;
	protected TextView cancelButton;
	protected TextView deleteButton;
	protected TextView okCountText;

	protected View inputBottomLayout;
	protected View topLayout; // 头部布局
	protected View okLayout;
	protected PullToRefreshListView refreshListView;
	protected PullToRefreshListView.MyListView listView;

	/**
	 * Login id read once in onActivityCreated; it scopes saved replies, stored sync times and the
	 * message center lookup.
	 */
	protected long currentUserId;
	/**
	 * Re-read from getTotalCount at the start of every loadPage.
	 */
	protected long totalCount;
	/**
	 * Number of local rows shown so far; reset to 0 by a non-appending loadPage and advanced by
	 * the page size after each page.
	 */
	protected long loadedCount;

	/**
	 * Rows in display order, rebuilt by loadPage; the adapter notified by notifyDataChanged
	 * presumably draws from it.
	 */
	protected ArrayList<ReplyItem> items = new ArrayList<BaseMessageReplyFragment.ReplyItem>();
	/**
	 * Message ids of the selected items, kept in step with each item's selected flag by
	 * toggleItem, setAllSelected and exitEditMode.
	 */
	protected ArrayList<Integer> selectedIds = new ArrayList<Integer>();
	protected MessageReplyDao replyDao;
	protected MessageCenterDao messageCenterDao;
	protected MessageUpdateTimeStore syncDao;
	protected Context appContext;

	protected MessageViewHelper presenter;

	protected TextView emptyTips;

	protected long replyId = -1;
	protected int replySubjectType = -1;
	protected long replyObjectId = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_message_comment_all_reply, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The activity is kept as the context for stores, the receiver and toasts, and getContext
		// returns it.
		appContext = getActivity();
		// Pending notifications are cancelled only when the receiver's shared notification manager
		// already exists.
		if (MessageBroadCastReceiver.notificationManager != null) {
			MessageBroadCastReceiver.cancelNotifications(appContext);
		}

		presenter = new MessageViewHelper(this);
		replyDao = new MessageReplyDao(appContext);
		syncDao = new MessageUpdateTimeStore(appContext);
		currentUserId = ((MyApplication) appContext.getApplicationContext()).getLoginUserId();
		presenter.bindReloadButton();
		inputMethodManager = (InputMethodManager) appContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Stored unread counts for the reply notification id are cleared in the background so the
		// badge goes away once the page opens.
		MessageStateUtil.clearCountsInBackground(syncDao, currentUserId,
				MessageBroadCastReceiver.replyMsgNotifyId);

		// initViews must run first, because loadPage uses listView and emptyTips, which it looks
		// up.
		initViews();
		// Stored replies are shown at once, before the server sync that the refresh below starts.
		loadPage(false);

		if (refreshListView != null) {
			refreshListView.startRefreshing();
		}

		// Registered on the activity context and unregistered in onDestroy with the same context.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com_dallevex_sylavio_action_umeng_custom_message");
		appContext.registerReceiver(umengReceiver, intentFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (umengReceiver != null) {
			appContext.unregisterReceiver(umengReceiver);
		}
		// Set back to true in onResume; nothing here resets it on pause, only on destroy.
		MessageBroadCastReceiver.isForeground = false;
	}

	@Override
	public void onLoadMore() {
		// Another page is loaded only while stored rows remain; otherwise the load-more footer is
		// closed and a no-more-content toast is shown.
		if (loadedCount < totalCount) {
			loadPage(true);
		} else {
			listView.onLoadMoreComplete();
			ToastUtil.showSingleToast(getActivity(), "没有更多内容了");
		}

	}

	@Override
	public void onRefresh() {
		refreshData();
	}

	/**
	 * View-side copy of one stored reply built by loadPage; selected, hasPermission and isNew are
	 * screen state that loadPage does not copy from the stored row.
	 */
	protected class ReplyItem {
		public long contextObjectId;
		public int contextObjectType;
		public int contextObjectSubType;
		public int commentSubjectType;
		public long objectId;
		public String nickName;
		public String avatarUrl;
		public String content;
		public int messageId;
		public long sendDate;
		public long userId;
		public long senderUserId;
		public String replyContent;
		public boolean selected;
		/**
		 * Set by the user-info batch in loadPage when the sender's permission code string is not
		 * empty; stays false if that request fails.
		 */
		public boolean hasPermission;
		public int floorCount;
		/**
		 * True when the stored row was still marked unseen with a createTime of -1 at the time it
		 * was first shown.
		 */
		public boolean isNew;
		public int ext;
		public String ext2;

	}

	private void initViews() {
		inputBottomLayout = getView().findViewById(R.id.c_input_bottom);
		topLayout = getView().findViewById(R.id.top);
		((TextView) getView().findViewById(R.id.msg_send))
				.setOnClickListener(this);
		commentEdit = (EditText) getView().findViewById(R.id.comment_edittext);
		commentEdit.addTextChangedListener(new ContentLengthWatcher());
		emptyTips = (TextView) getView().findViewById(R.id.no_data_tips);

		deleteButton = (TextView) getView().findViewById(R.id.del);
		selectAllButton = (TextView) getView().findViewById(R.id.all);
		cancelButton = (TextView) getView().findViewById(R.id.cancel);
		okCountText = (TextView) getView().findViewById(R.id.ok_tv);
		okLayout = getView().findViewById(R.id.ok_layout);
		deleteButton.setOnClickListener(this);
		selectAllButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		okLayout.setOnClickListener(this);

		refreshListView = (PullToRefreshListView) getView().findViewById(
				R.id.all_reply_list);
		refreshListView.setOnRefreshListener(this);
		listView = refreshListView.getrefreshableView();
		refreshListView.setOnRefreshListener(this);
		listView.setOnLoadMoreListener(this);

		// Returning true consumes the long press so no normal click follows the delete menu.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				presenter.showDeleteMenu(view, position);
				return true;
			}
		});

	}

	/**
	 * Shows the length warning when the text holds exactly 300 characters after a change; lastText
	 * is captured in onTextChanged, which the platform calls before afterTextChanged. Typing the
	 * 300th character shows it, while a paste that jumps from 290 to 310 characters does not.
	 */
	protected class ContentLengthWatcher implements TextWatcher {
		private CharSequence lastText;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			lastText = s;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (lastText.toString().length() == 300) {
				ToastUtil
						.showSingleToast(
								appContext,
								appContext
										.getResources()
										.getString(
												R.string.contribute_edittext_warning));
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel:
			exitEditMode();
			break;
		case R.id.del:
			enterEditMode();
			break;
		case R.id.all:
			// Select-all does nothing on an empty list.
			if (items.size() == 0) {
				return;
			}
			// Anything short of a full selection, such as 2 of 5, selects everything; only when
			// the counts match does it clear. This relies on selectedIds holding no duplicate ids.
			if (selectedIds.size() == 0 || selectedIds.size() != items.size()) {
				setAllSelected(true);
				selectAllButton.setText("取消全选");
			} else {
				setAllSelected(false);
				selectAllButton.setText("全选");
			}

			break;
		case R.id.ok_layout:
			// Must run before exitEditMode, which empties selectedIds.
			deleteSelected();
			exitEditMode();
			break;

		default:
			break;
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		MessageBroadCastReceiver.isForeground = true;
	}

	protected void showKeyboard(EditText editText) {
		if (editText != null) {
			InputMethodManager inputManager = (InputMethodManager) editText
					.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.showSoftInput(editText, 0);
		}
	}

	/**
	 * Joins the selected ids into one comma list, so [12, 7, 30] becomes "12,7,30", and sends a
	 * single remote delete without waiting for its result. Each matching local row is then
	 * deleted, the message center notice is reset when it ends with that reply's text, and the
	 * first page is reloaded.
	 */
	protected void deleteSelected() {
		int count = selectedIds.size();
		if (count == 0) {
			return;
		}

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (i == 0) {
				sb.append(selectedIds.get(i));
			} else {
				sb.append("," + String.valueOf(selectedIds.get(i)));
			}
		}
		deleteRemoteReplies(sb.toString());
		for (Integer messageId : selectedIds) {
			MessageReplyList reply = replyDao.findByMessageId(messageId);
			if (reply != null) {
				replyDao.deleteById(reply.id);
				clearNoticeIfMatches(reply.content);
			}
		}
		// loadPage(false) also clears items; clearing here first keeps no stale rows while it
		// runs.
		items.clear();
		loadPage(false);

	}

	/**
	 * Called from the background save loop, so the reload is posted to the UI thread. isAdded is
	 * checked again inside because the fragment may detach between posting and running.
	 */
	protected void refreshUi() {
		if (isAdded()) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isAdded()) {
						presenter.hideLoading();
						refreshListView.onRefreshComplete();
						loadPage(false);
					}
				}
			});
		}

	}

	protected void refreshData() {
		// Without a network only the connect error is shown and nothing is fetched.
		if (NetToolUtil.isNetworkAvailable(appContext)) {
			presenter.hideConnectError();
			fetchRemoteReplies();
		} else {
			presenter.showConnectError();
		}
	}

	/**
	 * Rebuilds selectedIds from the visible items instead of patching it, then updates the
	 * counter, for example "(5)" after selecting five rows.
	 */
	protected void setAllSelected(boolean select) {
		selectedIds.clear();
		if (select) {
			for (ReplyItem item : items) {
				item.selected = true;
				selectedIds.add(item.messageId);
			}
		} else {
			for (ReplyItem item : items) {
				item.selected = false;
			}
		}
		notifyDataChanged();
		okCountText.setText("(" + selectedIds.size() + ")");
	}

	/**
	 * Swaps the delete button for the select-all, cancel and confirm controls and redraws rows so
	 * they can show selection.
	 */
	protected void enterEditMode() {
		editMode = true;
		selectAllButton.setVisibility(View.VISIBLE);
		cancelButton.setVisibility(View.VISIBLE);
		okLayout.setVisibility(View.VISIBLE);
		deleteButton.setVisibility(View.GONE);
		notifyDataChanged();
	}

	/**
	 * Drops every selection before hiding the edit controls, so a later edit session starts with
	 * the counter at "(0)".
	 */
	protected void exitEditMode() {
		editMode = false;
		selectedIds.clear();
		for (ReplyItem item : items) {
			item.selected = false;
		}
		okCountText.setText("(" + selectedIds.size() + ")");
		selectAllButton.setVisibility(View.GONE);
		cancelButton.setVisibility(View.GONE);
		okLayout.setVisibility(View.GONE);
		deleteButton.setVisibility(View.VISIBLE);
		notifyDataChanged();
	}

	protected void toggleItem(ReplyItem item) {
		item.selected = !item.selected;
		if (item.selected) {
			selectedIds.add(item.messageId);
		} else {
			// Integer.valueOf makes remove drop the id by value rather than treat the message id
			// as a list index.
			selectedIds.remove(Integer.valueOf(item.messageId));
		}
		okCountText.setText("(" + selectedIds.size() + ")");
		notifyDataChanged();
	}

	@Override
	public View findViewInHost(int resId) {
		return getView().findViewById(resId);
	}

	@Override
	public Context getContext() {
		return appContext;
	}

	@Override
	public void reloadList() {
		if (refreshListView != null) {
			refreshListView.startRefreshing();
		}
	}

	@Override
	public synchronized void deleteItem(int pos) {
		if (items != null && items.size() > pos) {
			ReplyItem item = items.get(pos);
			MessageReplyList replyList = replyDao.findByMessageId(item.messageId);
			if (item != null) {
				replyDao.deleteById(replyList.id);
			}
			items.remove(pos);
			notifyDataChanged();
			deleteRemoteReplies(String.valueOf(item.messageId));
			clearNoticeIfMatches(replyList.content);
		}
	}

	/**
	 * Reacts only to a push with type 3 whose subType matches this page; missing extras read as
	 * -1, so they never match.
	 */
	private BroadcastReceiver umengReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context,
				Intent intent) {
			if (intent.getAction().equals(
					"com_dallevex_sylavio_action_umeng_custom_message")) {
				int type = intent.getIntExtra(
						"type", -1);
				int subType = intent.getIntExtra(
						"subType", -1);
				if ((type == 3) && (subType == getSubType())) {
					fetchRemoteReplies();
				}
			}
		}
	};

	/**
	 * Asks the server for replies of this sub-type sent between the stored sync time for key 5 and
	 * now; after a successful response the sync time moves to the server's timestamp.
	 */
	protected void fetchRemoteReplies() {
		long now = System.currentTimeMillis();
		long updateTime = MessageStateUtil.getUpdateTime(syncDao, currentUserId, 5L);
		ApiHolder.getMessageApi().getReplyMessages(updateTime, now, getSubType(), new ApiCallback2() {
			@Override
			public void onApiSuccess(Object response) {
				handleResult((MessageListReplyResult) response);
			}

			@Override
			public void onApiFailure(int code, String msg) {
				if (isAdded()) {
					presenter.hideLoading();
					refreshListView.onRefreshComplete();
				}
			}

			@Override
			public boolean isCanceled() {
				// Once the fragment is detached the response is dropped.
				return !isAdded();
			}

			public void handleResult(
					final MessageListReplyResult result) {
				if (isAdded()) {
					final List<MessageListReplyResult.MessageReplyItems> replyItems = result.items;
					// A non-empty result is saved on the background executor; an empty one just
					// ends the loading and refresh indicators.
					if ((replyItems != null) && (replyItems.size() > 0)) {
						AppExecutors.getInstance().getExecutor()
								.execute(new Runnable() {
									@Override
									public void run() {
										// Counts saved rows only, since skipped entries jump past
										// the increment. With 250 usable replies, refreshUi runs
										// after the 100th save and again after the loop.
										int index = 1;
										for (MessageListReplyResult.MessageReplyItems messageReplyItems : replyItems) {
											// Entries lacking a sender or a message body are not
											// stored.
											if (messageReplyItems.sendUser == null
													|| messageReplyItems.message == null) {
												continue;
											}
											MessageReplyList replyList = new MessageReplyList();
											replyList.avatarUrl = messageReplyItems.sendUser.avatarUrl;
											replyList.content = messageReplyItems.message.content;
											replyList.nickName = messageReplyItems.sendUser.nickName;
											replyList.sendDate = messageReplyItems.message.sendDate;
											replyList.replyContent = messageReplyItems.message.context;
											replyList.messageId = messageReplyItems.message.id;
											replyList.senderUserId = messageReplyItems.sendUser.userId;
											replyList.contextObjectId = messageReplyItems.message.contextObjectId;
											replyList.contextObjectType = messageReplyItems.message.contextObjectType;
											replyList.objectId = messageReplyItems.message.objectId;
											replyList.userId = currentUserId;
											replyList.commentSubjectType = messageReplyItems.message.commentSubjectType;
											replyList.contextObjectSubType = messageReplyItems.message.contextObjectSubType;
											replyList.floorCount = messageReplyItems.message.floorCount;
											replyList.ext = messageReplyItems.message.ext;
											replyList.ext2 = messageReplyItems.message.ext2;
											replyList.subType = getSubType();
											// A createTime of -1 marks the row as unseen; loadPage
											// flips it to 0 the first time it shows the row.
											replyList.createTime = -1;
											replyDao.save(replyList);
											if (index == 100) {
												refreshUi();
											}
											index++;
										}
										refreshUi();
									}
								});
					} else {
						presenter.hideLoading();
						refreshListView.onRefreshComplete();
					}
					// The sync time is advanced as soon as the save is scheduled, not after the
					// background saves finish.
					MessageStateUtil.setUpdateTime(syncDao, currentUserId, 5L,
							result.timestamp);
				}
			}
		});
	}

	/**
	 * Works out the page size from the stored total. With 45 rows: the first load takes 20,
	 * loading more takes 20 (40), and the next sees 40 + 20 >= 45 and takes 5, after which
	 * onLoadMore only shows the no-more toast. With no rows, pageSize is 0 and nothing is queried.
	 */
	protected void loadPage(boolean isLoadMore) {
		totalCount = getTotalCount();
		if (!isLoadMore) {
			items.clear();
			loadedCount = 0;
			notifyDataChanged();
			// On a fresh load with no stored rows the empty tip is shown; it is hidden again only
			// when a query returns rows.
			if (totalCount == 0) {
				emptyTips.setVisibility(View.VISIBLE);
			}
		}
		// The load-more footer is closed up front, before any early return below.
		listView.onLoadMoreComplete();
		long pageSize = 20;
		if (loadedCount + pageSize >= totalCount) {
			pageSize = totalCount - loadedCount;
		}
		if (pageSize > 0) {
			List<MessageReplyList> replyLists = queryReplies(pageSize);
			if (replyLists == null || replyLists.size() == 0) {
				emptyTips.setVisibility(View.VISIBLE);
				return;
			} else {
				emptyTips.setVisibility(View.GONE);
			}

			List<Long> senderUserIdList = new ArrayList<Long>();
			boolean hasNewReplies = false;
			for (MessageReplyList r : replyLists) {
				ReplyItem item = new ReplyItem();
				item.avatarUrl = r.avatarUrl;
				item.content = r.content;
				item.nickName = r.nickName;
				item.sendDate = r.sendDate;
				item.messageId = r.messageId;
				item.replyContent = r.replyContent;
				item.contextObjectId = r.contextObjectId;
				item.contextObjectType = r.contextObjectType;
				item.objectId = r.objectId;
				item.userId = r.userId;
				item.senderUserId = r.senderUserId;
				senderUserIdList.add(r.senderUserId);
				item.commentSubjectType = r.commentSubjectType;
				item.contextObjectSubType = r.contextObjectSubType;
				item.floorCount = r.floorCount;
				item.ext = r.ext;
				item.ext2 = r.ext2;

				// The unseen marker is cleared and saved right away, so a reply counts as new only
				// on its first display.
				if (r.createTime == -1) {
					item.isNew = true;
					hasNewReplies = true;
					r.createTime = 0;
					replyDao.save(r);
				}
				items.add(item);

			}
			// A new reply arriving while this tab is not visible lights its red point in the host
			// activity; any other load clears it.
			if (hasNewReplies && !getUserVisibleHint()) {
				((MessageCommentAllReplyActivity) getActivity())
						.showRedPoint(getTabIndex());
			} else {
				((MessageCommentAllReplyActivity) getActivity())
						.clearRedPoint(getTabIndex());
			}
			notifyDataChanged();
			// Advanced by the requested page size, not by the number of rows the query returned.
			loadedCount += pageSize;

			// One batch request for every sender on this page; a failure is ignored and leaves
			// hasPermission false.
			if (senderUserIdList != null && senderUserIdList.size() > 0) {
				ApiHolder.getUserApi().getUserInfoBatch(senderUserIdList,
						new ApiCallback2() {
							@Override
							public void onApiFailure(int code,
													 String msg) {
							}

							@Override
							public void onApiSuccess(Object response) {
								handleUserInfo((UserInfoList) response);
							}

							@Override
							public boolean isCanceled() {
								return !isAdded();
							}

							public void handleUserInfo(UserInfoList userInfoList) {
								if (!isAdded() || items == null
										|| items.size() < 1) {
									return;
								}

								if (userInfoList == null
										|| userInfoList.userSimpleList == null
										|| userInfoList.userSimpleList.size() == 0) {
									return;
								}

								List<UserMiniInfo> userMiniInfoList = userInfoList.userSimpleList;
								for (UserMiniInfo userMiniInfo : userMiniInfoList) {
									// All items are scanned, including earlier pages, so every row
									// from the same sender gets the same flag.
									for (ReplyItem replyItem : BaseMessageReplyFragment.this.items) {
										if (userMiniInfo.userId == replyItem.senderUserId) {
											replyItem.hasPermission = userMiniInfo.permItemCodeStr != null
													&& !TextUtils
													.isEmpty(userMiniInfo.permItemCodeStr);
										}
									}
								}
								notifyDataChanged();
							}
						});
			}
		}
	}

	/**
	 * Sends the app's cookies, token and login id with the comma-separated message ids; neither
	 * the response nor a failure is acted on.
	 */
	protected void deleteRemoteReplies(String ids) {
		Map<String, String> map = ((MyApplication) this.appContext
				.getApplicationContext()).getCookies();
		String token = ((MyApplication) this.appContext
				.getApplicationContext()).getToken();
		long userId = ((MyApplication) this.appContext
				.getApplicationContext()).getLoginUserId();
		ApiHolder.getMessageApi().deleteBizMessages(map, token, userId,
				ids, new ApiCallback2() {
					@Override
					public void onApiSuccess(Object response) {
						handleResponse((JSONObject) response);
					}

					@Override
					public void onApiFailure(int code,
											 String msg) {
					}

					@Override
					public boolean isCanceled() {
						return !isAdded();
					}

					public void handleResponse(JSONObject jsonObject) {
					}
				});
	}

	/**
	 *
	 * @return 消息类型
	 */
	protected abstract int getSubType();

	/**
	 * 通知界面刷新数据
	 */
	protected abstract void notifyDataChanged();

	/**
	 * This page's tab in MessageCommentAllReplyActivity, whose red point it sets and clears.
	 */
	protected abstract int getTabIndex();

	/**
	 * Total stored rows to page through; loadPage caps the last page with it and shows the empty
	 * tip when it is 0.
	 */
	protected abstract long getTotalCount();

	/**
	 * loadPage passes only the page size, not an offset, so which rows come next is decided by the
	 * implementation.
	 */
	protected abstract List<MessageReplyList> queryReplies(long pageSize);

	/**
	 * Looks up the user's message center entry of type 3 and, if its text ends with the deleted
	 * reply's content, replaces it with the no-new-data tip. For example, an entry reading "Ann:
	 * thanks" is reset when a reply whose content is "thanks" is deleted. The store is created on
	 * first use.
	 */
	protected void clearNoticeIfMatches(String filterContent) {
		if (messageCenterDao == null)
			messageCenterDao = new MessageCenterDao(appContext);

		MessageCenterList entity = messageCenterDao.findByType(
				currentUserId, 3);
		if ((entity != null) && (entity.content
				.endsWith(filterContent))) {
			entity.content = getResources().getString(
					R.string.message_center_no_new_data_tips);
			this.messageCenterDao.save(entity);
		}
	}
}
