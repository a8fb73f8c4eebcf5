/*
 * Shows a paged list of users fetched from the user API for one list type, and lets the signed-in
 * user follow or unfollow each one or open their home page. loadData requests the page held in
 * page, and its callback passes the result to appendResult. appendResult clears the list on the
 * first page, appends the items, sets hasMore, advances page and refreshes the adapter, which
 * draws its rows from users. onResume resets page to 1 and reloads, while scrolling to the end
 * calls onLoadMore, which fetches the next page only while hasMore is true. Without a network the
 * list is hidden and a retry panel takes its place.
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
import com.sylavio.app.util.CommonUtils;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.app.util.ClickThrottle;
import com.sylavio.app.widget.LoadMoreListview;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.Page;
import com.sylavio.model.entity.UserItem;
import com.sylavio.model.entity.UserRelative;
import com.sylavio.model.entity.UserResult;
import com.sylavio.netapi.response.ApiResponse;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.StringUtil;
import com.sylavio.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is also the list's load-more listener, so the list view calls onLoadMore when the
 * user scrolls to its end.
 */
public class UserStarFragment extends BaseFragment implements LoadMoreListview.OnLoadMoreListener {

    /**
     * Found in initViews; loadData, both loading methods and the reply handlers use it without a
     * null check, so initViews must run before any of them.
     */
    LoadMoreListview listView;
    /**
     * Created in onActivityCreated before initViews and used only to limit the end-of-list toast.
     */
    ClickThrottle toastThrottle;
    /**
     * The loading overlay and its spinning image are looked up lazily by showLoading, and both
     * stay null until the first page-one load.
     */
    private View loadingView;
    private ImageView loadingImage;
    /**
     * Next page to request, starting at 1. onResume resets it to 1, and appendResult moves it
     * forward only when the server reports more pages.
     */
    int page = 1;
    /**
     * Backing data of the adapter, one entry per row; a page-one result replaces all entries
     * instead of adding to them.
     */
    List<UserItem> users = new ArrayList<UserItem>();
    /**
     * Whether the last page info reported more pages. It stays false until a result says
     * otherwise, so onLoadMore fetches nothing before the first successful load.
     */
    boolean hasMore = false;
    private Context mContext;
    /**
     * Retry panel shown in place of the list when no network is available, together with its
     * description text and retry button.
     */
    private LinearLayout mConnectLayout;
    private TextView mConnnectDesc;
    /**
     * Sent with the user list request as the list type. The no-argument constructor leaves it at 1
     * until saved state restores it.
     */
    private int mUserType = 1;

    /**
     * The framework uses this constructor when it recreates the fragment, and onActivityCreated
     * then restores mUserType from the saved state.
     */
    public UserStarFragment(){

    }

    /**
     * @param userType 请求的用户列表类型
     */
    public UserStarFragment(int userType){
        mUserType = userType;
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.user_star_activity_layout,null);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The current type is the default when the bundle holds no saved value.
        if (savedInstanceState != null) {
            mUserType = savedInstanceState.getInt("userType", mUserType);
        }
        // mContext and toastThrottle must be set before initViews and loadData, which both use
        // them; since page starts at 1, this first load fetches page one.
        mContext = getActivity();
        toastThrottle = new ClickThrottle();
        initViews();
        loadData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored under the same key that onActivityCreated reads back.
        outState.putInt("userType", mUserType);
        super.onSaveInstanceState(outState);
    }

    private void initViews(){
        listView = (LoadMoreListview) getView().findViewById(R.id.list);
        listView.setOnLoadMoreListener(this);
        // The adapter is a field initialised with the fragment, so it already exists here and
        // reads users directly.
        listView.setAdapter(adapter);
        mConnectLayout = (LinearLayout) getView().findViewById(R.id.connect);
        mConnnectDesc = (TextView) getView().findViewById(R.id.connnet_desc);
        // Retry calls loadData again with the current page; if the network is still down, the
        // panel simply stays shown.
        getView().findViewById(R.id.btn_conect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the fragment reloads from page one, and appendResult then clears the old
        // rows, so the list is rebuilt rather than extended.
        page = 1;
        loadData();
    }


    @Override
    public void onLoadMore() {
        // Every branch that starts no load calls onLoadMoreComplete, so the list leaves its
        // loading-more state even when nothing is fetched.
        if( NetToolUtil.isNetworkAvailable(mContext)) {
            if (hasMore) {
                loadData();
            } else {
                listView.onLoadMoreComplete();
                    // The "no more" toast is shown only when toastThrottle does not report
                    // throttling, so repeated scrolling at the end does not stack toasts.
                    if(!toastThrottle.shouldThrottle())
                        Toast.makeText(mContext,"没有更多了", Toast.LENGTH_SHORT).show();

            }
        }else{
            listView.onLoadMoreComplete();
            // Offline, the list stays visible and only a toast appears, unlike loadData, which
            // swaps in the retry panel.
            Toast.makeText(mContext,getResources().getString(R.string.connect_net), Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressWarnings({"unchecked"})
    private void loadData(){
        if(NetToolUtil.isNetworkAvailable(mContext)) {
            // The full-screen spinner covers only first-page loads; later pages rely on the list's
            // own load-more state.
            if (page == 1) {
                showLoading();
            }
            // Any retry panel left from an earlier offline attempt is hidden as soon as a request
            // starts.
            mConnectLayout.setVisibility(View.GONE);
            // The page number is captured at request time because page can change before the reply
            // arrives, for instance when onResume resets it to 1.
            final int requestPage = page;
            ApiHolder.getUserApi().getUserByName(mUserType,"",page,
                    new ApiCallback2<ApiResponse<UserResult>>(){

                        @Override
                        public boolean isCanceled() {
                            // Reports the call as canceled once the fragment is detached; the
                            // handlers below also check isAdded themselves before touching any
                            // view.
                            return !isAdded();
                        }

                        @Override
                        public void onApiSuccess(ApiResponse<UserResult> response) {
                            if (isAdded()) {
                                hideLoading();
                                listView.onLoadMoreComplete();
                                if (response.isSuccess()) {
                                    // A successful reply without a result hides the spinner but
                                    // leaves users, page and hasMore unchanged.
                                    if (response.getResult() != null) {
                                        // Sets page back to the page this reply answers, so the
                                        // page-one clear and the increment in appendResult apply
                                        // to this reply. Example: requesting page 2 and getting
                                        // pageIndex 2 of pageCount 5 leaves page at 3.
                                        page = requestPage;
                                        appendResult(response.getResult());
                                    }
                                } else {
                                    // Falls back to a generic failure text when the server sends
                                    // no message.
                                    if (!StringUtil.isEmpty(response.getMsg()))
                                        Toast.makeText(mContext, response.getMsg(), Toast.LENGTH_SHORT).show();
                                    else
                                        Toast.makeText(mContext, "数据请求失败", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }

                        @Override
                        public void onApiFailure(int errorCode, String errorMsg) {
                            if (isAdded()) {
                                hideLoading();
                                listView.onLoadMoreComplete();
                                // page is left as it was, so the next scroll or retry asks for the
                                // same page again.
                                Toast.makeText(mContext, errorMsg, Toast.LENGTH_SHORT).show();
                            }
                        }

                    });
        }else{
            // Offline, the list is hidden and the retry panel shown, while page and users are left
            // untouched.
            listView.setVisibility(View.GONE);
            mConnectLayout.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
            if(mConnnectDesc!=null)
                mConnnectDesc.setText(getResources().getString(R.string.no_wifi_map));
        }
    }

    private void appendResult(UserResult userResult){
        if(userResult!=null){
            // A first-page result replaces the rows, so reloading after a resume does not
            // duplicate users.
            if(page == 1)
                users.clear();
            Page pageInfo = userResult.page;

            // Without page info neither hasMore nor page changes, so the previous hasMore still
            // decides whether onLoadMore fetches again.
            if(pageInfo!=null){
                // Example: pageCount 3 and pageIndex 1 set hasMore and move page from 1 to 2;
                // pageIndex 3 of 3 clears hasMore and leaves page at 3.
                if(pageInfo.getPageCount() > pageInfo.getPageIndex()){
                    hasMore = true;
                    page ++;
                }else{
                    hasMore = false;
                }
            }
            // A null or empty item list still triggers a redraw, which after a page-one clear
            // shows an empty list.
            List<UserItem> result = userResult.items;
            if(result!=null && result.size() > 0)
                users.addAll(result);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showLoading(){
        if(loadingView == null){
            loadingView = getView().findViewById(R.id.loading);
            loadingImage = (ImageView) getView().findViewById(R.id.img);
        }
        if(loadingView!=null) {
            listView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            // A linear interpolator keeps the spin at a constant speed instead of easing in and
            // out.
            Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.round_loading);
            LinearInterpolator lir = new LinearInterpolator();
            anim.setInterpolator(lir);
            loadingImage.startAnimation(anim);
        }
    }

    @Override
    public void hideLoading(){
        // The list is shown even when the overlay was never found. This undoes the hide done by
        // showLoading or by the offline branch of loadData.
        listView.setVisibility(View.VISIBLE);
        if(loadingView!=null){
            loadingView.setVisibility(View.GONE);
            loadingImage.clearAnimation();
        }
    }

    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return users.size();
        }

        // getItem returns null and getItemId returns 0 for every row, so rows take their data
        // straight from users by position.
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Row views are recycled. A new row inflates the layout and stores a ViewHolder in its
            // tag, and a reused row reads the holder back, so the view lookups run once per row
            // view.
            final ViewHolder holder;
            if(convertView == null){
                convertView = LayoutInflater.from(mContext).inflate(R.layout.my_activity_list_item, null);
                holder = new ViewHolder((ImageView) convertView.findViewById(R.id.profile),
                        (ImageView) convertView.findViewById(R.id.auth_type_image),
                        (TextView) convertView.findViewById(R.id.name),
                        (TextView)convertView.findViewById(R.id.signature), convertView.findViewById(R.id.action),
                        convertView.findViewById(R.id.relation_status), (ImageView) convertView.findViewById(R.id.attend_icon),
                        (TextView) convertView.findViewById(R.id.attend_txt), (ImageView) convertView.findViewById(R.id.loading_img),
                        (TextView) convertView.findViewById(R.id.myself_txt));
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }

            final UserItem userItem = users.get(position);

            // A null entry or a null user skips all binding, so a reused view keeps whatever it
            // showed before.
            if(userItem!=null) {
                if(userItem.user!=null) {
                    UserBadgeHelper.applyUserName(mContext,holder.name,userItem.user,userItem.user!=null&&!TextUtils.isEmpty(userItem.user.permItemCodeStr),true,true,true,null);
                    if(!StringUtil.isEmpty(userItem.user.getAvatarUrl()))
                        ImageLoader.loadProfile(mContext, userItem.user.getAvatarUrl(), holder.profileImage);
                    else
                        holder.profileImage.setImageResource(R.drawable.user_profile_default);

                    // The badge shows only for an authenticated user with an image URL; otherwise
                    // it is hidden, so a reused row does not keep another user's badge.
                    if(userItem.user.isAuthed()&&!StringUtil.isEmpty(userItem.user.authTypeImgUrl)){
                        ImageLoader.loadImage(mContext,userItem.user.authTypeImgUrl,holder.authTypeImage,true);
                        holder.authTypeImage.setVisibility(View.VISIBLE);
                    }else{
                        holder.authTypeImage.setVisibility(View.GONE);
                    }

                    holder.signatureText.setText(userItem.user.getSignature());

                    // A missing relation counts as not followed. relationStatus is shown only when
                    // attend is non-zero and attended is 1.
                    if(userItem.userRela==null||userItem.userRela.attend==0){
                        holder.attendIcon.setImageResource(R.drawable.follow);
                        holder.attendText.setText("关注");
                        holder.attendText.setTextColor(0xff95ca7e);
                        holder.relationStatus.setVisibility(View.GONE);
                    }else{
                        holder.attendIcon.setImageResource(R.drawable.followed);
                        holder.attendText.setText("取消关注");
                        holder.attendText.setTextColor(0xffddc4a2);
                        if(userItem.userRela.attended==1){
                            holder.relationStatus.setVisibility(View.VISIBLE);
                        }else{
                            holder.relationStatus.setVisibility(View.GONE);
                        }
                    }

                    // The signed-in user's own row gets the myself label and no follow button or
                    // spinner. Other rows pick between button and spinner from holder.loading, so
                    // a redraw during a pending request keeps the spinner on that row view.
                    if(userItem.user.getUserId() == MyApplication.getInstance().getLoginUserId()){
                        holder.myselfText.setVisibility(View.VISIBLE);
                        holder.action.setVisibility(View.GONE);
                        holder.loadingImage.setVisibility(View.GONE);
                    }else {
                        holder.myselfText.setVisibility(View.GONE);
                        holder.action.setVisibility(holder.loading ? View.GONE : View.VISIBLE);
                        holder.loadingImage.setVisibility(holder.loading ? View.VISIBLE : View.GONE);
                    }

                    holder.action.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Guests are sent to the login screen instead of calling the API.
                            if (((MyApplication) getActivity().getApplication()).isLoggedIn()) {
                                // The button is swapped for a spinner before the request. Each
                                // reply path restores it with hideActionLoading, but only while
                                // the fragment is still added.
                                holder.showActionLoading();
                                // This uses the same test as the binding code, so the request sent
                                // always matches the label on the button.
                                if (userItem.userRela == null || userItem.userRela.attend == 0) {
                                    ApiHolder.getUserApi().followUser(1, userItem.user.getUserId(),
                                    new ApiCallback2<ApiResponse>() {

                                        @Override
                                        public boolean isCanceled() {
                                            return !isAdded();
                                        }

                                        @Override
                                        public void onApiSuccess(ApiResponse response) {
                                            if (isAdded()) {
                                                if (response.isSuccess()) {
                                                    // A relation object is created when absent so attend
                                                    // can be set, and the redraw then shows the unfollow
                                                    // label without reloading the page.
                                                    if (userItem.userRela == null)
                                                        userItem.userRela = new UserRelative();
                                                    userItem.userRela.attend = 1;
                                                    adapter.notifyDataSetChanged();
                                                } else {
                                                    ToastUtil.showToast(mContext.getApplicationContext(), response.getMsg());
                                                }
                                                holder.hideActionLoading();
                                            }
                                        }

                                        @Override
                                        public void onApiFailure(int errorCode, String errorMsg) {
                                            if (isAdded()) {
                                                ToastUtil.showToast(mContext.getApplicationContext(), errorMsg);
                                                holder.hideActionLoading();
                                            }
                                        }
                                    });
                                }else {
                                    ApiHolder.getUserApi().unfollowUser(1, userItem.user.getUserId(), new ApiCallback2<ApiResponse>() {
                                        @Override
                                        public boolean isCanceled() {
                                            return !isAdded();
                                        }

                                        @Override
                                        public void onApiSuccess(ApiResponse response) {
                                            if (isAdded()) {
                                                if (response.isSuccess()) {
                                                    // userRela is non-null here, because this branch is
                                                    // taken only when it exists and has a non-zero
                                                    // attend.
                                                    userItem.userRela.attend = 0;
                                                    adapter.notifyDataSetChanged();
                                                } else {
                                                    Toast.makeText(mContext, response.getMsg(), Toast.LENGTH_SHORT).show();
                                                }
                                                holder.hideActionLoading();
                                            }
                                        }

                                        @Override
                                        public void onApiFailure(int errorCode, String errorMsg) {
                                            if (isAdded()) {
                                                Toast.makeText(mContext, errorMsg, Toast.LENGTH_SHORT).show();
                                                holder.hideActionLoading();
                                            }
                                        }
                                    });
                                }
                            }else{
                                CommonUtils.gotoLogin(mContext, getResources().getString(R.string.comment_need_login_tips), "查找用户/添加好友");
                            }

                        }
                    });
                }
            }
            // The row click is set on every bind, even when binding was skipped, so the listener
            // itself returns early for null entries.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (userItem == null || userItem.user == null) {
                        return;
                    }
                    Intent intent = new Intent(mContext, UserHomePageActivity.class);
                    // The relation extras default to 0 when the row has no relation object.
                    intent.putExtra("userId",userItem.user.getUserId());
                    intent.putExtra("attent", userItem.userRela==null?0:userItem.userRela.attend);
                    intent.putExtra("attented", userItem.userRela==null?0:userItem.userRela.attended);
                    intent.putExtra("black", userItem.userRela==null?0:userItem.userRela.black);
                    startActivity(intent);
                }
            });
            return convertView;
        }
    };

    /**
     * Inner rather than static so that showActionLoading can use the fragment's mContext.
     */
    class ViewHolder{
        ImageView profileImage;
        ImageView authTypeImage;
        TextView name;
        TextView signatureText;
        View action;
        View relationStatus;
        ImageView attendIcon;
        TextView attendText;
        ImageView loadingImage;
        TextView myselfText;
        /**
         * True while a follow request started from this row view is pending; getView reads it to
         * choose between button and spinner.
         */
        boolean loading;

        public ViewHolder(ImageView profileImage,ImageView authTypeImage, TextView name, TextView signatureText, View action, View relationStatus,
                          ImageView attendIcon, TextView attendText, ImageView loadingImage, TextView myselfText){
            this.profileImage = profileImage;
            this.authTypeImage = authTypeImage;
            this.name = name;
            this.signatureText = signatureText;
            this.action = action;
            this.relationStatus = relationStatus;
            this.attendIcon = attendIcon;
            this.attendText = attendText;
            this.loadingImage = loadingImage;
            this.myselfText = myselfText;
        }

        /**
         * loading becomes true only when a spinner image exists; without one, the button is hidden
         * and getView still treats the row as idle.
         */
        public void showActionLoading(){
            if(action!=null)
                action.setVisibility(View.GONE);
            if(loadingImage!=null) {
                loadingImage.setVisibility(View.VISIBLE);
                Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.round_loading);
                LinearInterpolator lir = new LinearInterpolator();
                anim.setInterpolator(lir);
                loadingImage.startAnimation(anim);
                loading = true;
            }
        }

        /**
         * Clears loading whether or not the views exist, so the next bind shows the button again.
         */
        public void hideActionLoading(){
            if(action!=null)
                action.setVisibility(View.VISIBLE);
            if(loadingImage!=null) {
                loadingImage.setVisibility(View.GONE);
                loadingImage.clearAnimation();
            }
            loading = false;
        }
    }

}
