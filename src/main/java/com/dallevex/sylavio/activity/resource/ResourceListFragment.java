/*
 * Shows resource project groups in a pull-to-refresh list and lets the user pick groups to send a
 * storeProjectGroup request with false for each. The ListController built on the first loadData
 * call asks for pages through its own loadData, which saves the page number and callback in
 * fields. fetchResources then chooses a request by type, and apiCallback reads those same fields
 * to hand the result back as one group. Picking mode is entered through startPicking and left
 * through the two action views. onActivityCreated must run before loadData and startPicking, since
 * both rely on the views it looks up.
 */
package com.dallevex.sylavio.activity.resource;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.LazyLoadFragment;
import com.dallevex.sylavio.activity.list.ListController;
import com.dallevex.sylavio.activity.list.ListController.ItemGroup;
import com.dallevex.sylavio.activity.list.ListController.LoadCallback;
import com.dallevex.sylavio.activity.list.view.ItemView;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshListView;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.item.ListItem;
import com.sylavio.model.entity.resourceProject.ResourceProjectGroup;
import com.sylavio.netapi.response.ApiResponse;
import com.sylavio.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class ResourceListFragment extends LazyLoadFragment implements View.OnClickListener {
    public ListController listAdapter;
    public PullToRefreshListView listView;

    private View actionLayout;
    private TextView actionText;
    private TextView actionGoText;
    /**
     * Page and callback of the latest load request from the list controller. They are set in the
     * controller's loadData and read by apiCallback when the response arrives, so a newer request
     * overwrites the values of an older pending one.
     */
    int page;
    LoadCallback pageCallback;

    /**
     * 0 requests all project groups; 1 requests the groups stored for userId, with group headers
     * disabled; any other value sends no request.
     */
    public int type = 0;
    /**
     * Zero means unset, and onActivityCreated then takes the logged-in user's id.
     */
    long userId;

    public ResourceListFragment() {
    }

    public ResourceListFragment(int type) {
        this.type = type;
    }

    public ResourceListFragment(long userId, int type) {
        this.userId = userId;
        this.type = type;
    }

    /**
     * Stores userId and type under the keys onActivityCreated reads back, so a fragment recreated
     * through the no-argument constructor keeps both.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            outState.putLong("userId", userId);
            outState.putInt("mType", type);
        }
        super.onSaveInstanceState(outState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.resource_list_page, null, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            userId = savedInstanceState.getLong("userId");
            type = savedInstanceState.getInt("mType");
        }
        listView = (PullToRefreshListView) getView().findViewById(R.id.list);
        assert (listView != null);
        listView.getrefreshableView().setBackgroundColor(getResources().getColor(R.color.app_color_background));
        // Falls back to the logged-in user when no userId was restored above or passed to the
        // constructor.
        if (userId == 0) {
            userId = MyApplication.getInstance().getLoginUserId();
        }

        // Dropping the controller makes the next loadData build a new one bound to the freshly
        // looked-up listView.
        listAdapter = null;

        initActionViews();
    }

    @Override
    public boolean loadData(boolean force) {
        if (listAdapter == null) {
            // Every row uses the project group view type, and the layout show and hide hooks are
            // left empty.
            listAdapter = new ListController(getActivity(), listView) {
                @Override
                public int itemViewType(ListItem item) {
                    return ItemView.VIEW_PROJECT_GROUP;
                }

                @Override
                public void onLayoutShown(int position, View convertView) {
                }

                @Override
                public void onLayoutHidden(int position, View convertView) {
                }

                @Override
                public void loadData(final int p, LoadCallback callback) {
                    // Saved for apiCallback, which reports back through these fields rather than
                    // through parameters.
                    page = p;
                    pageCallback = callback;

                    fetchResources();
                }
            }
                    .onCreate()
                    .withPullDisabled(false)
                    .withGroupDisabled(type == 1 ? true : false)
                    .withSwipeEnabled(false, null)
                    .picking(false)
                    .refresh(true);
        }
        return false;
    }


    @Override
    public void onResume() {
        super.onResume();

        // Skipped until loadData has created the controller, so a resume before setup does not
        // refresh.
        if (listAdapter != null) {
            listAdapter.refresh(true);
        }
    }

    /**
     * Shared by both request kinds in fetchResources. Each branch returns early while the fragment
     * is not added, and isCanceled reports the same condition.
     */
    ApiCallback2<ApiResponse<List<ResourceProjectGroup>>> apiCallback = new ApiCallback2() {
        @Override
        public void onApiSuccess(Object o) {
            handleResponse((ApiResponse<List<ResourceProjectGroup>>) o);
        }

        public void handleResponse(ApiResponse<List<ResourceProjectGroup>> response) {
            if (!isAdded()) return;
            // A non-null result, even an empty list, becomes a single group under a fixed label
            // and icon, reported with second argument false; a null result is reported with true
            // and no groups.
            if (response.getResult() != null) {
                List<ResourceProjectGroup> groups = response.getResult();
                if (groups != null) {
                    List<ItemGroup> ret = new ArrayList<>();
                    ItemGroup group = new ItemGroup();
                    group.key = "最近更新";
                    group.iconResId = R.drawable.ic_resource_today;
                    group.items = new ArrayList<ListItem>();
                    group.items.addAll(groups);
                    ret.add(group);

                    pageCallback.onLoaded(true, false, page, ret);
                    return;
                }
            }

            pageCallback.onLoaded(true, true, page, null);
        }

        @Override
        public void onApiFailure(int code, String msg) {
            if (isAdded()) {
                ToastUtil.showToast(getActivity().getApplicationContext(), msg);
                pageCallback.onLoaded(false, true, page, null);
            }
        }

        @Override
        public boolean isCanceled() {
            return !isAdded();
        }
    };

    /**
     * Uses page as saved by the controller's loadData; the type 1 request also sends userId.
     */
    public void fetchResources() {
        if (type == 0) {
            ApiHolder.getResourceApi().getProjectGroups(page, apiCallback);
        } else if (type == 1) {
            ApiHolder.getResourceApi().getStoredProjectGroups(userId, page, apiCallback);
        }
    }

    /**
     * Items that are not ResourceProjectGroup are skipped, and a null or empty list sends nothing.
     */
    private void deleteGroups(List<ListItem> items) {
        if (items == null || items.size() == 0) {
            return;
        }
        for (ListItem gi : items) {
            if (gi instanceof ResourceProjectGroup) {
                ResourceProjectGroup p = (ResourceProjectGroup) gi;
                if (p != null) {
                    // One delete request is sent per picked group. A failed request is reported and
                    // the list is reloaded.
                    ApiHolder.getResourceApi().storeProjectGroup(p.id, false, new ApiCallback2() {
                        @Override
                        public void onApiSuccess(Object o) {
                            handleResponse((ApiResponse) o);
                        }

                        public void handleResponse(ApiResponse response) {
                            if (!isAdded()) return;
                        }

                        @Override
                        public void onApiFailure(int code, String msg) {
                            if (isAdded()) {
                                ToastUtil.showToast(getActivity().getApplicationContext(), msg);
                                if (listAdapter != null) {
                                    listAdapter.refresh(true);
                                }
                            }
                        }

                        @Override
                        public boolean isCanceled() {
                            return !isAdded();
                        }
                    });
                }
            }
        }
        // Picked rows leave the list right away, without waiting for any request; only a failure
        // triggers a reload.
        listAdapter.removePickedItems();
    }


    /**
     * Needs the view from onCreateView, so it runs from onActivityCreated.
     */
    private void initActionViews() {
        actionLayout = getView().findViewById(R.id.action_layout);
        actionText = (TextView) getView().findViewById(R.id.action);
        actionGoText = (TextView) getView().findViewById(R.id.action_go);
        actionText.setOnClickListener(this);
        actionGoText.setOnClickListener(this);
    }

    /**
     * listAdapter is created in loadData, so this must not be called before the first load.
     */
    public void startPicking() {
        listAdapter.picking(true);
        actionLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // The cancel view leaves picking mode without sending anything.
            case R.id.action:
                listAdapter.picking(false);
                actionLayout.setVisibility(View.GONE);
                break;
            case R.id.action_go:
                // Picked items are read before picking is turned off, then the action bar is
                // hidden.
                deleteGroups(listAdapter.pickedItems());
                listAdapter.picking(false);
                actionLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

}
