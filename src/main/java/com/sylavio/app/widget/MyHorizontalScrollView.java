/*
 * A horizontally scrolling tab bar: a RadioGroup of equal-width RadioButtons inside a
 * RelativeLayout, with an optional underline and a sliding indicator at the bottom. init reads
 * styling from XML attributes, or uses fixed defaults, and builds the container, underline,
 * indicator and separator drawable. One of the setup methods must then supply titles or tab
 * entities and lay out the tabs. Checking a tab records the previous and current index, animates
 * the indicator, and either passes the index to a callback or switches the ViewPager. A posted
 * runnable scrolls the bar so the selected tab stays in view when there are five or more tabs.
 */
package com.sylavio.app.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.sylavio.model.entity.headline.HeadLineNewsTabs;
import com.sylavio.util.DensityUtil;
import com.sylavio.util.Executable;

import java.util.List;

public class MyHorizontalScrollView extends HorizontalScrollView {

    private int separatorResId;
    private int tabTextSize;
    private int tabWidth;
    private int tabCount;
    private int screenWidth;
    /**
     * Scroll x used by scrollRunnable: the selected tab's left edge minus one tab width, so the
     * tab before it stays visible.
     */
    private int scrollTarget;
    private int tabBackgroundColor;
    private RadioGroup radioGroup;
    private RelativeLayout tabContainer;
    private LayoutInflater inflater;
    private View underline;
    private View indicator;
    /**
     * Current x translation of the indicator in pixels, used as the start point of the next
     * animation.
     */
    private int indicatorOffset = 0;
    private int indicatorMargin;
    private int indicatorHeight;
    private int indicatorDrawableRes;
    private int indicatorColor;
    private int underlineColor;
    private int underlineWidth;
    private int underlineHeight;
    private int separatorWidth;
    private int tabBarHeight;
    private String[] titles;
    private int separatorHeight;
    /**
     * Width in dp subtracted from the screen width before the rest is divided among the tabs.
     */
    private int reservedWidth = 0;
    private ColorStateList tabTextColor;
    private ViewPager viewPager;
    private int previousIndex;
    private int currentIndex = 0;
    private Context context;
    private int backgroundColor;
    private Drawable separatorDrawable;
    private Executable tabCallback;
    private List<HeadLineNewsTabs> tabs;
    // keeps the selected tab in view when there are many tabs
    private Runnable scrollRunnable = new Runnable() {

        @Override
        public void run() {
            // With fewer than five tabs the bar never scrolls.
            if (tabCount >= 5) {
                // Moving right scrolls once the selected index is 2 or more. For example, with
                // tabWidth 100, selecting tab 3 gives scrollTarget 200.
                if (previousIndex < currentIndex) {
                    if (currentIndex >= 2)
                        smoothScrollTo(scrollTarget, 0);
                } else {
                    // Moving left, or staying on the same tab, scrolls when the index is at least
                    // 1 and at most tabCount - 2.
                    if (tabCount - currentIndex >= 2 && (currentIndex - 1 >= 0)) {
                        smoothScrollTo(scrollTarget, 0);
                    }
                }
            }
        }
    };

    public MyHorizontalScrollView(Context context) {
        super(context);
        init(context, null);
    }

    public MyHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MyHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * With no callback, checking a tab switches the pager directly.
     */
    public void setupWithPager(Activity context, int tabCount, String[] texts, ViewPager viewPager) {
        setupWithCallback(context, tabCount, texts, viewPager, null);
    }

    /**
     * Stores the shared state, then lays out the tabs. A non-empty tabList takes priority over
     * texts when tabs are added. Only tabCount sets the tab width, whatever the number of titles.
     */
    public void setupWithTabs(Activity context, int tabCount, String[] texts, List<HeadLineNewsTabs> tabList, ViewPager viewPager,
                              Executable callback) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        titles = texts;
        this.tabCount = tabCount;
        this.viewPager = viewPager;
        tabCallback = callback;
        this.tabs = tabList;
        layoutTabs();
    }

    /**
     * Same as setupWithTabs, but with reservedWidth kept free of tabs. The value is in dp and is
     * converted in layoutTabs.
     */
    public void setupWithTabsOffset(Activity context, int tabCount, String[] texts, List<HeadLineNewsTabs> tabList,
                                    ViewPager viewPager, Executable callback, int reservedWidth) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        titles = texts;
        this.tabCount = tabCount;
        this.viewPager = viewPager;
        tabCallback = callback;
        this.tabs = tabList;
        this.reservedWidth = reservedWidth;
        layoutTabs();
    }

    public void setupWithCallback(Activity context, int tabCount, String[] texts, ViewPager viewPager, Executable callback) {
        setupWithTabs(context, tabCount, texts, null, viewPager, callback);
    }

    /**
     * Rounds to the nearest pixel. For example, 25dp at density 3 gives (int)(75 + 0.5) = 75, and
     * 0.5dp at density 2 gives (int)(1 + 0.5) = 1.
     */
    public int dpToPx(float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (scale * dipValue + 0.5f);
    }

    /**
     * Runs from every constructor. The screen width is read once here, and context is later
     * replaced by the activity passed to a setup method.
     */
    public void init(Context context, AttributeSet attrs) {
        this.context = context;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        screenWidth = display.getWidth();
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MyHorizontalScrollView);
            // -1 means no drawable, which selects the coloured TextView indicator below.
            indicatorDrawableRes = typedArray.getResourceId(R.styleable.MyHorizontalScrollView_mhsv1_indicatorDrawable, -1);
            separatorResId = typedArray.getResourceId(R.styleable.MyHorizontalScrollView_mhsv3_separator, -1);
            backgroundColor = typedArray.getColor(R.styleable.MyHorizontalScrollView_mhsv0_background, Color
                    .parseColor("#00000000"));
            indicatorColor = typedArray.getColor(R.styleable.MyHorizontalScrollView_mhsv2_indicatorColor, getResources().getColor(R.color.green));
            underlineColor = typedArray.getColor(R.styleable.MyHorizontalScrollView_mhsv6_underlineColor, Color.WHITE);
            tabTextColor = typedArray.getColorStateList(R.styleable.MyHorizontalScrollView_mhsv_b_tabTextColor);
            // Dimensions come back as float pixels and are truncated to int.
            underlineWidth = (int) typedArray.getDimension(R.styleable.MyHorizontalScrollView_mhsv7_underlineWidth, screenWidth);
            underlineHeight = (int) typedArray.getDimension(R.styleable.MyHorizontalScrollView_mhsv8_underlineHeight, dpToPx(0.5f));
            separatorHeight = (int) typedArray.getDimension(R.styleable.MyHorizontalScrollView_mhsv5_separatorHeight, dpToPx(25));
            separatorWidth = (int) typedArray.getDimension(R.styleable.MyHorizontalScrollView_mhsv4_separatorWidth, dpToPx(0.5f));
            tabBarHeight = (int) typedArray.getDimension(R.styleable.MyHorizontalScrollView_mhsv9_tabBarHeight, dpToPx(38));
            // Only this branch sets tabBackgroundColor. Without attributes the field stays 0.
            tabBackgroundColor = typedArray.getColor(R.styleable.MyHorizontalScrollView_mhsv_a_tabBackgroundColor,
                    getResources().getColor(R.color.commend_text));
            if (tabTextColor == null) {
                tabTextColor = getResources().getColorStateList(R.color.checkbox_horizotal_color);
            }
            typedArray.recycle();
        } else {
            indicatorDrawableRes = -1;
            separatorResId = -1;
            backgroundColor = getResources().getColor(R.color.white);
            indicatorColor = Color.parseColor("#80C26A");
            underlineColor = Color.parseColor("#eee0c9");
            tabTextColor = getResources().getColorStateList(R.color.checkbox_horizotal_color);
            underlineWidth = screenWidth;
            underlineHeight = dpToPx(0.5f);
            separatorHeight = dpToPx(25);
            separatorWidth = dpToPx(0.5f);
            tabBarHeight = dpToPx(38);
        }
        // The RadioGroup first gets wrap width and the bar height. The backgroundColor check at
        // the end of init may replace these params.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, tabBarHeight);
        tabContainer = new RelativeLayout(this.context);
        radioGroup = new RadioGroup(this.context);
        radioGroup.setBackgroundColor(tabBackgroundColor);
        radioGroup.setOrientation(RadioGroup.HORIZONTAL);
        radioGroup.setLayoutParams(params);
        tabContainer.addView(radioGroup);
        addView(tabContainer);
        // Color.WHITE is -1 as an int, so a white underline colour, which is the attribute
        // default, creates no underline.
        if (underlineColor != -1) {
            underline = new View(this.context);
            underline.setBackgroundColor(underlineColor);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(underlineWidth, underlineHeight);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.CENTER_HORIZONTAL);
            underline.setLayoutParams(lp);
            tabContainer.addView(underline);
        }
        // indicator is null on the first init, so it is built once here. It stays INVISIBLE until
        // layoutTabs shows it.
        if (indicator == null) {
            RelativeLayout.LayoutParams lp_one = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp_one.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.CENTER_HORIZONTAL);
            lp_one.setMargins(0, 0, 0, DensityUtil.dpToPx(MyApplication.getContext(), 3));
            if (indicatorDrawableRes != -1) {
                indicator = new ImageView(this.context);
                indicator.setBackgroundResource(indicatorDrawableRes);
                ((ImageView) indicator).setScaleType(ImageView.ScaleType.CENTER);
                indicator.setLayoutParams(lp_one);
            } else {
                // Only the coloured indicator gets a fixed 3dp height. The image indicator keeps
                // its wrap size.
                indicatorHeight = dpToPx(3);
                indicator = new TextView(this.context);
                indicator.setBackgroundColor(indicatorColor);
                indicator.setLayoutParams(lp_one);
            }
            indicator.setVisibility(View.INVISIBLE);
            tabContainer.addView(indicator);
        }
        // If the resource fails to load, the error is printed and separatorDrawable stays null, so
        // the tabs get no separators.
        try {
            if (separatorResId != -1) {
                // Bounds are needed because setCompoundDrawables in addTab draws the drawable with
                // its own bounds.
                separatorDrawable = getResources().getDrawable(separatorResId);
                if (separatorDrawable != null) {
                    separatorDrawable.setBounds(0, 0, separatorWidth, separatorHeight);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // As with the underline, -1 (white) skips this step. Any other colour makes the group fill
        // the container and take that colour.
        if (backgroundColor != -1) {
            radioGroup.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            radioGroup.setBackgroundColor(backgroundColor);
        }
    }

    /**
     * tabCount must be above zero. For example, a 1080px screen, 40dp reserved at density 3
     * (120px) and 4 tabs give (1080 - 120) / 4 = 240px per tab.
     */
    private void layoutTabs() {
        indicator.setVisibility(View.VISIBLE);
        tabWidth = (screenWidth - dpToPx(reservedWidth)) / tabCount;
        sizeIndicator();
        addAllTabs();
        // Radio button ids equal their indexes, set in addTab, so the checked id doubles as the
        // child position.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int position) {
                // Ignores ids that have no child at that position, such as -1 when the check is
                // cleared.
                if (radioGroup.getChildAt(position) != null) {
                    previousIndex = currentIndex;
                    currentIndex = position;
                    moveIndicator(position);
                    // With a callback, the index is passed to it as a string and the ViewPager is
                    // not touched. Otherwise the pager follows the tab.
                    if (tabCallback != null) {
                        tabCallback.execute(currentIndex + "");
                    } else {
                        viewPager.setCurrentItem(currentIndex);
                    }
                }
            }
        });
    }

    /**
     * The image indicator gets a left margin that centres a 49dp slot in the first tab. For
     * example, tabWidth 240 and 49dp at density 3 (147px) give (240 - 147) / 2 = 46. The coloured
     * indicator spans the whole tab width instead.
     */
    private void sizeIndicator() {
        if (indicator instanceof ImageView) {
            indicatorMargin = (tabWidth - DensityUtil.dpToPx(MyApplication.getContext(), 49)) / 2;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) indicator.getLayoutParams();
            params.leftMargin = indicatorMargin;
            indicator.setLayoutParams(params);
        } else {
            indicatorMargin = 0;
            ViewGroup.LayoutParams params = indicator.getLayoutParams();
            params.width = tabWidth;
            if (indicatorHeight > -1) {
                params.height = indicatorHeight;
            }
            indicator.setLayoutParams(params);
        }
    }

    /**
     * The count passed with each tab is the size of the list actually used, so the separator is
     * left off the last tab that is added.
     */
    private void addAllTabs() {
        if (tabs != null && tabs.size() > 0) {
            for (int i = 0; i < tabs.size(); i++) {
                addTab(i, tabs.get(i).getTitle(), tabs.size());
            }
        } else if (titles != null) {
            for (int i = 0; i < titles.length; i++) {
                addTab(i, titles[i], titles.length);
            }
        }
    }

    /**
     * index becomes the view id. size is the total tab count, used to leave the separator off the
     * last tab.
     */
    public void addTab(int index, String title, int size) {
        RadioButton radioButton = new RadioButton(this.context);
        radioButton.getPaint().setFakeBoldText(true);
        radioButton.setTextColor(this.tabTextColor);
        radioButton.setGravity(Gravity.CENTER);
        if (tabTextSize > 0) {
            radioButton.setTextSize(tabTextSize);
        } else {
            // Titles longer than four characters use the small dimension and the others the normal
            // one, both in pixels.
            if (title.length() > 4) {
                radioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelOffset(R.dimen.small));
            } else {
                radioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelOffset(R.dimen.nomal));
            }
        }
        radioButton.setBackgroundColor(backgroundColor);
        // A transparent button drawable hides the radio circle, so only the text shows.
        radioButton.setButtonDrawable(android.R.color.transparent);
        radioButton.setCompoundDrawables(null, null, null, null);
        // This runs before layoutTabs installs the group listener, so tab 0 starts selected
        // without moving the indicator or calling back.
        radioButton.setChecked(index == 0);
        radioButton.setText(title);
        radioButton.setId(index);
        radioButton.setLayoutParams(new FrameLayout.LayoutParams(tabWidth, FrameLayout.LayoutParams.MATCH_PARENT));
        // Every tab but the last gets the separator on its right, with 5dp top and bottom padding.
        if (separatorDrawable != null && index < size - 1) {
            radioButton.setPadding(0, dpToPx(5), 0, dpToPx(5));
            radioButton.setCompoundDrawables(null, null, separatorDrawable, null);
        } else {
            radioButton.setPadding(0, 0, 0, 0);
        }
        radioGroup.addView(radioButton);
    }

    /**
     * Puts a small red dot to the right of the tab text, replacing any separator there, and widens
     * the side padding to 40dp.
     */
    public void setRedPointItem(int item) {
        if (radioGroup != null && radioGroup.getChildAt(item) != null) {
            RadioButton radioButton = (RadioButton) radioGroup.getChildAt(item);
            Drawable img_on = getResources().getDrawable(R.drawable.message_red);
            img_on.setBounds(0, -dpToPx(3), dpToPx(8), dpToPx(5));
            radioButton.setPadding(dpToPx(40), 0, dpToPx(40), 0);
            radioButton.setCompoundDrawables(null, null, img_on, null);
        }
    }

    /**
     * Removes all compound drawables, so the tab's separator goes too. Padding set by
     * setRedPointItem stays.
     */
    public void clearRedPointItem(int item) {
        if (radioGroup != null && radioGroup.getChildAt(item) != null) {
            RadioButton radioButton = (RadioButton) radioGroup.getChildAt(item);
            radioButton.setCompoundDrawables(null, null, null, null);
        }
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    /**
     * performClick checks the button, which fires the group listener and updates the indices,
     * indicator and pager. currentIndex is then set directly, even for an index that has no tab.
     */
    public void setCurrentItem(int item) {
        if (currentIndex != item) {
            if (radioGroup.getChildAt(item) != null) {
                ((RadioButton) radioGroup.getChildAt(item)).performClick();
            }
            currentIndex = item;
        }
    }

    /**
     * Animates from the last offset to the new tab's left edge over 100ms. fillAfter keeps the
     * indicator drawn at the end point while its layout position stays put, which is why the
     * offset is tracked here. For example, with tabWidth 240, moving from tab 1 to tab 3 animates
     * from 240 to 720 and sets scrollTarget to 480.
     */
    private void moveIndicator(int position) {
        TranslateAnimation animation = new TranslateAnimation(indicatorOffset, tabWidth * position, 0, 0);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(100);
        animation.setFillAfter(true);
        indicator.startAnimation(animation);
        indicatorOffset = tabWidth * position;
        scrollTarget = indicatorOffset - tabWidth;
        // Posted, so the scroll runs after the current touch handling finishes.
        this.post(scrollRunnable);
    }

}
