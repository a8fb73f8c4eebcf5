/*
 * Shows the daily-updated resource list as timestamp-grouped pages loaded through ListController.
 * onCreate builds the controller, whose loadData calls loadPage and logs an analytics event for
 * each page; loadPage turns each returned entry into one group.
 */
package com.dallevex.sylavio.activity.resource;

import android.graphics.Color;
import android.os.Bundle;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;
import com.dallevex.sylavio.activity.list.ListController;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshListView;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.item.ListItem;
import com.sylavio.model.entity.MapReflashResource;
import com.sylavio.model.entity.MapReflashResourceRespones;
import com.sylavio.util.AnalyticsUtil;

import java.util.ArrayList;
import java.util.List;

public class DallyResourcesActivity extends BaseActionBarActivity {

    ListController listHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.resource_list_page);

        PullToRefreshListView listView = (PullToRefreshListView) findViewById(R.id.list);
        assert listView != null;
        listView.getrefreshableView().setBackgroundColor(
                Color.parseColor("#ffffff"));

        // Grouping stays enabled, and refresh(true) starts the first load.
        listHelper = new ListController(this, listView) {
            @Override
            public void loadData(final int page, final ListController.LoadCallback callback) {
                loadPage(page, callback);
                // The event value is "p" followed by the page number, for example p3 for page 3.
                AnalyticsUtil.logEvent(getApplicationContext(), "resource_daily_next", "p" + page);
            }
        }.onCreate().withGroupDisabled(false).refresh(true);

        setActionBarTitle("每日更新");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The controller is shut down after the activity's own teardown.
        listHelper.onDestroy();
    }

    private void loadPage(final int page, final ListController.LoadCallback callback) {
        // Requests the given page with 1 as the first argument and null for the next two.
        ApiHolder.getResourceApi().getMapResourcesRefresh(1, null, null, page, new ApiCallback2() {

            @Override
            public void onApiSuccess(Object result) {
                MapReflashResourceRespones rsps = (MapReflashResourceRespones) result;
                onResult(rsps);
            }

            public void onResult(MapReflashResourceRespones rsps) {
                if (rsps != null && rsps.getAllData() != null) {
                    List<ListController.ItemGroup> items = new ArrayList<ListController.ItemGroup>();
                    // Each entry becomes one group keyed by its timestamp and holding a new list
                    // of its data items, in response order.
                    for (MapReflashResource item : rsps.getAllData()) {
                        ListController.ItemGroup ig = new ListController.ItemGroup();
                        ig.key = item.getTimestamp();
                        ig.items = new ArrayList<ListItem>();
                        ig.items.addAll(item.getDataItems());
                        items.add(ig);
                    }
                    callback.onLoaded(true, false, page, items);
                } else {
                    // A null response or data list counts as a failed load that still allows more
                    // pages.
                    callback.onLoaded(false, false, page, null);
                }
            }

            @Override
            public void onApiFailure(int code, String msg) {
                // An API failure is reported as a failed load with no more data, unlike the
                // empty-response case.
                callback.onLoaded(false, true, page, null);
            }

            @Override
            public boolean isCanceled() {
                // Replies that arrive while the activity is finishing are ignored.
                return isFinishing();
            }
        });
    }

}
