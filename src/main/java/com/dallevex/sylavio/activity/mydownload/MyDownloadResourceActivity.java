/*
 * Shows locally stored resources as a list grouped by the day each was stored, and lets the user
 * pick and delete them. initViews wires a ListController whose loadData calls loadResources. That
 * method asks ResourceManager for the records, fills resources and resourceGroups on the UI thread
 * and hands the groups back through the callback. The edit icon and the cancel button switch
 * picking mode and the button bar together. The delete button sends the picked records to
 * ResourceManager and takes them off the list only when it reports success.
 */
package com.dallevex.sylavio.activity.mydownload;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;
import com.dallevex.sylavio.activity.list.ListController;
import com.dallevex.sylavio.activity.list.ListController.ItemGroup;
import com.dallevex.sylavio.activity.list.ListController.LoadCallback;
import com.dallevex.sylavio.activity.resource.ResourceManager;
import com.dallevex.sylavio.activity.resource.ResourceReflashListener;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshListView;
import com.sylavio.model.item.ListItem;
import com.sylavio.model.persistence.BaseResources;
import com.sylavio.util.AnalyticsUtil;
import com.sylavio.util.DateUtil;
import com.sylavio.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class MyDownloadResourceActivity extends BaseActionBarActivity implements View.OnClickListener {

    /**
     * Points at this activity; set in onCreate before initViews, which reads it for the
     * application context.
     */
    public MyDownloadResourceActivity activity;
    /**
     * Records from the last load, replaced on each load and pruned after a successful delete.
     */
    public List<BaseResources> resources = new ArrayList<>();
    /**
     * Scratch list rebuilt from the picked items on each delete click.
     */
    public List<BaseResources> selectedResources = new ArrayList<>();
    public ResourceManager resourceManager;
    public LinearLayout pickLayout;
    public Button deleteButton;
    public Button cancelButton;
    public ListController listHelper;
    public List<ItemGroup> resourceGroups = new ArrayList<>();
    public boolean editing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setActionBarTitle("我的下载");
        setContentView(R.layout.fragment_mydownload_resource);
        // Runs after setContentView because initViews looks up every widget by id.
        initViews();
        AnalyticsUtil.logEvent(getApplicationContext(), "mine_download", null);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The page argument is only passed back to the callback; the manager is asked with the
     * constant 1, the same value the delete call uses, so every page request issues the same
     * query.
     */
    public void loadResources(final int page, final LoadCallback callback) {
        showLoading();
        resourceManager.loadResources(1, new ResourceReflashListener() {

            @Override
            public void onReflash(final List<BaseResources> list) {
                // The listener's thread is not fixed here, so the views and the shared lists are
                // touched inside runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (list == null || list.size() == 0) {
                            showCannotFindView("本地没有资源");
                            hideLoading();
                        } else {
                            resources.clear();
                            resources.addAll(list);
                            resourceGroups.clear();
                            // currentItems always points at the item list of the group currently
                            // being filled.
                            String currText = "";
                            List<ListItem> currentItems = null;
                            // Adjacent records that share a month-day key land in one group; for
                            // example stored dates Mar 3, Mar 3, Mar 4 give two groups of 2 and 1
                            // items, and a key that reappears after a different one starts a new
                            // group instead of joining the earlier one.
                            for (BaseResources resource : list) {
                                String key = DateUtil.chineseMonthDayShort.format(resource.getDatabaseTime());
                                if (!currText.equals(key)) {
                                    ItemGroup group = new ItemGroup();
                                    group.key = key;
                                    ArrayList<ListItem> items = new ArrayList<ListItem>();
                                    group.items = items;
                                    currentItems = items;
                                    resourceGroups.add(group);
                                    currText = key;
                                }
                                if (currentItems != null) {
                                    currentItems.add(resource);
                                }
                            }
                            // Passes true in the position where the favorite fragments pass their
                            // last-page flag, so this one load is reported as the whole list.
                            callback.onLoaded(true, true, page, resourceGroups);
                            hideLoading();
                        }
                    }
                });

            }
        });
    }

    public void initViews() {
        // resourceManager is set before the list controller is built below, since its loadData
        // goes through loadResources, which uses the manager.
        resourceManager = ResourceManager.getInstance(activity.getApplicationContext());
        pickLayout = (LinearLayout) findViewById(R.id.ly_btn);
        deleteButton = (Button) findViewById(R.id.delt_btn);
        cancelButton = (Button) findViewById(R.id.cancle_btn);
        deleteButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        showRightIcon(0, R.drawable.icon_edit, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The icon flips edit mode, and the button bar and the controller's picking mode
                // follow the same flag so they stay in step.
                editing = !editing;
                if (editing) {
                    pickLayout.setVisibility(View.VISIBLE);
                } else {
                    pickLayout.setVisibility(View.GONE);
                }
                listHelper.picking(editing);
            }
        });
        PullToRefreshListView listView = (PullToRefreshListView) findViewById(R.id.list);
        assert listView != null;
        listView.getrefreshableView().setBackgroundColor(Color.parseColor("#ffffff"));
        // Group headers stay on and pull-to-refresh is off for this local list.
        listHelper = new ListController(this, listView) {
            @Override
            public void loadData(int page, LoadCallback callback) {
                loadResources(page, callback);
            }
        }.onCreate().withGroupDisabled(false).withPullDisabled(true).refresh(false);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == cancelButton.getId()) {
            // Cancel clears editing as well, so the next tap on the edit icon turns picking back
            // on.
            editing = false;
            listHelper.picking(editing);
            pickLayout.setVisibility(View.GONE);
        } else if (v.getId() == deleteButton.getId()) {
            selectedResources.clear();
            List<ListItem> items = listHelper.pickedItems();
            // Only picked items that are BaseResources are sent for deletion; other ListItem types
            // are skipped.
            for (ListItem item : items) {
                if (item instanceof BaseResources) {
                    BaseResources resources = (BaseResources) item;
                    selectedResources.add(resources);
                }
            }
            boolean result = resourceManager.deleteResources(1, selectedResources);
            // On failure the picks and picking mode stay as they were, so the user can try again.
            if (result) {
                resources.removeAll(selectedResources);
                listHelper.removePickedItems();
                listHelper.picking(false);
                pickLayout.setVisibility(View.GONE);
            } else {
                ToastUtil.showToast(activity.getApplicationContext(), "删除失败");
            }
        }
    }
}
