/*
 * Renders a community Post row with an optional cover, the forum name, view and reply counts, and
 * a multi-pick check mark. The constructor wires the swipe edit and delete buttons to report
 * SWIPE_ACTION_EDIT or SWIPE_ACTION_DELETE, together with the current mBoundData, through the
 * listener stored in ItemView. Swiping stays disabled until setSwipeEnabled(true, …) is called on
 * the row.
 */
package com.dallevex.sylavio.activity.list.view;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dallevex.sylavio.R;
import com.sylavio.app.util.GameUtils;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.app.widget.AutoAspectFrameLayout;
import com.sylavio.model.entity.community.Post;

/**
 * 帖子列表view
 *
 */
class PostItemView extends ItemView {

    // 封面

    private ImageView ivCover;

    private ImageView ivPicked;

    // 标题
    private TextView tvTitle;

    // 标签
    private ImageView ivTag;

    // 描述
    private TextView tvBrief;

    // 话题
    private TextView tvType;

    // 评分
    private TextView tvScore;


    // 访问量
    private TextView tvVisit;

    // 回复量
    private TextView tvComment;

    // Swipe的图标
    private LinearLayout edit;

    /**
     * Swipe button that reports SWIPE_ACTION_DELETE.
     */
    private LinearLayout delete;

    private AutoAspectFrameLayout aafLayout;

    /**
     * ItemView.fromViewType creates this class for VIEW_TYPE_POST. The layout must provide edit
     * and delete, because their listeners are attached without null checks.
     */
    public PostItemView(Activity activity, View view) {
        super(activity, view);
        aafLayout = (AutoAspectFrameLayout) view.findViewById(R.id.aaf_layout);
        ivPicked = (ImageView) view.findViewById(R.id.image_picked);
        ivCover = (ImageView) view.findViewById(R.id.image_cover);
        ivTag = (ImageView) view.findViewById(R.id.image_tag);
        tvTitle = (TextView) view.findViewById(R.id.text_title);
        tvBrief = (TextView) view.findViewById(R.id.text_brief);
        tvType = (TextView) view.findViewById(R.id.text_type);
        tvScore = (TextView) view.findViewById(R.id.text_score);
        tvVisit = (TextView) view.findViewById(R.id.text_visit);
        tvComment = (TextView) view.findViewById(R.id.text_comment);
        edit = (LinearLayout) view.findViewById(R.id.edit);
        delete = (LinearLayout) view.findViewById(R.id.delete);
      // The swipe listener is called without a null check, so it must be set before these buttons
      // can be tapped. After reporting, the swipe layout is closed.
      edit.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          mSwipeListener.onSwipeItemClicked(SWIPE_ACTION_EDIT,mBoundData);
          mSwipeView.close();
        }
      });
      delete.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          mSwipeListener.onSwipeItemClicked(SWIPE_ACTION_DELETE,mBoundData);
          mSwipeView.close();
        }
      });
    }

    @Override
    public void doUpdate() {
        if (mBoundData != null) {
            ivPicked.setVisibility(mPicking ? View.VISIBLE : View.GONE);
            ivPicked.setSelected(mPicked);
            // Data of any other type is ignored, and only the check mark is updated.
            if (mBoundData instanceof Post) {
                Post post = (Post) mBoundData;
                // There is no default picture here. Without a usable first image the cover
                // container is hidden, and it is set visible again explicitly because the view is
                // reused across posts.
                if(post.imageList!=null&&!post.imageList.isEmpty()&&!TextUtils.isEmpty(post.imageList.get(0).smallImageUrl)){
                    aafLayout.setVisibility(View.VISIBLE);
                    ImageLoader.loadImage(mView.getContext(), post.imageList.get(0).smallImageUrl, ivCover,true);
                }else{
                    aafLayout.setVisibility(View.GONE);
                }
                tvTitle.setText(post.title);
                tvBrief.setText(post.content);
                // tvType shows the post's forum name here, not a resource category.
                tvType.setText(post.tieba.name);
                tvScore.setVisibility(View.GONE);
                tvVisit.setText(GameUtils.formatCount(Integer.valueOf(post.pvCounts), "%1$s"));
                tvComment.setText(String.valueOf(post.replyCounts));
            }
        }
    }
}
