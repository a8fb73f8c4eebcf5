/*
 * Shows one of a forum's member lists, chosen by `memberType` from the intent. Type 1 loads the
 * managers in one call, type 2 loads the blacklist 20 rows per page, and each row of the blacklist
 * offers a button to remove the user. The activity is itself the callback for these list requests.
 * onMembersLoaded sets `hasMore`, moves `page` forward and refills `members`. Both success and
 * failure call updateEmptyState. Page 1 is requested from onCreate, or from the retry button when
 * there was no network at start.
 */
package com.dallevex.sylavio.activity.community;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;
import com.dallevex.sylavio.activity.user.UserHomePageActivity;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.app.widget.LoadMoreListview;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.UserInfoItems;
import com.sylavio.model.entity.loginentity.UserInfo;
import com.sylavio.netapi.response.ApiResponse;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.StringUtil;
import com.sylavio.util.ToastUtil;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Because the activity is the ApiCallback2 for its own list requests, only one list request should
 * be in flight at a time.
 */
public class VFansMemberActivity extends BaseActionBarActivity implements LoadMoreListview.OnLoadMoreListener,
        ApiCallback2<UserInfoItems> {

    private View tipsView;
    private TextView tipsText;

    private View connectView;

    private View loadingView;
    private ImageView loadingImage;

    private LoadMoreListview listView;
    private MemberAdapter adapter;

    private long forumId;
    /**
     * The next page to request. It starts at 1 and goes up by one only after a successful
     * response, so a failed request is retried with the same page.
     */
    private int page;
    private boolean hasMore;
    private int memberType; //成员类型 0 成员 1 管理员 2 黑名单
    private List<UserInfo> members = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        forumId = intent.getLongExtra("forumId", 0);
        memberType = intent.getIntExtra("memberType", 0);
        setContentView(R.layout.vfans_member_activity);
        if (memberType == 0) {
            setActionBarTitle("成员列表");
        } else if (memberType == 1) {
            setActionBarTitle("管理员列表");
        } else if (memberType == 2) {
            setActionBarTitle("黑名单列表");
        }

        tipsView = findViewById(R.id.tips);
        tipsText = (TextView) tipsView.findViewById(R.id.tv_tips);

        connectView = findViewById(R.id.connect);
        // The retry button restarts from page 1 with `hasMore` true. onMembersLoaded then clears
        // `members`, so the retry replaces the list rather than adding to it.
        connectView.findViewById(R.id.btn_connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetToolUtil.isNetworkAvailable(VFansMemberActivity.this)) {
                    connectView.setVisibility(View.GONE);
                    page = 1;
                    hasMore = true;
                    VFansMemberActivity.this.showLoading();
                    VFansMemberActivity.this.loadMembers();
                } else {
                    ToastUtil.showSingleToastResId(VFansMemberActivity.this.getApplicationContext(),
                            R.string.connect_net);
                }
            }
        });

        listView = (LoadMoreListview) findViewById(R.id.list);
        adapter = new MemberAdapter();
        listView.setAdapter(adapter);
        // Only the blacklist pages its results, so it alone gets load-more.
        if(memberType == 2){
            listView.setOnLoadMoreListener(this);
        }

        // With no network, the connect view is shown instead and no request is made until the
        // retry button is tapped.
        if (NetToolUtil.isNetworkAvailable(this)) {
            page = 1;
            hasMore = true;
            showLoading();
            loadMembers();
        } else {
            connectView.setVisibility(View.VISIBLE);
        }
        PushAgent.getInstance(this).onAppStart();
    }

    @Override
    public void showLoading() {
        if (loadingView == null) {
            loadingView = findViewById(R.id.loading);
            loadingImage = (ImageView) findViewById(R.id.img);
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.round_loading);
            LinearInterpolator lir = new LinearInterpolator();
            anim.setInterpolator(lir);
            loadingImage.startAnimation(anim);
        }
    }

    @Override
    public void hideLoading() {
        // Does nothing unless the loading view is visible, so calling it again after a load is
        // harmless.
        if (loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
            loadingView.setVisibility(View.GONE);
            loadingImage.clearAnimation();
        }
    }

    private void loadMembers() {
        // Checks the network again, because onLoadMore and the retry button both call this method.
        if (!NetToolUtil.isNetworkAvailable(this)) {
            ToastUtil.showSingleToastResId(getApplicationContext(), R.string.connect_net);
            return ;
        }

        if(memberType == 1){
            // The managers list is requested without page or size.
            ApiHolder.getCommunityApi().getGroupManagers(forumId, this);
        }else if(memberType == 2){
            ApiHolder.getCommunityApi().getGroupBlackList(forumId, page, 20, this);
        }
    }

    @Override
    public void onLoadMore() {
        if (NetToolUtil.isNetworkAvailable(this)) {
            if (hasMore) {
                // Does not change `page` here; onMembersLoaded already moved it to the next page
                // after the last success.
                loadMembers();
            } else {
                listView.onLoadMoreComplete();
                ToastUtil.showSingleToast(this, "没有更多了");
            }
        } else {
            listView.onLoadMoreComplete();
            ToastUtil.showSingleToastResId(getApplicationContext(), R.string.connect_net);
        }
    }

    @Override
    public boolean isCanceled() {
        return isFinishing();
    }

    @Override
    public void onApiSuccess(UserInfoItems loadMembersResponse) {
        onMembersLoaded(loadMembersResponse);
    }

    public void onMembersLoaded(UserInfoItems userInfoItems) {
        if (!isFinishing()) {
            hideLoading();
            if (userInfoItems != null && userInfoItems.items != null) {
                // A full page of 20 means another page may exist. For example, page 1 returning 20
                // rows sets `hasMore` true and `page` to 2; page 2 returning 7 rows sets `hasMore`
                // false and `page` to 3.
                hasMore = userInfoItems.items.size() >= 20;

                if (page == 1) {
                    members.clear();
                }
                page ++;
                members.addAll(userInfoItems.items);
                adapter.notifyDataSetChanged();
            } else {
                // A null result stops further paging but keeps the rows already shown.
                hasMore = false;
            }
            listView.onLoadMoreComplete();
            updateEmptyState();
        }
    }

    @Override
    public void onApiFailure(int errorCode, String message) {
        if (!isFinishing()) {
            hideLoading();
            // `page` is left unchanged, so the next load asks for the same page.
            listView.onLoadMoreComplete();
            updateEmptyState();
            ToastUtil.showSingleToast(this, message);
        }
    }

    private void updateEmptyState() {
        if (members.size() == 0) {
            tipsView.setVisibility(View.VISIBLE);
            // The tip names the list by `memberType`: manager, blacklist, or the general member
            // wording for any other value.
            tipsText.setText("还没有" + (memberType == 1 ? "管理员" : (memberType == 2 ? "黑名单" : "圈子成员")) + "哦~");
        } else {
            tipsView.setVisibility(View.GONE);
        }
    }

    private class MemberAdapter extends BaseAdapter {
        @Override
        public Object getItem(int i) {
            return getMember(i);
        }

        @Override
        public int getCount() {
            return members.size();
        }

        public UserInfo getMember(int i) {
            // Returns null for a position outside the list instead of throwing; getView skips
            // binding when it gets null.
            return (i >= 0 && i < members.size()) ? members.get(i) : null;
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            MemberViewHolder holder;
            if (view == null) {
                view = LayoutInflater.from(VFansMemberActivity.this).inflate(R.layout.blacklist_item, null);
                holder = new MemberViewHolder((ImageView) view.findViewById(R.id.profile),
                        (ImageView)view.findViewById(R.id.auth_type_image),
                        (TextView) view.findViewById(R.id.name),
                        (Button) view.findViewById(R.id.sexAge),
                        (TextView) view.findViewById(R.id.signature),
                        (Button) view.findViewById(R.id.btn),
                        view.findViewById(R.id.relation_status));
                view.setTag(holder);
            } else {
                holder = (MemberViewHolder) view.getTag();
            }

            // The remove button appears only on blacklist rows. It is set on each bind because row
            // views are reused across list types.
            holder.actionButton.setVisibility(memberType == 2 ? View.VISIBLE : View.GONE);
            final UserInfo member = getMember(position);
            if (member != null) {
                if (!StringUtil.isEmpty(member.getNickName())) {
                    holder.name.setText(member.getNickName());
                }
                if (!StringUtil.isEmpty(member.getAvatarUrl())) {
                    ImageLoader.loadProfile(VFansMemberActivity.this, member.getAvatarUrl(), holder.avatar);
                }

                if (member.isAuthed() && !StringUtil.isEmpty(member.authTypeImgUrl)) {
                    ImageLoader.loadImage(VFansMemberActivity.this, member.authTypeImgUrl, holder.authTypeImage);
                    holder.authTypeImage.setVisibility(View.VISIBLE);
                } else {
                    holder.authTypeImage.setVisibility(View.GONE);
                }
                if (!StringUtil.isEmpty(member.getSignature())) {
                    holder.signature.setText(member.getSignature());
                }

                // Age and sex are shown only when both the sex and the birthday are non-zero. Sex
                // 1 gets the male background and any other non-zero value the female one.
                if (member.getSex() != 0 && member.getBirthday() != 0) {
                    Date date = new Date(member.getBirthday());
                    Calendar now = Calendar.getInstance();
                    int year = now.get(Calendar.YEAR);
                    now.setTime(date);
                    int birthYear = now.get(Calendar.YEAR);
                    // Age is the current calendar year minus the birth year, so someone whose
                    // birthday has not yet come this year is counted one year older.
                    holder.sexAge.setText(year - birthYear + "");
                    holder.sexAge.setBackgroundResource(member.getSex() == 1 ?
                            R.drawable.male : R.drawable.female);
                    holder.sexAge.setVisibility(View.VISIBLE);
                } else {
                    holder.sexAge.setVisibility(View.GONE);
                }

                holder.actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sends the removal for this row's user. On success, the user is taken out
                        // of `members` and the list is redrawn.
                        ApiHolder.getUserApi().unfollowUser(5, member.getUserId(), new ApiCallback2<ApiResponse>() {
                            @Override
                            public void onApiSuccess(ApiResponse apiResponse) {
                                handleRemoveResponse(apiResponse);
                            }

                            @Override
                            public boolean isCanceled() {
                                return isFinishing();
                            }

                            public void handleRemoveResponse(ApiResponse response) {
                                if (!isFinishing()) {
                                    // A failed response with an empty message shows no toast.
                                    if (response.isSuccess()) {
                                        // Removes the member this row was bound to.
                                        members.remove(member);
                                        adapter.notifyDataSetChanged();
                                        ToastUtil.showSingleToast(VFansMemberActivity.this, "解除黑名单成功");
                                    } else if (!StringUtil.isEmpty(response.getMsg())) {
                                        ToastUtil.showSingleToast(VFansMemberActivity.this, response.getMsg());
                                    }
                                }
                            }

                            @Override
                            public void onApiFailure(int errCode, String msg) {
                                if (!isFinishing()) {
                                    ToastUtil.showSingleToast(VFansMemberActivity.this, msg);
                                }
                            }
                        });
                    }
                });

                // Tapping the row opens that user's home page, keyed by user id.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(VFansMemberActivity.this, UserHomePageActivity.class);
                        intent.putExtra("userId", member.getUserId());
                        startActivity(intent);
                    }
                });
            }
            return view;
        }
    }

    /**
     * Holds the row's views so reused rows can skip the lookups by id. It is built once per
     * inflated view and stored as the view's tag.
     */
    private class MemberViewHolder {
        ImageView avatar;
        ImageView authTypeImage;
        TextView name;
        Button sexAge;
        TextView signature;
        Button actionButton;
        View relationStatus;

        public MemberViewHolder(ImageView avatar,
                                ImageView authTypeImage,
                                TextView name,
                                Button sexAge,
                                TextView signature,
                                Button actionButton,
                                View relationStatus) {
            this.avatar = avatar;
            this.authTypeImage = authTypeImage;
            this.name = name;
            this.sexAge = sexAge;
            this.signature = signature;
            this.actionButton = actionButton;
            this.relationStatus = relationStatus;
        }
    }
}
