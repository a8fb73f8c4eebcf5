/*
 * Fills an AdapterView with video rows showing cover, title, introduction, view count and publish
 * day, taken from a list of VideoSimpleInfo. Rows are recycled through a ViewHolder kept in each
 * view's tag. When showWatched is on, each row's text colours depend on whether PlayHistoryManager
 * has recorded the video.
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
import com.sylavio.model.entity.video.VideoSimpleInfo;
import com.sylavio.util.DateUtil;

import java.util.ArrayList;

public class VideoListAdapter extends BaseAdapter {

    /**
     * Caches each row's subviews, so findViewById runs only when a row is first inflated.
     */
    static class ViewHolder {
        ImageView cover;
        TextView title;
        TextView introduction;
        TextView viewers;
        TextView publishTime;

        View currentFlag;
    }

    private ArrayList<VideoSimpleInfo> videoList;

    /**
     * A row whose id equals this value shows currentFlag. It starts at 0.
     */
    private long playingVideoId = 0;
    private boolean showWatched = true;

    public void setShowWatched(boolean show) {
        showWatched = show;
    }

    /**
     * Keeps the caller's list reference and redraws. A null list shows no rows.
     */
    public void setVideoList(ArrayList<VideoSimpleInfo> list) {
        videoList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return videoList != null ? videoList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null for every position, and getItemId returns 0.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_video_simple, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.cover = (ImageView) convertView.findViewById(R.id.img_video_cover);
            holder.title = (TextView) convertView.findViewById(R.id.txt_video_title);
            holder.introduction = (TextView) convertView.findViewById(R.id.txt_video_introduction);
            holder.viewers = (TextView) convertView.findViewById(R.id.txt_video_viewers);
            holder.publishTime = (TextView) convertView.findViewById(R.id.txt_video_publish_time);
            holder.currentFlag = convertView.findViewById(R.id.img_current_video_flag);
            convertView.setTag(holder);
        }
        // A recycled row gets its holder back from the tag set when it was inflated.
        ViewHolder holder = (ViewHolder) convertView.getTag();

        final VideoSimpleInfo video = videoList.get(position);
        holder.title.setText(video.title);
        holder.introduction.setText(video.introduction);
        // An empty cover URL gets a transparent drawable, so a recycled row does not keep the
        // previous cover.
        if (!TextUtils.isEmpty(video.coverImage)) {
            ImageLoader.loadImage(parent.getContext(), video.coverImage, holder.cover, true);
        } else {
            holder.cover.setImageDrawable(new ColorDrawable(0));
        }
        // statPv must be non-null. The count is cast to int before formatting.
        holder.viewers.setText(GameUtils.formatCount((int) video.statPv.totalCount, "%s"));
        holder.publishTime.setText(DateUtil.formatDayLabel(video.publishTime));
        // INVISIBLE keeps the flag's layout space in every row.
        holder.currentFlag.setVisibility(video.id == playingVideoId ? View.VISIBLE : View.INVISIBLE);
        // Colours are set in every branch, because a recycled row would otherwise keep the
        // previous row's colours. Recorded videos get the dark title and grey introduction. With
        // showWatched off, every row gets the unwatched colours.
        if (showWatched) {
            if (PlayHistoryManager.getInstance().isRecorded(video.id)) {
                holder.title.setTextColor(parent.getResources().getColor(R.color.app_color_dark));
                holder.introduction.setTextColor(parent.getResources().getColor(R.color.app_color_grey));
            } else {
                holder.title.setTextColor(parent.getResources().getColor(R.color.app_color_hard_dark));
                holder.introduction.setTextColor(parent.getResources().getColor(R.color.app_color_dark));
            }
        } else {
            holder.title.setTextColor(parent.getResources().getColor(R.color.app_color_hard_dark));
            holder.introduction.setTextColor(parent.getResources().getColor(R.color.app_color_dark));
        }

        return convertView;
    }

}
