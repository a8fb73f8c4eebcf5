/*
 * Builds a fixed set of emoticon packs from string-array resources and turns "[packName_code]"
 * tokens in text into image spans. initPacks fills the shared static packs list once, and it
 * splits each pack's "resName,code" entries into grid pages through buildPages and slicePage. The
 * toSpannable variants wrap the text and hand it to applyEmoticons, which looks up each token in
 * that list. applyEmoticons and countVipEmoticons read packs directly, so getPacks or initPacks
 * must run before any text is converted; otherwise every token stays plain text.
 */
package com.dallevex.sylavio.activity.emoticon;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.sylavio.util.DensityUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmoticonManager {
	/**
	 * Page size used when a pack has no positive rows or columns.
	 */
	private static int defaultPageSize = 17;
	static EmoticonManager instance;
	/**
	 * Pixel edge of fixed-size icons, computed from 30dp on first use and then reused by every
	 * later call.
	 */
	static int iconSize = 0;
	
	/**
	 * Created on the first call; all state is held in static fields, so every instance shares it.
	 */
	public static EmoticonManager getInstance() {
		if(instance == null) {
			instance = new EmoticonManager();
		}
		return instance;
	}
	
	static int cursor = 0;
	/**
	 * Filled only by initPacks and never cleared, so it holds the three packs in insertion order
	 * once built.
	 */
	public static List<EmoticonGroup> packs = new ArrayList<EmoticonGroup>();
	/**
	 * Returns at once when the list is already filled, so the packs are built only once. It is
	 * synchronized so two callers cannot both append the three packs.
	 */
	public static synchronized List<EmoticonGroup> initPacks() {
		if(packs.size() > 0) {
			return packs;
		}
		// A pack's name is also the prefix matched inside tokens, so renaming a pack stops
		// existing tokens from resolving.
		EmoticonGroup pack1 = new EmoticonGroup();
		pack1.rows = 6;
		pack1.id = 1;
		pack1.columns = 3;
		pack1.itemWidth = 60;
		pack1.itemHeight = 60;
		pack1.name = "MC表情";
		pack1.iconResId = R.drawable.emoticon_pack_nor;
		pack1.tips.put(1, Html.fromHtml("<font color=\"#ccac92\">登录盒子，升级到</font><font color=\"#80c269\">LV5</font><font color=\"#ccac92\">或通过签到取得</font><font color=\"#80c269\"><a href=\"activity://{\"body\":{\"activity\":\"com.duowan.groundhog.mctools.activity.mycontribute.MedalInfoActivity\",\"after_open\":\"\"},\"extra\":{\"medalId\":43}}\">年度勋章</a></font><font color=\"#ccac92\">即可解锁</font>"));
		pack1.tips.put(2, Html.fromHtml("<font color=\"#ccac92\">登录盒子，升级到</font><font color=\"#80c269\">LV6</font><font color=\"#ccac92\">或通过签到取得</font><font color=\"#80c269\"><a href=\"activity://{\"body\":{\"activity\":\"com.duowan.groundhog.mctools.activity.mycontribute.MedalInfoActivity\",\"after_open\":\"\"},\"extra\":{\"medalId\":43}}\">年度勋章</a></font><font color=\"#ccac92\">即可解锁</font>"));
		pack1.prefix = "mc_";
		// hasDelete true reserves the last cell of each page for a delete key, so the 6x3 grid
		// holds 17 emoticons per page.
		pack1.pages = buildPages(pack1,MyApplication.getInstance().getResources().getStringArray(R.array.mcEmoticon),true);
		pack1.pageCount = pack1.pages.size();
		packs.add(pack1);
		
		EmoticonGroup pack2 = new EmoticonGroup();
		pack2.rows = 4;
		pack2.id = 2;
		pack2.columns = 2;
		pack2.itemWidth = 200;
		pack2.itemHeight = 200;
		pack2.name = "VIP表情";
		pack2.iconResId = R.drawable.emoticon_pack_vip;

		pack2.tips.put(0,Html.fromHtml("<font color=\\\"#ccac92\\\">当前表情属于锁定状态，您需要成为</font><font color=\\\"#80c269\\\"><a href=\\\"activity://{\\\"body\\\":{\\\"activity\\\":\\\"com.duowan.groundhog.mctools.activity.vip.VipPayNeedActivity\\\"}}\\\"*/>盒子会员</a></font><font color=\\\"#ccac92\\\">才可以使用</font>"));
		pack2.tips.put(1,Html.fromHtml("<font color=\\\"#ccac92\\\">当前表情属于锁定状态，您需要成为</font><font color=\\\"#80c269\\\"><a href=\\\"activity://{\\\"body\\\":{\\\"activity\\\":\\\"com.duowan.groundhog.mctools.activity.vip.VipPayNeedActivity\\\"}}\\\"*/>盒子会员</a></font><font color=\\\"#ccac92\\\">才可以使用</font>"));
		pack2.tips.put(2,Html.fromHtml("<font color=\\\"#ccac92\\\">当前表情属于锁定状态，您需要成为</font><font color=\\\"#80c269\\\"><a href=\\\"activity://{\\\"body\\\":{\\\"activity\\\":\\\"com.duowan.groundhog.mctools.activity.vip.VipPayNeedActivity\\\"}}\\\"*/>盒子会员</a></font><font color=\\\"#ccac92\\\">才可以使用</font>"));
		pack2.tips.put(3,Html.fromHtml("<font color=\\\"#ccac92\\\">当前表情属于锁定状态，您需要成为</font><font color=\\\"#80c269\\\"><a href=\\\"activity://{\\\"body\\\":{\\\"activity\\\":\\\"com.duowan.groundhog.mctools.activity.vip.VipPayNeedActivity\\\"}}\\\"*/>盒子会员</a></font><font color=\\\"#ccac92\\\">才可以使用</font>"));
		pack2.prefix = "vip_";
		// With no delete key, all 8 cells of the 4x2 grid hold emoticons.
		pack2.pages = buildPages(pack2,MyApplication.getInstance().getResources().getStringArray(R.array.vipEmoticon),false);
		pack2.pageCount = pack2.pages.size();
		packs.add(pack2);
		
		EmoticonGroup pack3 = new EmoticonGroup();
		pack3.rows = 6;
		pack3.id = 3;
		pack3.columns = 3;
		pack3.itemWidth = 60;
		pack3.itemHeight = 60;
		pack3.name = "VIP表情-1";
		pack3.iconResId = R.drawable.emoticon_pack_cao;
		pack3.tips.put(0, Html.fromHtml("<font color=\\\"#ccac92\\\">当前表情属于锁定状态，您需要成为</font><font color=\\\"#80c269\\\"><a href=\\\"activity://{\\\"body\\\":{\\\"activity\\\":\\\"com.duowan.groundhog.mctools.activity.vip.VipPayNeedActivity\\\"}}\\\"*/>盒子会员</a></font><font color=\\\"#ccac92\\\">才可以使用</font>"));
		pack3.tips.put(1, Html.fromHtml("<font color=\\\"#ccac92\\\">当前表情属于锁定状态，您需要成为</font><font color=\\\"#80c269\\\"><a href=\\\"activity://{\\\"body\\\":{\\\"activity\\\":\\\"com.duowan.groundhog.mctools.activity.vip.VipPayNeedActivity\\\"}}\\\"*/>盒子会员</a></font><font color=\\\"#ccac92\\\">才可以使用</font>"));
		pack3.prefix = "vip-1_";
		pack3.pages = buildPages(pack3,MyApplication.getInstance().getResources().getStringArray(R.array.vip_1Emoticon),true);
		pack3.pageCount = pack3.pages.size();
		packs.add(pack3);
		
		return packs;
	}
	
	/**
	 * The size check is not synchronized, but initPacks checks again under its lock before
	 * building.
	 */
	public static List<EmoticonGroup> getPacks() {
		if(packs.size() < 1) {
			initPacks();
		}
		return packs;
	}

	
	/**
	 * A null context or empty text yields an empty SpannableString. The pattern needs a bracket,
	 * at least one non-bracket character, an underscore, at least one more, and a closing bracket;
	 * CASE_INSENSITIVE changes nothing because the pattern has no letters.
	 */
	public SpannableString toSpannable(Context context,String formatText, boolean needVip) {
		SpannableString result;
		if(context != null && !TextUtils.isEmpty(formatText)) {
			result = new SpannableString(formatText);
			Pattern emotionPattern = Pattern.compile("\\[[^\\]]+_[^\\]]+\\]",Pattern.CASE_INSENSITIVE);
			try {
				// Icons keep the drawable's intrinsic size here. Errors in one token are caught
				// inside applyEmoticons, so the other tokens still get spans.
				applyEmoticons(context, result, emotionPattern,0,false,needVip);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else {
			result = new SpannableString("");
		}
		return result;
	}

	/**
	 * Unlike the String overload, it wraps forwardText without first checking the context or text
	 * for null or empty.
	 */
	public SpannableString toSpannable(Context context,CharSequence forwardText, boolean needVip) {
		SpannableString result = new SpannableString(forwardText);
		Pattern emotionPattern = Pattern.compile("\\[[^\\]]+_[^\\]]+\\]",Pattern.CASE_INSENSITIVE);
		try {
			applyEmoticons(context, result, emotionPattern,0,false,needVip);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Same matching as toSpannable, but every icon is drawn as an iconSize square.
	 */
	public SpannableString toSpannableFixedSize(Context context,CharSequence formatText, boolean needVip) {
		SpannableString result;
		if(context != null && !TextUtils.isEmpty(formatText)) {
			result = new SpannableString(formatText);
			Pattern emotionPattern = Pattern.compile("\\[[^\\]]+_[^\\]]+\\]",Pattern.CASE_INSENSITIVE);
			try {
				applyEmoticons(context, result, emotionPattern,0,true,needVip);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else {
			result = new SpannableString("");
		}
		return result;
	}

	public SpannableString toSpannableFixedSize(Context context,String formatText, boolean needVip) {
		SpannableString result;
		if(context != null && !TextUtils.isEmpty(formatText)) {
			result = new SpannableString(formatText);
			Pattern emotionPattern = Pattern.compile("\\[[^\\]]+_[^\\]]+\\]",Pattern.CASE_INSENSITIVE);
			try {
				applyEmoticons(context, result, emotionPattern,0,true,needVip);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else {
			result = new SpannableString("");
		}
		return result;
	}
	
	// Replaces every "[groupName_code]" token with an image span of the matching emoticon
	private void applyEmoticons(Context context, SpannableString stringToParse,
			Pattern emotionPattern,int k,boolean fixedSize,boolean needVip) {
		// Spans are set on the same SpannableString the matcher scans; spans do not change
		// characters, so match offsets stay valid.
		Matcher matcher = emotionPattern.matcher(stringToParse);
		while(matcher.find()) {
			String emoticon = matcher.group();
			try {
				EmoticonItem emot = null;
				// Strips the brackets and splits on underscores; a token like [a_b_c] gives three
				// parts, leaves emot null and stays text.
				String[] codeGroup = emoticon.substring(1, emoticon.length() - 1).split("_");
				if(codeGroup != null && codeGroup.length == 2) {
					EmoticonGroup group = null;
					// No break here, so if two packs shared a name the last one would be used.
					for(EmoticonGroup g : packs) {
						if(g.name.equals(codeGroup[0])) {
							group = g;
						}
					}
					if(group == null) {
						continue;
					}
					// When needVip is false, tokens of both packs whose names start with VIP表情 are
					// left as text.
					if(group.name.startsWith("VIP表情") && (!needVip)) {
						continue;
					}
					if(group.pages == null || group.pages.size() < 1) {
						continue;
					}
					
					// Linear search over every page; blank padding items have a null code and are
					// passed over.
					for(List<EmoticonItem> ei : group.pages) {
						for(EmoticonItem i : ei) {
							if(i.code != null && i.code.equals(codeGroup[1])) {
								emot = i;
								break;
							}
						}
						if(emot != null) {
							break;
						}
					}
					
					if(emot == null) {
						continue;
					}
				}
				
				if (emot != null) {

					// Resolves the drawable again by name in the given context's package instead
					// of using the stored resId; id 0 means not found, and the token stays text.
					int id = context.getResources().getIdentifier(emot.resName,
							"drawable", context.getPackageName());
					if (id != 0) {
						// The cast expects a bitmap resource; any other drawable type throws, and
						// the catch below skips that token.
						BitmapDrawable bd = (BitmapDrawable) context.getResources().getDrawable(id);
						if(iconSize == 0) {
							iconSize = DensityUtil.dpToPx(context, 30);
						}
						if (fixedSize) {
							bd.setBounds(0, 0, iconSize, iconSize);
						} else {
							bd.setBounds(0, 0, bd.getIntrinsicWidth(),
									bd.getIntrinsicHeight());
						}
						
						ImageSpan imageSpan = new ImageSpan(
								bd);
						int start = matcher.start();
						// Equals matcher.end(), so the span covers the whole token including
						// brackets. EXCLUSIVE_EXCLUSIVE keeps text typed at either edge outside
						// the span.
						int end = start + emoticon.length();
						
						stringToParse.setSpan(imageSpan, start,
								end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Counts tokens that resolve to an item in a pack whose name starts with VIP表情. For example,
	 * text with two such tokens and one MC token returns 2. It draws nothing and needs no context.
	 */
	public int countVipEmoticons(CharSequence forwardText) {
		SpannableString result = new SpannableString(forwardText);
		int vipCount = 0;
		Pattern emotionPattern = Pattern.compile("\\[[^\\]]+_[^\\]]+\\]",Pattern.CASE_INSENSITIVE);
		Matcher matcher = emotionPattern.matcher(result);
		while(matcher.find()) {
			String emoticon = matcher.group();
			try {
				EmoticonItem emot = null;
				String[] codeGroup = emoticon.substring(1, emoticon.length() - 1).split("_");
				if(codeGroup != null && codeGroup.length == 2) {
					EmoticonGroup group = null;
					for(EmoticonGroup g : packs) {
						if(g.name.equals(codeGroup[0])) {
							group = g;
						}
					}
					for(List<EmoticonItem> ei : group.pages) {
						for(EmoticonItem i : ei) {
							if(i.code != null && i.code.equals(codeGroup[1])) {
								emot = i;
								break;
							}
						}
						if(emot != null) {
							break;
						}
					}
					if(emot != null && group.name.startsWith("VIP表情")) {
						vipCount ++;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return vipCount;
	}

	
	/**
	 * Each entry in entries must read "resName,code"; entries with any other shape, or whose drawable
	 * cannot be found, are dropped. A null array yields null rather than an empty list.
	 */
	private static List<List<EmoticonItem>> buildPages(EmoticonGroup group, String[] entries,boolean hasDelete) {
		if(entries == null) {
			return null;
		}
		List<List<EmoticonItem>> pages = new ArrayList<List<EmoticonItem>>();
		try {
			List<EmoticonItem> emots = new ArrayList<EmoticonItem>();
			for(String s : entries) {
				// An entry with a second comma splits into three parts and is dropped.
				String[] p = s.split(",");
				if(p == null || p.length != 2) {
					continue;
				}
				// Items are resolved against the application's resources once, here, and resId
				// keeps the result.
				int id = MyApplication.getInstance().getResources().getIdentifier(p[0],
						"drawable", MyApplication.getInstance().getPackageName());
				if(id != 0) {
					EmoticonItem i = new EmoticonItem();
					i.resId = id;
					i.resName = p[0];
					i.code = p[1];
					emots.add(i);
				}
			}
			int pageCount;
			if(group.rows > 0 && group.columns > 0) {
				// Example: 40 MC entries with a 6x3 grid and a delete key give ceil(40 / 17) = 3
				// pages. 20 VIP entries with a 4x2 grid give ceil(20 / 8) = 3 pages.
				pageCount = (int) Math.ceil((float)emots.size() / (float)(group.rows * group.columns  - (hasDelete ? 1 : 0)));
			}else{
				pageCount = (int) Math.ceil((float)emots.size() / (float)(defaultPageSize));
			}
			// An empty item list gives pageCount 0, so the pack ends up with no pages and
			// applyEmoticons skips it.
			for(int i=0;i<pageCount;i++) {
				pages.add(slicePage(emots, group, i, hasDelete));
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return pages;
	}
	
	/**
	 * Returns the p-th window of emots, padded with blank items up to pageSize and then, when
	 * hasDelete is set, followed by the delete item. Every page therefore holds rows*columns
	 * cells, or 17 with the default size.
	 */
	private static List<EmoticonItem> slicePage(List<EmoticonItem> emots, EmoticonGroup group, int p,boolean hasDelete) {
		int pageSize = defaultPageSize;
		if(group.rows > 0 && group.columns > 0) {
			pageSize = group.rows * group.columns  - (hasDelete ? 1 : 0);
		}
		// Page p starts at p*pageSize; buildPages only passes p below pageCount, so start never
		// passes the list size.
		int start = p * pageSize;
		int end = start + pageSize;
		if(end > emots.size()) {
			end = emots.size();
		}
		List<EmoticonItem> result = new ArrayList<EmoticonItem>();
		result.addAll(emots.subList(start, end));
		if(result.size() < pageSize) {
			// Example: the third MC page of 40 items holds items 34 to 39, 11 blanks and the
			// delete item, 18 cells in all.
			for(int i=result.size();i<pageSize;i++) {
				result.add(new EmoticonItem());
			}
		}
		if(hasDelete) {
			EmoticonItem i = new EmoticonItem();
			i.resName = "";
			i.code = "";
			// An empty name and code with the delete drawable id mark this cell; padding items
			// leave all three unset.
			i.resId = R.drawable.emoticon_delete;
			result.add(i);
		}
		return result;
	}


}
