/*
 * Shows a paged list of users related to one user, chosen by listType, with a follow or unfollow
 * button on each row. onActivityCreated reads the arguments, initViews wires the list, retry
 * button and adapter, and loadList fetches the page held in page. applyResult merges that page
 * into items and updates page and hasMore, and onLoadMore from the list footer either calls
 * loadList again or ends the footer. Follow taps mark their user in pendingUserIds so rebound rows
 * keep a spinner. A row tap records targetUserId, which onResume uses to refresh that row's
 * relation.
 */
package com.dallevex.sylavio.activity.mine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseFragment;
import com.dallevex.sylavio.activity.user.UserBadgeHelper;
import com.dallevex.sylavio.activity.user.UserHomePageActivity;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.app.util.ClickThrottle;
import com.sylavio.app.widget.LoadMoreListview;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.core.channel.AppPrefs;
import com.sylavio.model.entity.Page;
import com.sylavio.model.entity.UserItem;
import com.sylavio.model.entity.UserRelative;
import com.sylavio.model.entity.UserRelativeResult;
import com.sylavio.model.entity.UserResult;
import com.sylavio.netapi.response.ApiResponse;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.StringUtil;
import com.sylavio.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UserListFragment extends BaseFragment implements LoadMoreListview.OnLoadMoreListener {

    /**
     * Next page to request. The value 1 means the next successful load replaces items instead of
     * appending to them.
     */
    private int page = 1;
    /**
     * applyResult clears it when the server reports the last page; the retry button sets it back
     * to true together with page.
     */
    private boolean hasMore = true;

    /**
     * Limits how often the no-more toast in onLoadMore can appear.
     */
    private ClickThrottle toastThrottle;

    private Context context;

    private LoadMoreListview listView;

    private LinearLayout connectLayout;
    private TextView connectDesc;

    private long userId;
    private String nickname;

    /**
     * Backing list for adapter. Rows are read by position, so every change here is followed by
     * notifyDataSetChanged.
     */
    private List<UserItem> items = new ArrayList<>();

    // Ids of users whose follow or unfollow request is still pending.
    private final Set<Long> pendingUserIds = new HashSet<>();

    // 0 = following, 1 = fans, 6 = friends
    private int listType = 0;

    private TextView emptyTips;

    /**
     * Taken from the arguments and, when absent or zero, from the stored value for userId.
     */
    private long lastAttendedTime;

    /**
     * Id of the user whose home page a row tap opened last. Zero or below means no tap yet, and
     * onResume then skips the relation refresh.
     */
    private long targetUserId;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.my_attention_fragment_layout, null);
    }

    /**
     * Arguments must be present. userId defaults to the logged-in user when no id is passed. Every
     * argument is read before initViews and loadList, because the first request uses userId and
     * listType.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        context = getActivity();

        toastThrottle = new ClickThrottle();

        userId = getArguments().getLong("user_id", MyApplication.getInstance().getLoginUserId());

        nickname = getArguments().getString("user_nickname");

        lastAttendedTime = getArguments().getLong("last_attended_time_for_id_", 0);

        listType = getArguments().getInt("my_type", 0);

        if (lastAttendedTime == 0) {
            lastAttendedTime = AppPrefs.getLastAttendedTime(context, userId);
        }

        initViews();

        loadList();

    }

    /**
     * Reads getView, so it works only once the view exists. The tip is shown for list type 6 and
     * hidden for every other type.
     */
    void updateFriendTip() {
        if (6 == listType) {
            UserListFragment.this.getView().findViewById(R.id.friend_tip).setVisibility(View.VISIBLE);
        } else {
            UserListFragment.this.getView().findViewById(R.id.friend_tip).setVisibility(View.GONE);
        }
    }

    private void initViews() {

        updateFriendTip();

        listView = (LoadMoreListview) this.getView().findViewById(R.id.list);
        // The footer's load-more events arrive at this fragment's onLoadMore.
        listView.setOnLoadMoreListener(this);
        // adapter is a field initialised at construction, so it already exists when attached here.
        listView.setAdapter(adapter);

        connectLayout = (LinearLayout) getView().findViewById(R.id.connect);
        connectDesc = (TextView) getView().findViewById(R.id.connnet_desc);
        getView().findViewById(R.id.btn_conect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restarts from the first page, so the next successful load replaces items rather
                // than appending to them.
                page = 1;
                hasMore = true;
                loadList();
            }
        });

        emptyTips = (TextView) getView().findViewById(R.id.empty_data_tips);
    }

    /**
     * Compares the listed user's id with the logged-in user; the result is sent with each list
     * request.
     */
    private boolean isSelf() {
        return userId == MyApplication.getInstance().getLoginUserId();
    }

    @Override
    public void onLoadMore() {
        if (NetToolUtil.isNetworkAvailable(context)) {
            // With no more pages, the footer still has to be completed or it stays in its loading
            // state. The "no more" toast is shown only when toastThrottle is not throttled.
            if (hasMore) {
                loadList();
            }else {
                listView.onLoadMoreComplete();
                if ( !toastThrottle.shouldThrottle()) {
                    // The message gets a suffix for list types 0, 1 and 6; any other type shows
                    // the base text alone.
                    StringBuilder sb = new StringBuilder("没有更多");
                    if (listType == 0) {
                        sb.append("关注了");
                    }else if (1 == listType) {
                        sb.append("粉丝了");
                    }else if (6 == listType) {
                        sb.append("好友了");
                    }
                    ToastUtil.showToast(context.getApplicationContext(), sb.toString());
                }
            }
        }else {
            // Offline, the footer is still completed so it leaves its loading state, and a
            // connection message is shown instead.
            listView.onLoadMoreComplete();
            ToastUtil.showToastResId(context.getApplicationContext(), R.string.connect_net);
        }
    }

    public void loadList() {


        if (NetToolUtil.isNetworkAvailable(context)) {
            // Only the first page shows the full-screen loading indicator; later pages rely on the
            // list footer.
            if (page == 1) {
                showLoading();
            }

            ApiHolder.getUserApi().getUserList(listType + 1, isSelf(), userId, page, new ApiCallback2() {

                @Override
                public boolean isCanceled() {
                    // Once the fragment is detached, the request reports itself as canceled.
                    return !isAdded();
                }

                @Override
                public void onApiSuccess(Object result) {
                    handleRelationResponse((ApiResponse<UserResult>) result);
                }

                public void handleRelationResponse(ApiResponse<UserResult> result) {

                    // The response can arrive after detachment, so the handler returns before
                    // touching any view.
                    if (!UserListFragment.this.isAdded()) return;

                    hideLoading();

                    // The offline layout is hidden and the footer completed before the result is
                    // applied, so every outcome leaves the footer idle.
                    connectLayout.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);

                    listView.onLoadMoreComplete();

                    if (result != null && result.isSuccess()) {
                        UserResult userResult = result.getResult();
                        applyResult(userResult);
                    } else if (result != null) {
                        Toast.makeText(MyApplication.getInstance(), result.getMsg(), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onApiFailure(int errorCode, String msg) {
                    // A transport failure resets the same views and then shows the error. page is
                    // not advanced, so the next load asks for the same page again.
                    if (!UserListFragment.this.isAdded()) return;
                    hideLoading();
                    connectLayout.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);

                    listView.onLoadMoreComplete();

                    Toast.makeText(MyApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
                }
            });
        }else {
            // Offline, the list is replaced by the connect layout, whose button resets page and
            // hasMore and calls loadList again.
            listView.setVisibility(View.GONE);
            connectLayout.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
            if (connectDesc != null) {
                connectDesc.setText(getResources().getString(R.string.no_wifi_map));
            }
            hideEmptyTips();
        }
    }

    // Refreshes the relation of the user whose home page was opened last
    private void loadRelation() {

        if ( !NetToolUtil.isNetworkAvailable(context)) return;

        // Runs only after a row tap has recorded a target. targetUserId is never cleared, so every
        // later resume fetches that relation again.
        if (targetUserId <= 0) return;

        ApiHolder.getUserApi().getRelatives(targetUserId, new ApiCallback2() {

            @Override
            public boolean isCanceled() {
                return !isAdded();
            }

            @Override
            public void onApiSuccess(Object result) {
                handleRelaResponse((ApiResponse<UserRelativeResult>) result);
            }

            public void handleRelaResponse(ApiResponse<UserRelativeResult> result) {

                if (!UserListFragment.this.isAdded()) return;

                if (result.isSuccess()) {
                    UserRelativeResult wrap = result.getResult();

                    // Only the first row whose user id matches targetUserId gets the new relation,
                    // and the loop stops after refreshing the adapter. If no row matches, or any
                    // link in the result is null, nothing changes.
                    if (wrap != null && wrap.userRelaWrap != null && wrap.userRelaWrap.userRela != null) {
                        UserRelative userRela = wrap.userRelaWrap.userRela;

                        for (UserItem item : items) {
                            if (item.user.getUserId() == targetUserId) {
                                item.userRela = userRela;
                                adapter.notifyDataSetChanged();
                                return;
                            }
                        }
                    }
                }
            }

            // A failed fetch leaves the row's relation as it was.
            @Override
            public void onApiFailure(int errorCode, String msg) {

            }
        });

    }

    /**
     * page still holds the page just loaded, so a page-1 result clears items before the new ones
     * are added. With pageCount 3 and pageIndex 1, hasMore stays true and page becomes 2; with
     * pageIndex 3, hasMore turns false and page stays 3. Without page info, both are left
     * unchanged.
     */
    private void applyResult(UserResult result) {
        if (result != null) {
            if (page == 1) {
                items.clear();
            }
            Page pageInfo = result.page;
            if (pageInfo != null) {
                if (pageInfo.getPageCount() > pageInfo.getPageIndex()) {
                    hasMore = true;
                    page ++;
                }else {
                    hasMore = false;
                }
            }

            List<UserItem> itemsResult = result.items;
            if (itemsResult != null && itemsResult.size() > 0) {
                items.addAll(itemsResult);
            }

            adapter.notifyDataSetChanged();

            // The tip depends on the whole list, not on the page just loaded, so an empty later
            // page does not show it while earlier rows exist.
            if (items.size() == 0) {
                showEmptyTips();
            }else {
                hideEmptyTips();
            }
        }
    }

    /**
     * Sets the text for list types 0, 1 and 6; for any other type the view keeps whatever text it
     * had.
     */
    private void showEmptyTips() {
        if (emptyTips != null) {
            if (listType == 0) {
                emptyTips.setText("暂无关注");
            }else if (1 == listType){
                emptyTips.setText("暂无粉丝");
            }else if (6 == listType) {
                emptyTips.setText("暂无好友");
            }
            emptyTips.setVisibility(View.VISIBLE);
        }
    }

    private void hideEmptyTips() {
        if (emptyTips != null) {
            emptyTips.setVisibility(View.GONE);
        }
    }

    BaseAdapter adapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new view gets a ViewHolder stored in its tag, and a recycled view returns that
            // holder.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.my_activity_list_item, null);
                holder = new ViewHolder((ImageView) convertView.findViewById(R.id.profile),
                        (ImageView) convertView.findViewById(R.id.auth_type_image),
                        (TextView) convertView.findViewById(R.id.name),
                        (TextView) convertView.findViewById(R.id.signature),
                        convertView.findViewById(R.id.action),
                        (ImageView) convertView.findViewById(R.id.attend_icon),
                        (TextView) convertView.findViewById(R.id.attend_txt),
                        (ImageView) convertView.findViewById(R.id.loading_img),
                        (TextView)convertView.findViewById(R.id.myself_txt));
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder) convertView.getTag();
            }


            final UserItem item = items.get(position);

            if (item != null && item.user != null) {


                // The name view's tag holds the hash of the user last rendered into it. A recycled
                // row redraws the name and badges only when it now shows a different user.
                Integer itemCode = item.user.hashCode();

                if ( ! itemCode.equals(holder.name.getTag())) {
                    holder.name.setTag(itemCode);
                    UserBadgeHelper.applyUserName(context, holder.name, item.user, item.user != null && ! TextUtils.isEmpty(item.user.permItemCodeStr), true, true, true, null);
                }

                // When there is no avatar URL, the default picture is set so a recycled row never
                // keeps another user's avatar.
                if ( ! StringUtil.isEmpty(item.user.getAvatarUrl())) {
                    ImageLoader.loadProfile(context, item.user.getAvatarUrl(), holder.avatar);
                }else {
                    holder.avatar.setImageResource(R.drawable.user_profile_default);
                }

                // The auth icon is shown only for authed users with an icon URL, and is hidden
                // otherwise so a recycled row is reset.
                if (item.user.isAuthed() && !StringUtil.isEmpty(item.user.authTypeImgUrl)) {
                    ImageLoader.loadImage(context, item.user.authTypeImgUrl, holder.authIcon,true);

                    holder.authIcon.setVisibility(View.VISIBLE);
                }else {
                    holder.authIcon.setVisibility(View.GONE);
                }

                holder.signature.setText(item.user.getSignature());

                // A missing relation counts as not followed.
                if (item.userRela == null || item.userRela.attend == 0) {
                    holder.attendIcon.setImageResource(R.drawable.follow);
                    holder.attendText.setText("关注");
                    holder.attendText.setTextColor(0xFF95CA7E);
                }else {
                    holder.attendIcon.setImageResource(R.drawable.followed);
                    holder.attendText.setText("取消关注");
                    holder.attendText.setTextColor(0xFFDDC4A2);
                }

                // The logged-in user's own row shows the self label and neither the follow button
                // nor the spinner.
                if (item.user.getUserId() == MyApplication.getInstance().getLoginUserId()) {
                    holder.myselfText.setVisibility(View.VISIBLE);
                    holder.actionView.setVisibility(View.GONE);
                    holder.loadingImg.setVisibility(View.GONE);
                } else {
                    holder.myselfText.setVisibility(View.GONE);
                    // The spinner state belongs to the user, so a row whose follow or unfollow
                    // request is still pending keeps its spinner when it is rebound instead of
                    // showing the action button again.
                    if (pendingUserIds.contains(item.user.getUserId())) {
                        holder.showLoading();
                    } else {
                        holder.hideLoading();
                    }
                }

                // The callbacks write item.userRela and then refresh the list, so any rebind of
                // this item shows the new follow state.
                final ViewHolder clickHolder = holder;
                // The listener is replaced on every bind, so it acts on the item the row currently
                // shows.
                holder.actionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The id is marked pending before the request, so any rebind while it runs
                        // shows the spinner. Every callback below removes the id and refreshes the
                        // adapter, which brings the button back.
                        pendingUserIds.add(item.user.getUserId());
                        clickHolder.showLoading();

                        // The current follow state picks the request. The else branch is reached
                        // only when userRela is non-null and attend is not 0.
                        if (item.userRela == null || item.userRela.attend == 0) {
                            ApiHolder.getUserApi().followUser(1, item.user.getUserId(), new ApiCallback2() {

                                @Override
                                public boolean isCanceled() {
                                    return !isAdded();
                                }

                                @Override
                                public void onApiSuccess(Object result) {
                                    handleFollowResponse((ApiResponse<Object>) result);
                                }

                                public void handleFollowResponse(ApiResponse<Object> result) {

                                    if (UserListFragment.this.isAdded()) {

                                        if (result.isSuccess()) {

                                            // A row with no relation yet gets one, so the new
                                            // follow state can be stored on it.
                                            if (item.userRela == null) {
                                                item.userRela = new UserRelative();
                                            }

                                            item.userRela.attend = 1;
                                        } else {
                                            ToastUtil.showToast(context.getApplicationContext(), result.getMsg());
                                        }

                                        pendingUserIds.remove(item.user.getUserId());
                                        adapter.notifyDataSetChanged();
                                    }
                                }

                                @Override
                                public void onApiFailure(int errorCode, String msg) {

                                    if (UserListFragment.this.isAdded()) {
                                        ToastUtil.showToast(context.getApplicationContext(), msg);
                                        pendingUserIds.remove(item.user.getUserId());
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        }else {
                            ApiHolder.getUserApi().unfollowUser(1, item.user.getUserId(), new ApiCallback2() {

                                @Override
                                public boolean isCanceled() {
                                    return !isAdded();
                                }

                                @Override
                                public void onApiSuccess(Object result) {
                                    handleUnfollowResponse((ApiResponse<Object>) result);
                                }

                                public void handleUnfollowResponse(ApiResponse<Object> result) {

                                    if (UserListFragment.this.isAdded()) {
                                        if (result.isSuccess()) {

                                            // userRela is non-null here because this branch runs
                                            // only when attend was not 0.
                                            item.userRela.attend = 0;

                                            Toast.makeText(context, "取消关注成功", Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(context, result.getMsg(), Toast.LENGTH_SHORT).show();
                                        }

                                        pendingUserIds.remove(item.user.getUserId());
                                        adapter.notifyDataSetChanged();
                                    }
                                }

                                @Override
                                public void onApiFailure(int errorCode, String msg) {
                                    if (UserListFragment.this.isAdded()) {
                                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                                        pendingUserIds.remove(item.user.getUserId());
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                    }
                });
            }

            // The row click is also reset on every bind, so it captures the current item.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (!NetToolUtil.isNetworkAvailable(context)) {
                        Toast.makeText(MyApplication.getInstance(), getResources().getString(
                                R.string.connect_net), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Recorded before the home page opens, so that onResume can refresh this
                    // user's relation in the list when the user returns.
                    targetUserId = item.user.getUserId();

                    Intent intent = new Intent(context, UserHomePageActivity.class);
                    intent.putExtra("userId", item.user.getUserId());
                    startActivity(intent);
                }
            });

            return convertView;
        }

        // Caches one row's views so recycled rows skip the lookups; loading mirrors whether the
        // spinner is showing.
        class ViewHolder {
            ImageView avatar;
            ImageView authIcon;
            TextView name;
            TextView signature;

            View actionView;

            ImageView attendIcon;
            TextView attendText;

            TextView myselfText;

            ImageView loadingImg;

            boolean loading;

            public ViewHolder(ImageView avatar, ImageView authIcon, TextView name, TextView signature, View actionView, ImageView attendIcon, TextView attendText, ImageView loadingImg, TextView myselfText) {
                this.avatar = avatar;
                this.authIcon = authIcon;
                this.name = name;
                this.signature = signature;
                this.actionView = actionView;
                this.attendIcon = attendIcon;
                this.attendText = attendText;
                this.loadingImg = loadingImg;
                this.myselfText = myselfText;
            }

            /**
             * Swaps the follow button for the spinner and runs round_loading with a linear
             * interpolator at constant speed. loading is set only when a spinner view exists.
             */
            public void showLoading(){
                if (actionView != null) {
                    actionView.setVisibility(View.GONE);
                }
                if (loadingImg != null) {
                    loadingImg.setVisibility(View.VISIBLE);

                    Animation operatingAnim = AnimationUtils.loadAnimation(context, R.anim.round_loading);
                    LinearInterpolator lin = new LinearInterpolator();
                    operatingAnim.setInterpolator(lin);
                    loadingImg.startAnimation(operatingAnim);

                    loading = true;
                }
            }

            /**
             * Reverses showLoading and also clears the animation, so a recycled row does not keep
             * spinning.
             */
            public void hideLoading(){
                if (actionView != null) {
                    actionView.setVisibility(View.VISIBLE);
                }

                if (loadingImg != null) {
                    loadingImg.setVisibility(View.GONE);
                    loadingImg.clearAnimation();
                }

                loading = false;
            }
        }
    };

    @Override
    public void onResume(){
        super.onResume();

        // The opened home page may have changed the follow state, so the relation for targetUserId
        // is fetched again.
        if (targetUserId > 0) {
            loadRelation();
        }
    }

}
