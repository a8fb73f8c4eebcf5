/*
 * Shows one user's works in a pull-to-refresh list, grouped under date headers. onActivityCreated
 * finds the list view and builds a ListController whose loadData hook calls loadWorks for each
 * requested page. loadWorks fetches that page from the personal workspace API, turns the items
 * into date groups with groupByDate, and hands them back through the controller's callback. userId
 * is set by the constructor or restored from saved state, and every request is keyed on it.
 */
package com.dallevex.sylavio.activity.mine;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseFragment;
import com.dallevex.sylavio.activity.list.ListController;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshListView;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.personalworkspace.PersonalBaseWork;
import com.sylavio.model.entity.personalworkspace.PersonalBaseWorkListResult;
import com.sylavio.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class PersonalWorksFragment extends BaseFragment {
    private Boolean isOwnProfile;
    private Activity activity;
    private Long userId;
    PullToRefreshListView listView;
    private Boolean noMore;
    ListController pullHelper;


    public PersonalWorksFragment() {

    }

    public PersonalWorksFragment(long userId) {
        this.userId = userId;

    }

    @Override
    public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.personal_works_fragment, null);
    }

    //视图控件
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Android recreates fragments through the no-argument constructor, so after recreation the
        // id comes from the value stored in onSaveInstanceState rather than the constructor.
        if (savedInstanceState != null) {
            userId = savedInstanceState.getLong("userId");
        }
        activity = getActivity();
        // True only when the shown user is the logged-in user and a session is active; matching
        // ids alone are not enough.
        isOwnProfile = userId == ((MyApplication) activity.getApplication()).getLoginUserId() && ((MyApplication) activity.getApplication()).isLoggedIn();
        assert getView() != null;
        listView = (PullToRefreshListView) getView().findViewById(R.id.list);
        assert listView != null;
        listView.getrefreshableView().setBackgroundColor(Color.parseColor("#ffffff"));

        if (userId != MyApplication.getInstance().getLoginUserId()) {
        }


        // The anonymous subclass sends every page the controller asks for to loadWorks and passes
        // its callback along, so the result returns to the controller.
        pullHelper = new ListController(getActivity(), listView) {
            @Override
            public void loadData(final int page, final LoadCallback callback) {
                loadWorks(page, callback);
            }
        }
                .onCreate()
                .withPullDisabled(false)
                .withGroupDisabled(false)
                .refresh(true)
                .picking(false);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored under the same key that onActivityCreated reads back after recreation.
        outState.putLong("userId", userId);
        super.onSaveInstanceState(outState);
    }


    //数据请求
    private void loadWorks(final int page, final ListController.LoadCallback callback) {
        // The 20 passed here is the same count that handleWorksResult uses for its short-page
        // test.
        ApiHolder.getPersonalWorkspaceApi().getWorkList(userId, 100, page, 20, new ApiCallback2() {

            @Override
            public boolean isCanceled() {
                return false;
            }

            @Override
            public void onApiSuccess(Object o) {
                this.handleWorksResult((PersonalBaseWorkListResult) o);
            }

            public void handleWorksResult(PersonalBaseWorkListResult worksResult) {

                // Results that arrive after the fragment is detached are dropped without calling
                // the controller back.
                if (!PersonalWorksFragment.this.isAdded())
                    return;

                // A page shorter than 20 items ends paging. For example, 20 items leave noMore
                // false so another page can follow, while 7 items set it true.
                noMore = worksResult == null || worksResult.items == null || worksResult.items.size() < 20;

                // A missing or empty page is reported as a successful load with the no-more flag
                // set and no groups.
                if (worksResult == null || worksResult.items == null || worksResult.items.size() == 0) {
                    callback.onLoaded(true, true, page, null);
                    return;
                }

                List<ListController.ItemGroup> itemGroups = groupByDate(worksResult.items);
                callback.onLoaded(true, noMore, page, itemGroups);

            }

            @Override
            public void onApiFailure(int errorCode, String msg) {
                // A failure is reported with the success flag false and no-more set; any exception
                // thrown by the callback is printed and swallowed.
                try {
                    callback.onLoaded(false, true, page, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        });
    }

    // Groups consecutive works that share the same formatted creation date
    public List<ListController.ItemGroup> groupByDate(List<PersonalBaseWork> items) {

        List<ListController.ItemGroup> groups = new ArrayList<>();

        if (items == null || items.size() == 0) {
            return groups;
        }

        ListController.ItemGroup currentGroup = null;

        // Only neighbours merge, so items must arrive in display order: dates A, A, B, A give
        // three groups [A, A], [B], [A]. Once a group exists, a null formatted date never starts a
        // new one, so that item joins the previous group; as the first item, it opens a group with
        // a null key.
        for (PersonalBaseWork workItemResult : items) {
            String group = DateUtil.formatMonthDay(Long.valueOf(workItemResult.createTime));
            if (currentGroup == null || (group != null && !group.equals(currentGroup.key))) {
                currentGroup = new ListController.ItemGroup();
                currentGroup.key = group;
                currentGroup.items = new ArrayList<>();
                groups.add(currentGroup);
            }
            currentGroup.items.add(workItemResult);
        }

        return groups;
    }


}
