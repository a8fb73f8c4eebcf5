/*
 * Shows the logged-in user's system messages in a pull-to-refresh list, backed by a local
 * MessageSystemDao cache, and lets the user delete them one at a time or in a multi-select edit
 * mode. On create it shows cached rows and then starts a refresh. A refresh, or a broadcast with
 * type 2, fetches messages newer than the stored sync time and saves them flagged as new. It then
 * reports their ids as read, advances the sync times and reloads the list from the cache.
 * Deletions remove local rows and send the ids to the server without acting on the reply.
 */
package com.dallevex.sylavio.activity.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.util.CommonUtils;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.app.widget.SpanStrTextView;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshBase;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshListView;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.MessageListSystemResult;
import com.sylavio.model.entity.MessageNotifyMsgEntity;
import com.sylavio.model.entity.MessagePublicEntity;
import com.sylavio.model.persistence.MessageSystemList;
import com.sylavio.persistence.MessageSystemDao;
import com.sylavio.persistence.MessageUpdateTimeStore;
import com.sylavio.util.DateUtil;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.StringUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 系统消息 Activity
 */
public class SystemMessageActivity extends BaseActionBarActivity implements
		View.OnClickListener, MessageChatView,
		PullToRefreshBase.OnRefreshListener {
	private Context context;
	private PullToRefreshListView refreshListView;
	private PullToRefreshListView.MyListView listView;
	private MessageAdapter adapter;
	/**
	 * While true, tapping a row toggles its selection and each row shows its select icon;
	 * exitEditMode turns it off and clears every selection.
	 */
	private boolean editMode;

	/**
	 * Rows the adapter renders, rebuilt from the database by loadLocalMessages; list positions are
	 * used directly as indexes into it.
	 */
	private ArrayList<MessageItem> items = new ArrayList<MessageItem>();

	/**
	 * Message ids of the selected rows, kept in step with each item's selected flag by
	 * toggleSelect and selectAll; its size is shown in okText, e.g. "(3)".
	 */
	private ArrayList<Integer> selectedIds = new ArrayList<Integer>();

	/**
	 * Read once in onCreate; userId also scopes the cache query and the sync-time keys.
	 */
	private Map<String, ?> cookies;
	private String token;
	private long userId;

	private View okLayout;
	private TextView okText;
	private TextView deleteButton;
	private TextView allButton;
	private TextView cancelButton;
	private TextView noDataTips;
	private MessageViewHelper presenter;
	private MessageUpdateTimeStore syncStore;

	private MessageSystemDao messageDao;

	/**
	 * One displayed row; unread is set only while loading a message fetched since the previous
	 * load, and selected only matters in edit mode.
	 */
	class MessageItem {
		public String avatarUrl;
		public String content;
		public String title;
		public int messageId;
		public String linkList;
		public long userId;
		public long sendDate;
		public String nickName;
		public boolean selected;
		public boolean unread;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_system_msg);
		setActionBarTitle(getResources().getString(
				R.string.message_system_msg_title));
		context = this;

		// Pending notifications are cancelled only once the receiver's static manager has been
		// set.
		if (MessageBroadCastReceiver.notificationManager != null) {
			MessageBroadCastReceiver.cancelNotifications(context);
		}

		messageDao = new MessageSystemDao(this);
		syncStore = new MessageUpdateTimeStore(this);

		cookies = ((MyApplication) getApplicationContext()).getCookies();
		token = ((MyApplication) getApplicationContext()).getToken();
		userId = ((MyApplication) getApplicationContext()).getLoginUserId();

		presenter = new MessageViewHelper(this);
		presenter.bindReloadButton();

		initViews();
		// Clears the stored unread counter for the system-message notification id off the main
		// thread.
		MessageStateUtil.clearCountsInBackground(syncStore, userId,
				MessageBroadCastReceiver.systemMsgNotifyId);

		// The receiver registered here is unregistered in onDestroy, so it only reacts while this
		// screen exists.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter
				.addAction("com_dallevex_sylavio_action_umeng_custom_message");
		registerReceiver(messageReceiver, intentFilter);
		// Cached rows are filled in before the refresh starts, so the list has content while the
		// server is queried.
		loadLocalMessages();
		if (refreshListView != null) {
			refreshListView.startRefreshing();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (messageReceiver != null) {
			unregisterReceiver(messageReceiver);
		}
	}

	private void initViews() {
		noDataTips = (TextView) findViewById(R.id.no_data_tips);
		deleteButton = (TextView) findViewById(R.id.del);
		allButton = (TextView) findViewById(R.id.all);
		cancelButton = (TextView) findViewById(R.id.cancel);
		okText = (TextView) findViewById(R.id.ok_tv);
		okLayout = findViewById(R.id.ok_layout);
		deleteButton.setOnClickListener(this);
		allButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		okLayout.setOnClickListener(this);

		refreshListView = (PullToRefreshListView) findViewById(R.id.system_msg_list);
		refreshListView.setOnRefreshListener(this);
		listView = refreshListView.getrefreshableView();
		refreshListView.setOnRefreshListener(this);

		adapter = new MessageAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Long press hands the position to the helper's delete menu; deleteItem, from the
				// MessageChatView interface, is the single-row removal path.
				presenter.showDeleteMenu(view, position);
				return true;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Outside edit mode a tap does nothing.
				if (editMode) {
					MessageItem item = items.get(position);
					toggleSelect(item);
				}
			}
		});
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
			// With no rows, the select-all button does nothing.
			if (items.size() == 0) {
				return;
			}
			// Selects all unless every row is already selected: with 5 rows and 3 selected it
			// selects all and shows "取消全选"; with 5 of 5 it deselects all and shows "全选".
			if (selectedIds.size() == 0 || selectedIds.size() != items.size()) {
				selectAll(true);
				allButton.setText("取消全选");
			} else {
				selectAll(false);
				allButton.setText("全选");
			}
			break;
		case R.id.ok_layout:
			// deleteSelected reads selectedIds, so it must run before exitEditMode, which empties
			// that list.
			deleteSelected();
			exitEditMode();
			break;
		}
	}

	private void selectAll(boolean selected) {
		// Clearing first keeps repeated select-all from adding the same id twice.
		selectedIds.clear();
		if (selected) {
			for (MessageItem item : items) {
				item.selected = true;
				selectedIds.add(item.messageId);
			}
		} else {
			for (MessageItem item : items) {
				item.selected = false;
			}
		}
		adapter.notifyDataSetChanged();
		okText.setText("(" + selectedIds.size() + ")");
	}

	private void enterEditMode() {
		editMode = true;
		allButton.setVisibility(View.VISIBLE);
		cancelButton.setVisibility(View.VISIBLE);
		okLayout.setVisibility(View.VISIBLE);
		deleteButton.setVisibility(View.GONE);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Resets every selection and the "(n)" counter and swaps the toolbar back to the single delete
	 * button.
	 */
	private void exitEditMode() {
		editMode = false;
		selectedIds.clear();
		for (MessageItem item : items) {
			item.selected = false;
		}
		okText.setText("(" + selectedIds.size() + ")");

		allButton.setVisibility(View.GONE);
		cancelButton.setVisibility(View.GONE);
		okLayout.setVisibility(View.GONE);
		deleteButton.setVisibility(View.VISIBLE);
		adapter.notifyDataSetChanged();
	}

	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action
					.equals("com_dallevex_sylavio_action_umeng_custom_message")) {
				// A missing extra yields -1, which is ignored like every type other than 2.
				int updateType = intent.getIntExtra("type", -1);
				switch (updateType) {
				case 2:
					fetchServerMessages();
					break;
				default:
					return;
				}
			}
		}
	};

	@Override
	public View findViewInHost(int id) {
		return findViewById(id);
	}

	@Override
	public Context getContext() {
		return context;
	}

	@Override
	public void reloadList() {
		if (refreshListView != null) {
			refreshListView.startRefreshing();
		}

	}

	private void refreshMessages() {
		// Without network it shows the connection error and does not contact the server.
		boolean hasNet = NetToolUtil.isNetworkAvailable(context);
		if (hasNet) {
			presenter.showLoading();
			fetchServerMessages();
		} else {
			presenter.showConnectError();
		}
	}

	private void loadLocalMessages() {
		// Clearing first keeps a reload from duplicating rows.
		items.clear();
		List<MessageSystemList> messageItems = messageDao.queryByUserId(userId);
		if (messageItems == null || messageItems.size() == 0) {
			noDataTips.setVisibility(View.VISIBLE);
		} else {
			noDataTips.setVisibility(View.GONE);
			for (MessageSystemList messageItem : messageItems) {
				MessageItem item = new MessageItem();
				item.avatarUrl = messageItem.avatarUrl;
				item.content = messageItem.content;
				item.nickName = messageItem.nickName;
				item.sendDate = messageItem.sendDate;
				item.title = messageItem.title;
				item.messageId = messageItem.messageId;
				item.linkList = messageItem.linkList;
				item.userId = messageItem.userId;
				// createTime 为 -1 表示新拉取的消息，显示一次未读背景后置为 0
				if (messageItem.createTime == -1) {
					item.unread = true;
					messageItem.createTime = 0;
					messageDao.save(messageItem);
				}
				items.add(item);
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Queries the window from the stored sync time under key 6 up to now, and every result path
	 * stops the loading indicators.
	 */
	private void fetchServerMessages() {
		final long currTime = System.currentTimeMillis();
		long lastFetchTime = MessageStateUtil.getUpdateTime(syncStore,
				userId, 6L);
		ApiHolder.getMessageApi().getSystemMessages(lastFetchTime, currTime, new ApiCallback2<MessageListSystemResult>() {
			@Override
			public void onApiSuccess(MessageListSystemResult result) {
				presenter.hideLoading();
				refreshListView.onRefreshComplete();
				// This local list shadows the items field inside the callback; it holds the server
				// entities, not the displayed rows.
				List<MessagePublicEntity> items = result.items;
				if (items != null && items.size() > 0) {
					StringBuilder messageIds = new StringBuilder();
					int i = 0;
					for (MessagePublicEntity msg : result.items) {
						MessageSystemList messageItem = new MessageSystemList();
						messageItem.avatarUrl = msg.sendUser.avatarUrl;
						messageItem.content = msg.message.content;
						messageItem.title = msg.message.title;
						messageItem.nickName = msg.sendUser.nickName;
						messageItem.sendDate = msg.message.sendDate;
						messageItem.messageId = msg.message.id;
						messageItem.userId = userId;
						// -1 marks the row as new so the next loadLocalMessages shows it with the
						// unread background once.
						messageItem.createTime = -1;
						List<MessageNotifyMsgEntity.Links> links = msg.message.linkList;
						// Links are stored as a JSON string and parsed back by appendLinks; with
						// no links linkList stays unset and the row renders plain content.
						if (links != null && links.size() > 0) {
							messageItem.linkList = new Gson().toJsonTree(links)
									.toString();
						}

						messageDao.save(messageItem);
						// Builds a comma-separated id list, e.g. ids 11, 12, 13 give "11,12,13".
						if (i == 0) {
							messageIds.append(msg.message.id);
						} else {
							messageIds.append("," + msg.message.id);
						}
						i++;
					}
					// Reports the fetched ids as read under type 2; both result callbacks are
					// empty.
					ApiHolder.getMessageApi().markMessagesRead(cookies, token,
							userId, 2,
							messageIds.toString(), new ApiCallback2<JSONObject>() {
						@Override
						public void onApiSuccess(JSONObject result) {
						}

						@Override
						public boolean isCanceled() {
							return SystemMessageActivity.this.isFinishing();
						}

						@Override
						public void onApiFailure(int errorCode,
												 String errorMessage) {
						}
					});
				}
				// The server timestamp becomes the start of the next fetch window for keys 6 and 2
				// and the key-2 count is zeroed, even when no messages came back.
				MessageStateUtil.setUpdateTime(syncStore, userId, 6L,
						result.timestamp);
				MessageStateUtil.setUpdateTime(syncStore, userId, 2L,
						result.timestamp);
				MessageStateUtil.setCount(syncStore, userId, 2, 0);
				// Reloading from the database makes the new rows appear, marked unread.
				loadLocalMessages();
			}

			@Override
			public boolean isCanceled() {
				return SystemMessageActivity.this.isFinishing();
			}

			@Override
			public void onApiFailure(int errorCode, String errorMessage) {
				presenter.hideLoading();
				refreshListView.onRefreshComplete();
			}
		});
	}

	@Override
	public void onRefresh() {
		refreshMessages();
	}

	class MessageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		/**
		 * Returns null only when items is null; an out-of-range position throws from the list.
		 */
		public MessageItem getItemAt(int position) {
			return items == null ? null : items.get(position);
		}

		@Override
		public Object getItem(int position) {
			return getItemAt(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are just positions, so they change when rows are removed.
			return position;
		}

		class ViewHolder {
			ImageView icon;
			ImageView delIcon;
			TextView name;
			TextView time;
			TextView cause;
			SpanStrTextView desc;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled views keep their previous row's state, so every field below, including
			// background, icon, select icon and texts, is set on each bind.
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_message_system_msg, null);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.delIcon = (ImageView) convertView
						.findViewById(R.id.del_icon);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.cause = (TextView) convertView.findViewById(R.id.cause);
				holder.desc = (SpanStrTextView) convertView
						.findViewById(R.id.desc);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final MessageItem item = items.get(position);
			if (item.unread) {
				convertView.setBackgroundResource(R.drawable.new_fans_bg);
			} else {
				convertView.setBackgroundResource(R.drawable.orange_deep_btn);
			}
			if (StringUtil.isEmpty(item.avatarUrl)) {
				holder.icon.setImageResource(R.drawable.message_system);
			} else {
				ImageLoader.loadProfile(context, item.avatarUrl,
						holder.icon);
			}

			// The listener is replaced on each bind so it toggles the item now shown, not the one
			// the view last held.
			holder.delIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleSelect(item);
				}
			});
			// The select icon reflects item.selected, so notifyDataSetChanged after a toggle
			// redraws it.
			if (editMode) {
				holder.delIcon.setVisibility(View.VISIBLE);
				if (item.selected) {
					holder.delIcon.setImageResource(R.drawable.msg_del_on);
				} else {
					holder.delIcon.setImageResource(R.drawable.msg_del_chose);
				}
			} else {
				holder.delIcon.setVisibility(View.GONE);
			}

			// Rows without stored links skip Gson parsing and show content as plain text.
			if (StringUtil.isEmpty(item.linkList)) {
				holder.desc.setText(item.content);
			} else {
				appendLinks(holder.desc, item.content, item.linkList);
			}
			holder.time.setText(DateUtil.formatRelative(item.sendDate));
			holder.cause.setText(item.title);
			holder.name.setText(item.nickName);
			return convertView;
		}

	}

	@Override
	public void deleteItem(final int position) {
		// The cached row is found by server message id and deleted by its own database id; the
		// visible row and the server copy are removed even if no cached row exists.
		final MessageItem item = items.get(position);
		MessageSystemList msg = messageDao.findByMessageId(item.messageId);
		if (msg != null) {
			messageDao.deleteById(msg.id.intValue());
		}
		items.remove(position);
		adapter.notifyDataSetChanged();
		deleteRemote(String.valueOf(item.messageId));
	}

	/**
	 * Ids are joined in selection order, e.g. [4, 9] becomes "4,9", sent to the server, deleted
	 * locally, and the list is rebuilt from the database.
	 */
	private void deleteSelected() {
		int len = selectedIds.size();
		if (len != 0) {
			StringBuilder ids = new StringBuilder();
			for (int i = 0; i < len; i++) {
				if (i == 0) {
					ids.append(selectedIds.get(i));
				} else {
					ids.append("," + String.valueOf(selectedIds.get(i)));
				}
			}
			deleteRemote(ids.toString());

			for (Integer id : selectedIds) {
				MessageSystemList msg = messageDao.findByMessageId(id);
				if (msg != null) {
					messageDao.deleteById(msg.id.intValue());
				}
			}
			loadLocalMessages();
		}
	}

	private void toggleSelect(MessageItem item) {
		item.selected = !item.selected;
		if (item.selected) {
			selectedIds.add(item.messageId);
		} else {
			// The Integer cast makes this remove(Object), removing the id value; remove(3) with an
			// int would drop the element at index 3.
			selectedIds.remove((Integer) item.messageId);
		}
		okText.setText("(" + selectedIds.size() + ")");

		adapter.notifyDataSetChanged();
	}

	private void deleteRemote(String ids) {
		// Credentials are read again from the application here rather than from the fields set in
		// onCreate.
		Map<String, String> cookies = ((MyApplication) this.context
				.getApplicationContext()).getCookies();
		String token = ((MyApplication) this.context
				.getApplicationContext()).getToken();
		long userId = ((MyApplication) this.context
				.getApplicationContext()).getLoginUserId();
		ApiHolder.getMessageApi().deleteSystemMessages(cookies, token,
				userId, ids, new ApiCallback2<JSONObject>() {

			@Override
			public void onApiSuccess(JSONObject result) {
			}

			@Override
			public boolean isCanceled() {
				return SystemMessageActivity.this.isFinishing();
			}

			@Override
			public void onApiFailure(int errorCode, String errorMessage) {
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Tells the broadcast receiver that this screen is in the foreground.
		MessageBroadCastReceiver.isForeground = true;
	}

	/**
	 * Sets the content, then appends each link with non-empty text as an orange underlined
	 * clickable span followed by three spaces, e.g. content "Hi" with links A and B gives "HiA   B
	 * "; tapping a span passes its url to CommonUtils.handleLink.
	 */
	private void appendLinks(TextView desc, String content, String linkList) {
		Type listType = new TypeToken<List<MessageNotifyMsgEntity.Links>>() {
		}.getType();
		final List<MessageNotifyMsgEntity.Links> links = new Gson().fromJson(linkList,
				listType);
		desc.setText(content);
		for (final MessageNotifyMsgEntity.Links link : links) {
			String text = link.text;
			if (StringUtil.isEmpty(text)) {
				continue;
			}
			SpannableString spanStr = new SpannableString(text);
			spanStr.setSpan(new ClickableSpan() {
				@Override
				public void updateDrawState(TextPaint ds) {
					super.updateDrawState(ds);
					ds.setColor(Color.parseColor("#ff8212"));
					ds.setUnderlineText(true);
				}

				@Override
				public void onClick(View widget) {
					CommonUtils.handleLink(context, link.url);
				}
			}, 0, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			// A transparent highlight hides the selection color that would otherwise flash when a
			// span is pressed.
			desc.setHighlightColor(Color.TRANSPARENT);
			desc.append(spanStr);
			// A link movement method is what routes taps to the ClickableSpan; without it the
			// spans are drawn but do not respond.
			desc.setMovementMethod(SpanStrTextView.ClickableMovementMethod.getInstance());
			desc.append("   ");
		}
	}

}
