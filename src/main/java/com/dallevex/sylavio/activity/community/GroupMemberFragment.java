/*
 * Shows a group's members in two grids backed by one shared GroupMember: the first grid lists
 * masters followed by managers, and the second lists activity members. The group id comes from the
 * host activity's intent extra "groupId", with -1 when it is absent. loadData fetches the members
 * and, on success, stores the result in the group field and notifies both adapters, which then
 * re-read it for counts, items and row content. Both adapters are created in onActivityCreated,
 * and the load callback uses them, so a load must not complete before that step.
 */
package com.dallevex.sylavio.activity.community;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.LazyLoadFragment;
import com.dallevex.sylavio.activity.user.UserHomePageActivity;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.util.CommonUtils;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.community.GroupMember;
import com.sylavio.model.entity.loginentity.UserInfo;
import com.sylavio.util.StringUtil;
import com.sylavio.util.ToastUtil;

public class GroupMemberFragment extends LazyLoadFragment {

    GridView masterGrid;
    MemberAdapter masterAdapter;

    long groupId;
    GridView activityGrid;
    MemberAdapter activityAdapter;

    private ScrollView scrollView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.vfans_member_fragment, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        scrollView = (ScrollView) getView().findViewById(R.id.vfans_member_scrollview);
        View parentLayout = getView().findViewById(R.id.vfans_member_header);
        // Gives focus to the header at the top of the scroll view, so neither grid below it takes
        // the initial focus.
        parentLayout.setFocusable(true);
        parentLayout.setFocusableInTouchMode(true);
        parentLayout.requestFocus();

        masterGrid = (GridView) getView().findViewById(R.id.gridview);
        // Role 1 builds the masters-and-managers grid; any other value, here 2, builds the
        // activity-member grid.
        masterAdapter = new MemberAdapter(1);
        masterGrid.setAdapter(masterAdapter);

        groupId = getActivity().getIntent().getLongExtra("groupId", -1);
        activityGrid = (GridView) getView().findViewById(R.id.activity_member_gridview);
        activityAdapter = new MemberAdapter(2);
        activityGrid.setAdapter(activityAdapter);
    }

    public void showInstruction(String instruction) {
        if (!StringUtil.isEmpty(instruction)) {
            CommonUtils.setHtmlText((TextView) getView().findViewById(R.id.vfans_instruction), instruction);
        }
    }

    @Override
    public boolean loadData(boolean refresh) {

        // Fetches on a normal load, or on a refresh when nothing has been loaded yet; a refresh
        // after a successful load does not fetch again. The method returns true in every case.
        if (!refresh || group == null) {
            ApiHolder.getCommunityApi().getGroupMember(groupId, new ApiCallback2() {

                @Override
                public boolean isCanceled() {
                    // Once the fragment is detached, the call counts as canceled.
                    return !isAdded();
                }

                @Override
                public void onApiSuccess(Object response) {
                    onGroupLoaded((GroupMember) response);
                }

                public void onGroupLoaded(GroupMember group) {
                    if (getActivity() == null || !isAdded()) {
                        return;
                    }
                    // A null response keeps the previously shown members; a non-null one replaces
                    // them and redraws both grids.
                    if (group != null) {
                        GroupMemberFragment.this.group = group;
                        masterAdapter.notifyDataSetChanged();
                        activityAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onApiFailure(int errorCode, String message) {
                    if (getActivity() == null || !isAdded()) {
                        return;
                    }
                    // Failures only show the server message; the grids keep whatever they showed
                    // before.
                    ToastUtil.showSingleToast(getActivity(), message);
                }
            });
        }
        return true;
    }

    /**
     * Shared by both adapters; it stays null until the first successful load, and both counts are
     * 0 until then.
     */
    GroupMember group;

    @Override
    public void onResume() {
        super.onResume();
    }

    public ScrollView getScrollView() {
        return scrollView;
    }

    class MemberAdapter extends BaseAdapter {

        // 1: masters and managers, 2: activity members
        int role;

        public MemberAdapter(int role) {
            this.role = role;
        }

        @Override
        public int getCount() {
            if (role == 1) {
                int masterLen = group != null && group.master != null ? group.master.size() : 0;
                // Masters come first and managers follow them, so with 2 masters and 3 managers
                // the count is 5; with no managers it is just the number of masters.
                return group != null && group.manager != null && group.manager.size() >= 1 ? masterLen + group.manager.size() : masterLen;
            } else {
                return group != null && group.activity != null && group.activity.size() >= 1 ? group.activity.size() : 0;
            }
        }

        @Override
        public Object getItem(int position) {
            if (role == 1) {

                // Positions below the master count map to masters. Later positions subtract that
                // count, so with 2 masters position 3 gives manager index 1. Positions past both
                // lists give null.
                if (group.master != null && position < group.master.size()) {
                    return group.master.get(position);
                } else {
                    int masterSize = group != null && group.master != null ? group.master.size() : 0;
                    if (group != null && group.manager != null && position < masterSize + group.manager.size()) {
                        return group.manager.get(position - masterSize);
                    }
                }
            } else {
                if (group != null && group.activity != null && position < group.activity.size()) {
                    return group.activity.get(position);
                }
            }

            return null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; clicks are handled per row view, not through item ids.
            return 0;
        }

        @Override
        public View getView(int itemPosition, View view, ViewGroup parent) {

            MemberViewHolder holder;
            if (view == null) {
                holder = new MemberViewHolder();
                view = LayoutInflater.from(getActivity()).inflate(R.layout.item_community_forum_owner, null);
                holder.avatar = (ImageView) view.findViewById(R.id.icon);
                holder.nameView = (TextView) view.findViewById(R.id.name);
                holder.authView = (ImageView) view.findViewById(R.id.auth_type_image);
                view.setTag(holder);
            } else {
                holder = (MemberViewHolder) view.getTag();
            }

            final UserInfo user = (UserInfo) getItem(itemPosition);
            // A position with no member returns the row as it is, without filling it or setting a
            // click listener.
            if (user == null) {
                return view;
            }

            // In the first grid, masters get one name color and managers get another. The second
            // grid uses the managers' color for every row.
            if (role == 1) {
                if (group.master == null || itemPosition >= group.master.size()) {
                    holder.nameView.setTextColor(0xffa08161);
                } else {
                    holder.nameView.setTextColor(0xffe99e29);
                }
            } else {
                holder.nameView.setTextColor(0xffa08161);
            }

            if (!StringUtil.isEmpty(user.getAvatarUrl())) {
                ImageLoader.loadProfile(getActivity(), user.getAvatarUrl(), holder.avatar);
            } else {
                // Clearing the image stops a recycled row from showing the previous member's
                // avatar.
                holder.avatar.setImageDrawable(null);
            }
            // The badge appears only for a positive auth status together with a non-empty badge
            // URL; otherwise the view is removed from the layout.
            if (user.userAuthStatus > 0 && !StringUtil.isEmpty(user.authTypeImgUrl)) {
                holder.authView.setVisibility(View.VISIBLE);
                ImageLoader.loadImage(getActivity(), user.authTypeImgUrl, holder.authView, true);
            } else {
                holder.authView.setVisibility(View.GONE);
            }
            if (!StringUtil.isEmpty(user.getNickName())) {
                holder.nameView.setText(user.getNickName());
            } else {
                holder.nameView.setText("");
            }
            // A new listener is attached on each bind, so a recycled row opens the profile of the
            // member it currently shows.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), UserHomePageActivity.class);
                    intent.putExtra("userId", user.getUserId());
                    startActivity(intent);
                }
            });
            return view;
        }

        class MemberViewHolder {
            ImageView avatar;
            ImageView authView;
            TextView nameView;
        }
    }
}
