/*
 * Binds a flat list of headline entities to list rows, using one of three row types per item.
 * getItemViewType gives an ad entry its own showType (0 or 1) and gives 2 to every other entry.
 * getView switches on that value and reuses the recycled row together with its tagged holder. Ad
 * rows load an image and follow the ad's link through CommonUtils.handleLink. Regular rows show
 * the title, introduction, day label, mark badges and a read count, and a tap opens the entry
 * through HeadlineHandler.
 */
package com.dallevex.sylavio.activity.headlines.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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

import java.util.List;

public class HeadlineAdapter extends BaseAdapter {
	private Activity mContext;
	/**
	 * Null until setData is called; while null, getCount reports 0 and getItem returns null.
	 */
	private List<HeadlineEntity> itemList;
	private String mCode;
	/**
	 * When true, regular rows also show the entry's typeName in typeCnTxt.
	 */
	private boolean isFromSearch = false;

	public HeadlineAdapter(Activity context, String code) {
		mContext = context;
		mCode = code;
	}

	public HeadlineAdapter(Activity context, String code, boolean isFromSearch) {

		mContext = context;
		mCode = code;
		this.isFromSearch = isFromSearch;
	}

	/**
	 * Keeps the caller's list by reference and does not notify, so the caller must call
	 * notifyDataSetChanged for a visible list to redraw.
	 */
	public void setData(List<HeadlineEntity> list) {
		itemList = list;
	}

	@Override
	public int getCount() {
		return itemList == null ? 0 : itemList.size();
	}

	@Override
	public HeadlineEntity getItem(int position) {
		return itemList == null ? null : itemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// The result must fall in 0..2 to match getViewTypeCount, so an ad's showType has to stay
		// in that range. Entries that are not HeadlineAdEntity, including a null item, get 2.
		return getItem(position) instanceof HeadlineAdEntity ? ((HeadlineAdEntity) getItem(position)).showType : 2;
	}

	@Override
	public int getViewTypeCount() {
		// Separate types make the list pass getView only recycled rows of the same type, which
		// keeps the getTag casts below valid.
		return 3;
	}

	/**
	 * Caches a row's child views so a recycled row skips findViewById. Type 1 ad rows fill only
	 * icon, title, commend and type_iv.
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

	@Override
	public View getView(int position, View contentView, ViewGroup arg2) {

		switch (getItemViewType(position)) {
		case 0:
			final HeadlineAdEntity ad_data = (HeadlineAdEntity) getItem(position);
			final AdViewHolder adViewHolder;
			if (contentView == null) {
				adViewHolder = new AdViewHolder();
				RelativeLayout itemLayout = new RelativeLayout(mContext);
				// The ad view is placed in a RelativeLayout built in code, and the holder is kept
				// on that layout's tag so the next reuse finds it.
				adViewHolder.adView = AdViews.createDividedAdView(mContext, itemLayout, 85, 10, 10, 10, 10);
				itemLayout.setTag(adViewHolder);
				contentView = itemLayout;
			} else {
				adViewHolder = (AdViewHolder) contentView.getTag();
			}
			// The call with 1 runs on every bind, including rebinds while scrolling; the call with
			// 2 runs only on a tap.
			GameUtils.recordUserStat(mContext, 1, ad_data.getId(), 300, 1, null);
			adViewHolder.adView.loadAd(mContext, ad_data.imgUrl, 15.0F);
			// Each bind sets a new listener, so a recycled row links to the ad bound now and not
			// to an earlier one.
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
			final HeadlineAdEntity ad = (HeadlineAdEntity) getItem(position);
			// Type 1 ads use the regular row layout but bind imgUrl, brief and the fixed ad badge
			// in place of headline fields.
			ImageLoader.loadImage(mContext, ad.imgUrl, holder.icon, true);
			holder.title.setText(ad.getTitle());
			holder.commend.setText(ad.brief);

			holder.type_iv.setImageResource(R.drawable.ic_type_ad);
			GameUtils.recordUserStat(mContext, 1, ad.getId(), 300, 1, null);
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
			// Any exception while binding is printed, and the row is returned as far as it was
			// bound.
			try {

				final HeadlineEntity data = getItem(position);
				if (data != null) {
					ImageLoader.loadImage(mContext, data.getCoverImage(), holder.icon, true);

					// A recycled row keeps the previous item's badge visibility, so all three
					// badges are hidden first and shown again only as this item requires.
					holder.type.setVisibility(View.GONE);
					holder.type_iv.setVisibility(View.GONE);
					holder.type_zd.setVisibility(View.GONE);

					// With mCode "sp" the type badge shows on every row; otherwise it shows only
					// on rows that hold an "sp" mark.
					if ("sp".equals(mCode)) {
						holder.type.setVisibility(View.VISIBLE);
					}

					holder.title.setText(data.getTitle());
					holder.commend.setText(data.getIntroduction());
					holder.dataTime.setText(DateUtil.formatDayLabel(data.getPublishTime()));
					if (isFromSearch) {
						holder.typeCnTxt.setText(data.typeName);
						holder.typeCnTxt.setVisibility(View.VISIBLE);
					}

					List<HeadlineMarksItem> listtag = data.getMarks();
					if (listtag != null && listtag.size() > 0) {
						if (!"sp".equals(mCode)) {
							if (getDisplayVideoTag(listtag)) {
								holder.type.setVisibility(View.VISIBLE);
							}
						}

						String zd = getZhiDingTag(listtag);
						// type_zd shows only when the first "zd" mark has a non-empty icon path.
						if (zd != null && !zd.equalsIgnoreCase("")) {
							ImageLoader.loadImage(mContext, zd, holder.type_zd, true);
							holder.type_zd.setVisibility(View.VISIBLE);
						}

						showOtherTag(listtag, holder.type_iv);
					}

					// A non-blank redirect URL that does not start with the given prefix hides the
					// read count with INVISIBLE, which keeps its space. Otherwise the count shows,
					// and it falls back to "0" when there are no page-view stats.
					if (data.getRedirectUrl() != null && !"".equals(data.getRedirectUrl().trim())
							&& !data.getRedirectUrl().startsWith("selbezo://9/")) {
						holder.read.setVisibility(View.INVISIBLE);
					} else {
						holder.read.setVisibility(View.VISIBLE);
						if (data.getStatPv() != null) {
							holder.read.setText(GameUtils.formatCount(data.getStatPv().getTotalCount(),
									mContext.getResources().getString(R.string.read_count)));
						} else {
							holder.read.setText(String.format(mContext.getResources().getString(R.string.read_count),
									"0"));
						}
					}
					// data is final, so the tap opens the entity bound in this call; the next bind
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

	/**
	 * True when any mark has attribute code "sp".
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
	 * Returns the icon path of the first "zd" mark, which may itself be null or empty, or null
	 * when there is no such mark.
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
	 * Picks the first mark whose code is neither "sp" nor "zd" and ignores all later marks, even
	 * when the chosen one shows nothing. For marks [sp, tg] where tg's icon path is empty, tg is
	 * chosen and its built-in drawable is shown. For [xx, tg] with no icon paths, xx yields -1 and
	 * the badge is hidden.
	 */
	private void showOtherTag(List<HeadlineMarksItem> listtag, ImageView iv) {
		HeadlineMarksItem tagitem = null;
		for (HeadlineMarksItem item : listtag) {
			if ("sp".equals(item.getAttributeCode()) || "zd".equals(item.getAttributeCode())) {
				continue;
			}
			tagitem = item;
			break;
		}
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
	 * Matching is case-sensitive: only "MS" maps to R.drawable.shequ, while "ms" returns -1. A
	 * null or empty code returns 0, and showOtherTag hides the badge for both 0 and -1 because it
	 * needs a positive id.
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
}
