/*
 * Runs a keyword search in one of two modes, fixed in onActivityCreated by the baseTypeId intent
 * extra. For headline searches a HeadlineAdapter is paged by pull-to-refresh and load-more through
 * loadHeadlines, which accumulates results in headlines and tracks hasMore from the page size. For
 * other types a ListController shows searchSections, which searchResources fills with at most one
 * group per search. search is the entry point: it stores the query, ignores calls while a request
 * is pending, and picks the path by whether listAdapter exists. In select mode the picked
 * resources are returned to the calling activity as its result.
 */
package com.dallevex.sylavio.activity.resource;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.LazyLoadFragment;
import com.dallevex.sylavio.activity.headlines.HeadlineHandler;
import com.dallevex.sylavio.activity.headlines.adapter.HeadlineAdapter;
import com.dallevex.sylavio.activity.list.ListController;
import com.dallevex.sylavio.activity.list.ListController.ItemGroup;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshBase;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshListView;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.ResourceSearchRespone;
import com.sylavio.model.entity.headline.HeadlineEntity;
import com.sylavio.model.entity.headline.HeadlineItemsListEntity;
import com.sylavio.model.enums.McResourceBaseTypeEnums;
import com.sylavio.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class ResourceSearchFragment extends LazyLoadFragment {
    public ListController listAdapter;
    /**
     * Set only in headline mode; it stays null for resource searches.
     */
    public PullToRefreshListView.MyListView innerListView;
    public HeadlineAdapter headlineAdapter;
    public String keyword;
    public int baseTypeId;
    public boolean selectMode;
    public int headlineTypeId;
    public Activity activity;
    public PullToRefreshListView listView;
    public Button chooseButton;

    public final int typeResources = 0;
    public final int typeHeadlines = 1;

    public List<ItemGroup> searchSections = new ArrayList<>();
    /**
     * Current page for both modes. loadHeadlines sets it, while nothing in the resource path
     * changes it, so resource searches send its starting value of 1.
     */
    public int page = 1;
    public List<HeadlineEntity> headlines = new ArrayList<HeadlineEntity>();
    public boolean hasMore = true; //头条是否还有更多

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.resource_list_page, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        baseTypeId = getActivity().getIntent().getIntExtra("baseTypeId", -1);
        selectMode = getActivity().getIntent().getBooleanExtra("selectMode", false);

        listView = (PullToRefreshListView) getView().findViewById(R.id.list);
        chooseButton = (Button) getView().findViewById(R.id.btn_choose);
        assert (chooseButton != null);
        chooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // The picked list is cast to ArrayList so it can be stored as Serializable. The
                // button is only made visible in resource select mode, where listAdapter is set.
                bundle.putSerializable("selectedData", (ArrayList) listAdapter.pickedItems());
                intent.putExtra("mBudle", bundle);
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
        });

        assert (listView != null);
        listView.getrefreshableView().setBackgroundColor(Color.parseColor("#ffffff"));

        // The mode is decided once from the extras; a later search call updates baseTypeId but
        // does not switch modes.
        if (baseTypeId == HeadlineHandler.HEADLINE_SEARCH) { //头条
            headlineAdapter = new HeadlineAdapter(activity, "", true);
            listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadHeadlines(1);
                }
            });

            listView.getrefreshableView().setOnLoadMoreListener(new PullToRefreshBase.OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    // Example: after page 2 with hasMore true, this loads page 3. With hasMore
                    // false it only ends the load-more indicator, so the no-more toast in
                    // loadHeadlines is not reached from here.
                    int nextPage = 1;
                    if (hasMore) {
                        nextPage = page + 1;
                        loadHeadlines(nextPage);
                    } else {
                        innerListView.onLoadMoreComplete();
                    }
                }
            });
            // The load-more listener above uses innerListView only when it fires, which happens
            // after this assignment.
            innerListView = listView.getrefreshableView();
            innerListView.setAdapter(headlineAdapter);

        } else {
            listAdapter = new ListController(getActivity(), listView) {
                @Override
                public void loadData(int page, LoadCallback callback) {
                    // Ignores the requested page and hands back whatever searchSections holds, so
                    // each refresh(true) redisplays the latest search results.
                    callback.onLoaded(true, false, ResourceSearchFragment.this.page, searchSections);
                }

            }.onCreate()
                    .withGroupDisabled(false);

            // Picking is on from the start in select mode, and only this branch shows the choose
            // button.
            if (selectMode) {
                listAdapter.picking(true);
                chooseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Set by search and cleared by the response handlers, so a search issued while one is pending
     * is dropped.
     */
    private boolean loading = false;

    /**
     * The new keyword and ids are stored before the pending check, so even a dropped call changes
     * what later headline pages request.
     */
    public void search(String keyword, int baseTypeId, int headlineTypeId) {
        this.keyword = keyword;
        this.baseTypeId = baseTypeId;
        this.headlineTypeId = headlineTypeId;

        if (loading) {
            return;
        }
        loading = true;
        if (listAdapter != null) {
            // Clearing first keeps at most one result group, since searchResources appends to the
            // list.
            searchSections.clear();
            searchResources();
        } else {
            loadHeadlines(1);
        }
    }

    @Override
    public boolean loadData(boolean force) {
        boolean loaded = false;
        if (!force) {
            showLoading();
            if (!force) {
                loaded = true;
            }
        }
        return loaded;
    }

    public void searchResources() {
        // The second argument is always sent as 0.
        ApiHolder.getResourceApi().searchResources(baseTypeId, 0, keyword, page, new ApiCallback2<ResourceSearchRespone>() {
            @Override
            public void onApiSuccess(ResourceSearchRespone resourceSearchRespone) {
                handleResponse(resourceSearchRespone);
            }

            @Override
            public void onApiFailure(int i, String s) {
                // The list is refreshed with the sections that search already cleared, so a failed
                // search shows no groups.
                hideLoading();
                listAdapter.refresh(true);
                loading = false;
            }

            @Override
            public boolean isCanceled() {
                return !isAdded();
            }

            public void handleResponse(ResourceSearchRespone respone) {
                try {
                    // Only a non-empty item list adds a group, titled by the name
                    // McResourceBaseTypeEnums gives for baseTypeId.
                    if (respone != null && respone.mc != null && respone.mc.getDataItems() != null && respone.mc.getDataItems().size() > 0) {
                        ItemGroup group = new ItemGroup();
                        group.key = McResourceBaseTypeEnums.getName(baseTypeId);
                        group.iconResId = R.drawable.icon_map;
                        group.items = new ArrayList<>();
                        group.items.addAll(respone.mc.getDataItems());

                        searchSections.add(group);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Exceptions while building the group are caught above, so loading is hidden, the
                // list refreshed and loading cleared in every case.
                hideLoading();
                listAdapter.refresh(true);
                loading = false;
            }
        });
    }

    public void loadHeadlines(int nextPage) {
        // The loading view appears only for a first page while nothing is listed yet.
        if (nextPage == 1 && headlines.size() == 0) {
            showLoading();
        }

        page = nextPage;
        // A first page always resets hasMore to true; later pages keep the value from the previous
        // reply.
        hasMore = nextPage == 1 ? true : hasMore;

        if (nextPage == 1) {
            headlines.clear();
        }
        // Reached only for a page after the first once a reply has set hasMore to false.
        if (!hasMore) {
            loading = false;
            ToastUtil.showToast(activity.getApplicationContext(), "没有更多数据了");
            return;
        }

        ApiHolder.getLoginApi().searchHeadlines(headlineTypeId, nextPage, keyword, new ApiCallback2<HeadlineItemsListEntity>() {
            @Override
            public void onApiSuccess(HeadlineItemsListEntity headlineItemsListEntity) {
                handleResponse(headlineItemsListEntity);
            }

            @Override
            public void onApiFailure(int i, String s) {
                // Shows the server message and ends the loading view and both list indicators,
                // unless the fragment has been detached.
                try {
                    if (!isAdded()) {
                        return;
                    }
                    ToastUtil.showSingleToast(activity, s);
                    hideLoading();
                    innerListView.onLoadMoreComplete();
                    listView.onRefreshComplete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                loading = false;
            }

            @Override
            public boolean isCanceled() {
                return !isAdded();
            }

            public void handleResponse(HeadlineItemsListEntity values) {
                try {
                    if (!isAdded()) {
                        return;
                    }
                    hideLoading();
                    innerListView.onLoadMoreComplete();
                    listView.onRefreshComplete();
                    if (values != null && values.dataItems != null) {
                        // Any non-null item list hides the not-found view, even an empty one.
                        hideCannotFindView();
                        if (values.dataItems.size() > 0) {
                            List<HeadlineEntity> entityList = values.dataItems;
                            // A full page of 20 or more items means another may exist: 20 items
                            // set hasMore true, 13 set it false.
                            if (entityList.size() >= 20) {
                                hasMore = true;
                            } else {
                                hasMore = false;
                            }
                            headlines.addAll(entityList);
                            headlineAdapter.setData(headlines);
                            headlineAdapter.notifyDataSetChanged();
                        } else if (headlines.size() == 0) {
                            showCannotFindView(keyword);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                loading = false;
            }
        });
    }
}
