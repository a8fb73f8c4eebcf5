/*
 * Lists one user's favorite articles grouped by the day they were saved, with a pick-and-delete
 * mode started by the host activity. ListController calls loadData, which goes to loadArticals.
 * That method checks the network, sends the category from type and a cursor from resolveLastId,
 * then stores the returned lastId for the next page and hands date groups to the callback.
 * firstLoad, noMore and lastId carry paging state across these calls. onActivityCreated must run
 * before any load because it sets activity, the views and firstLoad. startEdit shows the action
 * bar, whose two buttons either cancel picking or send removal requests for the picked articles.
 */
package com.dallevex.sylavio.activity.myfavorite;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.sylavio.core.api.ApiCallback3;
import com.sylavio.model.item.ListItem;
import com.sylavio.model.entity.FavoriteArtical;
import com.sylavio.model.enums.McResourceBaseObjectTypeEnums;
import com.sylavio.model.result.FavoriteArticalResult;
import com.sylavio.model.result.FavoriteArticalResult.StoreArtical;
import com.sylavio.netapi.response.ApiResponse;
import com.sylavio.util.DateUtil;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 显示文章和视频
 */
public class FavoriteArticalFragment extends BaseFragment implements View.OnClickListener {

    PullToRefreshListView listView;
    ListController listHelper;
    private MyFavoriteActivity activity;
    private View emptyLayout;
    private boolean noMore;
    private boolean firstLoad;
    /**
     * Paging cursor returned by the server; 0 asks for the first page.
     */
    private int lastId;
    /**
     * Holds only the latest page, because each successful response clears it before adding.
     */
    private List<StoreArtical> items = new ArrayList<FavoriteArticalResult.StoreArtical>();
    /**
     * Article category sent with each request; 0 sends an empty filter, and any other value is
     * sent as its decimal text.
     */
    private int type;
    private TextView actionText;
    private TextView actionGoText;
    private View actionLayout;
    /**
     * Owner of the favorites; self is true when it equals the logged-in user id.
     */
    private long userId;
    private boolean self;

    private ArrayList<Integer> selectedIds = new ArrayList<Integer>();

    /**
     * Used when the framework recreates the fragment; userId and self then come from the saved
     * state in onActivityCreated.
     */
    public FavoriteArticalFragment() {
    }

    public FavoriteArticalFragment(long userId, int type) {
        this.type = type;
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
        return inflater.inflate(R.layout.favorite_artical_list_fragment, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restored values override the ones the constructor set, so a recreated fragment keeps its
        // user.
        if (savedInstanceState != null) {
            userId = savedInstanceState.getLong("userId");
            self = savedInstanceState.getBoolean("me");
        }
        lastId = 0;
        // The host activity must be MyFavoriteActivity, or this cast throws. Set before the first
        // load below, which reads it.
        activity = (MyFavoriteActivity) getActivity();
        emptyLayout = getView().findViewById(R.id.rlayout_empty);
        listView = (PullToRefreshListView) getView().findViewById(R.id.list);
        assert listView != null;
        listView.getrefreshableView().setBackgroundColor(Color.parseColor("#ffffff"));
        // Pull-to-refresh and group headers are both on, and picking starts off.
        listHelper = new ListController(getActivity(), listView) {
            @Override
            public void loadData(int page, LoadCallback callback) {
                loadArticals(page, callback);
            }
        }.onCreate().withPullDisabled(false).withGroupDisabled(false).refresh(true).picking(false);
        items.clear();
        actionLayout = getView().findViewById(R.id.action_layout);
        if (!self) {
        }
        actionText = (TextView) getView().findViewById(R.id.action);
        actionGoText = (TextView) getView().findViewById(R.id.action_go);
        actionText.setOnClickListener(this);
        actionGoText.setOnClickListener(this);
        // firstLoad stays true until the first response arrives. The 301 branch in onApiFailure
        // depends on it.
        firstLoad = true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void loadArticals(final int page, final LoadCallback callback) {
        if (NetToolUtil.isNetworkAvailable(activity)) {
            // For example type 67 sends "67" and type 0 sends an empty string.
            String t = type == 0 ? "" : String.valueOf(type);
            ApiHolder.getGameApi().loadFavoriteArticles(String.valueOf(McResourceBaseObjectTypeEnums.artical.getCode()),
                    resolveLastId(page), "", t, userId,
                    new ApiCallback3<FavoriteArticalResult>() {

                        @Override
                        public boolean isCanceled() {
                            // Once the fragment is detached the request reports itself cancelled.
                            return !isAdded();
                        }

                        @Override
                        public void onApiSuccess(ApiResponse<FavoriteArticalResult> response) {
                            // isAdded is checked again because the response can arrive after the
                            // fragment has left its activity.
                            if (isAdded()) {
                                firstLoad = false;
                                hideLoading();
                                showList();
                                if (items != null) {
                                    items.clear();
                                }
                                if (response != null && response.getCode() == 200) {
                                    // The returned lastId becomes the cursor that resolveLastId
                                    // hands out for the next page.
                                    lastId = response.getResult().getLastId();
                                    items.addAll(response.getResult().getItems());
                                    if (items == null || items.size() == 0) {
                                        // On a non-empty page noMore keeps its previous value. It
                                        // becomes true only through a 301 failure after the first
                                        // response.
                                        noMore = false;
                                        ArrayList<ItemGroup> mGroups = new ArrayList<ItemGroup>();
                                        callback.onLoaded(true, noMore, page, mGroups);
                                    } else {
                                        List<ItemGroup> mGroups = groupByDate(items);
                                        callback.onLoaded(true, noMore, page, mGroups);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onApiFailure(int errorCode, String errorMsg) {
                            // A 301 code is reported as a successful empty page. Before any
                            // response it reports more pages; afterwards it reports no more.
                            if (errorCode == 301) {
                                if (firstLoad) {
                                    ArrayList<ItemGroup> mGroups = new ArrayList<ItemGroup>();

                                    callback.onLoaded(true, false, page, mGroups);
                                } else {
                                    noMore = true;
                                    ArrayList<ItemGroup> mGroups = new ArrayList<ItemGroup>();
                                    callback.onLoaded(true, noMore, page, mGroups);
                                }
                            } else {
                                callback.onLoaded(false, noMore, page, null);
                            }
                        }
                    });

        } else {
            // Without a network only a toast is shown.
            ToastUtil.showSingleToast(activity, getResources().getString(R.string.connect_net));
        }
    }

    private void showList() {
        // Hides the empty view and shows the list; called on each successful response.
        emptyLayout.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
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
                deleteArticals(listHelper.pickedItems());
                listHelper.picking(false);
                actionLayout.setVisibility(View.GONE);
                break;
            default:
                break;

        }
    }

    private void deleteArticals(List<ListItem> pickedItems) {
        // Each picked FavoriteArtical gets its own removal request, sent with the login cookies
        // and token; items of other types are skipped.
        if (pickedItems != null && pickedItems.size() != 0) {
            for (ListItem item : pickedItems) {
                if (item instanceof FavoriteArtical) {
                    FavoriteArtical artical = (FavoriteArtical) item;
                    if (artical != null) {
                        MyApplication app = MyApplication.getInstance();
                        ApiHolder.getGameApi().removeFavorite(app.getCookies(), app.getToken(), userId,
                                String.valueOf(artical.getId()),
                                String.valueOf(McResourceBaseObjectTypeEnums.artical.getCode()),
                                new ApiCallback2() {

                                    @Override
                                    public void onApiSuccess(Object result) {
                                        handleDeleteResult((JSONObject) result);
                                    }

                                    @Override
                                    public boolean isCanceled() {
                                        return !isAdded();
                                    }

                                    public void handleDeleteResult(JSONObject response) {
                                        if (isAdded()) {
                                        }
                                    }

                                    @Override
                                    public void onApiFailure(int errorCode, String errorMsg) {
                                        // Failures only show the server's message, because the
                                        // item has already left the list.
                                        ToastUtil.showSingleToast(activity, errorMsg);
                                    }
                                });
                    }
                }
            }
            // The picked items leave the list right after the requests are sent, without waiting
            // for their results.
            listHelper.removePickedItems();
        }
    }

    public int resolveLastId(int page) {
        // Page 1 resets the cursor to 0, and later pages reuse whatever lastId the previous
        // response stored, so pages must be requested in order; for example after a first response
        // with lastId 40, page 2 sends 40.
        if (page == 1) {
            lastId = 0;
        }
        return lastId;
    }

    public List<ItemGroup> groupByDate(List<StoreArtical> items) {
        List<ItemGroup> mGroups = new ArrayList<ItemGroup>();
        ItemGroup currentGroup = null;
        if (items != null && items.size() != 0) {
            for (StoreArtical item : items) {
                String key = DateUtil.formatMonthDay(item.getStore().getCreateTime());
                // A group closes only when a non-null key differs from the current group's key;
                // for example keys 03-01, 03-01, null, 03-02 give a 03-01 group of three items and
                // a 03-02 group of one, and a null key on the first item creates a group whose key
                // is null.
                if (key != null && currentGroup != null && !key.equals(currentGroup.key)) {
                    currentGroup = null;
                }
                if (currentGroup == null) {
                    currentGroup = new ItemGroup();
                    currentGroup.key = key;
                    currentGroup.items = new ArrayList<ListItem>();
                    mGroups.add(currentGroup);
                }
                // The group holds getArtical()'s result rather than the wrapper, and
                // deleteArticals later keeps only picked items that are FavoriteArtical.
                currentGroup.items.add(item.getArtical());
            }
        }
        return mGroups;
    }

    public void startEdit() {
        // Called from MyFavoriteActivity's edit icon; onClick undoes both steps.
        listHelper.picking(true);
        actionLayout.setVisibility(View.VISIBLE);
    }

}
