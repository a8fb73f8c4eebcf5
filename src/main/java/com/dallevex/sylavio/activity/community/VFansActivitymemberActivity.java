/*
 * Shows a group's active members for the week as a ranked list that loads 20 rows per page.
 * onCreate reads the group id, attaches the adapter and the load-more listener, then fetches page
 * 1. Scrolling to the end calls onLoadMore, which moves `page` forward and calls loadMembers. The
 * request callback appends rows to `items` and sets `hasMore`; a failed request moves `page` back.
 * `activityContext` is set in onCreate and cleared in onDestroy, so callbacks that arrive after
 * the activity is gone do nothing.
 */
package com.dallevex.sylavio.activity.community;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;
import com.dallevex.sylavio.activity.user.UserHomePageActivity;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.app.widget.LoadMoreListview;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.community.VfansMemberItem;
import com.sylavio.model.entity.community.VfansMemberResult;
import com.sylavio.netapi.response.ApiResponse;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.StringUtil;
import com.sylavio.util.ToastUtil;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.List;

public class VFansActivitymemberActivity extends BaseActionBarActivity implements LoadMoreListview.OnLoadMoreListener {

    /**
     * Non-null only between onCreate and onDestroy; the request callbacks check it to ignore late
     * responses.
     */
    Context activityContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityContext = this;
        setContentView(R.layout.vfans_activity_member);
        setActionBarTitle("本周活跃成员");
        // If the extra is missing, the id is -1 and is still sent with the request.
        groupId = getIntent().getLongExtra("groupId", -1);
        listView = (LoadMoreListview) findViewById(R.id.list);
        listView.setOnLoadMoreListener(this);
        // `adapter` is a field initializer, so it already exists when onCreate runs.
        listView.setAdapter(adapter);
        loadMembers();
        PushAgent.getInstance(this).onAppStart();
    }

    /**
     * The page most recently requested, starting at 1. onLoadMore raises it before the request,
     * and onApiFailure lowers it again.
     */
    int page = 1;
    long groupId;
    /**
     * Starts false and is set only by a non-empty response, so an empty first page turns load-more
     * into the "no more" toast.
     */
    boolean hasMore;
    LoadMoreListview listView;

    /**
     * Rows are only ever appended, never cleared, so the list order is the order of the pages
     * received.
     */
    List<VfansMemberItem> items = new ArrayList<>();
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
            // Every row reports id 0, so the list cannot tell rows apart by id.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.vfans_activity_member_item, null);
                holder = new ViewHolder();
                holder.rankNum = (TextView) convertView.findViewById(R.id.rank_num);
                holder.avatar = (ImageView) convertView.findViewById(R.id.head);
                holder.nickname = (TextView) convertView.findViewById(R.id.nickname);
                holder.activityValue = (TextView) convertView.findViewById(R.id.activity_value);
                holder.authTypeImage = (ImageView) convertView.findViewById(R.id.auth_type_image);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The rank comes from the list position, not from the item: position 0 shows "1" and
            // position 3 shows "4".
            holder.rankNum.setText(String.valueOf(position+1));
            // Positions 0 to 2 (ranks 1 to 3) get the highlighted badge and text color, and all
            // later ranks get the plain style. Both branches set every style because row views are
            // reused.
            if(position<3){
                holder.rankNum.setBackgroundResource(R.drawable.v_rank_1_3);
                holder.nickname.setTextColor(0xffe99e29);
                holder.activityValue.setTextColor(0xffe99e29);
            }else{
                holder.rankNum.setBackgroundResource(R.drawable.v_rank_3_);
                holder.nickname.setTextColor(0xffd1aa86);
                holder.activityValue.setTextColor(0xffd1aa86);
            }
            final VfansMemberItem item = (VfansMemberItem) getItem(position);
            // If the item is null, only the rank and its style are set.
            if (item != null) {
                if (item.user != null) {
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(VFansActivitymemberActivity.this, UserHomePageActivity.class);
                            intent.putExtra("userId", item.user.getUserId());
                            startActivity(intent);
                        }
                    });
                    if (!StringUtil.isEmpty(item.user.getAvatarUrl())) {
                        ImageLoader.loadProfile(VFansActivitymemberActivity.this, item.user.getAvatarUrl(), holder.avatar);
                    } else {
                        holder.avatar.setImageDrawable(null);
                    }
                    if (item.user.isAuthed() && !StringUtil.isEmpty(item.user.authTypeImgUrl)) {
                        ImageLoader.loadImage(VFansActivitymemberActivity.this, item.user.authTypeImgUrl, holder.authTypeImage, true);
                        holder.authTypeImage.setVisibility(View.VISIBLE);
                    } else {
                        holder.authTypeImage.setVisibility(View.GONE);
                    }
                    if (!StringUtil.isEmpty(item.user.getNickName())) {
                        holder.nickname.setText(item.user.getNickName());
                    } else {
                        holder.nickname.setText("");
                    }
                } else {
                    // Clears any listener left on a reused row, so tapping a row without a user
                    // does not open an earlier row's profile.
                    convertView.setOnClickListener(null);
                }
                holder.activityValue.setText(String.valueOf(item.heatScore));
            }
            return convertView;
        }

        class ViewHolder {
            TextView rankNum;
            ImageView avatar;
            ImageView authTypeImage;
            TextView nickname;
            TextView activityValue;
        }
    };

    private void loadMembers() {
        // The full-screen spinner is shown only for the first page; later pages use the list's own
        // load-more footer.
        if (page == 1) showLoading();
        ApiHolder.getCommunityApi().getVfansMembers(groupId, page, 20, new ApiCallback2<ApiResponse<VfansMemberResult>>() {
            @Override
            public void onApiSuccess(ApiResponse<VfansMemberResult> apiResponse) {
                handleMembers(apiResponse);
            }

            @Override
            public boolean isCanceled() {
                // Reports whether the activity is finishing, which is this callback's cancel
                // signal.
                return isFinishing();
            }

            public void handleMembers(ApiResponse<VfansMemberResult> apiResponse) {
                // Drops the response once onDestroy has run or the activity is finishing, before
                // any view is touched.
                if (activityContext==null||isFinishing()) {
                    return;
                }
                if (page == 1) hideLoading();
                // Always ends the footer's loading state, even when no rows are added.
                listView.onLoadMoreComplete();
                if (apiResponse != null) {
                    if (apiResponse.isSuccess()) {
                        // An empty or missing result leaves `hasMore` and the list unchanged.
                        if (apiResponse.getResult() != null && apiResponse.getResult().items != null && apiResponse.getResult().items.size() > 0) {
                            // a full page means more pages may follow
                            if (apiResponse.getResult().items.size() < 20) {
                                hasMore = false;
                            } else {
                                hasMore = true;
                            }
                            items.addAll(apiResponse.getResult().items);
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        ToastUtil.showSingleToast(getApplicationContext(), apiResponse.getMsg());
                    }
                } else {
                    ToastUtil.showSingleToast(getApplicationContext(), "请求失败");
                }
            }

            @Override
            public void onApiFailure(int errorCode, String message) {
                if (activityContext==null||isFinishing()) {
                    return;
                }
                if (page == 1) hideLoading();
                // Lowers the page so the next onLoadMore asks for the same page again. For
                // example, if page 3 fails, `page` goes back to 2 and the retry raises it to 3.
                // Page 1 is never lowered.
                if (page > 1) page--;
                listView.onLoadMoreComplete();
                ToastUtil.showSingleToast(getApplicationContext(), message);
            }
        });
    }

    @Override
    public void onLoadMore() {
        // Both non-loading branches must end the footer's loading state, or the list stays stuck
        // in loading.
        if (NetToolUtil.isNetworkAvailable(this)) {
            if (hasMore) {
                page++;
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

    private View loadingView;
    private ImageView loadingImage;

    @Override
    public void showLoading() {
        // Looks up the views on the first call only; if the layout has no loading view, nothing
        // happens.
        if (loadingView == null) {
            loadingView = findViewById(R.id.loading);
            loadingImage = (ImageView) findViewById(R.id.img);
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.round_loading);
            LinearInterpolator lir = new LinearInterpolator();
            anim.setInterpolator(lir);
            // The rotation animation restarts on every call and is stopped in hideLoading.
            loadingImage.startAnimation(anim);
        }
    }

    @Override
    public void hideLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
            loadingImage.clearAnimation();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        activityContext=null;
    }
}
