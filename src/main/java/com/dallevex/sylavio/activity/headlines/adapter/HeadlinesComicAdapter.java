/*
 * Shows a list of headline entries as a grid of rows, each row holding three comic cells, for an
 * AdapterView that calls getCount, getItem and getView. getItem maps a row position onto three
 * consecutive indices of the backing list. getView binds each of the row's three cells through its
 * own ItemHolder and hides cells that have no entry. A bound cell shows a cover, a new tag, a
 * weekly view count, the title, a status line and an update count. A click on it logs an analytics
 * event and opens the entry's article in WebDirectionsActivity.
 */
package com.dallevex.sylavio.activity.headlines.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.web.WebDirectionsActivity;
import com.sylavio.util.DensityUtil;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.app.util.CommonUtils;
import com.sylavio.model.Constant;
import com.sylavio.model.entity.headline.HeadlineEntity;
import com.sylavio.util.AnalyticsUtil;

import java.text.DecimalFormat;
import java.util.List;

public class HeadlinesComicAdapter extends BaseAdapter {

    private Activity mContext;
    /**
     * Backing list, stored by reference from setData; while it is null the grid has zero rows.
     */
    private List<HeadlineEntity> itemList;

    public HeadlinesComicAdapter(Activity context) {
        this.mContext = context;
    }

    /**
     * Only swaps the reference and does not call notifyDataSetChanged, so the caller must do that
     * for the grid to redraw.
     */
    public void setData(List<HeadlineEntity> itemList) {
        this.itemList = itemList;
    }

    @Override
    public int getCount() {
        // three items per row, last row may be partial
        return itemList == null ? 0 : ((itemList.size() + 2) / 3);
    }

    /**
     * Returns a new three-slot array in which slot k holds entry 3*position+k, or null when that
     * index is past the end. For example, with 7 entries row 2 gets entry 6 in slot 0 and nulls in
     * slots 1 and 2. With a null or empty list all three slots are null.
     */
    @Override
    public HeadlineEntity[] getItem(int position) {
        HeadlineEntity[] items = new HeadlineEntity[3];
        if (itemList != null && itemList.size() > 0) {
            int item1 = 3 * position;
            int item2 = 3 * position + 1;
            int item3 = 3 * position + 2;
            if (item1 >= 0 && item1 < itemList.size()) {
                items[0] = itemList.get(item1);
            }
            if (item2 >= 0 && item2 < itemList.size()) {
                items[1] = itemList.get(item2);
            }
            if (item3 >= 0 && item3 < itemList.size()) {
                items[2] = itemList.get(item3);
            }
        }

        return items;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            // The row is inflated without a parent, so it takes its layout params from the grid.
            // The three cell holders are built only here and are reached through the view tag when
            // the row is recycled.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.headline_comic_grid_item, null);
            holder = new ViewHolder();
            holder.item1 = new ItemHolder(convertView.findViewById(R.id.plate_item1));
            holder.item2 = new ItemHolder(convertView.findViewById(R.id.plate_item2));
            holder.item3 = new ItemHolder(convertView.findViewById(R.id.plate_item3));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Null slots from the partial last row are passed straight to bindData, which hides the
        // cell when data is null.
        final HeadlineEntity[] item = getItem(position);
        holder.item1.bindData(item[0]);
        holder.item2.bindData(item[1]);
        holder.item3.bindData(item[2]);
        return convertView;
    }

    class ViewHolder {
        ItemHolder item1;
        ItemHolder item2;
        ItemHolder item3;
    }

    class ItemHolder {
        View parent;
        ImageView coverImage;
        ImageView newTagImage;
        TextView weekStatTxt;
        TextView nameTxt;
        TextView finishTxt;
        TextView countTxt;

        ItemHolder(View view) {
            parent = view;
            coverImage = (ImageView) view.findViewById(R.id.cover_image);
            newTagImage = (ImageView) view.findViewById(R.id.new_tag_image);
            weekStatTxt = (TextView) view.findViewById(R.id.week_stat_txt);
            nameTxt = (TextView) view.findViewById(R.id.name_txt);
            finishTxt = (TextView) view.findViewById(R.id.finish_txt);
            countTxt = (TextView) view.findViewById(R.id.count_txt);
        }

        @SuppressWarnings("deprecation")
        private void bindData(final HeadlineEntity data) {
            // Any exception during binding is printed, and the rest of this cell's binding is
            // skipped.
            try {
                // INVISIBLE rather than GONE keeps an empty cell's space, so the filled cells of a
                // partial last row stay in their columns.
                parent.setVisibility(data != null ? View.VISIBLE : View.INVISIBLE);
                if (data != null) {
                    if (data.coverImageVertical != null) {
                        String url = data.coverImageVertical;
                        // A cover path that does not start with "http" is treated as relative and
                        // prefixed with Constant.ImgUrl. A null cover skips the load entirely.
                        if (url != null && !url.startsWith("http")) {
                            url = Constant.ImgUrl + url;
                        }
                        // The image is requested at 100 by 142 dp, converted to pixels for the
                        // current device.
                        ImageLoader.loadResized(mContext, url, coverImage, DensityUtil.dpToPx(mContext, 100.0F), DensityUtil.dpToPx(mContext, 142.0F));
                    }
                    if (data.isNewFlag != 0 && data.isNewFlag == 1) {
                        newTagImage.setVisibility(View.VISIBLE);
                    } else {
                        newTagImage.setVisibility(View.GONE);
                    }

                    int weekPv = 0;
                    if (data.getStatPv() != null) {
                        weekPv = data.getStatPv().getWeekCount();
                    }
                    // Counts above 10000 are shown in units of ten thousand with one decimal place
                    // plus the R.string.wan suffix: 25000 gives "2.5", and 12345 gives 1.2345,
                    // formatted as "1.2". Exactly 10000 still shows "10000", and a missing stat
                    // object counts as 0.
                    if (weekPv > 10000) {
                        DecimalFormat decimalFormat=new DecimalFormat("##0.0");
                        weekStatTxt.setText(decimalFormat.format(weekPv / 10000.0F) + mContext.getResources().getString(R.string.wan));
                    } else {
                        weekStatTxt.setText(String.valueOf(weekPv));
                    }
                    nameTxt.setText(data.getTitle());
                    // ext3 selects the status line: 1 for finished, 2 for updating and 3 for
                    // suspended, each placed into the same status template with its own colour. 0
                    // hides the line.
                    if (data.ext3 != 0) {
                        if (data.ext3 == 1) {
                            finishTxt.setText(String.format(mContext.getString(R.string.headline_comic_status_txt),
                                    mContext.getString(R.string.headline_comic_status_finished)));
                            finishTxt.setVisibility(View.VISIBLE);
                            finishTxt.setTextColor(mContext.getResources().getColor(R.color.deep_yellow));
                        } else if (data.ext3 == 2) {
                            finishTxt.setText(String.format(mContext.getString(R.string.headline_comic_status_txt),
                                    mContext.getString(R.string.headline_comic_status_updateing)));
                            finishTxt.setVisibility(View.VISIBLE);
                            finishTxt.setTextColor(mContext.getResources().getColor(R.color.comic_updateing));
                        } else if (data.ext3 == 3) {
                            finishTxt.setText(String.format(mContext.getString(R.string.headline_comic_status_txt),
                                    mContext.getString(R.string.headline_comic_status_suspended)));
                            finishTxt.setVisibility(View.VISIBLE);
                            finishTxt.setTextColor(mContext.getResources().getColor(R.color.dark_grey));
                        }
                    } else {
                        finishTxt.setVisibility(View.GONE);
                    }

                    // ext1 is placed into the update-count template.
                    countTxt.setText(String.format(mContext.getString(R.string.headline_comic_update_count), data.ext1));

                    // The listener is set again on every bind, so a recycled cell opens the entry
                    // it shows now rather than the one it first showed.
                    parent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AnalyticsUtil.logEvent(mContext, "news_detail_click", null);
                            openArticle(data);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts WebDirectionsActivity with these extras: the article URL built from the entry id, the
     * id again as a string, the title, the vertical cover, the type id converted by
     * CommonUtils.toCodeString as the favourite type, and news set to false. It is started from an
     * Activity context, so no new-task flag is needed.
     */
    private void openArticle(final HeadlineEntity headlineEntity) {
        Intent intent = new Intent(mContext, WebDirectionsActivity.class);
        intent.putExtra("url", WebDirectionsActivity.getArticleUrl(headlineEntity.getId()));
        intent.putExtra("objectId", String.valueOf(headlineEntity.getId()));
        intent.putExtra("title", headlineEntity.getTitle());
        intent.putExtra("image", headlineEntity.coverImageVertical);
        intent.putExtra("extra_favorite_type", CommonUtils.toCodeString(headlineEntity.getTypeId()));
        intent.putExtra("news", false);
        mContext.startActivity(intent);
    }
}
