/*
 * Binds a ResourceProjectGroup to a list row: a rounded header image, the update date, an update
 * badge, the title, the author, read and item counts, and a collect toggle. doUpdate reads the
 * picking flags and bound data inherited from ItemView. It attaches a new collect click handler on
 * each bind, so a reused row always acts on its current group. Tapping collect calls actionCollect
 * with the opposite of the icon's current state. The icon and the group's liked field change only
 * after the server answers with code 200.
 */
package com.dallevex.sylavio.activity.list.view;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.util.CommonUtils;
import com.sylavio.app.util.GameUtils;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.app.widget.AspectRatioImageView;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.resourceProject.ResourceProjectGroup;
import com.sylavio.netapi.response.ApiResponse;
import com.sylavio.util.DateUtil;
import com.sylavio.util.ToastUtil;

public class ResourceProjectItemView extends ItemView {
    ImageView ivUpdate;
    ImageView profile;
    ImageView ivCollect;
    AspectRatioImageView ivIcon;

    TextView tvRead;
    TextView tvCount;
    TextView tvAuthor;
    TextView title;

    TextView tvDate;

    Activity activity;

    private ImageView ivPicked;

    public ResourceProjectItemView(Activity activity, View view) {
        super(activity, view);

        this.activity = activity;

        ivPicked = (ImageView) view.findViewById(R.id.image_picked);
        ivIcon = (AspectRatioImageView)view.findViewById(R.id.iv_icon);
        ivUpdate = (ImageView)view.findViewById(R.id.iv_update);
        profile = (ImageView) view.findViewById(R.id.profile);
        ivCollect = (ImageView) view.findViewById(R.id.iv_collect);


        tvRead = (TextView)view.findViewById(R.id.tv_read);
        tvCount = (TextView)view.findViewById(R.id.tv_count);
        tvAuthor = (TextView)view.findViewById(R.id.tv_author);
        title = (TextView)view.findViewById(R.id.title);

        tvDate = (TextView)view.findViewById(R.id.tv_date);
    }

    @Override
    public void doUpdate() {
        // Any exception while binding is caught and printed, so the row is left partly filled
        // instead of failing the list.
        try {
            // Picking state is applied before the null check, so a row with no data still shows or
            // hides its pick marker correctly.
            ivPicked.setVisibility(mPicking ? View.VISIBLE : View.GONE);
            ivPicked.setSelected(mPicked);

            if (mBoundData == null) {
                return;
            }

            if (mBoundData instanceof ResourceProjectGroup) {
                final ResourceProjectGroup group = (ResourceProjectGroup) mBoundData;
                ImageLoader.loadImage(activity, group.headerImage, ivIcon, true, new ImageLoader.RoundedCornersTransformation(15.0F));

                tvDate.setText(DateUtil.chineseMonthDay.format(group.updateTime));

                // Values above zero show the update badge and select the collect icon; zero or
                // less hides or clears them.
                ivUpdate.setVisibility(group.updated > 0 ? View.VISIBLE : View.GONE);

                ivCollect.setSelected(group.liked > 0);

                title.setText(group.title);

                tvAuthor.setText(group.authorName);
                if(group.authorIcon != null){
                    ImageLoader.loadProfile(activity, group.authorIcon, profile);
                }

                // Both counts use the read_count string as their format text; totalPvCount is
                // unboxed with intValue before formatting.
                tvRead.setText(GameUtils.formatCount(group.totalPvCount.intValue(), activity.getResources().getString(R.string.read_count)));
                tvCount.setText(GameUtils.formatCount(group.total, activity.getResources().getString(R.string.read_count)));

                ivCollect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The icon's selected state is read at click time, so the request always
                        // asks for the opposite of what the row currently shows.
                        actionCollect(group, !ivCollect.isSelected(), ivCollect);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 资源专题收藏接口
     */
    public void actionCollect(final ResourceProjectGroup likeGroup, final boolean isLiked, final ImageView ivCollect) {
        // A signed-out user is sent to login with the tip text, and no request is made.
        if (!MyApplication.getInstance().isLoggedIn()) {
            CommonUtils.gotoLogin(activity, activity.getResources()
                    .getString(R.string.comment_need_login_tips), "资源详情页");
            return;
        }
        ApiHolder.getResourceApi().storeProjectGroup(likeGroup.id,isLiked,new ApiCallback2<ApiResponse>() {
            @Override
            public void onApiSuccess(ApiResponse response) {
                // Only code 200 on a live screen applies the change; any other code shows the
                // server message when there is one.
                if(!activity.isFinishing() && response.getCode() == 200){
                    ToastUtil.showToast(activity.getApplicationContext(),response.getMsg());
                    ivCollect.setSelected(isLiked);
                    // Writing liked back to the group keeps the new state when this row or another
                    // is bound to the same group again.
                    likeGroup.liked = isLiked ? 1 : 0;
                    if(isLiked){
                        // Only a like is reported as a user event; removing a like reports
                        // nothing.
                        ApiHolder.getUserApi().reportUserEvent(5, 110, likeGroup.id,MyApplication.getInstance().getLoginUserId());
                    }
                } else{
                    if(!activity.isFinishing() && response.getMsg() != null){
                        ToastUtil.showToast(activity.getApplicationContext(),response.getMsg());
                    }
                }
            }

            @Override
            public void onApiFailure(int code, String msg) {
                if(!activity.isFinishing()) {
                    ToastUtil.showToast(activity.getApplicationContext(), msg);
                }
            }

            @Override
            public boolean isCanceled() {
                // The request counts as canceled once the activity is finishing, matching the
                // isFinishing checks in the two result branches.
                return activity.isFinishing();
            }
        });
    }
}
