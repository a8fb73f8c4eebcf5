/*
 * Emoticon picker that puts every page of every emoticon group into one ViewPager, with a row of
 * group tabs and a row of page dots for the current group. Pages are laid out flat in group order,
 * so a pager position maps to a group and a page inside it by summing the page counts of earlier
 * groups. createPages, getCurrentEmoticon, the tab start positions and onItemClick's adapter
 * lookup all rely on that one ordering. setEmoticons must run first, because it builds the pages
 * and the starting tab and dot state. On each page change the listener works out the current group
 * and updates the tabs or dots. For the group named "MC表情" it also decides from login state,
 * medals and user level whether to cover the grid with a lock tip. Grid taps reach
 * OnEmoticonListener only while the lock icon is not visible.
 */
package com.dallevex.sylavio.activity.emoticon;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.sylavio.app.util.CommonUtils;
import com.sylavio.app.widget.OptimizedClickView;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

public class EmoticonLayout extends RelativeLayout implements AdapterView.OnItemClickListener {
	private ViewPager pager;
	private List<EmoticonGroup> emoticons;
	private ArrayList<View> pageViews;
	private List<EmoticonGridAdapter> gridAdapters;
	private LinearLayout dotContainer;

	/**
	 * Pager position of the page on screen, counted across all groups.
	 */
	private int currentPageIndex;
	/**
	 * Group that owns that page. Its showingPageIndex holds the page's offset inside the group.
	 */
	private EmoticonGroup currentEmoticon;
	private OnEmoticonListener listener;
	/**
	 * Group the dots were last built for, set by refreshDots. onPageSelected compares its id with
	 * the current group's to choose between rebuilding the dots and just moving the highlight.
	 */
	private EmoticonGroup previousEmoticon;
	
	private LinearLayout switcherView;
	
	private TextView lockTip;
	private ImageView lockIcon;
	
	/**
	 * Overlay shown over a locked page. While it is visible, dispatchTouchEvent also passes it
	 * touches that land inside it.
	 */
	private OptimizedClickView lockCover;

	public EmoticonLayout(Context context) {
		super(context);
		initViews();
	}

	public EmoticonLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public EmoticonLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews();
	}

	/**
	 * Order matters here. Pages are built first. Then group 0, page 0 is made current before
	 * updateSwitcher and refreshDots read currentEmoticon, and refreshDots records
	 * previousEmoticon for the page listener. Any exception is swallowed: with a null or empty
	 * list, get(0) throws and the pager gets no adapter.
	 */
	public void setEmoticons(List<EmoticonGroup> emoticons, OnEmoticonListener listener) {
	    try {
            this.emoticons = emoticons;
            this.listener = listener;
            createPages();

            //show first
            this.currentEmoticon = this.emoticons.get(0);
            this.currentEmoticon.showingPageIndex = 0;
            updateSwitcher();
            refreshDots();

            pager.setAdapter(new ViewListAdapter(pageViews));
        }catch (Exception e){

        }
	}

	/**
	 * All three constructors call this. It inflates the layout into this view, looks up the child
	 * views and installs the page listener. Any failure is swallowed, which leaves the fields
	 * null.
	 */
	private void initViews() {
	    try {
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            View view = layoutInflater.inflate(R.layout.emoticon_layout, null);
            if (view != null) {
                addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

                dotContainer = (LinearLayout) findViewById(R.id.ad_dot);
                switcherView = (LinearLayout) findViewById(R.id.emoticon_switcher_view);
                lockTip = (TextView) findViewById(R.id.emoticon_lock_tip);
                lockIcon = (ImageView) findViewById(R.id.emoticon_lock_icon);
                lockCover = (OptimizedClickView) findViewById(R.id.emoticon_lock_cover);

                pager = (ViewPager) findViewById(R.id.pager);
                pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        try {
                            currentPageIndex = position;
                            currentEmoticon = getCurrentEmoticon();
                            Log.i("sss", "currentPageIndex:" + currentPageIndex + ", currentEmoticon:" + currentEmoticon.name
                                    + ", currentEmoticon.showingPageIndex:" + currentEmoticon.showingPageIndex);
                            // previousEmoticon changes only in refreshDots. Crossing into another
                            // group therefore rebuilds the dots for it, while a move within the
                            // same group only moves the highlight.
                            if (currentEmoticon.id != previousEmoticon.id) {
                                updateSwitcher();
                                refreshDots();
                            } else {
                                highlightDot(position);
                            }

                            MyApplication application = MyApplication.getInstance();

                            if (currentEmoticon.name.equals("MC表情")) {
                                lockCover.setOnClickListener(null);
                                // Tip for this page's offset within the group. A null tip means
                                // the page has no lock.
                                Spanned tips = currentEmoticon.tips.get(currentEmoticon.showingPageIndex);


                                if (tips != null) {
                                    //判断用户等级，是否大于指定等级，大于则可以使用
                                    if (application.isLoggedIn()) {
                                        // The medal id checked is "29" when
                                        // NetToolUtil.environment equals its testEnvironment
                                        // value, and "43" otherwise.
                                        String medalId = "43";
                                        if (NetToolUtil.environment != null) {
                                            if (NetToolUtil.environment.equals(NetToolUtil.testEnvironment)) {
                                                medalId = "29";
                                            } else {
                                                medalId = "43";
                                            }
                                        }
                                        // Unlock order: holding the medal, else user level 6 or
                                        // above, else level 5 on pager position 1; anything else
                                        // shows the lock. For example, a level 5 user without the
                                        // medal sees position 1 unlocked and position 2 locked.
                                        if (application.medalIds != null && application.medalIds.contains(medalId)) {
                                            lockTip.setText("");
                                            lockIcon.setVisibility(View.INVISIBLE);
                                            lockCover.setVisibility(View.GONE);
                                            setBackgroundColor(0xfffffbe9);
                                        } else {
                                            if (application.userLevel >= 6) {
                                                lockTip.setText("");
                                                lockIcon.setVisibility(View.INVISIBLE);
                                                lockCover.setVisibility(View.GONE);
                                                setBackgroundColor(0xfffffbe9);
                                            } else {
                                                if (application.userLevel >= 5 && application.userLevel < 6 && position == 1) {
                                                    lockTip.setText("");
                                                    lockIcon.setVisibility(View.INVISIBLE);
                                                    lockCover.setVisibility(View.GONE);
                                                    setBackgroundColor(0xfffffbe9);
                                                } else {
                                                    lockTip.setText(tips);
                                                    setLockLink(lockTip, position);
                                                    lockIcon.setVisibility(View.VISIBLE);
                                                    lockCover.setVisibility(View.VISIBLE);
                                                    setBackgroundColor(0xfffde0c6);
                                                }
                                            }
                                        }
                                    } else {
                                        lockTip.setText(tips);
                                        setLockLink(lockTip, position);
                                        lockIcon.setVisibility(View.VISIBLE);
                                        lockCover.setVisibility(View.VISIBLE);
                                        setBackgroundColor(0xfffde0c6);
                                    }
                                } else {
                                    setBackgroundColor(0xfffffbe9);
                                    lockTip.setText("");
                                    lockIcon.setVisibility(View.INVISIBLE);
                                    lockCover.setVisibility(View.GONE);
                                }
                            } else if(currentEmoticon.name.equals("VIP表情") || currentEmoticon.name.equals("VIP表情-1")){
                            	showVipLock();
                            }
                        }catch (Exception e){

                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
            }
        }catch (Exception e){

        }
	}
	
	/**
	 * Clears the tip, hides the lock icon and cover, and sets the unlocked background color.
	 * onItemClick then lets taps through, because the lock icon is not visible.
	 */
	private void showVipLock(){
		lockTip.setText("");
        lockIcon.setVisibility(View.INVISIBLE);
        lockCover.setVisibility(View.GONE);
        setBackgroundColor(0xfffffbe9);
	}
	
	/**
	 * Fills tv with opening text, an underlined green clickable span and closing text. Tapping the
	 * span passes an activity link to CommonUtils.handleLink. LinkMovementMethod is set so that
	 * the span receives clicks.
	 */
	private void setVipLink(TextView tv){
		try {
			tv.setMovementMethod(LinkMovementMethod.getInstance());
			tv.setText("当前表情属于锁定状态，您需要成为");
			Spanned link2 = Html.fromHtml("盒子会员");
			SpannableString ss2 = new SpannableString(link2);
			ss2.setSpan(new ClickableSpan() {

				@Override
				public void updateDrawState(TextPaint ds) {
					super.updateDrawState(ds);
					ds.setColor(Color.parseColor("#80c269"));
					ds.setUnderlineText(true);
				}

				@Override
				public void onClick(View widget) {
					String uri = "activity://{\"body\":{\"activity\":\"com.duowan.groundhog.mctools.activity.vip.VipPayNeedActivity\"}}";
					CommonUtils.handleLink(getContext(), uri);
				}
			}, 0, ss2.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv.append(ss2);
			tv.append("才可以使用");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Walks the groups, adding each one's pageCount, to find the group that contains
	 * currentPageIndex. For example, with page counts 2 and 3, position 3 falls in the second
	 * group (start 2), so showingPageIndex becomes 1. The result is also stored in
	 * currentEmoticon; past the last page it returns null.
	 */
	private EmoticonGroup getCurrentEmoticon(){
		int start = 0;
		for(EmoticonGroup eg : emoticons){
			if(currentPageIndex >= start && currentPageIndex < start + eg.pageCount){
				currentEmoticon = eg;
				currentEmoticon.showingPageIndex = currentPageIndex - start;
				return currentEmoticon;
			}
			start += eg.pageCount;
		}
		return null;
	}
	
	/**
	 * Only pager positions 1 and 2 get the full message, naming LV5 and LV6 to match the level
	 * checks in onPageSelected. Any other position leaves tv with only the opening text. The medal
	 * span opens a medal screen through CommonUtils.handleLink.
	 */
	private void setLockLink(TextView tv,int position){
		try {
			tv.setMovementMethod(LinkMovementMethod.getInstance());
			tv.setText("登录盒子，升级到");
			Spanned link2 = null;
			if(position == 1){
				link2 = Html.fromHtml("<font color=\"#80c269\">LV5</font>或通过签到取得");
			}else if(position == 2){
				link2 = Html.fromHtml("<font color=\"#80c269\">LV6</font>或通过签到取得");
			}else{
				return;
			}
			tv.append(link2);
			
			Spanned link3 = Html.fromHtml("年度勋章");
			SpannableString ss3 = new SpannableString(link3);
			ss3.setSpan(new ClickableSpan() {

				@Override
				public void updateDrawState(TextPaint ds) {
					super.updateDrawState(ds);
					ds.setColor(Color.parseColor("#80c269"));
					ds.setUnderlineText(true);
				}

				@Override
				public void onClick(View widget) {
                    String uri = "activity://{\"body\":{\"activity\":\"com.duowan.groundhog.mctools.activity.mycontribute.MedalInfoActivity\",\"after_open\":\"\"},\"extra\":{\"medalId\":43}}";
                    CommonUtils.handleLink(getContext(), uri);
				}
			}, 0, ss3.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv.append(ss3);
			tv.append("即可解锁");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resets every dot, then marks the one at currentEmoticon.showingPageIndex, the offset that
	 * getCurrentEmoticon computed. Errors, such as no dot at that index, are printed.
	 */
	private void highlightDot(int currentPageIndex) {
		if(currentEmoticon == null) return;
		try {
            if (dotContainer == null) return;
            int count = dotContainer.getChildCount();
            if (count <= 0) return;
            for (int i = 0; i < count; i++) {
                ImageView dot = (ImageView) dotContainer.getChildAt(i);
                dot.setImageResource(R.drawable.dot_nor);
            }

            ImageView dot = (ImageView) dotContainer.getChildAt(currentEmoticon.showingPageIndex);
            dot.setImageResource(R.drawable.dot_pre);
        }catch (Exception e){
            e.printStackTrace();
        }
	}

	/**
	 * The first call builds one tab per group, or hides the tab row when there is only one group.
	 * Later calls only recolor the existing tabs, matching child i to group i. Each tab stores its
	 * group's first pager position, the running sum of earlier page counts; for example, counts 2,
	 * 3, 1 give 0, 2, 5.
	 */
	private void updateSwitcher() {
		int count = switcherView.getChildCount();
		if (count < 1) {
			if (emoticons != null && emoticons.size() > 1) {
				int startIndex = 0;
				for (final EmoticonGroup eg : emoticons) {
					final ImageView img = new ImageView(getContext());
					if (eg.id == currentEmoticon.id) {
						img.setBackgroundColor(0xfffaedda);
					} else {
						img.setBackgroundColor(0x00000000);
					}
					img.setImageResource(eg.iconResId);
					img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					final int position = startIndex;
					img.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Jumps to the group's first page without animation, sets the group
							// state directly, then recolors the tabs so the chosen one is
							// highlighted.
							pager.setCurrentItem(position, false);
							currentEmoticon = eg;
							currentEmoticon.showingPageIndex = 0;
							currentPageIndex = position;
							updateSwitcher();
						}
					});
					// Each tab is 69 dp wide and fills the row's height, since -1 is MATCH_PARENT.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DensityUtil.dpToPx(getContext(), 69), -1);
					switcherView.addView(img, params);
					startIndex += eg.pageCount;
				}
			} else {
				switcherView.setVisibility(View.GONE);
			}
		} else {
			try {
				for (int i = 0; i < count; i++) {
					EmoticonGroup eg = emoticons.get(i);
					ImageView img = (ImageView) switcherView.getChildAt(i);
					if (eg.id == currentEmoticon.id) {
						img.setBackgroundColor(0xfffaedda);
					} else {
						img.setBackgroundColor(0x00000000);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Dots are drawn only for a group with more than one page, so a single-page group shows none.
	 * previousEmoticon is updated even then, so onPageSelected knows which group the dots belong
	 * to.
	 */
	private void refreshDots() {
		this.dotContainer.removeAllViews();
		if (currentEmoticon == null) return;

		if (currentEmoticon.pageCount > 1) {
			for (int i = 0; i < currentEmoticon.pageCount; i++) {
				ImageView iv = new ImageView(getContext());
				if (i == currentEmoticon.showingPageIndex) {
					iv.setImageResource(R.drawable.dot_pre);
				} else {
					iv.setImageResource(R.drawable.dot_nor);
				}
				iv.setPadding(8, 0, 8, 0);
				this.dotContainer.addView(iv);
			}
		}
		previousEmoticon = currentEmoticon;
	}

	/**
	 * Builds one grid page for each page of each group, in group order. Each page's adapter goes
	 * into gridAdapters at the same index the page has in pageViews, so one pager position selects
	 * both.
	 */
	private void createPages() {

		if (this.emoticons == null || this.emoticons.size() < 1) return;

		pageViews = new ArrayList<View>();
		gridAdapters = new ArrayList<EmoticonGridAdapter>();

		for (EmoticonGroup emo : this.emoticons) {
			for (int i = 0; i < emo.pageCount; i++) {
				View view = LayoutInflater.from(getContext()).inflate(R.layout.emoticon_grid_layout, null);
				GridView gridView = (GridView) view.findViewById(R.id.grid);
				EmoticonGridAdapter adapter = new EmoticonGridAdapter(getContext(), emo, i);
				gridView.setAdapter(adapter);
				gridAdapters.add(adapter);
				// Every grid reports its taps to this layout's onItemClick.
				gridView.setOnItemClickListener(this);

				gridView.setNumColumns(emo.columns);
				gridView.setBackgroundColor(0x00000000);
				gridView.setHorizontalSpacing(1);
				gridView.setVerticalSpacing(1);
				gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
				gridView.setCacheColorHint(0);
				gridView.setSelector(new ColorDrawable(0));
				gridView.setGravity(Gravity.CENTER);

				pageViews.add(view);
			}
		}
	}

	/**
	 * The adapter is looked up by currentPageIndex, which relies on gridAdapters following pager
	 * order. The delete item always reaches onDeleteClick(true). Other items reach onEmoticonClick
	 * only if they have a code, a listener is set, and the lock icon is not visible.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		EmoticonGridAdapter adapter = gridAdapters.get(currentPageIndex);
		EmoticonItem item = adapter.getEmoticon(position);

		if (item.resId == R.drawable.emoticon_delete) {
			listener.onDeleteClick(true);
		} else {
			if (item.code != null && this.listener != null) {
				if(lockIcon.getVisibility() == View.VISIBLE){
					
				}else{
					this.listener.onEmoticonClick(this.currentEmoticon, item);
				}
			}
		}
			
	}

	/**
	 * Pager adapter over views built in advance. instantiateItem adds the stored view and returns
	 * it as the key, which is why isViewFromObject compares by identity.
	 */
	public class ViewListAdapter extends PagerAdapter {
		private List<View> views;

		public ViewListAdapter(List<View> views) {
			this.views = views;
		}

		@Override
		public int getCount() {
			return views != null ? views.size() : 0;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(views.get(position));
		}

		/**
		 * 当前要显示的内容
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(views.get(position));
			return views.get(position);
		}
	}


	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// When the lock cover is visible, touches inside it are also given to the cover's
		// handleTouch. The event is still dispatched normally afterwards.
		if(lockCover.getVisibility() == VISIBLE){
			if(CommonUtils.isTouchInside(event, lockCover)){
				lockCover.handleTouch(event);
			}
		}
		return super.dispatchTouchEvent(event);
	}
	
	public interface OnEmoticonListener {
		boolean onDeleteClick(boolean deleteMode);

		void onEmoticonClick(EmoticonGroup emoticonGroup, EmoticonItem emoticonItem);
	}

	/**
	 * Restores the unlocked look only when the current group's name is exactly "VIP表情". Other
	 * groups, including "VIP表情-1", are left as they are.
	 */
	public void refreshVipLock(){
		if(currentEmoticon != null && currentEmoticon.name != null){
			if(currentEmoticon.name.equals("VIP表情")){
				showVipLock();
			}
		}
	}
	
}
