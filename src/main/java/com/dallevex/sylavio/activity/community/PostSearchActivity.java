/*
 * Runs a community post search screen: the user types a keyword, picks one from a stored history
 * list, or taps a cached or server-supplied hot word, and matching posts are fetched page by page
 * into a load-more list. Every search path ends in doSearch, which records the keyword in history,
 * sends the request with the current page index and forum filter, and on reply appends posts and
 * advances pageIndex and hasMore from the server's paging data. The screen swaps between the
 * history panel, a loading spinner, the result list and a network-error panel by toggling view
 * visibility. A side dialog lets the user narrow results to one forum, and the fetched forum list
 * is kept for later openings. Tapping a result opens a detail screen that depends on barType.
 */
package com.dallevex.sylavio.activity.community;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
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

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.emoticon.EmoticonManager;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.util.AppCommonUtil;
import com.sylavio.app.util.CommonUtils;
import com.sylavio.app.util.GameUtils;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.app.widget.GenericListAdapter;
import com.sylavio.app.widget.LoadMoreListview;
import com.sylavio.base.AppExecutors;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.HotWordItem;
import com.sylavio.model.entity.HotWordResult;
import com.sylavio.model.entity.HotWordSub;
import com.sylavio.model.entity.community.Forum;
import com.sylavio.model.entity.community.ForumList;
import com.sylavio.model.entity.community.Post;
import com.sylavio.model.entity.community.PostList;
import com.sylavio.netapi.response.ApiResponse;
import com.sylavio.util.AnalyticsUtil;
import com.sylavio.util.DateUtil;
import com.sylavio.util.DensityUtil;
import com.sylavio.util.FileUtil;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.StringUtil;
import com.sylavio.util.ToastUtil;
import com.umeng.message.PushAgent;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnLoadMoreListener so that scrolling to the end of the result list calls onLoadMore,
 * which fetches the next page through doSearch.
 */
public class PostSearchActivity extends ActionBarActivity implements LoadMoreListview.OnLoadMoreListener{
    /**
     * Forum the search is limited to; null means no filter, and doSearch then sends forum id -1,
     * the same id the synthetic first entry in the forum dialog carries.
     */
    private Forum forum;
    /**
     * Forum list cached after the first successful dialog fetch, with the synthetic id -1 entry
     * already inserted at index 0; null until then, which is what makes the dialog fetch again.
     */
    private List<Forum> forums;
    private View hotWordLayout;
    private LinearLayout hotWordLine1,hotWordLine2,hotWordLine3;
    /**
     * Page to request next. Reset to 1 before each new search, then overwritten from the server's
     * page index after each reply. A value of 1 also tells doSearch to show the spinner and tells
     * handlePosts to clear the old results.
     */
    private int pageIndex = 1;
    /**
     * Set from the server's paging data after each reply; onLoadMore only requests another page
     * while this is true.
     */
    private boolean hasMore = true;
    private GenericListAdapter historyAdapter = null;
    /**
     * Recent keywords, newest first, capped at ten entries by doSearch; the history adapter shows
     * this same list, so changes to it need notifyDataSetChanged.
     */
    private ArrayList<String> searchHistory = new ArrayList<String>();
    /**
     * Accumulated results across pages; created lazily in handlePosts, so PostAdapter treats null
     * as an empty list.
     */
    private List<Post> posts;
    private PostAdapter postAdapter;
    /**
     * Flat list of hot keywords from every HotWordSub group; showHotWords lays out as many as fit
     * in three rows.
     */
    private List<HotWordItem> hotWords = new ArrayList<HotWordItem>();
    private EditText searchInput;
    private TextView forumNameView;
    private TextView postCountView;
    private View connectLayout;
    private LoadMoreListview postListView;
    private View loadingView;
    private View loadingImage;
    private ListView searchHistoryList;
    private View searchHistoryLayout;
    private View searchResultLayout;
    /**
     * Read from the launching intent; value 2 hides the forum selector and routes opened posts to
     * VFansTopicDetailActivity instead of TopicDetailActivity.
     */
    int barType = 1;
    /**
     * Guards search() against starting a second request while one is in flight; every completion
     * path of doSearch sets it back to false, or further searches from the search button would be
     * ignored.
     */
    private boolean searching = false;

    /**
     * Touches that no child view consumes reach the activity, so a tap on empty space hides the
     * soft keyboard and the event still goes to the default handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            hideKeyboard();
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The forum extra may be absent, leaving forum null and the search unfiltered; barType
        // defaults to 1.
        Intent intent = getIntent();
        forum = (Forum) intent.getSerializableExtra("forum");
        barType = intent.getIntExtra("barType", 1);
        setContentView(R.layout.post_search_layout);
        initViews();
        // Called after initViews, so the views are already built before this push call runs.
        PushAgent.getInstance(this).onAppStart();
    }

    /**
     * Wires every view and listener, starts loading hot words, loads the saved search history, and
     * ends by showing the history panel, so the screen opens on history rather than on an empty
     * result list.
     */
    private void initViews() {
        hotWordLayout = (View) findViewById(R.id.hot_word_layout);
        hotWordLine1 = (LinearLayout) findViewById(R.id.hot_word_line1);
        hotWordLine2 = (LinearLayout) findViewById(R.id.hot_word_line2);
        hotWordLine3 = (LinearLayout) findViewById(R.id.hot_word_line3);
        loadHotWords();

        ActionBar actionBar = getSupportActionBar();
        View v = LayoutInflater.from(this).inflate(R.layout.action_bar_search, null);
        // Custom action bar view filling the bar, with the standard title and home affordance
        // turned off, so only the custom search bar shows.
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        actionBar.setCustomView(v,layoutParams);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        v.findViewById(R.id.search_action).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                search();
            }
        });
        v.findViewById(R.id.spinner_parent_layout).setVisibility(View.GONE);
        v.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        searchInput = (EditText) v.findViewById(R.id.search_txt);
        searchInput.setHint(R.string.search_post_hint);
        searchInput.requestFocus();
        // Returns true for every editor action, so the action is always consumed, but only the
        // search action starts a search.
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if(i == EditorInfo.IME_ACTION_SEARCH){
                    search();
                }
                return true;
            }
        });
        // Tapping the input field brings the history panel back even while results are showing.
        searchInput.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                showSearchHistory();
            }
        });
        
        connectLayout = findViewById(R.id.connect);
        // The retry button does nothing while the network is still down; once it is back, an empty
        // input goes back to history and a non-empty one reruns search().
        connectLayout.findViewById(R.id.btn_connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(NetToolUtil.isNetworkAvailable(PostSearchActivity.this)){
                    String searchKey = searchInput.getText().toString();
                    if(StringUtil.isEmpty(searchKey)){
                        showSearchHistory();
                    } else{
                        search();
                    }
                }
            }
        });

        loadingView = findViewById(R.id.loading);
        loadingImage = loadingView.findViewById(R.id.img);

        searchHistoryLayout = findViewById(R.id.search_history_layout);
        findViewById(R.id.search_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmClearHistory();
            }
        });
        searchHistoryList = (ListView) findViewById(R.id.search_history_list);
        // The same key 111 is passed to the load, save and clear calls of AppCommonUtil, so all
        // three work on one stored history.
        searchHistory.addAll(AppCommonUtil.loadSearchHistory(111));
        historyAdapter = new GenericListAdapter<String>(this, R.layout.search_history_item, searchHistory);
        searchHistoryList.setItemsCanFocus(true);
        // Picking a history entry resets paging and calls doSearch directly, skipping search() and
        // its searching guard; an entry already in history keeps its place because doSearch only
        // inserts new keywords.
        searchHistoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                hideKeyboard();
                pageIndex = 1;
                hasMore = true;
                searchInput.setText(searchHistory.get(position));
                doSearch();
            }
        });
        searchHistoryList.setAdapter(historyAdapter);

        searchResultLayout = findViewById(R.id.search_result_layout);
        forumNameView = (TextView) findViewById(R.id.txt_forum);
        // With barType 2 the forum selector is hidden, so the user cannot change the forum filter.
        if(barType == 2){
            forumNameView.setVisibility(View.GONE);
        }
        if(forum != null){
            forumNameView.setText(forum.name);
        }
        forumNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showForumDialog();
            }
        });
        postCountView = (TextView) findViewById(R.id.txt_post_num);
        postCountView.setText("");
        postListView = (LoadMoreListview) findViewById(R.id.post_list);
        postAdapter = new PostAdapter();
        postListView.setAdapter(postAdapter);
        postListView.setOnLoadMoreListener(this);
        postListView.setVisibility(View.GONE);
        postListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Indexes the activity's posts list with the raw list position.
                Post post = posts.get(position);
                if (post != null) {
                    openPost(post);
                }
            }
        });
        // Returns false so hiding the keyboard on touch does not stop the list from scrolling or
        // taking item clicks.
        postListView.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return false;
            }
        });
        showSearchHistory();
    }
    
    /**
     * Shows hot words from two sources: a cached JSON file read on a background executor, and a
     * fresh server request whose reply replaces the cache. Both the read and the write lock on the
     * same captured cachePath string, so a write cannot interleave with the read in this call.
     */
    private void loadHotWords() {
        final String cachePath = getFilesDir().getPath() + File.separator + "key_words_community";
        AppExecutors.getInstance().getExecutor().execute(new Runnable() {            
            @Override
            public void run() {
                String value = null;
                synchronized (cachePath) {
                    value = FileUtil.readFile(new File(cachePath));
                }
                if (!StringUtil.isEmpty(value)) {
                    // Gson needs the full generic type of ApiResponse<HotWordResult>, which the
                    // anonymous TypeToken subclass captures.
                    Type responseType = new TypeToken<ApiResponse<HotWordResult>>() {
                    }.getType();
                    ApiResponse<HotWordResult> response = (ApiResponse<HotWordResult>) new Gson().fromJson(value, responseType);
                    if (response.isSuccess() && response.getResult() != null) {
                        // Builds a separate list off the UI thread and only swaps it into hotWords
                        // inside runOnUiThread, so the shared list changes on the UI thread in
                        // this branch.
                        final List<HotWordItem> cachedWords = new ArrayList<HotWordItem>();
                        List<HotWordSub> hotSearchKeyword = response.getResult().hotSearchKeyword;
                        // An empty or missing keyword group list leaves the current hot words and
                        // rows untouched.
                        if (hotSearchKeyword != null && hotSearchKeyword.size() > 0) {
                            for (HotWordSub hotWordSub : hotSearchKeyword) {
                                if (hotWordSub.items != null && hotWordSub.items.size() > 0) {
                                    cachedWords.addAll(hotWordSub.items);
                                }
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hotWords.clear();
                                    hotWords.addAll(cachedWords);
                                    showHotWords();
                                }
                            });
                        }
                    }
                }
            }
        });
        
        // The server reply is always written to the cache for the next launch, but it is only
        // parsed and shown if hotWords is still empty, so words already shown from the cache stay
        // on screen for this session.
        ApiHolder.getResourceApi().getHotSearchKeywords(602, new ApiCallback2<String>() {
            @Override
            public void onApiSuccess(String data) {
                handleResponse(data);
            }

            @Override
            public void onApiFailure(int errCode, String errMsg) {
            }

            @Override
            public boolean isCanceled() {
                // Reports the request as canceled once the activity is finishing.
                return isFinishing();
            }

            private void handleResponse(String value) {
                // A finishing activity or a null body skips both the cache write and the display.
                if (isFinishing() || value == null) {
                    return;
                }
                synchronized (cachePath) {
                    FileUtil.writeToFile(cachePath, value, false);
                }
                if (hotWords == null || hotWords.size() == 0) {
                    Type responseType = new TypeToken<ApiResponse<HotWordResult>>() {
                    }.getType();
                    ApiResponse<HotWordResult> response = (ApiResponse<HotWordResult>) new Gson().fromJson(value, responseType);
                    if (response.isSuccess() && response.getResult() != null) {
                        // Unlike the cache branch, this fills hotWords in place and only posts the
                        // redraw to the UI thread.
                        hotWords.clear();
                        List<HotWordSub> hotSearchKeyword = response.getResult().hotSearchKeyword;
                        if (hotSearchKeyword != null && hotSearchKeyword.size() > 0) {
                            for (HotWordSub hotWordSub : hotSearchKeyword) {
                                if (hotWordSub.items != null && hotWordSub.items.size() > 0) {
                                    hotWords.addAll(hotWordSub.items);
                                }
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showHotWords();
                                }
                            });
                        }
                    }
                }
            }
        });
    }
    
    /**
     * Builds one pill-shaped TextView per non-empty keyword and flows them left to right into
     * three fixed row layouts, moving on to the next row when a word would overflow the width left
     * after 32dp of side space.
     */
    private void showHotWords() {
        hotWordLine1.removeAllViews();
        hotWordLine2.removeAllViews();
        hotWordLine3.removeAllViews();
        if (hotWords != null && hotWords.size() > 0) {
            int availableWidth = DensityUtil.getScreenWidth(this) - DensityUtil.dpToPx(this, 32);
            int margin = DensityUtil.dpToPx(this, 5);
            int horizontalPadding = DensityUtil.dpToPx(this, 5);
            int verticalPadding = DensityUtil.dpToPx(this, 3);
            int height = DensityUtil.dpToPx(this, 25);
            // Each pill is the measured text width plus this 10dp spare and 5dp padding on each
            // side, so 20dp wider than its text.
            int spare = DensityUtil.dpToPx(this, 10);
            // index is the current row (0 to 2) and usedWidth is the width already used in that
            // row, right margins included except after a row's first word.
            int index = 0;
            float usedWidth = 0;
            for (final HotWordItem item : hotWords) {
                if (!StringUtil.isEmpty(item.keyword)) {
                    TextView textView = new TextView(this);
                    textView.setTextColor(0xffb28850);
                    textView.setText(item.keyword);
                    textView.setSingleLine();
                    textView.setBackgroundResource(R.drawable.hot_search_bg);
                    textView.setGravity(Gravity.CENTER);
                    // Tapping a word plays a scale animation, fills the input, hides the keyboard
                    // and starts the search 500ms later, so the animation can play before the
                    // spinner replaces the panel.
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Animation animation = AnimationUtils.loadAnimation(PostSearchActivity.this, R.anim.hot_word_scale_out);
                            v.startAnimation(animation);
                            searchInput.setText(item.keyword);
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    pageIndex = 1;
                                    hasMore = true;
                                    doSearch();
                                }
                            }, 500);

                            if (getWindow().peekDecorView() != null) {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                                searchInput.clearFocus();
                            }
                        }
                    });
                    // Example in dp at density 1 on a 360dp screen: the rows are 328 wide. A
                    // 60-wide text gives an 80-wide pill taking 85 with its margin, so three fit
                    // (255); the fourth needs 255 + 85 = 340 > 328 and starts row 1 with usedWidth
                    // 80.
                    float width = CommonUtils.measureTextWidth(textView, item.keyword);
                    width = width + spare + 2 * horizontalPadding;
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) width, height);
                    params.rightMargin = margin;
                    // a word that does not fit starts the next line; at most three lines are shown
                    if ((usedWidth + width + margin) > availableWidth) {
                        // A word that overflows the third row ends layout at once: no later word
                        // is tried, and the invalidate calls at the end are skipped.
                        if (index >= 2) {
                            return;
                        } else {
                            index++;
                        }
                    } else {
                        // On a fit, width is turned into the new row total so usedWidth can take
                        // it below; on a wrap it stays the pill width, which becomes the first
                        // entry of the new row.
                        width = usedWidth + width + margin;
                    }
                    switch (index) {
                    case 0:
                        if(hotWordLine1.getVisibility() != View.VISIBLE){
                            hotWordLine1.setVisibility(View.VISIBLE);
                        }
                        hotWordLine1.addView(textView, params);                        
                        break;
                    case 1:
                        if(hotWordLine2.getVisibility() != View.VISIBLE){
                            hotWordLine2.setVisibility(View.VISIBLE);
                        }
                        hotWordLine2.addView(textView, params);
                        break;
                    case 2:
                        if(hotWordLine3.getVisibility() != View.VISIBLE){
                            hotWordLine3.setVisibility(View.VISIBLE);
                        }
                        hotWordLine3.addView(textView, params);
                        break;
                    }
                    usedWidth = width;
                }
            }
        }
        hotWordLine1.invalidate();
        hotWordLine2.invalidate();
        hotWordLine3.invalidate();
    }
    
    /**
     * Hides the keyboard from whichever view has focus; does nothing when no view has focus or the
     * focused view has no window token.
     */
    private void hideKeyboard(){
        if (getCurrentFocus()!=null && getCurrentFocus().getWindowToken()!=null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Shows only the error panel, hiding history and results and stopping the spinner animation.
     */
    private void showConnectError(){
        loadingView.setVisibility(View.GONE);
        loadingImage.clearAnimation();
        connectLayout.setVisibility(View.VISIBLE);
        searchHistoryLayout.setVisibility(View.GONE);
        searchResultLayout.setVisibility(View.GONE);
    }

    /**
     * Hides the result list and any error panel and starts a linear rotation on the spinner image;
     * hideLoading undoes this and shows the list again.
     */
    private void showLoading(){
        connectLayout.setVisibility(View.GONE);
        postListView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.round_loading);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        loadingImage.startAnimation(rotateAnimation);
    }

    private void hideLoading(){
        postListView.setVisibility(View.VISIBLE);
        loadingImage.clearAnimation();
        loadingView.setVisibility(View.GONE);
    }
    
    private void showSearchHistory(){
        connectLayout.setVisibility(View.GONE);
        searchHistoryLayout.setVisibility(View.VISIBLE);
        searchResultLayout.setVisibility(View.GONE);
    }
    
    private void showSearchResult(){
        connectLayout.setVisibility(View.GONE);
        searchHistoryLayout.setVisibility(View.GONE);
        searchResultLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Opens a left-side dialog 60% of the screen wide and full height listing forums. It uses the
     * cached forums list when present and otherwise fetches it, showing the dialog's own spinner
     * meanwhile.
     */
    private void showForumDialog(){
        final Dialog dialog = new Dialog(this, R.style.version_dialog);
        dialog.setContentView(R.layout.dialog_forum_select);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.gravity = Gravity.LEFT;
        wl.width = (int) (DensityUtil.getScreenWidth(this)*0.6);
        wl.height = WindowManager.LayoutParams.MATCH_PARENT;
        wl.windowAnimations = R.style.res_version_dialog;
        dialog.getWindow().setAttributes(wl);
        dialog.show();
        dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ListView listView = (ListView) dialog.findViewById(R.id.listview);
        final ForumAdapter adapter = new ForumAdapter();
        listView.setAdapter(adapter);
        // These locals shadow the activity's loadingView and loadingImage, so the spinner shown
        // here is the dialog's own.
        final View loadingView = dialog.findViewById(R.id.loading);
        final View loadingImage = dialog.findViewById(R.id.img);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the adapter's list directly because ForumAdapter.getItem always returns
                // null.
                Forum f = adapter.forums.get(position);
                if(f != null){
                    forum = f;
                    forumNameView.setText(forum.name);
                    String searchKey = searchInput.getText().toString();
                    // Choosing a forum reruns the search at once only when the input holds text;
                    // otherwise the filter just takes effect on the next search.
                    if(!StringUtil.isEmpty(searchKey)){
                        search();
                    }
                }
                dialog.dismiss();
            }
        });
        if(forums == null){
            loadingView.setVisibility(View.VISIBLE);
            Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.round_loading);
            rotateAnimation.setInterpolator(new LinearInterpolator());
            loadingImage.startAnimation(rotateAnimation);
            ApiHolder.getCommunityApi().getForumList(1, 100, new ApiCallback2<ForumList>() {
                @Override
                public void onApiSuccess(ForumList data) {
                    handleForums(data);
                }

                @Override
                public void onApiFailure(int errCode, String errMsg) {
                    // On failure the dialog shows only the synthetic id -1 entry, and the
                    // activity's forums field stays null, so the next opening fetches again.
                    if (!isFinishing()){
                        loadingImage.clearAnimation();
                        loadingView.setVisibility(View.GONE);
                        List<Forum> f = new ArrayList<>();
                        Forum all = new Forum();
                        all.id = -1L;
                        all.name = "全部社区";
                        f.add(0,all);
                        adapter.forums = f;
                        adapter.notifyDataSetChanged();
                    }
                }

                @Override
                public boolean isCanceled() {
                    return isFinishing();
                }

                private void handleForums(ForumList data) {
                    if (!isFinishing()){
                        loadingImage.clearAnimation();
                        loadingView.setVisibility(View.GONE);
                        if(data != null){
                            forums = data.items;
                        }
                        // A reply without items still yields a list, so the synthetic entry can
                        // always be inserted and the cache is set even when the server sent no
                        // forums.
                        if(forums == null){
                            forums = new ArrayList<>();
                        }
                        Forum all = new Forum();
                        all.id = -1L;
                        all.name = "全部社区";
                        // The synthetic entry is added to the cached list itself, so later
                        // openings reuse it without inserting it again.
                        forums.add(0, all);
                        adapter.forums = forums;
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        } else {
            adapter.forums = forums;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Asks for confirmation, then clears both the stored history under key 111 and the in-memory
     * list the history adapter shows.
     */
    private void confirmClearHistory(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("是否确认清空?");
        builder.setNegativeButton("取消", null);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                AppCommonUtil.clearSearchHistory(111);
                searchHistory.clear();
                if (historyAdapter != null) {
                    historyAdapter.notifyDataSetChanged();
                }
            }
        }).show();
    }
    
    /**
     * Entry point for the search button and the keyboard search action: rejects empty input with a
     * toast, resets paging, and starts doSearch only if no search is in flight.
     */
    private void search(){
        String key = searchInput.getText().toString();
        if(StringUtil.isEmpty(key)){
            ToastUtil.showSingleToast(this, "请输入搜索内容");
        } else {
            pageIndex = 1;
            hasMore = true;
            hideKeyboard();
            if(!searching){
                searching =true;
                doSearch();
            }
        }
    }

    /**
     * barType 2 opens VFansTopicDetailActivity with only the post id. Any other barType requires
     * the post's tieba, logs an analytics event, marks the post read so PostAdapter greys it, and
     * passes both post and forum ids. A post without a tieba is ignored.
     */
    private void openPost(Post p) {
        if(p != null){
            if(barType == 2){
                Intent intent = new Intent(this, VFansTopicDetailActivity.class);
                intent.putExtra("postId", String.valueOf(p.id));
                startActivity(intent);
            } else {
                if (p.tieba != null) {
                    AnalyticsUtil.logEventWithParams(this, "m_all_view_post", null);
                    PostReadHistory.getInstance().markRead(p);
                    Intent intent = new Intent(this, TopicDetailActivity.class);
                    intent.putExtra("postId", String.valueOf(p.id));
                    intent.putExtra("forumId", p.tieba.id);
                    startActivity(intent);
                }
            }
        }
    }
    
    /**
     * Runs one page request for the current input. The keyword is put in history first, even when
     * there is no network; then the request is sent, or the error panel is shown. A pageIndex of 1
     * marks a new search.
     */
    private void doSearch(){
        String key = searchInput.getText().toString();
        if(StringUtil.isEmpty(key)){
            ToastUtil.showSingleToast(this, "请输入搜索内容");
            searching = false;
        } else {
            // 保存之前在搜索
            if (!searchHistory.contains(key)) {
                // Keeps at most ten entries: with ten saved, index 9 (the oldest) is dropped
                // before the new key goes to the front, so the count stays ten.
                if (searchHistory.size() > 9) {
                    searchHistory.remove(9);
                }
                searchHistory.add(0, key);
                historyAdapter.notifyDataSetChanged();
                AppCommonUtil.saveSearchHistory(searchHistory, 111);

            }
            
            if(NetToolUtil.isNetworkAvailable(this)){
                showSearchResult();
                // Pages after the first keep the current list visible and rely on the list's own
                // load-more footer instead of the full spinner.
                if(pageIndex == 1){
                    showLoading();
                    postCountView.setText("");
                }
                long forumId = forum == null ?-1 : forum.id;
                // Requests 20 posts per page for the keyword within forumId, where -1 means no
                // forum filter.
                ApiHolder.getCommunityApi().searchPosts(pageIndex, 20, key, forumId, new ApiCallback2<ApiResponse<PostList>>() {
                    @Override
                    public void onApiSuccess(ApiResponse<PostList> data) {
                        handlePosts(data);
                    }

                    @Override
                    public void onApiFailure(int errCode, String errMsg) {
                        if (!isFinishing()){
                            hideLoading();
                            postListView.onLoadMoreComplete();
                            // On failure the results stay as they were and pageIndex is not
                            // advanced, so the next load-more retries the same page.
                            ToastUtil.showSingleToast(PostSearchActivity.this, errMsg);
                            searching = false;
                        }
                    }

                    @Override
                    public boolean isCanceled() {
                        return isFinishing();
                    }

                    private void handlePosts(ApiResponse<PostList> data) {
                        if (!isFinishing()){
                            if(posts == null){
                                posts = new ArrayList<Post>();
                            }
                            // A first-page reply replaces old results; any later page is appended.
                            if(pageIndex == 1){
                                posts.clear();
                            }
                            PostList postList = data.getResult();
                            if(postList!=null && postList.items!=null && postList.items.size() > 0){
                                posts.addAll(postList.items);
                            }
                            postAdapter.notifyDataSetChanged();
                            if(pageIndex == 1 && posts.size() > 0){
                                // Scrolls back to the top only for a new search with results, so
                                // paging does not jump the user's position.
                                postListView.setSelection(0);
                            }
                            // The next page is the server's page index plus one. More pages are
                            // assumed while that index is below the page count. For example, page
                            // index 1 of 2 pages with count 35 gives pageIndex 2 and hasMore true,
                            // and the header reads "共有35条结果".
                            if(data!=null && data.getPage()!=null){
                                pageIndex = data.getPage().getPageIndex().intValue() + 1;
                                hasMore = data.getPage().getPageIndex().intValue() < data.getPage().getPageCount().intValue();
                                postCountView.setText(String.format("共有%d条结果", data.getPage().getCount()));
                            } else {
                                postCountView.setText("");
                            }
                            hideLoading();
                            postListView.onLoadMoreComplete();
                            // Clearing the guard here, and in the failure and no-network paths, is
                            // what lets the next search() go through.
                            searching = false;
                        }
                    }
                });
            } else {
                // onLoadMoreComplete is called on this path too, so a load-more triggered without
                // a network does not leave the footer spinning.
                postListView.onLoadMoreComplete();
                showConnectError();
                ToastUtil.showSingleToast(this, getString(R.string.connect_net));
                searching = false;
            }
        }
    }
    
    @Override
    public void onLoadMore() {
        if(NetToolUtil.isNetworkAvailable(this)){
            if(hasMore){
                doSearch();
            } else {
                postListView.onLoadMoreComplete();
                ToastUtil.showSingleToast(this, "没有更多了");
            }
        } else {
            postListView.onLoadMoreComplete();
            ToastUtil.showSingleToast(this, getString(R.string.connect_net));
        }
    }

    /**
     * Caches the name and checkmark views of one forum row so a recycled view skips findViewById.
     */
    class ForumViewHolder{
        protected TextView nameView;
        protected ImageView checkIcon;
    }

    /**
     * Lists forums for the dialog. Its forums field is assigned from outside, and may be the very
     * list held in the activity's forums field.
     */
    private class ForumAdapter extends BaseAdapter{
        private List<Forum> forums;
        @Override
        public int getCount() {
            return forums == null ? 0 : forums.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses convertView only when its tag is a ForumViewHolder; otherwise it inflates a new
         * row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ForumViewHolder vh = null;
            if(convertView != null && convertView.getTag() != null && convertView.getTag() instanceof ForumViewHolder){
                vh = (ForumViewHolder) convertView.getTag();
            }
            if(vh == null){
                convertView = getLayoutInflater().inflate(R.layout.item_version_choose, null);
                vh = new ForumViewHolder();
                vh.nameView = (TextView) convertView.findViewById(R.id.version_name);
                vh.checkIcon = (ImageView) convertView.findViewById(R.id.check_iv);                
                convertView.setTag(vh);
            }
            // Captured before the local forum shadows the activity field. The checkmark shows on
            // the row whose id equals the selected forum's, and with no forum selected -1 matches
            // the synthetic entry.
            long lastId = forum == null ? -1 : forum.id;
            Forum forum = forums.get(position);
            vh.nameView.setText(forum.name);
            vh.checkIcon.setVisibility(lastId == forum.id ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }

    /**
     * Renders the activity's posts list; it keeps no list of its own, so callers must notify it
     * after changing posts.
     */
    private class PostAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return posts == null ? 0 : posts.size();
        }

        /**
         * Bounds-checked, so positions outside the list return null instead of throwing.
         */
        @Override
        public Object getItem(int position) {
            if(posts != null && position >= 0 && position < posts.size()){
                return posts.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            final Post post = (Post) getItem(i);
            PostViewHolder vh = null;
            if (convertView == null || !(convertView.getTag() instanceof PostViewHolder)) {
                convertView = getLayoutInflater().inflate(R.layout.post_item, null);
                vh = new PostViewHolder();
                vh.titleView = (TextView) convertView.findViewById(R.id.txt_title);
                vh.contentView = (TextView) convertView.findViewById(R.id.txt_content);
                vh.authorView = (TextView) convertView.findViewById(R.id.txt_name);
                vh.replyCountView = (TextView) convertView.findViewById(R.id.txt_reply_num);
                vh.timeView = (TextView) convertView.findViewById(R.id.txt_time);
                vh.coverImage = (ImageView) convertView.findViewById(R.id.img_cover);
                convertView.setTag(vh);
            } else {
                vh = (PostViewHolder) convertView.getTag();
            }
            // The hot tag is passed only when the post is hot and not also best, so a post never
            // shows both tags.
            ForumPostListFragment.setTitleWithTags(PostSearchActivity.this, vh.titleView, post.title, false, post.best == 1, post.recommend == 1, post.image == 1, post.hotest == 1 && post.best != 1, post.referenceResourceFlag == 1);
            TopicSpans.appendTopics(PostSearchActivity.this, vh.titleView, post.topics);
            // When the title wraps to two lines the preview shrinks to one line, keeping the row
            // height close to constant.
            if (vh.titleView.getLineCount() == 2) {
                vh.contentView.setMaxLines(1);
            } else {
                vh.contentView.setMaxLines(2);
            }
            // Plain text is set first and replaced only when the emoticon conversion returns
            // non-empty text, so a null or empty span keeps the plain preview.
            vh.contentView.setText(post.blankContent);
            SpannableString spannableString = EmoticonManager.getInstance().toSpannableFixedSize(PostSearchActivity.this, post.blankContent, post.user != null && !TextUtils.isEmpty(post.user.permItemCodeStr));
            if(spannableString != null && spannableString.length() > 0){
                vh.contentView.setText(spannableString);
            }
           

            // Read posts are drawn in the read colors; openPost marks a post read, which changes
            // its row the next time it is drawn.
            if (PostReadHistory.getInstance().isRead(post)) {
                vh.titleView.setTextColor(getResources().getColor(R.color.post_title_color_read));
                vh.contentView.setTextColor(getResources().getColor(R.color.post_brief_color_read));
            } else {
                vh.titleView.setTextColor(getResources().getColor(R.color.post_title_color));
                vh.contentView.setTextColor(getResources().getColor(R.color.post_brief_color));
            }
            // Only the first image is used, preferring its small URL over the full one; with
            // neither URL the cover is hidden.
            if(post.imageList != null && post.imageList.size() > 0){                
                vh.coverImage.setVisibility(View.VISIBLE);
                if(!StringUtil.isEmpty(post.imageList.get(0).smallImageUrl)){
                    ImageLoader.loadImage(PostSearchActivity.this, post.imageList.get(0).smallImageUrl,vh.coverImage, true);
                } else if(!StringUtil.isEmpty(post.imageList.get(0).imageUrl)){
                    ImageLoader.loadImage(PostSearchActivity.this, post.imageList.get(0).imageUrl,vh.coverImage, true);
                } else {
                    vh.coverImage.setVisibility(View.GONE);
                }
            } else {
                vh.coverImage.setVisibility(View.GONE);
            }
            
            // A non-positive publish time leaves the time label empty.
            if(post.publishTime > 0){
                vh.timeView.setText(DateUtil.formatRelative(post.publishTime));
            } else {
                vh.timeView.setText("");
            }
            if(post.user == null){
                vh.authorView.setVisibility(View.GONE);
            } else {
                vh.authorView.setText(post.user.getNickName());
                vh.authorView.setVisibility(View.VISIBLE);
            }
            vh.replyCountView.setText(GameUtils.formatCount(post.replyCounts,"%s"));
            // A click listener on the row itself also opens the post, in addition to the list's
            // item click handler.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPost(post);
                }
            });
            
            return convertView;
        }
    }

    /**
     * Holds the six views of one post row, stored as the row's tag so PostAdapter can reuse them.
     */
    private class PostViewHolder{
        TextView titleView;
        TextView contentView;
        TextView authorView;
        TextView replyCountView;
        TextView timeView;
        ImageView coverImage;
    }
}
