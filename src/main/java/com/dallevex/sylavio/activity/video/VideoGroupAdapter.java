/*
 * Fills a list of video rows from VideoGroupItemInfo entries, one row per entry. It marks the row
 * whose article id equals the selected id and greys the title and introduction of videos that
 * PlayHistoryManager reports as played. getView inflates a row only when no recycled row is passed
 * in, and keeps the row's child views in an ItemViewHolder stored as the view's tag. On every call
 * it rewrites all fields, so a reused row shows only the current entry. The list can be given at
 * construction or swapped later through setVideoList, which triggers a redraw.
 */
package com.dallevex.sylavio.activity.video;

import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallevex.sylavio.R;
import com.sylavio.app.util.GameUtils;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.model.entity.video.VideoGroupItemInfo;
import com.sylavio.model.entity.video.VideoSimpleInfo;
import com.sylavio.util.DateUtil;

import java.util.ArrayList;

public class VideoGroupAdapter extends BaseAdapter {

    /**
     * Compared against each article's id in getView; with the default 0, only an article whose id
     * is 0 gets the current-video flag.
     */
    private long selectedVideoId = 0;
    private ArrayList<VideoGroupItemInfo> videoList;
    // 显示视频观看状态： true显示
    private boolean showWatchedState = true;

    public VideoGroupAdapter() { }

    public VideoGroupAdapter(
            long currentVideoId,
            ArrayList<VideoGroupItemInfo> items
    ) {
        this.selectedVideoId = currentVideoId;
        this.videoList = items;
    }

    /**
     * Replaces the backing list by reference and asks the attached list view to rebuild its rows;
     * passing null shows no rows, because getCount then returns 0.
     */
    public void setVideoList(ArrayList<VideoGroupItemInfo> videos) {
        this.videoList = videos;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return videoList != null ? videoList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated without attaching it to parent, because the list view adds it
        // itself; its looked-up children are cached in the tag so later calls skip findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_list_video_simple,
                    parent,
                    false
            );
            ItemViewHolder holder = new ItemViewHolder();
            holder.coverImage = (ImageView)convertView.findViewById(R.id.img_video_cover);
            holder.titleView = (TextView)convertView.findViewById(R.id.txt_video_title);
            holder.introView = (TextView)convertView.findViewById(R.id.txt_video_introduction);
            holder.viewersView = (TextView)convertView.findViewById(R.id.txt_video_viewers);
            holder.publishTimeView = (TextView)convertView.findViewById(R.id.txt_video_publish_time);
            holder.currentFlag = convertView.findViewById(R.id.img_current_video_flag);
            convertView.setTag(holder);
        }
        ItemViewHolder holder = (ItemViewHolder)convertView.getTag();
        VideoGroupItemInfo item = videoList.get(position);
        VideoSimpleInfo article = item.article;
        // When article is null the row is cleared, so a recycled row does not keep what it last showed.
        if (article != null) {
            // An alias, when present and non-empty, takes the place of the article title;
            // otherwise the article's own title is shown.
            holder.titleView.setText(
                    !TextUtils.isEmpty(item.aliasName) ? item.aliasName : article.title
            );
            holder.introView.setText(article.introduction);
            if (!TextUtils.isEmpty(article.coverImage)) {
                ImageLoader.loadImage(parent.getContext(), article.coverImage, holder.coverImage, true);
            } else {
                // A fully transparent drawable replaces whatever cover a recycled row had when
                // this article has no image.
                holder.coverImage.setImageDrawable(new ColorDrawable(0));
            }
            holder.viewersView.setText(GameUtils.formatCount((int) article.statPv.totalCount, "%s"));
            holder.publishTimeView.setText(DateUtil.format(article.publishTime, DateUtil.slashDate));
            // INVISIBLE rather than GONE keeps the flag's space in the row whether or not it is
            // shown.
            holder.currentFlag.setVisibility(article.id == selectedVideoId ? View.VISIBLE : View.INVISIBLE);

            // ########显示观看状态########
            if (showWatchedState) {
                // ###是否已播放过该视频###
                if (PlayHistoryManager.getInstance().isRecorded(article.id)) {
                    holder.titleView.setTextColor(parent.getResources().getColor(R.color.app_color_grey));
                    holder.introView.setTextColor(parent.getResources().getColor(R.color.app_color_grey));
                } else {
                    holder.titleView.setTextColor(parent.getResources().getColor(R.color.app_color_hard_dark));
                    holder.introView.setTextColor(parent.getResources().getColor(R.color.app_color_dark));
                }
            }
            // 不显示观看状态
            else {
                holder.titleView.setTextColor(parent.getResources().getColor(R.color.app_color_hard_dark));
                holder.introView.setTextColor(parent.getResources().getColor(R.color.app_color_dark));
            }
        } else {
            holder.titleView.setText(item.aliasName);
            holder.introView.setText("");
            holder.coverImage.setImageDrawable(new ColorDrawable(0));
            holder.viewersView.setText("");
            holder.publishTimeView.setText("");
            holder.currentFlag.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    /**
     * Holds the child views of one inflated row; it is created once per row and stored as that
     * row's tag.
     */
    static class ItemViewHolder {
        ImageView coverImage;
        TextView titleView;
        TextView introView;
        TextView viewersView;
        TextView publishTimeView;
        View currentFlag;
    }
}
