/*
 * Shows one type of headline articles as a pull-to-refresh list that loads page by page. The
 * fragment is created with a type through newInstance and reads it back in onActivityCreated. It
 * then builds a ListController whose loadData hands each cursor to loadArticles. loadArticles asks
 * the headline service for that page and reports the outcome back through the controller's
 * callback.
 */
package com.dallevex.sylavio.activity.headlines;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseFragment;
import com.dallevex.sylavio.activity.list.ListController;
import com.sylavio.app.api.ServiceRegistry;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshListView;
import com.sylavio.core.api.ApiResultListener;
import com.sylavio.model.entity.headline.HeadlineItemsListEntity;

import java.util.ArrayList;
import java.util.List;

public class HeadlinesStrategyDetailFragment extends BaseFragment {

    /**
     * Key that newInstance writes the type under and that onActivityCreated reads back into mType.
     */
    public static final String EXTRA_TYPE = "extra_type";
    private int mType;


    ListController mController;

    /**
     * The type travels in the arguments bundle, so it is still there when the system recreates the
     * fragment.
     */
    public static HeadlinesStrategyDetailFragment newInstance(int type) {
        Bundle args = new Bundle();
        args.putInt(EXTRA_TYPE, type);
        HeadlinesStrategyDetailFragment fragment = new HeadlinesStrategyDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.resource_list_page, null);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Expects the fragment to have been built through newInstance, which is what puts the type
        // in the arguments.
        mType = getArguments().getInt(EXTRA_TYPE);
        final PullToRefreshListView pullToRefreshListView = (PullToRefreshListView) getView().findViewById(R.id.list);
        assert pullToRefreshListView != null;
        // Paints the inner list view white, not the pull-to-refresh wrapper around it.
        pullToRefreshListView.getrefreshableView().setBackgroundColor(Color.parseColor("#ffffff"));

        // Every page request from the controller, including the first from refresh(true), goes
        // through loadArticles with the controller's cursor.
        mController = new ListController(getActivity(), pullToRefreshListView) {
            @Override
            public void loadData(int cursor, LoadCallback listener) {
                loadArticles(cursor, listener);
            }
        }.onCreate().withGroupDisabled(true).refresh(true);
    }

    private void loadArticles(final int cursor, final ListController.LoadCallback listener) {

        // Only %d is filled in here; the brace placeholders are left for the service. For example,
        // with mType 3 the path becomes
        // "/article/list/{deviceType}/3-{attributeId}-{order}-{pageNum}-{pageSize}.html".
        String template = "/article/list/{deviceType}/%d-{attributeId}-{order}-{pageNum}-{pageSize}.html";
        String urlPath = String.format(template, mType);

        // Each request asks for 20 items at the controller's cursor.
        ServiceRegistry.getHeadlineService().loadHeadlines(cursor, urlPath,
                20,
                new ApiResultListener<HeadlineItemsListEntity>() {
                    @Override
                    public void onApiSuccess(HeadlineItemsListEntity result) {
                        // A null result, a null item list and an empty list all take the else
                        // branch.
                        if (result != null && result.getItems() != null && result.getItems().size() > 0) {
                            List<ListController.ItemGroup> sections = new ArrayList<>();
                            ListController.ItemGroup section = new ListController.ItemGroup();
                            section.items = new ArrayList<>();
                            // All items go into a single group, which matches the grouping that
                            // was disabled on the controller.
                            section.items.addAll(result.getItems());
                            sections.add(section);
                            listener.onLoaded(true, false, cursor, sections);
                        } else {
                            listener.onLoaded(true, true, cursor, null);
                        }
                    }

                    @Override
                    public void onApiFailure(int errorCode, String message) {
                        // Every branch hands the same cursor back to the controller.
                        listener.onLoaded(false, true, cursor, null);
                    }

                    @Override
                    public boolean isCanceled() {
                        // Reports the request as canceled once the fragment is no longer attached
                        // to its activity.
                        return !HeadlinesStrategyDetailFragment.this.isAdded();
                    }
                }
        );

    }

}
