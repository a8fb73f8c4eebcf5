/*
 * Groups headline entities by local calendar day into an expandable list, with one group per day
 * headed by its day label. setData clears and regroups, while addData appends. groupByDay buckets
 * entries by getDateKey in a TreeMap and emits the buckets newest day first. It merges a new
 * bucket into the current last group when both carry the same day label, so one day gets only one
 * header across loads. Child rows use the same three view types as the flat headline list, chosen
 * from an ad entry's showType; regular children show the comment count in the date field and open
 * through HeadlineHandler on tap.
 */
package com.dallevex.sylavio.activity.headlines.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.AdViewHolder;
import com.dallevex.sylavio.activity.headlines.HeadlineHandler;
import com.sylavio.app.util.AdViews;
import com.sylavio.app.util.CommonUtils;
import com.sylavio.app.util.GameUtils;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.model.entity.headline.HeadlineAdEntity;
import com.sylavio.model.entity.headline.HeadlineEntity;
import com.sylavio.model.entity.headline.HeadlineMarksItem;
import com.sylavio.util.DateUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeMap;

public class HeadlineStrategyAdapter extends BaseExpandableListAdapter {
    private Activity mContext;
    /**
     * Never null. Groups are kept in display order, and each added batch runs newest day first.
     */
    private List<StrategyGroupEntity> mData = new ArrayList<StrategyGroupEntity>();
    /**
     * Compared with "sp" when binding regular children to force the type badge on.
     */
    private String mCode;

    /**
     * One day's rows. dayLabel holds the label from DateUtil.formatDayLabel, and groupByDay also
     * uses it to decide merging.
     */
    public class StrategyGroupEntity {
        /**
         * groupByDay replaces this list with the bucket's own list, and a later merge appends to
         * it in place.
         */
        public List<HeadlineEntity> mLists = new ArrayList<HeadlineEntity>();
        public String dayLabel;
    }

    public HeadlineStrategyAdapter(Activity context, String code) {
        mContext = context;
        mCode = code;
    }

    /**
     * The first notify lets the list drop the old groups before regrouping. Because mData is empty
     * when addData runs, none of the new days can merge into old data.
     */
    public void setData(List<HeadlineEntity> list) {
        mData.clear();
        notifyDataSetChanged();
        addData(list);
    }

    /**
     * New groups are placed after the existing ones whatever their dates. An incoming day joins
     * the current last group only when its label matches, and at most one incoming day does so.
     */
    public void addData(List<HeadlineEntity> list) {
        groupByDay(list);
        notifyDataSetChanged();
    }

    private void groupByDay(List<HeadlineEntity> list) {
        // Keys are local day indexes, so the map orders buckets by day. A null or empty list
        // leaves the map empty and adds nothing, though addData still notifies.
        TreeMap<Long, List<HeadlineEntity>> groupList = new TreeMap<Long, List<HeadlineEntity>>();
        if (list != null && list.size() > 0) {
            for (HeadlineEntity entity : list) {
                //仅以时间分组
                long key = getDateKey(entity.getPublishTime());
                // Example in UTC+8 (offset 28,800,000 ms): time 57,600,000 gives (57,600,000 +
                // 28,800,000) / 86,400,000 = 1, while time 0 gives 0, so instants on different
                // local days never share a list. Entries within a bucket keep their input order.
                if (groupList.containsKey(key)) {
                    groupList.get(key).add(entity);
                } else {
                    //每组(每天)数据
                    List<HeadlineEntity> mList = new ArrayList<HeadlineEntity>();
                    mList.add(entity);
                    groupList.put(key, mList);
                }
            }
        }
        // lastObj is the tail group captured before any new groups are added, so only a group from
        // an earlier call can take in new entries.
        StrategyGroupEntity lastObj = null;
        if (mData.size() > 0) {
            //追加数据时，前后数据同一天，进行合并操作
            lastObj = mData.get(mData.size() - 1);
        }
        // descendingMap walks the largest day index first, so the newest day becomes the first
        // group appended.
        for (List<HeadlineEntity> group : groupList.descendingMap().values()) {
            StrategyGroupEntity obj = new StrategyGroupEntity();
            obj.mLists = group;
            // The label comes from the bucket's first entry and is compared with the tail group's
            // label, not with its key.
            obj.dayLabel = DateUtil.formatDayLabel(group.get(0).getPublishTime());
            if (lastObj != null && lastObj.dayLabel.equals(obj.dayLabel)) {
                lastObj.mLists.addAll(group);
                // Clearing lastObj allows at most one merge per call; later buckets become new
                // groups even if their label matches.
                lastObj = null;
            } else {
                mData.add(obj);
            }
        }

    }

    @Override
    public int getGroupCount() {
        return mData.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Reports no children for an out-of-range group position. getGroup and getChild have no
        // such guard and throw on a bad index.
        return mData.size() > groupPosition ? mData.get(groupPosition).mLists.size() : 0;
    }

    @Override
    public StrategyGroupEntity getGroup(int groupPosition) {
        return mData.get(groupPosition);
    }

    @Override
    public HeadlineEntity getChild(int groupPosition, int childPosition) {
        return mData.get(groupPosition).mLists.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are always 0 and hasStableIds is false, so the list cannot track rows by id across
        // data changes.
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }


    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View contentView, ViewGroup parent) {
        GourpHolder holder;
        if (contentView == null) {
            // Group headers have a single view type, so any recycled header carries a GourpHolder
            // tag.
            contentView = LayoutInflater.from(mContext).inflate(
                    R.layout.map_resource_list_item, null);
            holder = new GourpHolder();
            holder.date = (TextView) contentView.findViewById(R.id.date);
            contentView.setTag(holder);
        } else {
            holder = (GourpHolder) contentView.getTag();
        }
        StrategyGroupEntity entity = getGroup(groupPosition);
        if (entity != null) {
            // Shows the label computed in groupByDay, the same string that merging compares.
            holder.date.setText(entity.dayLabel);
        }
        return contentView;
    }

    class GourpHolder {
        TextView date;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        // Ad children return their showType, which must be 0..2 to fit getChildTypeCount; all
        // other children return 2.
        return getChild(groupPosition, childPosition) instanceof HeadlineAdEntity ?
                ((HeadlineAdEntity) getChild(groupPosition, childPosition)).showType : 2;
    }

    @Override
    public int getChildTypeCount() {
        // Per-type recycling passes getChildView only views of the matching type, which keeps the
        // tag casts below valid.
        return 3;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View contentView, ViewGroup parent) {
        switch (getChildType(groupPosition, childPosition)) {
            case 0:
                final HeadlineAdEntity ad_data = (HeadlineAdEntity) getChild(groupPosition, childPosition);
                final AdViewHolder adViewHolder;
                if (contentView == null) {
                    adViewHolder = new AdViewHolder();
                    RelativeLayout itemLayout = new RelativeLayout(mContext);
                    // Ad children are built in code rather than inflated; the AdViewHolder on the
                    // layout's tag lets a reused view load a different ad.
                    adViewHolder.adView = AdViews.createDividedAdView(mContext, itemLayout, 85, 10, 10, 10, 10);
                    itemLayout.setTag(adViewHolder);
                    contentView = itemLayout;
                } else {
                    adViewHolder = (AdViewHolder) contentView.getTag();
                }
                // Recorded with 1 on every bind of this child, and with 2 only when the ad image
                // is tapped.
                GameUtils.recordUserStat(mContext, 1, ad_data.getId(), 300, 1, null);
                adViewHolder.adView.loadAd(mContext, ad_data.imgUrl, 15.0F);
                adViewHolder.adView.setAdIvOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GameUtils.recordUserStat(mContext, 2, ad_data.adCode, 300, 1, null);
                        CommonUtils.handleLink(mContext, ad_data.linkUrl);
                    }
                });
                break;
            case 1:
                ViewHolder holder;
                if (contentView == null) {
                    contentView = LayoutInflater.from(mContext).inflate(R.layout.headline_list_item, null);
                    holder = new ViewHolder();

                    holder.icon = (ImageView) contentView.findViewById(R.id.icon);
                    holder.title = (TextView) contentView.findViewById(R.id.title);
                    holder.commend = (TextView) contentView.findViewById(R.id.commend);

                    holder.type_iv = (ImageView) contentView.findViewById(R.id.type_iv);

                    contentView.setTag(holder);
                } else {
                    holder = (ViewHolder) contentView.getTag();
                }
                // Type 1 ad children bind into the headline row layout with the ad's image, title,
                // brief and a fixed badge.
                final HeadlineAdEntity ad = (HeadlineAdEntity) getChild(groupPosition, childPosition);
                ImageLoader.loadImage(mContext, ad.imgUrl, holder.icon, true);
                holder.title.setText(ad.getTitle());
                holder.commend.setText(ad.brief);

                holder.type_iv.setImageResource(R.drawable.ic_type_ad);
                GameUtils.recordUserStat(mContext, 1, ad.getId(), 300, 1, null);
                // Each bind sets a new listener that captures this child's ad, replacing the one
                // left on a recycled view.
                contentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GameUtils.recordUserStat(mContext, 2, ad.adCode, 300, 1, null);
                        CommonUtils.handleLink(mContext, ad.linkUrl);
                    }
                });
                break;
            default:
                if (contentView == null) {
                    contentView = LayoutInflater.from(mContext).inflate(R.layout.headline_list_item, null);
                    holder = new ViewHolder();

                    holder.icon = (ImageView) contentView.findViewById(R.id.icon);
                    holder.type = (ImageView) contentView.findViewById(R.id.type);
                    holder.title = (TextView) contentView.findViewById(R.id.title);
                    holder.type_iv = (ImageView) contentView.findViewById(R.id.type_iv);
                    holder.type_zd = (ImageView) contentView.findViewById(R.id.type_zd);
                    holder.commend = (TextView) contentView.findViewById(R.id.commend);
                    holder.read = (TextView) contentView.findViewById(R.id.read);
                    holder.dataTime = (TextView) contentView.findViewById(R.id.data_time);
                    holder.openBtn = contentView.findViewById(R.id.sprend_action);
                    holder.typeCnTxt = (TextView) contentView.findViewById(R.id.type_cn);

                    contentView.setTag(holder);
                } else {
                    holder = (ViewHolder) contentView.getTag();
                }
                // Failures while binding are printed, and the partly bound view is still returned.
                try {

                    final HeadlineEntity data = getChild(groupPosition, childPosition);
                    if (data != null) {
                        ImageLoader.loadImage(mContext, data.getCoverImage(), holder.icon, true);

                        // All badges are reset before any is shown, because a recycled view keeps
                        // the last child's visibility.
                        holder.type.setVisibility(View.GONE);
                        holder.type_iv.setVisibility(View.GONE);
                        holder.type_zd.setVisibility(View.GONE);

                        if ("sp".equals(mCode)) {
                            holder.type.setVisibility(View.VISIBLE);
                        }

                        holder.title.setText(data.getTitle());
                        holder.commend.setText(data.getIntroduction());
                        // Here the date field shows commentCount as text; the day itself appears
                        // only in the group header.
                        holder.dataTime.setText(String.valueOf(data.commentCount));

                        // Marks drive three separate badges: type for any "sp" mark, type_zd for
                        // the first "zd" mark's icon, and type_iv for the first other mark.
                        List<HeadlineMarksItem> listtag = data.getMarks();
                        if (listtag != null && listtag.size() > 0) {
                            if (!"sp".equals(mCode)) {
                                if (getDisplayVideoTag(listtag)) {
                                    holder.type.setVisibility(View.VISIBLE);
                                }
                            }

                            String zd = getZhiDingTag(listtag);
                            if (zd != null && !zd.equalsIgnoreCase("")) {
                                ImageLoader.loadImage(mContext, zd, holder.type_zd, true);
                                holder.type_zd.setVisibility(View.VISIBLE);
                            }

                            showOtherTag(listtag, holder.type_iv);
                        }

                        // A non-blank redirect URL that does not start with the given prefix hides
                        // the read count with INVISIBLE, which keeps its space. Otherwise the
                        // count shows, or "0" when page-view stats are absent.
                        if (data.getRedirectUrl() != null && !"".equals(data.getRedirectUrl().trim())
                                && !data.getRedirectUrl().startsWith("selbezo://9/")) {
                            holder.read.setVisibility(View.INVISIBLE);
                        } else {
                            holder.read.setVisibility(View.VISIBLE);
                            if (data.getStatPv() != null) {
                                holder.read.setText(GameUtils.formatCount(data.getStatPv().getTotalCount(), mContext.getResources().getString(R.string.read_count)));
                            } else {
                                holder.read.setText(String.format(mContext.getResources().getString(R.string.read_count), "0"));
                            }
                        }
                        // The read list is searched by title text. Colors are set on every bind so
                        // a recycled view does not keep another child's colors.
                        if (HeadlineHandler.getInstance().getReadList().indexOf(data.getTitle()) > -1) {
                            holder.title.setTextColor(mContext.getResources().getColor(R.color.app_color_hard_dark));
                            holder.commend.setTextColor(mContext.getResources().getColor(R.color.app_color_grey));
                        } else {
                            holder.title.setTextColor(mContext.getResources().getColor(R.color.app_color_hard_dark));
                            holder.commend.setTextColor(mContext.getResources().getColor(R.color.app_color_grey));
                        }
                        // data is final, so the tap opens the entity bound in this call; rebinding
                        // replaces the listener.
                        contentView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                HeadlineHandler.getInstance().openHeadline(mContext, data);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        return contentView;
    }


    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children report as not selectable; taps reach them through the click listeners set on
        // each child view in getChildView.
        return false;
    }


    /**
     * True once any mark carries code "sp". An empty list returns false, though callers pass only
     * non-empty lists.
     */
    private boolean getDisplayVideoTag(List<HeadlineMarksItem> listtag) {
        for (HeadlineMarksItem item : listtag) {
            if ("sp".equals(item.getAttributeCode())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first "zd" mark's icon path, which may be null or empty, or null when there is
     * no such mark.
     */
    private String getZhiDingTag(List<HeadlineMarksItem> listtag) {
        for (HeadlineMarksItem item : listtag) {
            if ("zd".equals(item.getAttributeCode())) {
                return item.getIconPath();
            }
        }
        return null;
    }

    /**
     * 除"sp"，"zd"以外的，只显示一个特殊标签
     */
    private void showOtherTag(List<HeadlineMarksItem> listtag, ImageView iv) {
        HeadlineMarksItem tagitem = null;
        for (HeadlineMarksItem item : listtag) {
            if ("sp".equals(item.getAttributeCode()) || "zd".equals(item.getAttributeCode()))
                continue;
            tagitem = item;
            break;
        }
        // An icon path takes precedence over the built-in drawable. For marks [zd, tt] where tt's
        // icon path is empty, tt is chosen and R.drawable.artical_type_toutiao is shown. A null or
        // empty code gives 0 and an unknown code gives -1, so both leave the badge hidden.
        if (tagitem != null) {
            String url = tagitem.getIconPath();
            if (url != null && !url.equalsIgnoreCase("")) {
                ImageLoader.loadImage(mContext, url, iv, true);
                iv.setVisibility(View.VISIBLE);
            } else {
                int resId = getTypeImageId(tagitem);
                if (resId > 0) {
                    iv.setVisibility(View.VISIBLE);
                    iv.setImageResource(resId);
                } else {
                    iv.setVisibility(View.GONE);
                }
            }
        } else {
            iv.setVisibility(View.GONE);
        }
    }

    /**
     * Codes are compared case-sensitively, so only "MS" matches that drawable and "ms" returns -1;
     * null or empty gives 0. The "sp" test never fires from showOtherTag, which filters out "sp"
     * marks before calling this.
     */
    private int getTypeImageId(HeadlineMarksItem item) {
        int reId = 0;
        if ("tg".equals(item.getAttributeCode())) {
            reId = R.drawable.artical_type_tuiguang;
        } else if ("MS".equals(item.getAttributeCode())) {
            reId = R.drawable.shequ;
        } else if ("zt".equals(item.getAttributeCode())) {
            reId = R.drawable.artical_type_zhuanti;
        } else if ("tt".equals(item.getAttributeCode())) {
            reId = R.drawable.artical_type_toutiao;
        } else if ("manhua".equals(item.getAttributeCode())) {
            reId = R.drawable.manhua;
        } else if (item.getAttributeCode() != null && item.getAttributeCode().length() > 0) {
            if (!"sp".equals(item.getAttributeCode())) {
                reId = -1;
            }
        }
        return reId;
    }

    /**
     * Same fields as the flat adapter's holder. Type 1 ad children fill only icon, title, commend
     * and type_iv.
     */
    class ViewHolder {
        ImageView type;
        ImageView icon;
        TextView title;
        TextView commend;
        ImageView type_zd;
        ImageView type_iv;
        TextView read;
        View openBtn;
        TextView dataTime;
        TextView typeCnTxt;
    }

    // Day index since the epoch, used as the group key
    private long getDateKey(long time) {
        // The default time zone's offset is added first, so integer division by 86,400,000 ms per
        // day floors to whole local days, matching the day label.
        return (time + TimeZone.getDefault().getOffset(time)) / 86400000L;
    }
}
