/*
 * Runs a one-to-one private chat screen between the logged-in user and one partner, drawing the
 * conversation mostly from rows in the local MessagePrivateDao store. A daemon Timer fires
 * PollTimerTask, which posts message 1 to the UI handler. refreshMessages then asks the server
 * whether messaging is allowed and fetches either an incremental time range or the full list, and
 * handleMessageResult saves each returned message locally before loadLocalMessages rebuilds the
 * in-memory list with time separators. Sending goes through a permission check and the send API,
 * then adds the row to both the list and the store and refreshes the message-center summary. The
 * messages list, lastMessageTime and the partner profile fields are shared by all of these paths,
 * and empty polls push the next poll back with a doubling delay.
 */
package com.dallevex.sylavio.activity.message;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;
import com.dallevex.sylavio.activity.emoticon.EmoticonGroup;
import com.dallevex.sylavio.activity.emoticon.EmoticonItem;
import com.dallevex.sylavio.activity.emoticon.EmoticonLayout;
import com.dallevex.sylavio.activity.emoticon.EmoticonManager;
import com.dallevex.sylavio.activity.emoticon.EmoticonPagerAdapter;
import com.dallevex.sylavio.activity.user.UserHomePageActivity;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.util.CommonUtils;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.MessageListPrivateResult;
import com.sylavio.model.entity.MessagePrivateEntity;
import com.sylavio.model.entity.MessagePrivateSendResponeEntity;
import com.sylavio.model.entity.MessageSendUserEntity;
import com.sylavio.model.entity.MessageUserRelaEntity;
import com.sylavio.model.entity.loginentity.UserSimple;
import com.sylavio.model.persistence.MessageCenterList;
import com.sylavio.model.persistence.MessagePrivateList;
import com.sylavio.netapi.response.ApiResponse;
import com.sylavio.persistence.MessageCenterDao;
import com.sylavio.persistence.MessagePrivateDao;
import com.sylavio.persistence.MessageUpdateTimeStore;
import com.sylavio.pesdk.mcfloat.util.LauncherUtil;
import com.sylavio.util.AnalyticsUtil;
import com.sylavio.util.DateUtil;
import com.sylavio.util.DensityUtil;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.StringUtil;
import com.sylavio.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class PrivateChatMainActivity extends BaseActionBarActivity implements View.OnClickListener, MessageChatView {
    /**
     * Static, so once a send succeeds the 10-second lockout holds for every instance of this
     * activity in the process until enableSendRunnable sets it back to true.
     */
    private static boolean canSend = true;

    /**
     * createTime of the last real message placed in messages, used to decide whether a
     * time-separator row must come before the next one. loadLocalMessages resets it to 0, so the
     * first loaded message always gets a separator whenever its createTime is more than five
     * minutes after zero.
     */
    private long lastMessageTime;
    private ListView chatListView;
    private EditText inputEditText;
    private MessageAdapter chatAdapter;

    private ViewPager emoticonPager;
    private EmoticonPagerAdapter emoticonAdapter;
    private View emoticonButton;
    /**
     * Partner's VIP flag, which picks the VIP bubble style for messageType 0 rows. Only
     * loadUserProfile sets it, and it only ever sets it to true.
     */
    private boolean isVip;
    private String signature;
    /**
     * Copied from the server's userRela.black in handleMessageResult and passed to the settings
     * screen as the "black" extra.
     */
    private int blackState = 0;// 拉黑状态

    /**
     * Partner profile fields start from the launching intent and are overwritten by
     * handleMessageResult when the server returns sendUser. avatarUrl is also updated from each
     * incoming partner message.
     */
    private String avatarUrl;
    private String nickName;
    /**
     * onCreate schedules the poll with zero delay, which already triggers a refresh, so the first
     * onResume skips its own refresh call.
     */
    private boolean skipFirstResume = true;

    // 获取本地好友信息的数据结构
    private ArrayList<MessageItem> messages = new ArrayList<>();

    private Context context;

    /**
     * Shows and hides the loading and connection-error views for the refresh calls, and reaches
     * back into this activity through the MessageChatView methods.
     */
    private MessageViewHelper presenter;

    /**
     * sendUserId is the chat partner; it defaults to -1 when the intent lacks it and can be
     * replaced by the server's sendUser.userId.
     */
    private long currentUserId, sendUserId;

    /**
     * Created as a field, so it is bound to the thread that builds the activity, normally the main
     * thread. Timer threads post here so refreshMessages runs where views may be touched; any what
     * other than 1 is ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    refreshMessages();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Posted with a 10-second delay after each successful send to lift the canSend lockout.
     */
    private Runnable enableSendRunnable = new Runnable() {
        @Override
        public void run() {
            canSend = true;
        }

    };

    /**
     * The poll task and its daemon Timer are replaced as a pair in handleMessageResult, because a
     * cancelled Timer cannot take new tasks and a TimerTask can be scheduled only once.
     */
    private TimerTask getMessageTask = new PollTimerTask();
    private Timer getMessageTimer = new Timer(true);
    /**
     * refreshInterval is the steady poll period. retryInterval is the first delay after an empty
     * poll and doubles on each empty poll. Both defaults are replaced in onCreate.
     */
    private long refreshInterval = 5 * 60 * 1000l;
    private long retryInterval = 5 * 60 * 1000l;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_private_chat);

        // Emoticon packs are set up before any message text is rendered through EmoticonManager in
        // the adapter or the input box.
        EmoticonManager.initPacks();
        refreshInterval = MessageStateUtil.getPrivateInterval(this);
        // Both intervals come from the same setting, so backoff starts at one poll period.
        retryInterval = MessageStateUtil.getPrivateInterval(this);

        showChatUserLayout(settingsClickListener);
        context = this;
        // Pending chat notifications are cleared only when the receiver's notification manager has
        // already been created.
        if (MessageBroadCastReceiver.notificationManager != null) {
            MessageBroadCastReceiver.cancelNotifications(context);
        }

        avatarUrl = getIntent().getStringExtra("avatarUrl");
        nickName = getIntent().getStringExtra("nickName");
        signature = getIntent().getStringExtra("signature");
        // A value of -1 or 0 skips loadUserProfile below. The id is still used for the local query
        // and the API calls.
        sendUserId = getIntent().getLongExtra("sendUserId", -1);

        if (StringUtil.isEmpty(nickName)) {
            setActionBarTitle(getResources().getString(R.string.message_private_chat_title));
        } else {
            setActionBarTitle(nickName);
        }
        // Login user id. handleMessageResult uses it to tell the user's own messages (type 1) from
        // the partner's (type 0).
        currentUserId = ((MyApplication) getApplicationContext()).getLoginUserId();
        privateMessageStore = new MessagePrivateDao(this);
        chatHistoryStore = new MessageUpdateTimeStore(this);
        presenter = new MessageViewHelper(this);
        presenter.bindReloadButton();
        // Clears stored counts for this conversation in the background. The partner id is passed
        // negated and narrowed to int.
        MessageStateUtil.clearCountsInBackground(chatHistoryStore, currentUserId, -(int) sendUserId);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com_dallevex_sylavio_action_umeng_custom_message");
        // Registered here and unregistered in onDestroy, so pushes of the custom action trigger a
        // fetch only while the activity exists.
        registerReceiver(messageReceiver, filter);
        
        // initViews must run first: loadLocalMessages calls chatAdapter.notifyDataSetChanged, and
        // the first poll, with zero delay, ends in the same call.
        initViews();
        loadLocalMessages();
        getMessageTimer.schedule(getMessageTask, 0, refreshInterval);
        if (sendUserId > 0) {
            // The VIP lookup needs a real partner id, so it is skipped for the -1 default.
            loadUserProfile();
        }
    }

    /**
     * Fetches the partner's simple profile and, when permItemCodeStr is non-empty, marks the
     * partner as VIP and redraws the list so partner bubbles switch to the VIP style.
     */
    private void loadUserProfile() {
        ApiHolder.getUserApi().getSimpleUser(sendUserId, new ApiCallback2() {

            @Override
            public void onApiSuccess(Object result) {
                onUserLoaded((UserSimple) result);
            }

            @Override
            public boolean isCanceled() {
                return PrivateChatMainActivity.this.isFinishing();
            }
            // The finishing check is repeated here so a late result does not touch the adapter of
            // a closing screen.
            public void onUserLoaded(UserSimple userPage) {
                if (PrivateChatMainActivity.this.isFinishing()) {
                    return;
                }
                if (userPage != null && userPage.getUserSimple() != null && !TextUtils.isEmpty(userPage.getUserSimple().permItemCodeStr)) {
                    isVip = true;
                    // A redraw is only needed when rows exist; an empty list is drawn with the
                    // correct style when rows arrive.
                    if (messages.size() > 0 && chatAdapter != null) {
                        chatAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onApiFailure(int errorCode, String msg) {
            }

        });
    }

    /**
     * Reacts to the custom push action. For extra "type" 4 it refetches the conversation the same
     * way refreshMessages does, but without the permission check or the loading view.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com_dallevex_sylavio_action_umeng_custom_message")) {
                switch (intent.getIntExtra("type", -1)) {
                    // 私信
                    case 4:
                        // 还没漫游 先漫游
                        if(!MessageStateUtil.isHistoryCleared(PrivateChatMainActivity.this
                            .context, PrivateChatMainActivity.this.currentUserId)&&messages.size()==0){
                            // The incremental path is used only when
                            // MessageStateUtil.isHistoryCleared is false for this login and
                            // nothing is shown yet; otherwise the plain list endpoint is called.
                            loadIncrementalMessages();
                        }else{
                            loadPrivateMessages();
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    };

    /**
     * activity销毁时 注销广播并取消定时器
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver field is always assigned, so the registration from onCreate is always
        // removed here.
        if (messageReceiver != null) {
            unregisterReceiver(messageReceiver);
        }
        // 设置当前不在前台 关闭手机时消息通知
        MessageBroadCastReceiver.isForeground = false;
        // Nulling the timer also stops handleMessageResult from starting a new backoff timer,
        // since its reschedule branch requires getMessageTimer to be non-null.
        if (getMessageTimer != null) {
            getMessageTimer.cancel();
            getMessageTimer.purge();
            getMessageTimer = null;
        }
    }

    /**
     * Opens the settings screen with the current profile values and block state. These may already
     * have been refreshed from the server, not just taken from the launching intent.
     */
    View.OnClickListener settingsClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(PrivateChatMainActivity.this, PrivateChatSettingsActivity.class);
            intent.putExtra("sendUserId", sendUserId);
            intent.putExtra("signature", signature);
            intent.putExtra("avatarUrl", avatarUrl);
            intent.putExtra("nickName", nickName);
            intent.putExtra("black", blackState);

            startActivity(intent);
        }
    };

    /**
     * Blocks sendMessage from being entered again while its permission check and send request are
     * pending. Every outcome of sendMessage (empty, too long, not logged in, API failure, refusal,
     * success) sets it back to false.
     */
    private boolean isSending = false;

    private void initViews() {
        chatListView = (ListView) findViewById(R.id.chat_list);
        chatAdapter = new MessageAdapter();
        chatListView.setAdapter(chatAdapter);
        // A touch on the list hides the keyboard and the emoticon pager and resets the emoticon
        // button. Returning false lets the list still scroll on the same touch.
        chatListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Nothing is hidden when no view has focus, so the emoticon pager stays open in
                // that case.
                if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                    ((InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                                    InputMethodManager.HIDE_NOT_ALWAYS);
                    emoticonPager.setVisibility(View.GONE);
                    emoticonButton.setSelected(false);
                    ((ImageView)emoticonButton).setImageResource(R.drawable.emoticon_btn_icon);
                }
                return false;
            }
        });
        findViewById(R.id.msg_send).setOnClickListener(this);
        inputEditText = (EditText) findViewById(R.id.chat_edittext);
        inputEditText.addTextChangedListener(new MessageLengthWatcher());
        // Swaps the hint out while the input is focused and back when it loses focus; see
        // focusChangeListener.
        inputEditText.setOnFocusChangeListener(focusChangeListener);

        findViewById(R.id.del_tips).setOnClickListener(this);

        final View chatLayout = findViewById(R.id.chat_layout);
        
        // Treats a chat layout shorter than 70% of the root view as the keyboard being open. It
        // then scrolls the list up by the hidden height less 70dp, after 200 ms. Example: root
        // 2000 px and layout 1200 px give a ratio of 0.6, so the list scrolls 800 px minus 70dp.
        // This runs on every layout pass while the ratio stays below 0.7.
        chatLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        float screenHeightRatio = (float) chatLayout.getHeight() / (float) chatLayout.getRootView().getHeight();
                        if (screenHeightRatio < 0.7) {
                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    chatListView.smoothScrollBy(chatLayout.getRootView().getHeight()
                                            - chatLayout.getHeight()
                                            - DensityUtil.dpToPx(context, 70), 200);
                                }
                            }, 200);
                        }
                    }
                });
        // A tap on the input box means the user wants the keyboard, so the emoticon pager is
        // closed and the button goes back to the emoticon icon.
        inputEditText.setOnClickListener(new View.OnClickListener() {

            //若emoticon编辑框处在焦点，则点击输入框时隐藏表情布局，并且将图标切换回表情图标
            @Override
            public void onClick(View v) {
                emoticonPager.setVisibility(View.GONE);
                emoticonButton.setSelected(false);
                emoticonPager.setVisibility(View.GONE);
                emoticonButton.setSelected(false);
                ((ImageView)emoticonButton).setImageResource(R.drawable.emoticon_btn_icon);
            }
        });

        emoticonButton = findViewById(R.id.btn_emoticon);
        // Toggles between the emoticon pager and the keyboard. The button's selected state means
        // the pager is showing and the button shows the keyboard icon.
        emoticonButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                AnalyticsUtil.logEvent(context, "emoticon_btn_click", null);
                // Focus goes to the input first, so the keyboard shown later and any emoticon
                // inserted both target it.
                inputEditText.requestFocus();
                if (view.isSelected()) {
                    //若表情编辑框item处于选中状态，则收起布局，切换图标，键盘获得焦点并弹出。
                    emoticonPager.setVisibility(View.GONE);
                    view.setSelected(false);
                    ((ImageView) view).setImageResource(R.drawable.emoticon_btn_icon);

                    // The keyboard is shown 100 ms after the pager is hidden, so the two panels do
                    // not appear at the same moment.
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            showKeyboard(inputEditText);
                        }
                    }, 100);

                } else {
                    //若表情编辑框item没选中，则隐藏键盘
                    hideKeyboard();
                    //隐藏键盘后，原focus的控件失去焦点
                    //延迟100毫秒相继切换图标，弹出表情布局
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            ((ImageView) view).setImageResource(R.drawable.input_icon);
                            emoticonPager.setVisibility(View.VISIBLE);
                            view.setSelected(true);

                            //点击键盘后延迟100毫秒，使listveiw滚动到底部
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Jumps only when there are at least two rows; with zero or
                                    // one row the list is not moved.
                                    if (chatAdapter.getCount() - 1 > 0) {
                                        chatListView.setSelection(chatAdapter.getCount() - 1);
                                    }
                                }
                            }, 100);
                        }
                    }, 100);
                }
            }
        });

        emoticonPager = (ViewPager) findViewById(R.id.emoticon_pager);

        // Emoticon picks either send at once or insert at the cursor, and the delete key removes a
        // whole bracketed emoticon token before the cursor.
        emoticonAdapter = new EmoticonPagerAdapter(getSupportFragmentManager(), new EmoticonLayout.OnEmoticonListener() {

            @Override
            public void onEmoticonClick(EmoticonGroup group, EmoticonItem emoticon) {
                // A null emoticon or one with a null code is ignored.
                if (emoticon == null) {
                    return;
                }

                try {
                    if (emoticon.code != null) {
                        // Builds the token that EmoticonManager turns into an image, e.g. group
                        // "A" with code "01" gives "[A_01]".
                        String name = String.format("[%s_%s]", group.name, emoticon.code);
                        // Emoticons from the group named "VIP表情" skip the input box and are sent
                        // as a message right away through sendText.
                        if (group.name.equals("VIP表情")) {
                            sendText(name);
                        } else {

                            EditText editText = inputEditText;
                            int index = editText.getSelectionStart();
                            // Other emoticons are inserted as a fixed-size span, sized by the
                            // logged-in user's VIP flag rather than the partner's.
                            SpannableString span = EmoticonManager.getInstance().toSpannableFixedSize(context, name, MyApplication.getInstance().isVip());
                            if ((span != null) && (span.length() > 0)) {
                                // replace with equal start and end inserts at the cursor without
                                // removing any text. An empty span inserts nothing.
                                editText.getText().replace(index, index, span, 0, span.length());
                            }

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public boolean onDeleteClick(boolean deleteMode) {
                // Only acts when deleteMode is true. The return value is always false.
                if (deleteMode != true) {
                    return false;
                }
                try {
                    EditText editText = inputEditText;
                    int index = editText.getSelectionStart();

                    String source = editText.getText().toString();

                    // The text is cut at the cursor so lastIndexOf finds the '[' that opens the
                    // token ending at the cursor, not one after it.
                    if (index < source.length()) {
                        source = source.substring(0, index);
                    }

                    int deleted = 0;
                    // 光标前是表情时整段删除
                    if (index > 0 && "]".equals(editText.getText().toString().substring(index - 1, index))) {

                        // A ']' with no '[' before it finds -1, and the code falls back to
                        // single-character delete.
                        int start = source.lastIndexOf("[");

                        if (start >= 0 && start < index) {
                            editText.getText().delete(start, index);
                            deleted = 1;
                        }
                    }

                    // At index 0 nothing is deleted.
                    if (deleted == 0 && index > 0) {
                        editText.getText().delete(index - 1, index);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });

        emoticonPager.setAdapter(emoticonAdapter);
    }

    /**
     * Shows the soft keyboard for the given input. A null input is ignored.
     */
    public void showKeyboard(EditText editText) {
        //得到InputMethodManager的实例
        if (editText != null) {
            InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            //显示输入法
            imm.showSoftInput(editText, 0);

        }
    }

    //隐藏输入法
    private void hideKeyboard() {
        // Needs a focused view with a window token. Without one the keyboard is left as it is.
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Local store of chat rows, keyed by partner id and login user id. It is the source that
     * loadLocalMessages rebuilds from.
     */
    private MessagePrivateDao privateMessageStore;

    /**
     * Holds per-conversation update times: read as the start of the incremental fetch, and written
     * with the server timestamp after each result.
     */
    private MessageUpdateTimeStore chatHistoryStore;

    /**
     * Rebuilds messages from the store in query order and inserts a type 2 separator before any
     * message more than five minutes after the previous one. It then updates the message-center
     * summary and scrolls to the bottom. Every poll result ends here, so the list always mirrors
     * the stored rows.
     */
    private void loadLocalMessages() {
        lastMessageTime = 0;
        messages.clear();

        List<MessagePrivateList> messageList = privateMessageStore.queryByUser(sendUserId, currentUserId);
        if (messageList != null) {
            for (MessagePrivateList messagePrivateList : messageList) {
                MessageItem item = new MessageItem();

                // Partner rows whose stored avatar differs from a non-empty current avatarUrl are
                // rewritten, both in the store and for display.
                if (messagePrivateList.messageType == 0 && !StringUtil.isEmpty(avatarUrl) && !avatarUrl.equals(messagePrivateList.avatarUrl)) {
                    messagePrivateList.avatarUrl = avatarUrl;
                    privateMessageStore.save(messagePrivateList);
                    item.avatarUrl = avatarUrl;
                } else {
                    item.avatarUrl = messagePrivateList.avatarUrl;
                }

                item.content = messagePrivateList.content;
                item.nickName = messagePrivateList.nickName;
                item.sendDate = messagePrivateList.sendDate;
                item.messageType = messagePrivateList.messageType;
                item.userId = messagePrivateList.userId;
                item.nativeUserId = messagePrivateList.nativeUserId;
                item.createTime = messagePrivateList.createTime;
                // 添加私信时间戳
                if (item.createTime - lastMessageTime > 5 * 60 * 1000) {
                    MessageItem time = new MessageItem();
                    time.messageType = 2;
                    time.sendDate = item.createTime;
                    messages.add(time);
                }
                lastMessageTime = item.createTime;
                messages.add(item);
            }
            int size = messages.size();
            // The last entry is always a real message, because a separator is only ever added just
            // before one, so the summary gets real content.
            if(size>0){
                updateMessageCenter(messages.get(size-1),null);
            }
            chatAdapter.notifyDataSetChanged();
            // 刷新聊天记录时自动滚动到底部
            handler.postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    if (chatAdapter.getCount() - 1 > 0) {
                        chatListView.setSelection(chatAdapter.getCount() - 1);
                    }
                }
            }, 200);
        }
    }

    /**
     * Online, it shows the loading view and runs two requests side by side: a permission check
     * that only recolours the send button, and the message fetch, whose result or failure hides
     * the loading view. Offline, it shows a toast and the connection-error view and skips both.
     */
    private void refreshMessages() {
        if (NetToolUtil.isNetworkAvailable(context)) {
            presenter.hideConnectError();
            presenter.showLoading();
            ApiHolder.getUserApi().checkCanMessage(sendUserId, new ApiCallback2() {

                @Override
                public void onApiSuccess(Object result) {
                    onRefreshed((ApiResponse) result);
                }

                public void onRefreshed(ApiResponse response) {
                    // A granted check colours the send button green; a refusal greys it and shows
                    // the server's message. A failed call leaves the button as it was.
                    if (response.isSuccess()) {
                        ((TextView) findViewById(R.id.msg_send)).setBackgroundResource(R.color.green);
                    } else {
                        ((TextView) findViewById(R.id.msg_send)).setBackgroundResource(R.color.message_chat_send_bt_color);
                        ToastUtil.showSingleToast(context, response.getMsg());
                    }
                }

                @Override
                public boolean isCanceled() {
                    return PrivateChatMainActivity.this.isFinishing();
                }

                @Override
                public void onApiFailure(int errorCode, String msg) {

                }
            });
            // 还没漫游 先漫游
            if(!MessageStateUtil.isHistoryCleared(PrivateChatMainActivity.this
                .context, PrivateChatMainActivity.this.currentUserId)&&messages.size()==0){
                // Same choice as the broadcast receiver: fetch by time range only when history is
                // not marked cleared and the list is empty.
                loadIncrementalMessages();
            }else{
                loadPrivateMessages();
            }

        } else {
            ToastUtil.showSingleToast(context, getResources().getString(R.string.no_wifi));
            presenter.showConnectError();
        }

    }
    
    /**
     * Fetches the partner's message list without a time range and hands it to handleMessageResult
     * as a non-incremental result.
     */
    private void loadPrivateMessages() {
        // 异步操作 查询所有当前用户的私信列表
        ApiHolder.getMessageApi().getPrivateMessageList(sendUserId, new ApiCallback2() {

            @Override
            public void onApiSuccess(Object result) {
                onPrivateMessages((MessageListPrivateResult) result);
            }

            @Override
            public boolean isCanceled() {
                // Reports the call as never cancelled, unlike the profile and permission
                // callbacks, which report cancelled once the activity is finishing.
                return false;
            }
            public void onPrivateMessages(MessageListPrivateResult result) {
                handleMessageResult(result, false);
            }
            @Override
            public void onApiFailure(int errorCode, String msg) {
                // On failure only the loading view is hidden. Timers and stored data stay
                // unchanged.
                presenter.hideLoading();
            }

        });
    }
    
    /**
     * 增量漫游用户与好友的聊天记录
     */
    private void loadIncrementalMessages() {
        // Asks for messages from the stored update time for this conversation up to now, and marks
        // the result as incremental.
        long toTime = System.currentTimeMillis();
        // 异步操作 查询所有当前用户的私信列表
        ApiHolder.getMessageApi().getPrivateMessages(MessageStateUtil.getUpdateTime(chatHistoryStore, currentUserId, sendUserId),
            toTime, sendUserId, new ApiCallback2() {

                @Override
                public void onApiSuccess(Object result) {
                    onIncrementalMessages((MessageListPrivateResult) result);
                }

                @Override
                public boolean isCanceled() {
                    return false;
                }
                public void onIncrementalMessages(MessageListPrivateResult result) {
                    handleMessageResult(result, true);
                }
                @Override
                public void onApiFailure(int errorCode, String msg) {
                    presenter.hideLoading();
                }

            });
    }

    /**
     * Applies a fetch result. It updates the block state and partner profile, then either saves
     * each message or backs off the poll timer when there are none. It also sets the top tips
     * banner, stores the server timestamp, zeroes unread counts and reloads the list from the
     * store. A null result only hides the loading view.
     */
    private void handleMessageResult(MessageListPrivateResult result, boolean isIncremental){
        presenter.hideLoading();

        if (result != null) {
            List<MessagePrivateEntity> items = result.items;
            MessageUserRelaEntity userRelaEntity = result.userRela;
            MessageSendUserEntity sendUser = result.sendUser;
            if (userRelaEntity != null) {
                blackState = userRelaEntity.black;
            }

            if (sendUser != null) {
                avatarUrl = sendUser.avatarUrl;
                nickName = sendUser.nickName;
                signature = sendUser.signature;
                sendUserId = sendUser.userId;
            }

            if (items != null && items.size() > 0) {
                // Any non-empty result resets the backoff delay to one poll period.
                retryInterval = MessageStateUtil.getPrivateInterval(this);


                long currentTime = System.currentTimeMillis();

                for (MessagePrivateEntity entity : items) {
                    MessagePrivateList messagePrivateList = new MessagePrivateList();
                    messagePrivateList.avatarUrl = entity.sendUser.avatarUrl;
                    messagePrivateList.content = entity.message.content;
                    messagePrivateList.nickName = entity.sendUser.nickName;
                    // Incremental rows keep the server send date. Full-list rows get the local
                    // time plus 200 ms per item, e.g. three items at T get T, T+200 and T+400.
                    // createTime is the server send date either way.
                    if (isIncremental) {
                        messagePrivateList.sendDate = entity.message.sendDate;
                    } else {
                        messagePrivateList.sendDate = currentTime;
                    }
                    messagePrivateList.createTime = entity.message.sendDate;
                    // Rows are keyed by the partner id whoever sent them, so both sides of the
                    // chat land in the same conversation.
                    messagePrivateList.userId = sendUserId;
                    if (entity.sendUser.userId == currentUserId) {
                        // 如果是登录用户自己 表示 1
                        messagePrivateList.messageType = 1;
                    } else {
                        // A partner message updates the cached partner avatar, which
                        // loadLocalMessages then writes onto older partner rows.
                        avatarUrl = entity.sendUser.avatarUrl;
                        // 不是登录用户自己 那么 就是来自好友的消息
                        messagePrivateList.messageType = 0;
                    }
                    messagePrivateList.nativeUserId = currentUserId;
                    // Server message id. Rows saved right after a local send use -1 instead.
                    messagePrivateList.messageId = entity.message.id;
                    privateMessageStore.save(messagePrivateList);
                    currentTime += 200;
                }
            } else if (getMessageTimer != null) {
                // 如果没有获取到新的数据 那么就进入指数退避逻辑
                getMessageTimer.cancel();
                getMessageTimer.purge();
                if (getMessageTask != null) {
                    getMessageTask.cancel();
                }
                getMessageTask = new PollTimerTask();
                getMessageTimer = new Timer(true);
                
                
                // The next poll waits retryInterval, then repeats every refreshInterval, and the
                // delay doubles for the following empty poll. Example with a 5-minute setting:
                // empty polls push the next first poll out to 5, then 10, then 20 minutes, until a
                // non-empty result resets it.
                getMessageTimer.schedule(getMessageTask, retryInterval, refreshInterval);
                
                retryInterval = retryInterval * 2;
            }

            // The top tips banner is hidden when the stored "StrangerPrivateMessage" setting is 1
            // or the relation's attend field is 1. Otherwise it is shown.
            if (LauncherUtil.getPrefs(MODE_PRIVATE).getInt("StrangerPrivateMessage", 0) == 1) {
                findViewById(R.id.top_tips).setVisibility(View.GONE);
            } else if (userRelaEntity != null && userRelaEntity.attend == 1) {
                findViewById(R.id.top_tips).setVisibility(View.GONE);
            } else {
                findViewById(R.id.top_tips).setVisibility(View.VISIBLE);
            }
            // The server timestamp becomes the start of the next incremental fetch for this
            // conversation.
            MessageStateUtil.setUpdateTime(chatHistoryStore, currentUserId, sendUserId, result.timestamp);

            MessageCenterDao messageCenterDao = new MessageCenterDao(context);
            // Unread counts for this conversation are zeroed, since the messages are now on
            // screen.
            MessageCenterList messageCenterList = messageCenterDao.findByUserAndId(currentUserId, sendUserId);
            if (messageCenterList != null) {
                messageCenterList.counts = 0;
                messageCenterDao.save(messageCenterList);
            }
            // 重新加载私信表
            loadLocalMessages();
        }
    
    }

    /**
     * Inserts or updates the message-center summary row for this conversation. With an item it
     * uses the item's content and createTime; with null it uses the given content and the current
     * time. Counts are always reset to 0.
     */
    private void updateMessageCenter(MessageItem item,String content) {
        // 最后一条私信内容存到消息中心
        MessageCenterDao messageCenterDao = new MessageCenterDao(this);
        MessageCenterList messageCenterList = messageCenterDao.findByUserAndId(currentUserId, sendUserId);
        if (messageCenterList == null) {
            // A new row is filled with the current partner profile and type 4. Both branches
            // differ only in where content and date come from.
            messageCenterList = new MessageCenterList();
            if (item != null) {
                messageCenterList.avatarUrl = avatarUrl;
                messageCenterList.content = item.content;
                messageCenterList.counts = 0;
                messageCenterList.nickName = nickName;
                messageCenterList.sendDate = item.createTime;
                messageCenterList.type = 4;
                messageCenterList.signature = signature;
                messageCenterList.userId = sendUserId;
                messageCenterList.nativeUserId = currentUserId;
            } else {
                messageCenterList.avatarUrl = avatarUrl;
                messageCenterList.content = content;
                messageCenterList.counts = 0;
                messageCenterList.nickName = nickName;
                messageCenterList.sendDate = System.currentTimeMillis();
                messageCenterList.type = 4;
                messageCenterList.signature = signature;
                messageCenterList.userId = sendUserId;
                messageCenterList.nativeUserId = currentUserId;
            }

        } else {
            messageCenterList.counts = 0;
            if (item == null) {
                messageCenterList.content = content;
                messageCenterList.sendDate = System.currentTimeMillis();
            } else
            {
                messageCenterList.content = item.content;
                messageCenterList.sendDate = item.createTime;
            }
            // An existing row's avatar is replaced only by a non-empty, different value, so an
            // empty cached avatarUrl never blanks it.
            if (!StringUtil.isEmpty(avatarUrl) && !avatarUrl.equals(messageCenterList.avatarUrl)) {
                messageCenterList.avatarUrl = avatarUrl;
            }
        }
        messageCenterDao.save(messageCenterList);
    }

    /**
     * Runs on the Timer's own thread, so it only sends message 1 to the handler and leaves the
     * refresh to the UI thread.
     */
    class PollTimerTask extends TimerTask {

        @Override
        public void run() {
            Message message = new Message();
            message.what = 1;
            handler.sendMessage(message);
        }
    };

    /**
     * Moves the hint into the view's tag while focused and puts it back on blur. It relies on
     * focus being gained before it is lost, since the tag is read back on blur.
     */
    View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            EditText edit = (EditText)view;
            if(hasFocus) {
                edit.setTag(edit.getHint().toString());
                edit.setHint("");
            } else {
                edit.setHint(edit.getTag().toString());
            }
        }
    };

    /**
     * One list row, either a real message or a time separator. A separator carries only
     * messageType 2 and sendDate.
     */
    class MessageItem {

        public String avatarUrl;

        public String content;

        public String nickName;

        // 表示消息的发送日期 是时间戳的形式
        public long sendDate;

        // 0 表示不是当前用户 1表示是当前用户 2表示时间戳
        public int messageType;

        public long userId;

        public long nativeUserId;
        // 服务器提供的消息创建日期 和sendDate一样是时间戳的形式
        public long createTime;
    }

    /**
     * Shows a one-button popup that copies the message text to the clipboard. type 1 (own
     * messages) anchors it from the right edge; other types anchor it from the left.
     */
    private void showCopyPopup(View view, final String text, int type) {
        View pop = LayoutInflater.from(context).inflate(R.layout.pop_up_message_center_del, null);
        final PopupWindow popupWindow = new PopupWindow(pop, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        TextView copyContext = (TextView) pop.findViewById(R.id.copy);
        copyContext.setText(getString(R.string.copy));
        copyContext.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                // Undoes the two HTML entities before copying, e.g. "a &lt;b&gt;" becomes "a <b>".
                // The patterns contain no regex metacharacters.
                clipboard.setPrimaryClip(ClipData.newPlainText("mctools", text.replaceAll("&lt;", "<").replaceAll("&gt;", ">")));
                ToastUtil.showSingleToast(context, getResources().getString(R.string.comment_copy_success));
                popupWindow.dismiss();
            }
        });
        
        int[] location = new int[2];

        view.getLocationInWindow(location);
        // Example: a 1080 px screen with the bubble at x 600 puts the popup 240 px plus 5dp in
        // from the right edge. y is the bubble's top plus half its height minus 40dp.
        if (type == 1) {
            popupWindow.showAtLocation(view, Gravity.RIGHT | Gravity.TOP,
                (int) ((DensityUtil.getScreenWidth(context) - location[0]) * 0.5) + DensityUtil.dpToPx(context, 5),
                location[1] + (int) (view.getMeasuredHeight() * 0.5) - DensityUtil.dpToPx(context, 40));
        } else {
            // For partner bubbles x is half the bubble width plus 39dp from the left edge, with
            // the same vertical rule as above.
            popupWindow.showAtLocation(view, Gravity.LEFT | Gravity.TOP, (int) (view.getMeasuredWidth() * 0.5)
                    + DensityUtil.dpToPx(context, 39),
                    location[1] + (int) (view.getMeasuredHeight() * 0.5) - DensityUtil.dpToPx(context, 40));
        }

    }

    /**
     * Feeds messages to the list with three layouts: partner bubble, own bubble and time
     * separator.
     */
    class MessageAdapter extends BaseAdapter {

        public MessageAdapter() {
        }

        @Override
        public int getCount() {
            return messages == null ? 0 : messages.size();
        }

        @Override
        public Object getItem(int position) {
            return getMessage(position);
        }

        public MessageItem getMessage(int position) {
            return messages == null ? null : messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            // Any messageType other than 0 or 1 is drawn with the separator layout.
            return messages.get(position).messageType == 0 ? 0 : (messages.get(position).messageType == 1 ? 1 : 2);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Exactly one holder is set after the switches, the one matching the view type. The
            // content switch below touches only that holder.
            ViewHolder holderOther = null;
            ViewHolder holderUser = null;
            ViewHolder holderTime = null;
            int type = getItemViewType(position);
            // ListView passes back only views of the same view type, so the tag cast on a recycled
            // view always gets the matching holder.
            if (convertView == null) {
                switch (type) {
                    case 0:
                        holderOther = new ViewHolder();
                        convertView = LayoutInflater.from(context).inflate(R.layout.item_message_chat_other, null);
                        holderOther.avatarView = (ImageView) convertView.findViewById(R.id.icon);
                        holderOther.contentView = (TextView) convertView.findViewById(R.id.other_user_text);
                        holderOther.bubbleLayout = convertView.findViewById(R.id.other_user_layout);
                        convertView.setTag(holderOther);
                        break;
                    case 1:
                        holderUser = new ViewHolder();
                        convertView = LayoutInflater.from(context).inflate(R.layout.item_message_chat_user, null);
                        holderUser.avatarView = (ImageView) convertView.findViewById(R.id.icon);
                        holderUser.contentView = (TextView) convertView.findViewById(R.id.message_user_text);
                        holderUser.bubbleLayout = convertView.findViewById(R.id.owner_user_layout);
                        convertView.setTag(holderUser);
                        break;
                    case 2:
                        holderTime = new ViewHolder();
                        convertView = LayoutInflater.from(context).inflate(R.layout.item_message_chat_time, null);
                        holderTime.contentView = (TextView) convertView.findViewById(R.id.message_time);
                        convertView.setTag(holderTime);
                        break;
                    default:
                        break;
                }
            } else {
                switch (type) {
                    case 0:
                        holderOther = (ViewHolder) convertView.getTag();
                        break;
                    case 1:
                        holderUser = (ViewHolder) convertView.getTag();
                        break;
                    case 2:
                        holderTime = (ViewHolder) convertView.getTag();
                        break;
                    default:
                        break;
                }
            }

            final MessageItem message = messages.get(position);
            switch (message.messageType) {
                case 0:
                    if (StringUtil.isEmpty(message.avatarUrl)) {
                        holderOther.avatarView.setImageResource(R.drawable.user_profile_default);
                    } else {
                        ImageLoader.loadProfile(context, message.avatarUrl, holderOther.avatarView);
                    }

                    LinearLayout.LayoutParams otherLayoutParams = (LinearLayout.LayoutParams) holderOther.contentView.getLayoutParams();
                    // Partner bubbles follow the partner's VIP flag. The non-VIP branch also
                    // zeroes bubble padding and top margin.
                    if (isVip) {
                        holderOther.bubbleLayout.setBackgroundResource(R.drawable.vip_chatbg_left);
                        holderOther.contentView.setBackgroundResource(R.drawable.vip_message_chat_left_press_bg);

                        holderOther.contentView.setPadding(DensityUtil.dpToPx(PrivateChatMainActivity.this, 12),
                                DensityUtil.dpToPx(PrivateChatMainActivity.this, 18),
                                DensityUtil.dpToPx(PrivateChatMainActivity.this, 12),
                                DensityUtil.dpToPx(PrivateChatMainActivity.this, 6));
                    } else {

                        holderOther.bubbleLayout.setBackgroundResource(R.drawable.message_chat_left);
                        holderOther.contentView.setBackgroundResource(R.drawable.message_chat_left_press_bg);

                        holderOther.contentView.setPadding(DensityUtil.dpToPx(PrivateChatMainActivity.this, 12),
                                DensityUtil.dpToPx(PrivateChatMainActivity.this, 7),
                                DensityUtil.dpToPx(PrivateChatMainActivity.this, 12),
                                DensityUtil.dpToPx(PrivateChatMainActivity.this, 6));
                        holderOther.bubbleLayout.setPadding(0, 0, 0, 0);
                        otherLayoutParams.topMargin = 0;
                    }
                    // Plain text is set first so the row still shows the message if emoticon
                    // conversion throws or returns an empty span.
                    holderOther.contentView.setText(message.content);

                    try {
                        SpannableString spannableString = EmoticonManager.getInstance().toSpannable(context, message.content, isVip);
                        if ((spannableString != null) && (spannableString.length() > 0)) {
                            holderOther.contentView.setText(spannableString);
                        }
                    } catch (Exception e) {
                    }
                    
                    // A long press opens the copy popup anchored to the partner bubble. Returning
                    // false does not consume the event.
                    holderOther.bubbleLayout.setOnLongClickListener(new View.OnLongClickListener() {
                        
                        @Override
                        public boolean onLongClick(View v) {
                            showCopyPopup(v, message.content, 0);
                            return false;
                        }
                    });
                    
                    // The partner avatar opens the partner's home page.
                    holderOther.avatarView.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(PrivateChatMainActivity.this.context, UserHomePageActivity.class);
                            intent.putExtra("userId", sendUserId);
                            startActivity(intent);
                        }
                    });
                    
                    break;
                case 1:

                    // Own rows always show the logged-in user's avatar from the application, not
                    // the row's stored avatar, which is null for sent messages.
                    if (StringUtil.isEmpty(((MyApplication) getApplicationContext()).getAvatarUrl())) {
                        holderUser.avatarView.setImageResource(R.drawable.user_profile_default);
                    } else {
                        ImageLoader.loadProfile(context, ((MyApplication) getApplicationContext()).getAvatarUrl(), holderUser.avatarView);

                    }

                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holderUser.contentView.getLayoutParams();
                    // Own bubbles follow the logged-in user's VIP flag, not the partner's.
                    if (MyApplication.getInstance().isVip()) {
                        holderUser.bubbleLayout.setBackgroundResource(R.drawable.vip_chatbg_right);
                        holderUser.contentView.setBackgroundResource(R.drawable.vip_message_chat_right_press_bg);

                        holderUser.contentView.setPadding(DensityUtil.dpToPx(PrivateChatMainActivity.this, 12),
                                DensityUtil.dpToPx(PrivateChatMainActivity.this, 18),
                                DensityUtil.dpToPx(PrivateChatMainActivity.this, 12),
                                DensityUtil.dpToPx(PrivateChatMainActivity.this, 6));
                    } else {

                        holderUser.bubbleLayout.setBackgroundResource(R.drawable.message_chat_right);
                        holderUser.contentView.setBackgroundResource(R.drawable.message_chat_right_press_bg);

                        holderUser.bubbleLayout.setPadding(0, 0, 0, 0);
                        holderUser.contentView.setPadding(DensityUtil.dpToPx(PrivateChatMainActivity.this, 12),
                                DensityUtil.dpToPx(PrivateChatMainActivity.this, 7),
                                DensityUtil.dpToPx(PrivateChatMainActivity.this, 12),
                                DensityUtil.dpToPx(PrivateChatMainActivity.this, 6));
                        layoutParams.topMargin = 0;
                    }
                    holderUser.contentView.setText(message.content);

                    // Own messages are converted without a try block, unlike partner messages.
                    SpannableString spannableString1 = EmoticonManager.getInstance().toSpannable(context, message.content, MyApplication.getInstance().isVip());
                    if ((spannableString1 != null) && (spannableString1.length() > 0)) {
                        holderUser.contentView.setText(spannableString1);
                    }

                    holderUser.bubbleLayout.setOnLongClickListener(new View.OnLongClickListener() {
                        
                        @Override
                        public boolean onLongClick(View v) {
                            showCopyPopup(v, message.content, 1);
                            return false;
                        }
                    });
                    
                    holderUser.avatarView.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(PrivateChatMainActivity.this.context, UserHomePageActivity.class);
                            intent.putExtra("userId", currentUserId);
                            startActivity(intent);
                        }
                    });
                    
                    break;
                case 2:
                    // A separator with sendDate -1 shows its content text; otherwise the time is
                    // formatted with DateUtil.formatClock.
                    if (message.sendDate == -1) {
                        holderTime.contentView.setText(message.content);
                    } else {

                        holderTime.contentView.setText(DateUtil.formatClock(message.sendDate));
                    }
                    break;

                default:
                    break;
            }
            return convertView;
        }

        class ViewHolder {
            ImageView avatarView;
            TextView contentView;
            View bubbleLayout;
        }

    }

    /**
     * Lets the presenter find views in this activity's layout.
     */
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
        // The presenter's reload runs the same refresh as a poll.
        refreshMessages();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.msg_send:
                sendMessage();
                break;
            case R.id.del_tips:
                // Closing the tips only hides the banner. The next fetch result can show it again.
                findViewById(R.id.top_tips).setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * 发送消息 做异步操作 发送成功后为了更加及时的反应给用户 需要直接将内容通过网络返回值的局部刷新展示给用户
     */
    private void sendMessage() {
        // Sending is gated twice: isSending blocks a second tap while a send is pending, and
        // canSend enforces the 10-second gap after a success.
        if (isSending) {
            ToastUtil.showSingleToast(context, "消息正在发送，请稍后");
            return;
        }
        if (!canSend) {
            ToastUtil.showSingleToast(context, getResources().getString(R.string.message_private_chat_send_interval_toast));
            return;
        } else {
            isSending = true;
            // 网络交互判断权限
            ApiHolder.getUserApi().checkCanMessage(sendUserId, new ApiCallback2() {

                @Override
                public void onApiSuccess(Object result) {
                    onCheckSent((ApiResponse) result);
                }
                // The text is read only when the permission check returns, so edits made while
                // waiting are what get validated.
                public void onCheckSent(ApiResponse response) {
                    if (response.isSuccess()) {
                        // 如果私信内容不为空进行网络请求发送
                        final String text = inputEditText.getText().toString();
                        // Blank or whitespace-only input is rejected and nothing is sent.
                        if (text.trim().length() < 1) {
                            isSending = false;
                            ToastUtil.showSingleToast(context, context.getResources().getString(R.string.message_private_chat_space_toast));

                        } else if (StringUtil.getByteLength(text) > 800) {
                            // Text whose StringUtil.getByteLength is over 800 is rejected; exactly
                            // 800 is sent.
                            isSending = false;
                            // 私信max_length是800
                            ToastUtil.showSingleToast(context, context.getResources().getString(R.string.message_private_chat_limited_toast));
                        } else {
                            // 检测是否已经登录
                            if (!((MyApplication) context.getApplicationContext()).isLoggedIn()) {
                                // 调入登录界面
                                CommonUtils.gotoLogin(PrivateChatMainActivity.this,
                                        getResources().getString(R.string.comment_need_login_tips), "消息中心");
                                isSending = false;
                                return;
                            }
                            
                            // The text is read again just before sending, and this is what gets
                            // sent and saved.
                            final String content = inputEditText.getText().toString();

                            Map<String, String> cookies = ((MyApplication) context.getApplicationContext()).getCookies();
                            String token = ((MyApplication) context.getApplicationContext()).getToken();
                            final long nativeUserId = ((MyApplication) context.getApplicationContext()).getLoginUserId();
                            ApiHolder.getMessageApi().sendPrivateMessage(cookies, token, nativeUserId, content, sendUserId, new ApiCallback2() {
                                @Override
                                public void onApiSuccess(Object result) {
                                    onSent((MessagePrivateSendResponeEntity) result);
                                }

                                @Override
                                public boolean isCanceled() {
                                    return false;
                                }
                                public void onSent(MessagePrivateSendResponeEntity privatePostEntity) {
                                    // The server timestamp becomes createTime when the response
                                    // has a body; otherwise the local time is used.
                                    long createTime = System.currentTimeMillis();
                                    if (privatePostEntity != null) {
                                        createTime = privatePostEntity.timestamp;
                                    }
                                    
                                    MessageItem message = new MessageItem();
                                    message.avatarUrl = null;
                                    message.content = content;
                                    message.nickName = null;
                                    message.sendDate = System.currentTimeMillis();
                                    message.userId = sendUserId;
                                    message.nativeUserId = nativeUserId;
                                    message.createTime = createTime;
                                    message.messageType = 1;
                                    // Uses the same five-minute separator rule as
                                    // loadLocalMessages, so the appended rows match what a later
                                    // reload builds from the store.
                                    if (message.createTime - lastMessageTime > 5 * 60 * 1000) {
                                        MessageItem time = new MessageItem();
                                        time.messageType = 2;
                                        time.sendDate = message.createTime;
                                        messages.add(time);
                                    }
                                    lastMessageTime = message.createTime;
                                    messages.add(message);
                                    chatAdapter.notifyDataSetChanged();

                                    MessagePrivateList messagePrivateList = new MessagePrivateList();
                                    messagePrivateList.avatarUrl = null;
                                    messagePrivateList.content = content;
                                    messagePrivateList.nickName = null;
                                    messagePrivateList.sendDate = System.currentTimeMillis();
                                    messagePrivateList.createTime = createTime;
                                    messagePrivateList.userId = sendUserId;
                                    messagePrivateList.messageType = 1;
                                    messagePrivateList.nativeUserId = nativeUserId;
                                    // -1 marks a row saved from a local send rather than from a
                                    // server fetch.
                                    messagePrivateList.messageId = -1;

                                    privateMessageStore.save(messagePrivateList);
                                    
                                    // The input is cleared only after a successful send, so a
                                    // failed send keeps the text for retry.
                                    inputEditText.setText("");
                                    handler.postDelayed(new Runnable() {
                                        
                                        @Override
                                        public void run() {
                                            if (chatAdapter.getCount() - 1 > 0) {
                                                chatListView.setSelection(chatAdapter.getCount() - 1);
                                            }
                                        }
                                    }, 200);
                                    // 消息的发送时间间隔10s
                                    canSend = false;
                                    // Starts the 10-second lockout; enableSendRunnable lifts it.
                                    handler.postDelayed(enableSendRunnable, 10000);

                                    isSending = false;
                                    // The summary takes the sent text and the current time.
                                    updateMessageCenter(null,content);
                                }

                                @Override
                                public void onApiFailure(int errorCode, String msg) {
                                    // A failed send shows the server message and leaves the input
                                    // and the list unchanged.
                                    ToastUtil.showSingleToast(context, msg);
                                    isSending = false;
                                }
                            });
                        }
                        ((TextView) findViewById(R.id.msg_send)).setBackgroundResource(R.color.green);
                    } else {
                        // A refused check greys the send button and shows the server's reason.
                        isSending = false;
                        ((TextView) findViewById(R.id.msg_send)).setBackgroundResource(R.color.message_chat_send_bt_color);
                        ToastUtil.showSingleToast(context, response.getMsg());
                    }
                }

                @Override
                public boolean isCanceled() {
                    return false;
                }
                @Override
                public void onApiFailure(int errorCode, String msg) {
                    // A failed permission call only resets the flag, with no message to the user.
                    isSending = false;
                }
            });

        }
    }

    /**
     * 发送消息 做异步操作 发送成功后为了更加及时的反应给用户 需要直接将内容通过网络返回值的局部刷新展示给用户
     *
     * @param text
     */
    private void sendText(final String text) {
        if (!canSend) {
            ToastUtil.showSingleToast(context, getResources().getString(R.string.message_private_chat_send_interval_toast));
            return;
        } else {
            // 网络交互判断权限
            ApiHolder.getUserApi().checkCanMessage(sendUserId, new ApiCallback2() {

                @Override
                public void onApiSuccess(Object result) {
                    onCheckSent((ApiResponse) result);
                }

                public void onCheckSent(ApiResponse response) {
                    if (response.isSuccess()) {
                        // 如果私信内容不为空进行网络请求发送
                        if (text.trim().length() < 1) {
                            // Blank text is rejected with the same toast as sendMessage.
                            ToastUtil.showSingleToast(context, context.getResources().getString(R.string.message_private_chat_space_toast));

                        } else if (StringUtil.getByteLength(text) > 800) {
                            // 私信max_length是800
                            ToastUtil.showSingleToast(context, context.getResources().getString(R.string.message_private_chat_limited_toast));
                        } else {
                            // 检测是否已经登录
                            if (!((MyApplication) context.getApplicationContext()).isLoggedIn()) {
                                // 调入登录界面
                                CommonUtils.gotoLogin(PrivateChatMainActivity.this,
                                        getResources().getString(R.string.comment_need_login_tips), "消息中心");
                                // Without a login the login screen opens and nothing is sent.
                                return;
                            }
                            
                            Map<String, String> cookies = ((MyApplication) context.getApplicationContext()).getCookies();
                            String token = ((MyApplication) context.getApplicationContext()).getToken();
                            final long nativeUserId = ((MyApplication) context.getApplicationContext()).getLoginUserId();
                            ApiHolder.getMessageApi().sendPrivateMessage(cookies, token, nativeUserId, text, sendUserId, new ApiCallback2() {
                                @Override
                                public void onApiSuccess(Object result) {
                                    onSent((MessagePrivateSendResponeEntity) result);
                                }

                                @Override
                                public boolean isCanceled() {
                                    return false;
                                }
                                public void onSent(MessagePrivateSendResponeEntity privatePostEntity) {
                                    long createTime = System.currentTimeMillis();
                                    if (privatePostEntity != null) {
                                        createTime = privatePostEntity.timestamp;
                                    }
                                    
                                    MessageItem message = new MessageItem();
                                    message.avatarUrl = null;
                                    message.content = text;
                                    message.nickName = null;
                                    message.sendDate = System.currentTimeMillis();
                                    message.userId = sendUserId;
                                    message.nativeUserId = nativeUserId;
                                    message.createTime = createTime;
                                    message.messageType = 1;
                                    // Same five-minute separator rule as the other places that
                                    // append rows.
                                    if (message.createTime - lastMessageTime > 5 * 60 * 1000) {
                                        MessageItem time = new MessageItem();
                                        time.messageType = 2;
                                        time.sendDate = message.createTime;
                                        messages.add(time);
                                    }
                                    lastMessageTime = message.createTime;
                                    messages.add(message);
                                    chatAdapter.notifyDataSetChanged();

                                    MessagePrivateList messagePrivateList = new MessagePrivateList();
                                    messagePrivateList.avatarUrl = null;
                                    messagePrivateList.content = text;
                                    messagePrivateList.nickName = null;
                                    messagePrivateList.sendDate = System.currentTimeMillis();
                                    messagePrivateList.createTime = createTime;
                                    messagePrivateList.userId = sendUserId;
                                    messagePrivateList.messageType = 1;
                                    messagePrivateList.nativeUserId = nativeUserId;
                                    messagePrivateList.messageId = -1;

                                    privateMessageStore.save(messagePrivateList);

                                    handler.postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            if (chatAdapter.getCount() - 1 > 0) {
                                                chatListView.setSelection(chatAdapter.getCount() - 1);
                                            }
                                        }
                                    }, 200);
                                    // 消息的发送时间间隔10s
                                    canSend = false;
                                    // A successful emoticon send also starts the shared 10-second
                                    // lockout.
                                    handler.postDelayed(enableSendRunnable, 10000);

                                    isSending = false;
                                    // The summary takes the emoticon token as its content.
                                    updateMessageCenter(null,text);
                                }

                                @Override
                                public void onApiFailure(int errorCode, String msg) {
                                    // A failed send shows the server message only.
                                    ToastUtil.showSingleToast(context, msg);
                                }
                            });

                        }
                        // A granted check colours the send button green, as in sendMessage.
                        findViewById(R.id.msg_send).setBackgroundResource(R.color.green);
                    } else {
                        findViewById(R.id.msg_send).setBackgroundResource(R.color.message_chat_send_bt_color);
                        ToastUtil.showSingleToast(context, response.getMsg());
                    }
                }

                @Override
                public boolean isCanceled() {
                    return false;
                }
                @Override
                public void onApiFailure(int errorCode, String msg) {

                }
            });

        }
    }

    @Override
    protected void onResume() {
        // Marks the chat as in the foreground and rebuilds the list from the store on every
        // resume. A network refresh runs on every resume but the first.
        super.onResume();
        // 消息界面活跃 设置当前在前台 关闭手机时不进行消息通知
        if (skipFirstResume) {
            skipFirstResume = false;
        } else {
            // 在前台的时候 刷新消息记录
            refreshMessages();
        }
        // Tells the broadcast receiver that this chat is in the foreground. onPause clears the
        // flag.
        MessageBroadCastReceiver.isForeground = true;
        // Reloads local rows so rows saved while the screen was hidden appear at once, even before
        // the network refresh returns.
        loadLocalMessages();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag lets the broadcast receiver treat this chat as not visible again.
        MessageBroadCastReceiver.isForeground = false;
    }

    @Override
    public void deleteItem(int position) {
    }

    /**
     * Shows a warning toast when the input reaches exactly 800 characters. This counts characters,
     * while sending limits StringUtil.getByteLength, so the two limits can differ.
     */
    class MessageLengthWatcher implements TextWatcher {
        private CharSequence lastText;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Keeps the full current text, which afterTextChanged then measures.
            lastText = s;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // 字数达到800时给出提示
            if (lastText.toString().length() == 800) {
                ToastUtil.showSingleToast(context, context.getResources().getString(R.string.contribute_edittext_warning));
            }
        }

    }
}
