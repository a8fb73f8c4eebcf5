/*
 * Hosts a pager of star-user lists, one UserStarFragment per tab id. loadTabs takes tabs from the
 * in-memory MyApplication list if it is non-empty, otherwise from JSON cached in AppPrefs, and
 * otherwise falls back to one default tab with id 0. It must run before initTabs, because initTabs
 * and the adapter read tabNames. The tab strip and pager are linked through setupWithPager in one
 * direction and onPageSelected in the other. The static currentTabIndex records the selected page
 * for the next-tab button.
 */
package com.dallevex.sylavio.activity.mine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;
import com.sylavio.util.DensityUtil;
import com.sylavio.app.widget.CustomViewPager;
import com.sylavio.app.widget.MyHorizontalScrollView;
import com.sylavio.core.channel.AppPrefs;
import com.sylavio.model.entity.StarUserTabEntity;
import com.sylavio.model.entity.StarUserTabRespone;
import com.sylavio.util.StringUtil;

import java.lang.reflect.Type;
import java.util.List;

public class StarUserActivity extends BaseActionBarActivity implements ViewPager.OnPageChangeListener{

	/**
	 * Null until loadTabs runs; after it this holds at least one name, at the same indexes as
	 * tabIds.
	 */
	private String[] tabNames = null;
	private int[] tabIds = new int[0];

	private MyHorizontalScrollView tabScrollView;
	private CustomViewPager tabViewPager;

	private TabPagerAdapter pagerAdapter;
	/**
	 * Static, so it is shared by every instance and survives recreation; it is reset to 0 when the
	 * adapter is first set up.
	 */
	public static int currentTabIndex = 0;
	private ImageButton navTabButton;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_star_user);
		setActionBarTitle("盒子明星用户");
		context = this;
		loadTabs();
		initTabs();
	}

	private void initTabs() {
		tabScrollView = (MyHorizontalScrollView) findViewById(R.id.top_bar);
		// With more than five tabs, the strip is narrowed by 30 dp to make room for the next-tab
		// button, e.g. a 1080 px screen where 30 dp is 90 px gives a 990 px strip.
		if(tabNames!=null&&tabNames.length>5){

			DisplayMetrics metrics = new DisplayMetrics();
			Display display = this.getWindowManager().getDefaultDisplay();
			display.getMetrics(metrics);
			int mScreenWidth = metrics.widthPixels;

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mScreenWidth-DensityUtil.dpToPx(context, 30.0F), FrameLayout.LayoutParams.MATCH_PARENT);
			tabScrollView.setLayoutParams(params);

			navTabButton = (ImageButton)findViewById(R.id.navTabbtn);
			navTabButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(currentTabIndex < tabNames.length){
						// Advances one page from the index recorded by onPageSelected.
						tabViewPager.setCurrentItem(currentTabIndex+1);
					}
				}
			});
			navTabButton.setVisibility(View.VISIBLE);
		}
		tabViewPager = (CustomViewPager) findViewById(R.id.detail_viewpager);
		// tabNames is non-null here because loadTabs either filled it or set the default.
		tabScrollView.setupWithPager(this, tabNames.length, tabNames, tabViewPager);

		// Guards against building a second adapter if initTabs runs again.
		if (pagerAdapter == null) {
			pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
			tabViewPager.setAdapter(pagerAdapter);
			tabViewPager.setOnPageChangeListener(this);
			tabViewPager.setCurrentItem(0);
			currentTabIndex = 0;
			// Keeps up to five pages on each side of the current one alive, so moving among nearby
			// tabs does not rebuild their fragments.
			tabViewPager.setOffscreenPageLimit(5);
			tabViewPager.setCanScroll(true);
		}
	}

	private void loadTabs(){
		// The in-memory list wins; the saved JSON is parsed only when it is null or empty.
		List<StarUserTabEntity> tabs = MyApplication.starUserTabs;
		if(tabs!=null&&tabs.size()>0){
			applyTabs(tabs);
		}else{
			String savedTabInfo = AppPrefs.getStarTabInfo(getApplication());
			if(!StringUtil.isEmpty(savedTabInfo)){
				Gson gson = new Gson();
				Type responseType = new TypeToken<StarUserTabRespone>() {
				}.getType();
				StarUserTabRespone starTabResponse = gson.fromJson(savedTabInfo, responseType);
				if(starTabResponse!=null&&starTabResponse.types!=null&&starTabResponse.types.size()>0){
					tabs = starTabResponse.types;
					applyTabs(tabs);
				}
			}
			// Reached only when neither source gave tabs, so the pager always has at least one
			// page.
			if(tabNames==null){
				tabNames = new String[]{"全部"};
				tabIds = new int[]{0};
			}
		}

	}
	
	/**
	 * Fills parallel arrays in list order, so a tab's name and id share an index.
	 */
	private void applyTabs(List<StarUserTabEntity> tabs){
		tabNames = new String[tabs.size()];
		tabIds = new int[tabs.size()];
		int index = 0;
		for(StarUserTabEntity tab : tabs){
			tabNames[index] = tab.name;
			tabIds[index] = tab.id;
			index++;
		}
	}

	private Fragment createFragment(int tabIndex) {
		// Each page position maps by index to its tab id.
		return new UserStarFragment(tabIds[tabIndex]);
	}

	class TabPagerAdapter extends FragmentPagerAdapter {

		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return createFragment(position);
		}

		@Override
		public int getCount() {
			return tabNames.length;
		}

		public String getTabTitle(int position) {
			return tabNames[position];
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getTabTitle(position);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Keeps the static index and the strip's highlight in step with swipes and with
		// setCurrentItem calls.
		currentTabIndex = position;
		tabScrollView.setCurrentItem(currentTabIndex);
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only passes the result on to the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
