/*
 * Lets the user choose a topic for a forum, from either a paged default list or paged keyword
 * search results, and returns the chosen MTopic to the caller. Each mode keeps its own list, next
 * page number and has-more flag. showingTopics decides which list TopicAdapter shows and which
 * request loadData sends. Both requests ask for pages of 20. Each handler clears its list on page
 * 1, appends new items and advances its page only when items arrive. Load-more from
 * LoadMoreListview re-enters loadData while the current mode has more. Tapping a row sets
 * RESULT_OK with the topic under "selectedTopic" and finishes.
 */
package com.dallevex.sylavio.activity.community;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.dallevex.sylavio.R;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.widget.LoadMoreListview;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.community.MTopic;
import com.sylavio.model.entity.community.MTopicResult;
import com.sylavio.netapi.response.ApiResponse;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.StringUtil;
import com.sylavio.util.ToastUtil;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 文件名：TopicSearchActivity
 * 描述：选择或搜索话题
 */
public class TopicSearchActivity extends ActionBarActivity implements LoadMoreListview.OnLoadMoreListener {
    private EditText searchInput;
    private List<MTopic> topics;
    /**
     * Next topic page to request. It starts at 1 and goes up only after a non-empty page arrives.
     * Page 1 means a fresh load: the list is cleared and the spinner shown.
     */
    private int topicPage = 1;
    private boolean hasMoreTopics = true;
    private List<MTopic> searchResults;
    private int searchPage = 1;
    private boolean hasMoreSearchResults = true;
    /**
     * Chooses the data set for TopicAdapter and the request loadData sends: true for the default
     * topic list, false for search results.
     */
    private boolean showingTopics;
    /**
     * Read from the "forumId" intent extra, -1 when absent. It is sent with both the topic and the
     * search request.
     */
    private long forumId;

    private View errorView;
    private View loadingView;
    private View loadingImage;
    private LoadMoreListview topicList;
    private TopicAdapter adapter;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Hides the keyboard on touches that reach the activity itself; the list has its own touch
        // listener for the same purpose.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            hideKeyboard();
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The forum id must be set before loadData below, which sends it with the first request.
        this.forumId = getIntent().getLongExtra("forumId", -1);
        setContentView(R.layout.topic_search_layout);
        initActionBar();

        // The activity always opens in topic-list mode, loading page 1 at once.
        showingTopics = true;
        loadData();

        PushAgent.getInstance(this).onAppStart();
    }

    /**
     * Installs a custom search bar in the action bar and wires search, back and the keyboard's
     * search key. It also looks up the content views (error, loading and list), so it must run
     * after setContentView.
     */
    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        View container = LayoutInflater.from(this).inflate(R.layout.action_bar_search, null);
        actionBar.setCustomView(container, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);


        // The search button and the keyboard's search action both go through onSearch.
        container.findViewById(R.id.search_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSearch();
            }
        });

        container.findViewById(R.id.spinner_parent_layout).setVisibility(View.GONE);

        View backBtn = container.findViewById(R.id.back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        searchInput = (EditText)container.findViewById(R.id.search_txt);
        searchInput.setHint(R.string.search_topic_hint);
        searchInput.requestFocus();

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    onSearch();
                }
                // Returns true for every editor action, so the editor consumes all of them, not
                // only search.
                return true;
            }
        });

        searchInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


            }
        });

        // Retry runs only when the network is up. With a keyword it searches again; with an empty
        // box it reloads the topic list.
        errorView = findViewById(R.id.connect);
        errorView.findViewById(R.id.btn_connect).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Retry runs only when the network is up. With a keyword it searches again;
                        // with an empty box it reloads the topic list.
                        if (NetToolUtil.isNetworkAvailable(TopicSearchActivity.this)) {
                            if (!StringUtil.isEmpty(searchInput.getText().toString())) {
                                onSearch();
                            } else {
                                showingTopics = true;
                                loadData();
                            }
                        }
                    }
                }
        );

        loadingView = findViewById(R.id.loading);
        loadingImage = loadingView.findViewById(R.id.img);

        topicList = (LoadMoreListview)findViewById(R.id.topic_list);
        adapter = new TopicAdapter();
        topicList.setAdapter(adapter);
        topicList.setOnLoadMoreListener(this);
        // The list stays hidden until the first load succeeds and calls showList.
        topicList.setVisibility(View.GONE);

        topicList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                // Returns false so the list still handles the touch for scrolling and clicks after
                // the keyboard is hidden.
                return false;
            }
        });
    }

    /**
     * Hides the soft keyboard only when some view holds focus and is attached to a window.
     */
    private void hideKeyboard() {
        if (this.getCurrentFocus() != null
                && this.getCurrentFocus().getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) this
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.getCurrentFocus()
                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Error state: stops the spinner and shows only the retry view.
     */
    private void showConnectError() {
        loadingView.setVisibility(View.GONE);
        loadingImage.clearAnimation();
        errorView.setVisibility(View.VISIBLE);
        topicList.setVisibility(View.GONE);
    }

    private void showLoading() {
        errorView.setVisibility(View.GONE);
        topicList.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        Animation roundAnim = AnimationUtils.loadAnimation(this, R.anim.round_loading);
        roundAnim.setInterpolator(new LinearInterpolator());
        loadingImage.startAnimation(roundAnim);
    }

    /**
     * Shows the list and stops the spinner but leaves the error view as it is.
     */
    private void showList() {
        topicList.setVisibility(View.VISIBLE);
        loadingImage.clearAnimation();
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Unlike showList, this does not stop the spinner animation.
     */
    private void showContent(){
        errorView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        topicList.setVisibility(View.VISIBLE);
    }

    /**
     * An empty box switches back to the topic list already held in memory, without a request. A
     * keyword resets search paging to page 1 and loads it.
     */
    private void onSearch() {
        if (StringUtil.isEmpty(searchInput.getText().toString())) {
            showingTopics = true;
            adapter.notifyDataSetChanged();

        } else {
            searchPage = 1;
            hasMoreSearchResults = true;
            hideKeyboard();
            showingTopics = false;
            loadData();
        }
    }

    /**
     * Sends the request for the current mode. The spinner is shown only for page 1, so a load-more
     * keeps the list visible. Without a network it ends any pending load-more, shows the error
     * view and a toast.
     */
    private void loadData(){
        if(NetToolUtil.isNetworkAvailable(this)){
            // Search mode with an empty box sends nothing.
            if(showingTopics == false && StringUtil.isEmpty(searchInput.getText().toString())){
                ToastUtil.showSingleToast(this, "请输入搜索内容");
            } else {
                // showContent followed by showLoading on page 1 leaves only the spinner visible.
                // On later pages the list stays on screen while more loads.
                showContent();
                if (showingTopics) {
                    if(topicPage == 1){
                        showLoading();
                    }
                    loadTopics();
                } else {
                    if(searchPage == 1){
                        showLoading();
                    }
                    searchTopics();
                }
            }
        } else {
            topicList.onLoadMoreComplete();
            showConnectError();
            ToastUtil.showSingleToast(this, getString(R.string.connect_net));
        }
    }

    /**
     * Re-checks the network and page-1 spinner itself, so it can also be called outside loadData.
     */
    private void loadTopics(){
        if (NetToolUtil.isNetworkAvailable(this)) {
            showContent();
            if(topicPage == 1){
                showLoading();
            }
            ApiHolder.getCommunityApi().getMTopics(topicPage, 20, forumId, new ApiCallback2<ApiResponse<MTopicResult>>(){

                @Override
                public void onApiSuccess(ApiResponse<MTopicResult> result) {
                    handleTopics(result);
                }

                @Override
                public void onApiFailure(int errorCode, String errorMessage) {
                    if (!isFinishing()) {
                        showList();
                        topicList.onLoadMoreComplete();
                        ToastUtil.showSingleToast(TopicSearchActivity.this, errorMessage);
                    }
                }

                @Override
                public boolean isCanceled() {
                    return isFinishing();
                }

                public void handleTopics(ApiResponse<MTopicResult> response){
                    if (!isFinishing()) {
                        if (topics == null) {
                            topics = new ArrayList<MTopic>();
                        }

                        // Page 1 replaces the list; later pages append to it.
                        if (topicPage == 1) {
                            topics.clear();
                        }

                        MTopicResult result = response.getResult();
                        // Another page is assumed only when a full 20 arrived: 20 items give true,
                        // 7 give false. An empty page leaves topicPage unchanged, so the next load
                        // asks for the same page again.
                        hasMoreTopics = result != null && result.items != null && result.items.size() >= 20;
                        if (result != null && result.items != null && result.items.size() > 0) {
                            topics.addAll(result.items);
                            topicPage++;
                        }
                        // The topics are kept, but the view is left alone if a search took over
                        // while this request was pending.
                        if (!showingTopics) {
                            return;
                        }
                        adapter.notifyDataSetChanged();
                        // topicPage is 2 right after the first page arrives, so a fresh load
                        // scrolls the list back to the top.
                        if (topicPage == 2 && topics.size() > 0) {
                            topicList.setSelection(0);
                        }

                        showList();
                        topicList.onLoadMoreComplete();
                    }
                }
            });
        } else {
            topicList.onLoadMoreComplete();
            showConnectError();
            ToastUtil.showSingleToast(this, getString(R.string.connect_net));
        }
    }

    /**
     * Reads the keyword at call time. Each load-more page uses the text in the box right then,
     * while searchPage is reset only by onSearch.
     */
    private void searchTopics() {
        String keyword = searchInput.getText().toString();
        if (StringUtil.isEmpty(keyword)) {
            ToastUtil.showSingleToast(this, "请输入搜索内容");
        } else if (NetToolUtil.isNetworkAvailable(this)) {
            showContent();
            if(searchPage == 1){
                showLoading();
            }

            ApiHolder.getCommunityApi().getTopics(searchPage, 20, keyword, forumId, new ApiCallback2<ApiResponse<MTopicResult>>(){

                @Override
                public void onApiSuccess(ApiResponse<MTopicResult> result) {
                    handleSearchResults(result);
                }

                @Override
                public void onApiFailure(int errorCode, String errorMessage) {
                    if (!isFinishing()) {
                        showList();
                        topicList.onLoadMoreComplete();
                        ToastUtil.showSingleToast(TopicSearchActivity.this, errorMessage);
                    }
                }

                @Override
                public boolean isCanceled() {
                    return isFinishing();
                }

                public void handleSearchResults(ApiResponse<MTopicResult> response){
                    if (!isFinishing()) {
                        if (searchResults == null) {
                            searchResults = new ArrayList<MTopic>();
                        }

                        if (searchPage == 1) {
                            searchResults.clear();
                        }

                        MTopicResult result = response.getResult();
                        // Same rule of 20 per page as for topics. searchPage goes up only when
                        // results arrive.
                        hasMoreSearchResults = result != null && result.items != null && result.items.size() >= 20;
                        if (result != null && result.items != null && result.items.size() > 0) {
                            searchResults.addAll(result.items);
                            searchPage++;
                        }
                        // This handler always switches to search mode, even if the user cleared
                        // the box while the request was pending.
                        showingTopics = false;
                        adapter.notifyDataSetChanged();
                        // searchPage is 2 right after the first results page arrives, so a new
                        // search starts at the top of the list.
                        if (searchPage == 2 && searchResults.size() > 0) {
                            topicList.setSelection(0);
                        }

                        showList();
                        topicList.onLoadMoreComplete();
                    }
                }
            });


        } else {
            topicList.onLoadMoreComplete();
            showConnectError();
            ToastUtil.showSingleToast(this, getString(R.string.connect_net));
        }
    }

    /**
     * Called by the list at its end. It asks for the next page only while the current mode's
     * has-more flag is set. Otherwise it ends the load-more state and tells the user there is
     * nothing more.
     */
    @Override
    public void onLoadMore() {
        if (NetToolUtil.isNetworkAvailable(this)){
            if (showingTopics) {
                if (hasMoreTopics){
                    loadData();
                } else {
                    topicList.onLoadMoreComplete();
                    ToastUtil.showSingleToast(this, "没有更多了");
                }
            } else {
                if (hasMoreSearchResults){
                    loadData();
                } else {
                    topicList.onLoadMoreComplete();
                    ToastUtil.showSingleToast(this, "没有更多了");
                }
            }
        } else {
            topicList.onLoadMoreComplete();
            ToastUtil.showSingleToast(this, getString(R.string.connect_net));
        }
    }



    /**
     * Returns the topic to the calling activity under "selectedTopic" with RESULT_OK and closes
     * this screen.
     */
    private void selectTopic(MTopic topic) {
        Intent data = new Intent();
        data.putExtra("selectedTopic", topic);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * Reads showingTopics on every call, so toggling the flag and calling notifyDataSetChanged
     * swaps the list shown. A null list counts as empty.
     */
    private class TopicAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            List<MTopic> data = showingTopics ? topics : searchResults;
            return data == null ? 0 :  data.size();
        }

        @Override
        public Object getItem(int position) {
            List<MTopic> data = showingTopics ? topics : searchResults;
            return data != null && position >= 0 && position < data.size() ? data.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, final View convertView, ViewGroup parent) {
            final MTopic topic = (MTopic)getItem(position);

            TopicViewHolder holder;
            View viewItem;
            // Reuses a recycled row only when it carries a TopicViewHolder tag; otherwise it
            // inflates a new row.
            if (convertView != null && convertView.getTag() instanceof TopicViewHolder) {
                viewItem = convertView;
                holder = (TopicViewHolder) viewItem.getTag();

            } else {
                viewItem = getLayoutInflater().inflate(R.layout.topic_search_item, null);
                holder = new TopicViewHolder();
                holder.titleView = (TextView) viewItem.findViewById(R.id.txt_title);
                viewItem.setTag(holder);
            }

            // Wraps the title in hash marks, so "travel" shows as "#travel#". A null topic or
            // title shows blank text.
            holder.titleView.setText(topic != null && topic.title != null ? "#" + topic.title + "#" : "");


            // The click listener is set again on each bind because recycled rows now show a
            // different topic.
            viewItem.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    selectTopic(topic);
                }
            });

            return viewItem;
        }
    }

    private class TopicViewHolder{
        TextView titleView;
    }
}
