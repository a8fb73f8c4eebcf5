/*
 * Lists one user's favorite community posts grouped by the day they were saved, with a
 * pick-and-delete mode started by the host activity. ListController calls loadData, which reaches
 * loadPosts. That method checks the network, asks the community API for the given page number and
 * turns the reply into date groups and a last-page flag for the callback. onActivityCreated sets
 * activity, the views and the controller, so it must run before any load. startEdit shows the
 * action bar, whose buttons either cancel picking or send an unfavorite request for each picked
 * post and drop those posts from the list.
 */
package com.dallevex.sylavio.activity.myfavorite;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseFragment;
import com.dallevex.sylavio.activity.list.ListController;
import com.dallevex.sylavio.activity.list.ListController.ItemGroup;
import com.dallevex.sylavio.activity.list.ListController.LoadCallback;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshListView;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.item.ListItem;
import com.sylavio.model.entity.FavoritePost;
import com.sylavio.model.entity.community.FavoritePostList;
import com.sylavio.model.entity.community.Post;
import com.sylavio.netapi.response.ApiResponse;
import com.sylavio.util.DateUtil;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class FavoritePostFragment extends BaseFragment implements View.OnClickListener {

    PullToRefreshListView listView;
    ListController listHelper;
    private LinearLayout connectLayout;
    private TextView connectDesc;
    private boolean noMore;
    private boolean firstLoad;
    private boolean lastPage;
    /**
     * Owner of the favorites; restored from the saved state when the fragment is recreated.
     */
    private long userId;
    private MyFavoriteActivity activity;
    private List<Post> posts = new ArrayList<Post>();
    private TextView actionText;
    private TextView actionGoText;
    private View actionLayout;
    private boolean self;

    /**
     * Used by the framework on recreation; userId and self are then read from the saved state.
     */
    public FavoritePostFragment() {

    }

    public FavoritePostFragment(long userId) {
        this.userId = userId;
        self = userId == MyApplication.getInstance().getLoginUserId();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // Writes the keys that onActivityCreated reads back.
        if (state != null) {
            state.putLong("userId", userId);
            state.putBoolean("me", self);
        }
        super.onSaveInstanceState(state);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_fav_post, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            userId = savedInstanceState.getLong("userId");
            self = savedInstanceState.getBoolean("me");
        }
        posts.clear();
        activity = (MyFavoriteActivity) getActivity();
        connectLayout = (LinearLayout) getView().findViewById(R.id.connect);
        connectDesc = (TextView) getView().findViewById(R.id.connnet_desc);
        actionLayout = getView().findViewById(R.id.action_layout);
        // The action bar starts hidden and appears only through startEdit.
        actionLayout.setVisibility(View.GONE);
        if (!self) {
        }
        actionText = (TextView) getView().findViewById(R.id.action);
        actionGoText = (TextView) getView().findViewById(R.id.action_go);
        actionText.setOnClickListener(this);
        actionGoText.setOnClickListener(this);
        firstLoad = true;
        listView = (PullToRefreshListView) getView().findViewById(R.id.list);
        assert listView != null;
        listView.getrefreshableView().setBackgroundColor(Color.parseColor("#ffffff"));
        // Pull-to-refresh and group headers are on, and picking starts off.
        listHelper = new ListController(getActivity(), listView) {
            @Override
            public void loadData(int page, LoadCallback callback) {
                loadPosts(page, callback);
            }
        }.onCreate().withPullDisabled(false).withGroupDisabled(false).refresh(true).picking(false);
        posts.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void loadPosts(final int page, final LoadCallback callback) {
        if (NetToolUtil.isNetworkAvailable(activity)) {
            // Unlike the article tab, paging sends the page number itself rather than a cursor, so
            // no paging state is stored between requests.
            ApiHolder.getCommunityApi().getFavoritePosts(userId, page, new ApiCallback2() {
                @Override
                public void onApiSuccess(Object result) {
                    handleLoaded((FavoritePostList) result);
                }

                @Override
                public boolean isCanceled() {
                    return !isAdded();
                }

                public void handleLoaded(FavoritePostList response) {
                    // Checked again because the reply can arrive after the fragment has detached.
                    if (isAdded()) {
                        firstLoad = false;
                        // fewer than 20 items means the last page was reached
                        lastPage = response == null || response.items == null || response.items.size() < 20;
                        // For example 20 items give lastPage false with one group per run of
                        // dates, 7 items give lastPage true, and a null reply gives lastPage true
                        // with null groups.
                        if (response != null && response.items != null) {
                            List<ItemGroup> mGroups = groupByDate(response.items);
                            callback.onLoaded(true, lastPage, page, mGroups);
                        } else {
                            callback.onLoaded(true, lastPage, page, null);
                        }
                    }
                }

                @Override
                public void onApiFailure(int errorCode, String errorMsg) {
                    // A failure always reports an unsuccessful load. noMore is never assigned in
                    // this class, so it is false. Exceptions thrown by the callback are caught
                    // here.
                    try {
                        callback.onLoaded(false, noMore, page, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            // Without a network only a toast is shown.
            ToastUtil.showSingleToast(activity, getResources().getString(R.string.connect_net));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action:
                listHelper.picking(false);
                actionLayout.setVisibility(View.GONE);
                break;
            case R.id.action_go:
                deletePosts(listHelper.pickedItems());
                listHelper.picking(false);
                actionLayout.setVisibility(View.GONE);
                break;
            default:
                break;

        }
    }

    private void deletePosts(List<ListItem> items) {
        // Each picked Post gets its own cancelFavor request by id; other item types are skipped.
        for (ListItem item : items) {
            if (item instanceof Post) {
                Post post = (Post) item;
                if (post != null) {
                    ApiHolder.getCommunityApi().cancelFavor(post.id, new ApiCallback2() {

                        @Override
                        public void onApiSuccess(Object result) {
                            handleDeleteResult((ApiResponse) result);
                        }

                        @Override
                        public boolean isCanceled() {
                            return !isAdded();
                        }

                        public void handleDeleteResult(ApiResponse response) {
                            if (isAdded()) {
                            }
                        }

                        @Override
                        public void onApiFailure(int errorCode, String errorMsg) {
                            // Failures show the server message only while the fragment is
                            // attached.
                            if (isAdded()) {
                                ToastUtil.showSingleToast(activity, errorMsg);
                            }
                        }
                    });
                }
            }
        }
        // Picked items leave the list right after the requests are sent, whatever their results.
        listHelper.removePickedItems();
    }

    public List<ItemGroup> groupByDate(List<FavoritePost> items) {
        List<ItemGroup> mGroups = new ArrayList<ItemGroup>();
        ItemGroup currentGroup = null;
        if (items != null && items.size() != 0) {
            for (FavoritePost item : items) {
                String key = DateUtil.formatMonthDay(item.getUserStore().getCreateTime());
                // A group closes only when a non-null key differs from the current key, so a null
                // date joins the running group; for example keys 05-02, 05-02, 05-03 yield two
                // groups of 2 and 1 items.
                if (key != null && currentGroup != null && !key.equals(currentGroup.key)) {
                    currentGroup = null;
                }
                if (currentGroup == null) {
                    currentGroup = new ItemGroup();
                    currentGroup.key = key;
                    currentGroup.items = new ArrayList<ListItem>();
                    mGroups.add(currentGroup);
                }

                // The group holds getStoreObject()'s result, and deletePosts keeps only picked
                // items that are Post instances.
                currentGroup.items.add(item.getStoreObject());
            }
        }
        return mGroups;
    }

    public void startEdit() {
        // Called from MyFavoriteActivity's edit icon; the action button handlers undo both steps.
        listHelper.picking(true);
        actionLayout.setVisibility(View.VISIBLE);
    }

}
