/*
 * Lets the user search other users by keyword, with a saved list of up to ten recent keywords and
 * paged results that carry follow buttons. The history tap, the search key on the keyboard, the
 * action bar button and the connect button all lead to doSearch. doSearch records the keyword,
 * requests the page held in pageNumber and hands a successful reply to applySearchResult.
 * applySearchResult clears the list on page 1, appends the new items, advances pageNumber while
 * pages remain and rebinds userAdapter. The adapter's rows start follow or unfollow calls, or open
 * a profile or a gift transfer, and onResume refreshes the last opened user's relation through
 * loadRelations.
 */
package com.dallevex.sylavio.activity.mine;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.user.UserBadgeHelper;
import com.dallevex.sylavio.activity.user.UserHomePageActivity;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.util.AppCommonUtil;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.app.util.ClickThrottle;
import com.sylavio.app.widget.GenericListAdapter;
import com.sylavio.app.widget.LoadMoreListview;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.Page;
import com.sylavio.model.entity.UserItem;
import com.sylavio.model.entity.UserRelative;
import com.sylavio.model.entity.UserRelativeResult;
import com.sylavio.model.entity.UserResult;
import com.sylavio.model.entity.loginentity.UserInfo;
import com.sylavio.netapi.PayApi;
import com.sylavio.netapi.response.ApiResponse;
import com.sylavio.util.Executable;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.StringUtil;
import com.sylavio.util.ToastUtil;
import com.umeng.message.PushAgent;
import com.yy.hiidostatis.api.HiidoSDK;

import java.util.ArrayList;
import java.util.List;

public class UserSearchActivity extends ActionBarActivity implements LoadMoreListview.OnLoadMoreListener {

    protected static final HiidoSDK.PageActionReportOption pageReportOption = HiidoSDK.PageActionReportOption.REPORT_ON_FUTURE_RESUME;

    private ActionBar actionBar;

    /**
     * Full-screen spinner container, shown only while the first page of a search loads; later
     * pages rely on the list's own load-more state.
     */
    private View loadingView;

    private ImageView loadingImage;

    /**
     * Header line that reads as the history title in history mode and as the formatted result
     * count in result mode.
     */
    TextView searchTipText;

    TextView clearHistoryButton;

    GenericListAdapter historyAdapter = null;

    /**
     * Recent keywords, newest first, kept at no more than ten by doSearch; the same list backs
     * historyAdapter, so changes appear after notifyDataSetChanged.
     */
    ArrayList<String> historyList = new ArrayList<String>();

    private EditText searchEditText;

    private View searchActionView;

    private ListView historyListView;

    private LoadMoreListview resultListView;

    private View searchFragmentView;

    private LinearLayout connectLayout;

    private TextView connectDescText;

    private ArrayList<String> keywordCache = new ArrayList<String>();

    /**
     * Total match count taken from the server's page info and shown in the result header; it stays
     * 0 until a reply carries a page.
     */
    private int resultCount = 0;

    /**
     * Limits how often the "no more" toast can appear while the user keeps scrolling past the last
     * page.
     */
    ClickThrottle toastThrottle;

    /**
     * Next page to request. A new search resets it to 1, and applySearchResult increments it only
     * when the reply says more pages remain.
     */
    int pageNumber = 1;

    /**
     * Rows shown by userAdapter; cleared when page 1 arrives and appended to for later pages.
     */
    List<UserItem> userItems = new ArrayList<UserItem>();

    /**
     * Items whose follow request is still in flight. getView reads this list rather than the
     * holder, so a recycled row view shows the spinner only for the user it is bound to now.
     */
    List<UserItem> pendingFollowItems = new ArrayList<UserItem>();

    /**
     * Keyword of the current search. Pages after the first reuse it, so editing the box after page
     * 1 does not change what later pages query.
     */
    String searchKeyword;

    /**
     * Whether the server reported pages beyond the last one fetched; onLoadMore requests another
     * page only while it is true.
     */
    boolean hasMorePages = false;

    boolean loadMoreEnabled = true;

    /**
     * Gift to hand over when a row is tapped; -1 means no gift, and taps open the user's profile
     * instead.
     */
    long giftId = -1;

    String giftName;

    String giftIconUrl;

    /**
     * User whose profile was opened last, 0 until a row is tapped in profile mode; onResume uses
     * it to refresh that row's relation.
     */
    long lastUserId;

    /**
     * Builds the screen in order: gift extras, views, action bar, listeners, then the saved
     * history. initActionBar must run before the history click listener can fire, because that
     * listener and doSearch read searchEditText.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.user_search_layout);

        // Without the gift extras, giftId stays -1 and giftName null, which keeps row taps in
        // profile mode.
        Intent intent = getIntent();
        if (intent != null) {
            giftId = intent.getLongExtra("giftId", -1);
            giftName = intent.getStringExtra("giftName");
            giftIconUrl = intent.getStringExtra("giftIconUrl");
        }


        toastThrottle = new ClickThrottle();

        loadingView = findViewById(R.id.loading);
        loadingImage = (ImageView) findViewById(R.id.img);

        initActionBar();

        searchTipText = (TextView) findViewById(R.id.search_tip);
        clearHistoryButton = (TextView) findViewById(R.id.search_clear);
        clearHistoryButton.setClickable(true);

        // Re-runs doSearch with whatever text is in the box and whatever pageNumber is current,
        // without resetting paging.
        findViewById(R.id.btn_conect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSearch();
            }
        });

        clearHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing history asks first; the negative button has no listener, so only the
                // positive button removes anything.
                AlertDialog.Builder builder = new AlertDialog.Builder(UserSearchActivity.this);
                builder.setTitle("提示");
                builder.setMessage("是否确认清空?");
                builder.setNegativeButton("取消", null);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 110 is the storage type of the user search history
                        AppCommonUtil.clearSearchHistory(110);
                        // The in-memory list is cleared as well as the stored one, since the
                        // adapter shows this same list object.
                        historyList.clear();
                        if (null != historyAdapter) {
                            historyAdapter.notifyDataSetChanged();
                        }
                    }
                }).show();
            }

        });

        historyListView = (ListView) findViewById(R.id.search_history_list);
        searchFragmentView = findViewById(R.id.search_fragment_view);

        // 填充历史数据
        historyList.addAll(AppCommonUtil.loadSearchHistory(110));

        // The adapter wraps historyList itself, so later adds and removes in doSearch show up
        // without building a new adapter.
        historyAdapter = new GenericListAdapter<String>(this,
                R.layout.search_history_item, historyList);

        historyListView.setItemsCanFocus(true);
        historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                // Hides the keyboard only once the window has a decor view, then drops focus from
                // the box so it does not reopen.
                if (UserSearchActivity.this.getWindow().peekDecorView() != null) {
                    InputMethodManager imm = (InputMethodManager) UserSearchActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                    searchEditText.clearFocus();
                }
                // A history tap starts a fresh search. The keyword goes into the box before
                // doSearch because page 1 reads its key from the box, not from searchKeyword.
                pageNumber = 1;
                hasMorePages = true;
                searchKeyword = historyList.get(arg2);
                searchEditText.setText(searchKeyword);
                doSearch();
            }
        });
        historyListView.setAdapter(historyAdapter);

        // userAdapter is a field initializer, so it already exists when it is attached here.
        resultListView = (LoadMoreListview) findViewById(R.id.map_list);
        resultListView.setOnLoadMoreListener(this);
        resultListView.setAdapter(userAdapter);

        connectLayout = (LinearLayout) findViewById(R.id.connect);
        connectDescText = (TextView) findViewById(R.id.connnet_desc);


        // The screen opens in history mode, with the result area and the no-network panel hidden.
        showHistory();

        // Reports the app start to the push SDK each time this screen is created.
        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.onAppStart();
    }

    /**
     * Makes the result area visible and starts the spin animation. If the views were not found
     * earlier, they are looked up again, and nothing spins when they are still missing.
     */
    public void showLoading() {
        searchFragmentView.setVisibility(View.VISIBLE);
        if (loadingView == null) {
            loadingView = findViewById(R.id.loading);
            loadingImage = (ImageView) findViewById(R.id.img);
        }

        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            Animation rotation = AnimationUtils.loadAnimation(UserSearchActivity.this, R.anim.round_loading); // 旋转动画
            rotation.setInterpolator(new LinearInterpolator());
            loadingImage.startAnimation(rotation);
        }
    }

    /**
     * Hides the spinner and stops its animation; it is called from both the success and the
     * failure callback.
     */
    private void hideLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
            loadingImage.clearAnimation();
        }
    }

    /**
     * History mode: shows the history list and its clear button, and hides both the result area
     * and the no-network panel. userItems are kept, so results return on the next search.
     */
    private void showHistory() {
        connectLayout.setVisibility(View.GONE);
        searchTipText.setText(R.string.search_history);
        clearHistoryButton.setVisibility(View.VISIBLE);
        historyListView.setVisibility(View.VISIBLE);
        searchFragmentView.setVisibility(View.GONE);
    }

    /**
     * Result mode: resultCount goes into the formatted header string. For example, a count of 12
     * fills the placeholder in search_result_count with 12.
     */
    private void showSearchResult() {
        connectLayout.setVisibility(View.GONE);
        searchTipText.setText(getResources().getString(
                R.string.search_result_count, resultCount));
        clearHistoryButton.setVisibility(View.GONE);
        historyListView.setVisibility(View.GONE);
        searchFragmentView.setVisibility(View.VISIBLE);
    }

    /**
     * Puts a custom search bar into the action bar and sets searchEditText and searchActionView,
     * which every later search path reads.
     */
    public void initActionBar() {
        actionBar = getSupportActionBar();
        View view = LayoutInflater.from(this).inflate(R.layout.action_bar_search, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        searchEditText = (EditText) view.findViewById(R.id.search_txt);
        searchActionView = view.findViewById(R.id.search_action);
        actionBar.setCustomView(view, params);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);

        // The spinner area in the shared search bar layout is hidden because this screen has no
        // filter choice.
        View parentSpinner = view.findViewById(R.id.spinner_parent_layout);
        parentSpinner.setVisibility(View.GONE);
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        searchActionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchFromInput();
            }
        });

        searchEditText.setHint(R.string.search_user_hint);
        // The listener returns true for every editor action, so the keyboard action is always
        // consumed; only IME_ACTION_SEARCH starts a search.
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchFromInput();
                }
                return true;
            }
        });

        // Tapping the box goes back to history mode so a past keyword can be picked; the current
        // results stay in userItems.
        searchEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHistory();
            }
        });

        searchEditText.requestFocus();
    }

    /**
     * Entry point for the search button and the keyboard search key. The text is checked after
     * trimming, so "   " is rejected with a toast, while "  bob" passes and is searched and stored
     * untrimmed.
     */
    public void searchFromInput() {
        // Paging is reset before validation, so even rejected input leaves pageNumber at 1.
        pageNumber = 1;
        hasMorePages = true;
        String input = searchEditText.getText().toString();
        if (input == null || input.trim().length() == 0) {
            ToastUtil.showToastResId(getApplicationContext(), R.string.label_search_null);
            searchEditText.requestFocus();
        } else {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
            searchEditText.clearFocus();
            searchKeyword = input;
            doSearch();
        }
    }

    /**
     * Coming back from a profile reloads that user's relation, so the row's follow state matches
     * the server again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (lastUserId > 0) {
            loadRelations();
        }
    }

    /**
     * Fetches the relation for lastUserId and writes it into the first result row with that user
     * id. It does nothing when offline, and failures are ignored without any message.
     */
    private void loadRelations() {
        if (NetToolUtil.isNetworkAvailable(this) && lastUserId > 0) {
            ApiHolder.getUserApi().getRelatives(lastUserId, new ApiCallback2() {
                @Override
                public void onApiSuccess(Object result) {
                    ApiResponse<UserRelativeResult> response = (ApiResponse<UserRelativeResult>) result;
                    onRelationsResponse(response);
                }

                @Override
                public boolean isCanceled() {
                    // Reports the request as canceled once the activity is finishing, so replies
                    // that arrive after close are not handled.
                    return isFinishing();
                }

                @Override
                public void onApiFailure(int code, String msg) {

                }

                public void onRelationsResponse(ApiResponse<UserRelativeResult> response) {
                    if (isFinishing()) {
                        return;
                    }
                    if (response.isSuccess()) {
                        UserRelativeResult result = response.getResult();
                        if (result == null) {
                            return;
                        }
                        // A reply without the nested relation object leaves the rows untouched.
                        if (result.userRelaWrap != null && result.userRelaWrap.userRela != null) {
                            UserRelative userRela = result.userRelaWrap.userRela;
                            // The loop stops at the first matching row, so only one row is updated
                            // even if the same user appears twice.
                            for (UserItem item : userItems) {
                                if (item.user.getUserId() == lastUserId) {
                                    item.userRela = userRela;
                                    userAdapter.notifyDataSetChanged();
                                    break;
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Called by the list when it is scrolled to the end. Every branch that does not start a
     * request calls onLoadMoreComplete itself, so the list's load-more state is always closed.
     */
    @Override
    public void onLoadMore() {
        if (NetToolUtil.isNetworkAvailable(this)) {
            if (hasMorePages) {
                doSearch();
            } else {
                resultListView.onLoadMoreComplete();
                // toastThrottle throttles the "no more" toast, so repeated scrolling at the end of the
                // list does not stack toasts.
                if (!toastThrottle.shouldThrottle()) {
                    Toast.makeText(this, "没有更多了", Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            resultListView.onLoadMoreComplete();
            Toast.makeText(this, getResources().getString(
                    R.string.connect_net), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs one page of the search, using the text in the box for page 1 and the kept keyword for
     * later pages, with pageNumber as the page to fetch. An empty box only shows a toast and
     * changes nothing else.
     */
    private void doSearch() {
        String searchKey = pageNumber > 1 ? searchKeyword : searchEditText.getText().toString();
        if (StringUtil.isEmpty(searchKey)) {
            Toast.makeText(getApplicationContext(), "请输入盒子ID或昵称", Toast.LENGTH_SHORT).show();
        } else {
            // The key in use becomes the stored keyword, so the next load-more queries the same
            // text even if the box changes.
            searchKeyword = searchKey;
            historyListView.setVisibility(View.GONE);

            // Only a new keyword is recorded; one already in the list keeps its position. With ten
            // entries, index 9 is dropped before the insert at the front, so the list goes 10 → 9
            // → 10 and never passes ten.
            if (!historyList.contains(searchKeyword)) {
                if (historyList.size() > 9) {
                    historyList.remove(9);
                }
                historyList.add(0, searchKeyword);

                historyAdapter.notifyDataSetChanged();
                // The list is saved after each change, so the history survives a restart of the
                // screen.
                AppCommonUtil.saveSearchHistory(historyList, 110);
            }


            if (NetToolUtil.isNetworkAvailable(this)) {
                // Only page 1 shows the full-screen spinner; later pages show progress through the
                // list footer.
                if (pageNumber == 1) {
                    showLoading();
                }
                ApiHolder.getUserApi().getUserByName(999999, searchKey, pageNumber, new ApiCallback2() {
                    @Override
                    public void onApiSuccess(Object result) {
                        ApiResponse<UserResult> response = (ApiResponse<UserResult>) result;
                        onSearchResponse(response);
                    }

                    @Override
                    public boolean isCanceled() {
                        return isFinishing();
                    }

                    // On failure the loading state is closed and the server message is shown.
                    // pageNumber is unchanged, so the next load-more asks for the same page again.
                    @Override
                    public void onApiFailure(int code, String msg) {
                        if (isFinishing()) {
                            return;
                        }
                        hideLoading();
                        resultListView.onLoadMoreComplete();
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                    }

                    public void onSearchResponse(ApiResponse<UserResult> response) {
                        if (isFinishing()) {
                            return;
                        }

                        hideLoading();
                        resultListView.onLoadMoreComplete();

                        // A successful reply with no result object closes the loading state but
                        // leaves the list and header as they were.
                        if (response.isSuccess()) {
                            if (response.getResult() != null) {
                                applySearchResult(response.getResult());
                            }
                        } else {
                            if (!StringUtil.isEmpty(response.getMsg())) {
                                Toast.makeText(getApplicationContext(), response.getMsg(), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplicationContext(), "数据请求失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(
                        R.string.connect_net), Toast.LENGTH_SHORT).show();
                // Offline, the no-network panel appears only when no results are shown; existing
                // results stay on screen, and only the toast appears.
                if (userItems == null || userItems.size() < 1) {
                    searchFragmentView.setVisibility(View.VISIBLE);
                    connectLayout.setVisibility(View.VISIBLE);
                    if (connectDescText != null) {
                        connectDescText.setText(getResources().getString(
                                R.string.no_wifi_map));
                    }
                }
            }
        }
    }

    /**
     * Merges one page of results into userItems. For example, with pageCount 3: pageIndex 1 sets
     * hasMorePages and moves pageNumber to 2, and pageIndex 3 clears hasMorePages. A reply without
     * page info leaves both unchanged.
     */
    private void applySearchResult(UserResult result) {
        if (result != null) {
            // Clearing happens only once page 1 arrives, so the previous results stay visible
            // until the new search returns.
            if (pageNumber == 1) {
                userItems.clear();
            }

            Page page = result.page;
            if (page != null) {
                resultCount = page.getCount();
                if (page.getPageCount().intValue() > page.getPageIndex()) {
                    hasMorePages = true;
                    pageNumber++;
                } else {
                    hasMorePages = false;
                }
            }
            List<UserItem> items = result.items;
            if (items != null && items.size() > 0) {
                userItems.addAll(items);
            }
            // Result mode is entered even when the page is empty, so the header shows a count of 0
            // instead of the history.
            showSearchResult();
            userAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Rows are read straight from userItems by position; getItem and getItemId are not used by
     * this screen's code.
     */
    private BaseAdapter userAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return userItems.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            // A new row view gets a holder stored as its tag, and a recycled view reuses it, so
            // findViewById runs once per view.
            if (view == null) {
                view = LayoutInflater.from(UserSearchActivity.this).inflate(R.layout.my_activity_list_item, null);
                holder = new ViewHolder(
                        (ImageView) view.findViewById(R.id.profile),
                        (ImageView) view.findViewById(R.id.auth_type_image),
                        (TextView) view.findViewById(R.id.name),
                        (TextView) view.findViewById(R.id.signature),
                        view.findViewById(R.id.action),
                        view.findViewById(R.id.relation_status),
                        (ImageView) view.findViewById(R.id.attend_icon),
                        (TextView) view.findViewById(R.id.attend_txt),
                        (ImageView) view.findViewById(R.id.loading_img),
                        (TextView) view.findViewById(R.id.myself_txt)
                );
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final UserItem item = userItems.get(position);
            if (item != null && item.user != null) {
                // The name line gets its badge style when the user has a non-empty permission code
                // string.
                UserBadgeHelper.applyUserName(UserSearchActivity.this, holder.nameText, item.user,
                        item.user != null && !TextUtils.isEmpty(item.user.permItemCodeStr) ,true, true, true, null);
                if (!StringUtil.isEmpty(item.user.getAvatarUrl())) {
                    ImageLoader.loadProfile(UserSearchActivity.this, item.user.getAvatarUrl(), holder.avatar);
                } else {
                    holder.avatar.setImageResource(R.drawable.user_profile_default);
                }
                if (item.user.isAuthed() && !StringUtil.isEmpty(item.user.authTypeImgUrl)) {
                    ImageLoader.loadImage(UserSearchActivity.this, item.user.authTypeImgUrl, holder.authImage, true);
                    holder.authImage.setVisibility(View.VISIBLE);
                } else {
                    holder.authImage.setVisibility(View.GONE);
                }
                holder.signatureText.setText(item.user.getSignature());
                // A nonzero attend means the current user follows this one, and the button offers
                // unfollow. attended equal to 1 also shows the relation mark.
                if (item.userRela != null && item.userRela.attend != 0) {
                    holder.attendIcon.setImageResource(R.drawable.followed);
                    holder.attendText.setText("取消关注");
                    holder.attendText.setTextColor(0xFFDDC4A2);
                    if (item.userRela.attended == 1) {
                        holder.relationStatusView.setVisibility(View.VISIBLE);
                    } else {
                        holder.relationStatusView.setVisibility(View.GONE);
                    }
                } else {
                    holder.attendIcon.setImageResource(R.drawable.follow);
                    holder.attendText.setText("关注");
                    holder.attendText.setTextColor(0xFF95CA7E);
                    holder.relationStatusView.setVisibility(View.GONE);
                }
                // The logged-in user's own row shows the "myself" label instead of a follow button
                // or spinner.
                if (item.user.getUserId() == MyApplication.getInstance().getLoginUserId()) {
                    holder.myselfText.setVisibility(View.VISIBLE);
                    holder.actionView.setVisibility(View.GONE);
                    holder.loadingImage.setVisibility(View.GONE);
                } else {
                    holder.myselfText.setVisibility(View.GONE);
                    // The spinner state comes from pendingFollowItems, so a recycled view picks up
                    // the state of the item it is bound to now.
                    if (pendingFollowItems.contains(item)) {
                        holder.showLoading();
                    } else {
                        holder.hideLoading();
                    }
                }

                // A final copy of the holder lets the tap show the spinner on this row.
                final ViewHolder boundHolder = holder;
                holder.actionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no relation or attend 0, the tap follows; otherwise it unfollows.
                        // Only the follow path shows a spinner.
                        if (item.userRela == null || item.userRela.attend == 0) {
                            // The item is marked pending before the request, so any rebind during
                            // the call keeps the spinner on this user's row.
                            pendingFollowItems.add(item);
                            boundHolder.showLoading();
                            ApiHolder.getUserApi().followUser(1, item.user.getUserId(),
                                    new ApiCallback2() {
                                        @Override
                                        public void onApiSuccess(Object result) {
                                            ApiResponse response = (ApiResponse) result;
                                            onFollowResponse(response);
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
                                            // On failure the pending mark is removed, and the
                                            // rebind restores the follow button.
                                            pendingFollowItems.remove(item);
                                            userAdapter.notifyDataSetChanged();
                                        }

                                        public void onFollowResponse(ApiResponse response) {
                                            if (isFinishing()) {
                                                return;
                                            }
                                            if (response.isSuccess()) {
                                                // A user with no relation yet gets a new relation
                                                // object, so attend can be set and later read by
                                                // getView.
                                                if (item.userRela == null) {
                                                    item.userRela = new UserRelative();
                                                }
                                                item.userRela.attend = 1;
                                            } else {
                                                ToastUtil.showToast(getApplicationContext(), response.getMsg());
                                            }
                                            // The rows are rebound from the items, so only a row
                                            // still showing this user changes.
                                            pendingFollowItems.remove(item);
                                            userAdapter.notifyDataSetChanged();
                                        }
                                    });

                        } else {
                            ApiHolder.getUserApi().unfollowUser(1, item.user.getUserId(),
                                    new ApiCallback2() {
                                        @Override
                                        public void onApiSuccess(Object result) {
                                            ApiResponse response = (ApiResponse) result;
                                            onUnfollowResponse(response);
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
                                            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                                        }

                                        public void onUnfollowResponse(ApiResponse response) {
                                            if (isFinishing()) {
                                                return;
                                            }
                                            if (response.isSuccess()) {
                                                // This branch runs only when attend was nonzero, so
                                                // userRela is present here. Success flips it to 0,
                                                // and the rebind shows the follow button.
                                                item.userRela.attend = 0;
                                                userAdapter.notifyDataSetChanged();
                                            } else {
                                                Toast.makeText(getApplicationContext(), response.getMsg(), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                        }
                    }
                });
            }

            // Row taps either give the gift, when the screen opened with one, or open the user's
            // profile.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Gift mode needs both a gift id of 0 or more and a non-empty gift name;
                    // otherwise the tap opens the profile.
                    if (giftId > -1 && !TextUtils.isEmpty(giftName)) {
                        // The gift transfer is wrapped in an Executable handed to onUserSelected,
                        // so the request is sent only when execute is called.
                        onUserSelected(item.user, new Executable() {
                            @Override
                            public void execute(Object... params) {
                                // Gives the gift using the login cookies. On success it toasts the
                                // user's nickname and gift name and closes the screen. isCanceled
                                // is always false here, so the isFinishing checks guard the UI
                                // instead.
                                PayApi.giveTicket(MyApplication.getInstance().getCookies(), giftId, item.user.userId, new PayApi.PayApiListener() {

                                    @Override
                                    public void onSuccess(PayApi.PayApiResult result, Object... params) {
                                        if (!isFinishing()) {
                                            ToastUtil.showToast(getApplicationContext(), getString(R.string.give_gift_success, item.user.nickName, giftName));
                                            finish();
                                        }
                                    }

                                    @Override
                                    public void onError(int code, String msg, Object... params) {
                                        if (!isFinishing()) {
                                            ToastUtil.showToast(getApplicationContext(), msg);
                                        }
                                    }

                                    @Override
                                    public boolean isCanceled() {
                                        return false;
                                    }
                                });
                            }
                        });
                    } else {
                        // lastUserId is set before leaving, so onResume can refresh this row's
                        // relation when the profile closes.
                        lastUserId = item.user.getUserId();
                        Intent intent = new Intent(UserSearchActivity.this, UserHomePageActivity.class);
                        intent.putExtra("userId", item.user.getUserId());
                        // Relation extras default to 0 when no relation is loaded for this user.
                        intent.putExtra("attent", item.userRela == null ? 0 : item.userRela.attend);
                        intent.putExtra("attented", item.userRela == null ? 0 : item.userRela.attended);
                        intent.putExtra("black", item.userRela == null ? 0 : item.userRela.black);
                        startActivity(intent);
                    }
                }
            });
            return view;
        }
    };

    /**
     * Called with the tapped user and the gift action when a row is tapped in gift mode.
     */
    public void onUserSelected(UserInfo user, Executable action) {

    }


    /**
     * Holds one row's views so getView binds data without looking them up again; it is stored as
     * the row view's tag.
     */
    class ViewHolder {

        ImageView avatar;
        ImageView authImage;
        TextView nameText;
        TextView signatureText;
        View actionView;
        View relationStatusView;
        ImageView attendIcon;
        TextView attendText;
        TextView myselfText;
        boolean isLoading;
        ImageView loadingImage;

        public ViewHolder(ImageView avatar, ImageView authImage, TextView nameText, TextView signatureText, View actionView, View relationStatusView, ImageView attendIcon, TextView attendText, ImageView loadingImage, TextView myselfText) {
            this.avatar = avatar;
            this.authImage = authImage;
            this.nameText = nameText;
            this.signatureText = signatureText;
            this.actionView = actionView;
            this.relationStatusView = relationStatusView;
            this.attendIcon = attendIcon;
            this.attendText = attendText;
            this.loadingImage = loadingImage;
            this.myselfText = myselfText;
        }

        /**
         * Swaps the follow button for a spinning image. isLoading is set only when the spinner
         * image exists in the row layout.
         */
        public void showLoading() {
            if (actionView != null) {
                actionView.setVisibility(View.GONE);
            }
            if (loadingImage != null) {
                loadingImage.setVisibility(View.VISIBLE);
                Animation rotation = AnimationUtils.loadAnimation(UserSearchActivity.this, R.anim.round_loading); // 旋转动画
                rotation.setInterpolator(new LinearInterpolator());
                loadingImage.startAnimation(rotation);
                isLoading = true;
            }
        }

        /**
         * Brings the follow button back and stops the spinner, when a row is bound to a user with
         * no follow request pending.
         */
        public void hideLoading() {
            isLoading = false;
            if (actionView != null) {
                actionView.setVisibility(View.VISIBLE);
            }
            if (loadingImage != null) {
                loadingImage.setVisibility(View.GONE);
                loadingImage.clearAnimation();
            }
        }
    }

}
