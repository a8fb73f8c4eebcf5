/*
 * Fills one shared row layout from whichever entity is bound: resources, favorites, posts, videos,
 * headlines or personal works. The constructor looks up every child view once. doUpdate first
 * restores a common visibility baseline and then lets one instanceof branch set the text, cover
 * and counters for that type. bindData and the picking or swipe setters in ItemView call doUpdate,
 * and mPicking and mPicked only drive the check mark. A bound type that no branch matches keeps
 * the baseline visibilities with whatever text and images the row showed before.
 */
package com.dallevex.sylavio.activity.list.view;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallevex.sylavio.R;
import com.sylavio.app.util.GameUtils;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.app.widget.AutoAspectFrameLayout;
import com.sylavio.model.entity.Definitions;
import com.sylavio.model.entity.FavoriteArtical;
import com.sylavio.model.entity.FavoriteResources;
import com.sylavio.model.entity.ResourceDetailEntity;
import com.sylavio.model.entity.community.Post;
import com.sylavio.model.entity.headline.HeadlineEntity;
import com.sylavio.model.entity.personalworkspace.PersonalBaseWork;
import com.sylavio.model.entity.video.VideoSimpleInfo;
import com.sylavio.model.persistence.BaseResources;

/**
 * ItemView.fromViewType creates this class through its (Activity, View) constructor for
 * VIEW_TYPE_CLASSIFIED, so that signature must stay.
 */
public class ClassifiedItemView extends ItemView {

    // 封面
    private ImageView ivCover;

    /**
     * Check mark, shown only while mPicking is true; its selected state mirrors mPicked.
     */
    private ImageView ivPicked;

    // 标题
    private TextView tvTitle;

    // 标签
    private ImageView ivTag;

    // 描述
    private TextView tvBrief;

    // 分类
    private TextView tvType;

    // 评分
    private TextView tvScore;

    /**
     * Container around the cover. Only the Post branch hides it, so the baseline in doUpdate must
     * make it visible again when the view is reused.
     */
    private AutoAspectFrameLayout aafLayout;

    // 访问量
    private TextView tvVisit;
    //下载量
    private TextView tvDownload;
    // 回复量
    private TextView tvComment;


    /**
     * Every id looked up here must exist in the inflated layout, because doUpdate uses each field
     * without a null check.
     */
    public ClassifiedItemView(Activity activity, View view) {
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
        tvDownload = (TextView) view.findViewById(R.id.text_download);
        tvComment = (TextView) view.findViewById(R.id.text_comment);
    }

    @Override
    public void doUpdate() {
        // With no bound data the row is left as it was, still showing the last binding.
        if (mBoundData != null) {
            // In single-picking mode mPicking can be false, so the check mark stays hidden even
            // though taps still toggle mPicked.
            ivPicked.setVisibility(mPicking ? View.VISIBLE : View.GONE);
            ivPicked.setSelected(mPicked);
            // Baseline reset. A view is reused across entity types, so every visibility a branch
            // may change is restored here first. For example, a Post without images hides
            // aafLayout, and the next resource bound to the same view shows it again.
            aafLayout.setVisibility(View.VISIBLE);
            ivTag.setVisibility(View.INVISIBLE);
            tvType.setVisibility(View.VISIBLE);
            tvScore.setVisibility(View.VISIBLE);
            tvVisit.setVisibility(View.VISIBLE);
            tvComment.setVisibility(View.VISIBLE);
            // The download count appears only for PersonalBaseWork, which turns it back on.
            tvDownload.setVisibility(View.GONE);

            // A bound object that is also a ResourceDetailEntity gets the resource cover, title
            // and category handling here, plus its rating and mark label below.
            if (mBoundData instanceof BaseResources) {
                BaseResources resources = (BaseResources) mBoundData;
                // A null or empty cover URL falls back to the bundled default picture, so no image
                // from an earlier binding is left in place.
                if(!TextUtils.isEmpty(resources.getCoverImage())){
                    ImageLoader.loadImage(mView.getContext(), resources.getCoverImage(), ivCover,true);
                }else
                {
                    ivCover.setImageResource(R.drawable.community_be_comment_default_pic);
                }
                tvTitle.setText(resources.getTitle());
                tvBrief.setText(resources.getBriefDesc());

                // The category stays empty when getMcType() is null, and the empty text then hides
                // tvType instead of leaving a blank label.
                String category = "";
                if (resources.getMcType() != null) {
                    category = resources.getMcType().getTypeName();
                }
                tvType.setText(category);
                tvType.setVisibility(TextUtils.isEmpty(category) ? View.GONE : View.VISIBLE);

                if (mBoundData instanceof ResourceDetailEntity) {
                    tvScore.setText(String.valueOf(((ResourceDetailEntity) mBoundData).getRatingScore()));
                } else {
                    // INVISIBLE rather than GONE keeps the score's space, so plain resources line
                    // up with rated ones.
                    tvScore.setVisibility(View.INVISIBLE);
                }
                tvVisit.setVisibility(View.GONE);
                tvComment.setVisibility(View.GONE);
                // The label icon is loaded from markLabel.attributeIcon. Rows without a label keep
                // ivTag invisible, so its space is kept as in the baseline.
                if (mBoundData instanceof ResourceDetailEntity && ((ResourceDetailEntity) mBoundData).markLabel != null) {
                    ivTag.setVisibility(View.VISIBLE);
                    Definitions markLabel = ((ResourceDetailEntity) mBoundData).markLabel;
                    ImageLoader.loadImage(mView.getContext(), markLabel.attributeIcon, ivTag, true);
                } else {
                    ivTag.setVisibility(View.INVISIBLE);
                }

            }else if (mBoundData instanceof FavoriteResources) {
                // A favorite resource is handled like a plain resource, except that its rating is
                // always shown from getRatingScore().
                FavoriteResources favoriteResources = (FavoriteResources) mBoundData;
                if(!TextUtils.isEmpty(favoriteResources.getCoverImage())){
                    ImageLoader.loadImage(mView.getContext(), favoriteResources.getCoverImage(), ivCover,true);
                }else{
                    ivCover.setImageResource(R.drawable.community_be_comment_default_pic);
                }
                tvTitle.setText(favoriteResources.getTitle());
                tvBrief.setText(favoriteResources.getBriefDesc());

                String category = "";
                if (favoriteResources.getMcType() != null) {
                    category = favoriteResources.getMcType().getTypeName();
                }
                tvType.setText(category);
                tvType.setVisibility(TextUtils.isEmpty(category) ? View.GONE : View.VISIBLE);
                tvScore.setText(String.valueOf(favoriteResources.getRatingScore()));
                tvVisit.setVisibility(View.GONE);
                tvComment.setVisibility(View.GONE);
            } else if (mBoundData instanceof FavoriteArtical) {
                FavoriteArtical favoriteArtical = (FavoriteArtical) mBoundData;
                if(!TextUtils.isEmpty(favoriteArtical.getCoverImage()))
                {
                    ImageLoader.loadImage(mView.getContext(), favoriteArtical.getCoverImage(), ivCover,true);
                }else
                {
                    ivCover.setImageResource(R.drawable.community_be_comment_default_pic);
                }
                tvTitle.setText(favoriteArtical.getTitle());
                tvBrief.setText(favoriteArtical.getBriefDesc());
                tvType.setVisibility(View.GONE);
                tvScore.setVisibility(View.GONE);
                // A missing page-view stat counts as 0, so formatCount always receives a number.
                int pvCount = 0;
                if (favoriteArtical.getStatPv() != null) {
                    pvCount = favoriteArtical.getStatPv().getTotalCount().intValue();
                }
                tvVisit.setText(GameUtils.formatCount(Integer.valueOf(pvCount), "%1$s"));
                tvComment.setText(String.valueOf(favoriteArtical.getCommentCount()));
            } else if (mBoundData instanceof Post) {
                Post post = (Post) mBoundData;
                // The cover comes from the first image's small URL. If the list is null or empty,
                // or that URL is empty, the whole cover container is hidden instead of showing the
                // default picture.
                if(post.imageList!=null&&!post.imageList.isEmpty()&&!TextUtils.isEmpty(post.imageList.get(0).smallImageUrl)){
                    ImageLoader.loadImage(mView.getContext(), post.imageList.get(0).smallImageUrl, ivCover,true);
                }else{
                    aafLayout.setVisibility(View.GONE);
                }
                tvTitle.setText(post.title);
                tvBrief.setText(post.content);
                // post.tieba is dereferenced directly, so every Post bound here must carry its
                // forum.
                tvType.setText(post.tieba.name);
                tvScore.setVisibility(View.GONE);
                tvVisit.setText(GameUtils.formatCount(Integer.valueOf(post.pvCounts), "%1$s"));
                tvComment.setText(String.valueOf(post.replyCounts));
            } else if (mBoundData instanceof VideoSimpleInfo) {
                VideoSimpleInfo videoSimpleInfo = (VideoSimpleInfo) mBoundData;
                if(!TextUtils.isEmpty(videoSimpleInfo.coverImage)){
                    ImageLoader.loadImage(mView.getContext(), videoSimpleInfo.coverImage, ivCover,true);
                }else
                {
                    ivCover.setImageResource(R.drawable.community_be_comment_default_pic);
                }

                tvTitle.setText(videoSimpleInfo.title);
                tvBrief.setText(videoSimpleInfo.introduction);
                tvType.setVisibility(View.GONE);
                tvScore.setVisibility(View.GONE);
                // The count stays a long, as in statPv.totalCount; a null statPv shows 0.
                long pvCount = 0;
                if (videoSimpleInfo.statPv != null) {
                    pvCount = videoSimpleInfo.statPv.totalCount;
                }
                tvVisit.setText(GameUtils.formatCount(Long.valueOf(pvCount), "%1$s"));
                tvComment.setText(String.valueOf(videoSimpleInfo.commentCounts));
            } else if (mBoundData instanceof HeadlineEntity) {
                HeadlineEntity headlineEntity = (HeadlineEntity) mBoundData;
                if(!TextUtils.isEmpty(headlineEntity.getCoverImage())){
                    ImageLoader.loadImage(mView.getContext(), headlineEntity.getCoverImage(), ivCover,true);
                }else
                {
                    ivCover.setImageResource(R.drawable.community_be_comment_default_pic);
                }

                tvTitle.setText(headlineEntity.getTitle());
                tvBrief.setText(headlineEntity.getIntroduction());
                tvType.setVisibility(View.GONE);
                tvScore.setVisibility(View.GONE);
                // getTotalCount() is narrowed with intValue() and then widened to long before it
                // is passed to formatCount.
                long pvCount = 0;
                if (headlineEntity.getStatPv() != null) {
                    pvCount = headlineEntity.getStatPv().getTotalCount().intValue();
                }
                tvVisit.setText(GameUtils.formatCount(Long.valueOf(pvCount), "%1$s"));
                tvComment.setText(String.valueOf(headlineEntity.commentCount));
            } else if (mBoundData instanceof PersonalBaseWork) {
                    // A personal work shows its score and download count instead of category,
                    // visits and comments. The brief is set to empty so no text remains from an
                    // earlier binding.
                    PersonalBaseWork personalResources = (PersonalBaseWork) mBoundData;
                    if(!TextUtils.isEmpty(personalResources.imageUrl)){
                        ImageLoader.loadImage(mView.getContext(), personalResources.imageUrl, ivCover,true);
                    }else{
                        ivCover.setImageResource(R.drawable.community_be_comment_default_pic);
                    }

                tvTitle.setText(personalResources.getTitle());
                tvBrief.setText("");
                tvType.setVisibility(View.GONE);
                tvScore.setText(String.valueOf(personalResources.score));
                tvDownload.setVisibility(View.VISIBLE);
                tvDownload.setText(GameUtils.formatCount(Integer.valueOf(personalResources.dlCount), "%1$s"));
                tvVisit.setVisibility(View.GONE);
                tvComment.setVisibility(View.GONE);
            }
        }
    }

}
