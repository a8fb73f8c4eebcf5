/*
 * Shows one user's favorited resources for a base type as a paged, pull-to-refresh list grouped by
 * day, and lets the list switch into a pick mode for removing favorites. onActivityCreated
 * restores the type and user ids, builds a ListController whose loadData calls loadFavoritePage,
 * and wires the two pick bar buttons. Each page request sends a lastId cursor that resolveLastId
 * resets on page 1. A successful response replaces resources, updates lastId, and passes the
 * items, regrouped by groupByDate, to the controller's callback. startPicking shows the pick bar,
 * whose buttons either cancel or send one remove request per picked favorite.
 */
package com.dallevex.sylavio.activity.myfavorite;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseFragment;
import com.dallevex.sylavio.activity.list.ListController;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshListView;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.core.api.ApiCallback3;
import com.sylavio.model.item.ListItem;
import com.sylavio.model.entity.FavoriteResources;
import com.sylavio.model.enums.McResourceBaseObjectTypeEnums;
import com.sylavio.model.result.FavoriteResResult;
import com.sylavio.model.result.FavoriteResResult.StoreResource;
import com.sylavio.netapi.response.ApiResponse;
import com.sylavio.util.DateUtil;
import com.sylavio.util.DensityUtil;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MyFavoriteResourcesFragment extends BaseFragment implements
        View.OnClickListener {
    PullToRefreshListView listView;
    ListController listHelper;

    private MyFavoriteActivity activity;
    /**
     * Holds only the items of the latest response: it is cleared in onActivityCreated and on every
     * successful load before being refilled, so groupByDate never sees earlier pages.
     */
    private List<StoreResource> resources = new ArrayList<StoreResource>();
    private int baseTypeId = 0;
    private long userId = 0L;
    /**
     * True when userId equals the logged-in user's id, as set by the two-argument constructor; it
     * is saved under the key "me".
     */
    private boolean isSelf;
    /**
     * True from onActivityCreated until the first successful load; a 301 before then reports null
     * groups instead of marking the end of data.
     */
    private boolean firstLoad;

    /**
     * Set when a 301 arrives after the first load and passed to every later callback; only
     * resolveLastId clears it, and only on page 1.
     */
    private boolean noMoreData;

    private View pickBarView;

    int pickBarHeight;

    private TextView pickCancelView;

    private TextView pickConfirmView;

    private View emptyView;

    int pickBarExpandHeight;
    /**
     * Paging cursor taken from the last successful response and sent with the next request; 0 asks
     * for the start of the list.
     */
    private int lastId;

    /**
     * Used when the system recreates the fragment; baseTypeId and userId then stay 0 until they
     * are read back from the saved bundle.
     */
    public MyFavoriteResourcesFragment() {
    }

    /**
     * Compares the listed user with the logged-in user, so isSelf is true only for the user's own
     * favorites.
     */
    public MyFavoriteResourcesFragment(int baseTypeId, long userId) {
        this.baseTypeId = baseTypeId;
        this.userId = userId;
        this.isSelf = (this.userId == MyApplication.getInstance().getLoginUserId() ? true : false);
    }

    /**
     * Saves the constructor arguments so that a fragment recreated through the empty constructor
     * lists the same user and type.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (null != outState) {
            outState.putInt("baseTypeId", baseTypeId);
            outState.putLong("userId", userId);
            outState.putBoolean("me", isSelf);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // Restores the two ids but not isSelf; onActivityCreated reads all three keys from the
        // same bundle.
        if (null != savedInstanceState) {
            baseTypeId = savedInstanceState.getInt("baseTypeId");
            userId = savedInstanceState.getLong("userId");
        }
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.favorite_res_list_fragment, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // On recreation the saved ids replace the zeros left by the empty constructor before the
        // controller's first load uses them.
        if (null != savedInstanceState) {
            this.baseTypeId = savedInstanceState.getInt("baseTypeId");
            this.userId = savedInstanceState.getLong("userId");
            this.isSelf = savedInstanceState.getBoolean("me");
        }

        this.firstLoad = true;
        this.lastId = 0;
        activity = (MyFavoriteActivity) getActivity();
        emptyView = getView().findViewById(R.id.rlayout_empty);
        listView = (PullToRefreshListView) getView().findViewById(R.id.list);
        assert listView != null;
        listView.getrefreshableView().setBackgroundColor(
                Color.parseColor("#ffffff"));
        // The anonymous controller routes every page request to loadFavoritePage; the builder
        // chain enables pulling and grouping, starts a refresh and begins outside pick mode.
        listHelper = new ListController(getActivity(), listView) {
            @Override
            public void loadData(int page, ListController.LoadCallback callback) {
                loadFavoritePage(page, callback);
            }
        }.onCreate().withPullDisabled(false).withGroupDisabled(false)
                .refresh(true).picking(false);

        resources.clear();
        pickBarView = getView().findViewById(R.id.action_layout);
        pickCancelView = (TextView) getView().findViewById(R.id.action);
        pickConfirmView = (TextView) getView().findViewById(R.id.action_go);
        pickCancelView.setOnClickListener(this);
        pickConfirmView.setOnClickListener(this);
        // Pick bar heights are converted from 65 and 110 dp into pixels for the current screen
        // density.
        pickBarHeight = DensityUtil.dpToPx(activity, 65);
        pickBarExpandHeight = DensityUtil.dpToPx(activity, 110);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Both pick bar buttons leave pick mode and hide the bar; the confirm button first reads the
     * picked items and passes them to deleteFavorites.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action:
                listHelper.picking(false);
                pickBarView.setVisibility(View.GONE);
                break;
            case R.id.action_go:
                deleteFavorites(listHelper.pickedItems());
                listHelper.picking(false);
                pickBarView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Sends one remove request for each picked FavoriteResources, using its id and the resource
     * object type code. It then removes all picked rows from the list at once, without waiting for
     * any reply. A null or empty selection returns before anything is sent or removed.
     */
    private void deleteFavorites(List<ListItem> items) {
        if (items == null || items.size() == 0)
            return;

        for (ListItem i : items) {
            if (i instanceof FavoriteResources) {
                FavoriteResources res = (FavoriteResources) i;

                if (res != null) {
                    MyApplication app = MyApplication.getInstance();
                    ApiHolder.getGameApi().removeFavorite(app.getCookies(), app.getToken(), userId,
                            String.valueOf(res.getId()),
                            String.valueOf(McResourceBaseObjectTypeEnums.resource.getCode()),
                            new ApiCallback2() {
                                @Override
                                public void onApiSuccess(Object result) {
                                    JSONObject jsonObject = (JSONObject) result;
                                    onResult(jsonObject);
                                }

                                @Override
                                public boolean isCanceled() {
                                    // Replies that arrive after the fragment is detached are
                                    // dropped.
                                    return !isAdded();
                                }

                                public void onResult(JSONObject jsonObject) {
                                    if (!isAdded())
                                        return;
                                }

                                @Override
                                public void onApiFailure(int code, String msg) {
                                    if (!isAdded())
                                        return;
                                    // 删除失败
                                    if (msg != null) {
                                        Toast.makeText(getActivity(), msg,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                }
            }
        }
        listHelper.removePickedItems();
    }

    /**
     * Without a network connection no request is sent and a toast asks the user to connect.
     * Otherwise the request carries the resource object type code, the cursor from resolveLastId,
     * an empty string, baseTypeId as text, and userId.
     */
    private void loadFavoritePage(final int page,
                                  final ListController.LoadCallback callback) {
        if (NetToolUtil.isNetworkAvailable(activity))
            ApiHolder
                    .getGameApi()
                    .loadFavoriteResources(String.valueOf(McResourceBaseObjectTypeEnums.resource.getCode()),
                            this.resolveLastId(page), "",
                            String.valueOf(baseTypeId), userId,
                            new ApiCallback3<FavoriteResResult>() {
                                @Override
                                public boolean isCanceled() {
                                    return !isAdded();
                                }

                                @Override
                                public void onApiSuccess(
                                        ApiResponse<FavoriteResResult> response) {
                                    if (!isAdded())
                                        return;
                                    firstLoad = false;
                                    showContent();
                                    hideLoading();
                                    if (resources != null)
                                        resources.clear();
                                    // Only a 200 response updates the cursor and reaches the
                                    // callback; resources has already been cleared above, whatever
                                    // the code.
                                    if (null != response
                                            && response.getCode() == 200) {
                                        lastId = response.getResult()
                                                .getLastId();

                                        resources.addAll(response.getResult()
                                                .getItems());
                                        // Only this response's items are grouped and passed on,
                                        // together with the current noMoreData flag.
                                        List<ListController.ItemGroup> groups = groupByDate(resources);
                                        callback.onLoaded(true, noMoreData,
                                                page, groups);
                                    }
                                }

                                @Override
                                public void onApiFailure(int code, String msg) {
                                    if (!isAdded())
                                        return;
                                    // Code 301 means there is no more data. Before any response
                                    // it reports null groups. Later it sets noMoreData and hands
                                    // over an empty list. Other codes report a failed load.
                                    if (code == 301) {
                                        if (firstLoad) {
                                            callback.onLoaded(true, noMoreData,
                                                    page, null);
                                        } else {
                                            noMoreData = true;
                                            callback.onLoaded(
                                                    true,
                                                    noMoreData,
                                                    page,
                                                    new ArrayList<ListController.ItemGroup>());
                                        }
                                    } else {
                                        callback.onLoaded(false, noMoreData, page, null);
                                    }
                                }
                            });
        else
            ToastUtil.showToast(activity, getResources().getString(R.string.connect_net));
    }

    private void showContent() {
        emptyView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }

    /**
     * Walks the items in order and starts a new group whenever the month-day key of the store's
     * create time differs from the current group's key, so only adjacent items share a group. Keys
     * A, A, B, A give three groups of sizes 2, 1 and 1. A null key starts a group only when none
     * exists yet; otherwise the item joins the current group. Groups hold each item's resource,
     * not the store wrapper.
     */
    public List<ListController.ItemGroup> groupByDate(List<StoreResource> items) {
        List<ListController.ItemGroup> groups = new ArrayList<ListController.ItemGroup>();

        if (items == null || items.size() == 0)
            return groups;

        ListController.ItemGroup last = null; //current group

        for (StoreResource i : items) {
            String key = DateUtil.formatMonthDay(i.getStore().getCreateTime());

            if (key != null) {
                if (last != null && !key.equals(last.key)) {
                    last = null;
                }
            }

            if (last == null) { //new group
                last = new ListController.ItemGroup();
                last.key = key;
                last.items = new ArrayList<ListItem>();
                groups.add(last);
            }

            last.items.add(i.getResource());
        }

        return groups;
    }

    /**
     * 处理下拉刷新没有lastId问题
     *
     * @param newPage 页码，为1时重置lastId
     */
    public int resolveLastId(int newPage) {
        // Page 1 means a fresh load: the cursor returns to 0 and noMoreData is cleared, so an
        // earlier end of data does not carry into the new list. Any other page gets the lastId
        // saved from the previous reply; for example, page 2 after a refresh receives the lastId
        // set by the page-1 response.
        if (newPage == 1) {
            this.lastId = 0;
            this.noMoreData = false;
        }
        return this.lastId;
    }

    /**
     * Turns on pick mode in the controller and shows the bar holding the cancel and confirm
     * buttons that onClick handles.
     */
    public void startPicking() {
        listHelper.picking(true);
        pickBarView.setVisibility(View.VISIBLE);
    }
}
