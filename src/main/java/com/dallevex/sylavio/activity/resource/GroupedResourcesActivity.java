/*
 * Opens a resource list filtered by a base type and a type, titled with the type name, and pages
 * it through ListController. start checks the arguments and packs them into the intent, onCreate
 * reads them back, and loadPage requests each page and turns every returned entry into a group
 * keyed by its timestamp.
 */
package com.dallevex.sylavio.activity.resource;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;
import com.dallevex.sylavio.activity.list.ListController;
import com.dallevex.sylavio.activity.list.view.ItemView;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshListView;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.item.ListItem;
import com.sylavio.model.entity.MapReflashResource;
import com.sylavio.model.entity.MapReflashResourceRespones;

import java.util.ArrayList;
import java.util.List;

public class GroupedResourcesActivity extends BaseActionBarActivity {

    private ListController listHelper;

    private int baseTypeId;

    private int typeId;

    /**
     * Rejects a base type id of 0 or below with a RuntimeException before anything starts. A null
     * typeName is stored as an empty string, so initList reads an empty title rather than null
     * when the activity is launched through here.
     */
    public static void start(Context ctx, int baseTypeId, int typeId, String typeName) {
        if (baseTypeId <= 0)
            throw new RuntimeException("invalid baseTypeId param");

        Intent intent = new Intent(ctx, GroupedResourcesActivity.class);
        intent.putExtra("extra_int_basetypeid", baseTypeId);
        intent.putExtra("extra_int_typeid", typeId);
        intent.putExtra("extra_str_typename", typeName == null ? "" : typeName);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.resource_list_page);

        // Missing extras fall back to base type 1 and type 0.
        baseTypeId = getIntent().getIntExtra("extra_int_basetypeid", 1);
        typeId = getIntent().getIntExtra("extra_int_typeid", 0);

        initList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The controller is shut down after the activity's own teardown.
        listHelper.onDestroy();
    }

    private void initList() {
        setActionBarTitle(getIntent().getStringExtra("extra_str_typename"));

        PullToRefreshListView listView = (PullToRefreshListView) findViewById(R.id.list);
        assert listView != null;
        listView.getrefreshableView().setBackgroundColor(
                Color.parseColor("#ffffff"));

        // Every item uses the classified view type, grouping is enabled, swiping is off, and the
        // connect and empty layouts are registered under slots 0 and 1 before the first refresh.
        listHelper = new ListController(this, listView) {
            @Override
            public void loadData(final int page, final ListController.LoadCallback callback) {
                loadPage(page, callback);
            }

            @Override
            public int itemViewType(ListItem dataItem) {
                return ItemView.VIEW_TYPE_CLASSIFIED;
            }

            @Override
            public void onLayoutShown(int viewType, View view) {

            }

            @Override
            public void onLayoutHidden(int viewType, View view) {

            }
        }.onCreate().withPullDisabled(false).withGroupDisabled(false).withSwipeEnabled(false, null)
                .withLayoutId(0, R.layout.connect_layout)
                .withLayoutId(1, R.layout.empty_layout)
                .refresh(true).picking(false);
    }

    private void loadPage(final int page, final ListController.LoadCallback callback) {
        // The type id is sent as text, alongside the base type id and the page number.
        ApiHolder.getResourceApi().getMapResourcesRefresh(baseTypeId, String.valueOf(typeId), null, page, new ApiCallback2() {

            @Override
            public void onApiSuccess(Object result) {
                MapReflashResourceRespones rsps = (MapReflashResourceRespones) result;
                onResult(rsps);
            }

            public void onResult(MapReflashResourceRespones rsps) {
                if (rsps != null && rsps.getAllData() != null) {
                    List<ListController.ItemGroup> items = new ArrayList<ListController.ItemGroup>();
                    // Groups keep response order, and each copies the entry's data items into a
                    // new list.
                    for (MapReflashResource item : rsps.getAllData()) {
                        ListController.ItemGroup ig = new ListController.ItemGroup();
                        ig.key = item.getTimestamp();
                        ig.items = new ArrayList<ListItem>();
                        ig.items.addAll(item.getDataItems());
                        items.add(ig);
                    }
                    callback.onLoaded(true, false, page, items);
                } else {
                    // A null response or data list reports a failed load while leaving further
                    // pages allowed.
                    callback.onLoaded(false, false, page, null);
                }
            }

            @Override
            public void onApiFailure(int code, String msg) {
                // API failures report a failed load and set the no-more-data flag, so only the
                // empty-response case leaves paging open.
                callback.onLoaded(false, true, page, null);
            }

            @Override
            public boolean isCanceled() {
                // Callbacks that arrive after the activity starts finishing are ignored.
                return isFinishing();
            }
        });
    }
}
