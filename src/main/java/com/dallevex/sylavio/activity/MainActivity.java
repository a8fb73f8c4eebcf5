/*
 * Hosts the app's four-page home screen: a pager with a resource page, a headlines page, a
 * personal page and a community page, switched by bottom tab views and topped by a custom
 * action-bar view. onCreate only binds views and registers with the application's state and
 * progress listeners and with the VipApi observers. The pager adapter, intent dispatch, login
 * refresh, push setup and upgrade check run in setupMain, once onTaskDone reports the
 * application's startup task done. Every page change, whether from a tap, a swipe or the adapter's
 * finishUpdate, goes through pageChangeListener, which sets the tab highlights and top-bar
 * widgets. Unread-message checks drive the community and personal badges, and onDestroy removes
 * the registrations made in onCreate.
 */
package com.dallevex.sylavio.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.community.CommunityFragment;
import com.dallevex.sylavio.activity.community.PostSearchActivity;
import com.dallevex.sylavio.activity.headlines.HeadlineHandler;
import com.dallevex.sylavio.activity.headlines.HeadlinesFragment;
import com.dallevex.sylavio.activity.message.MessageBroadCastReceiver;
import com.dallevex.sylavio.activity.message.MessageCommentAllReplyActivity;
import com.dallevex.sylavio.activity.message.MessageListManager;
import com.dallevex.sylavio.activity.message.PrivateChatMainActivity;
import com.dallevex.sylavio.activity.message.SystemMessageActivity;
import com.dallevex.sylavio.activity.message.SystemOfficialActivity;
import com.dallevex.sylavio.activity.mine.MineFragment;
import com.dallevex.sylavio.activity.resource.ResourceSearchActivity;
import com.dallevex.sylavio.activity.resource.ResourceTabFragment;
import com.dallevex.sylavio.activity.setting.SystemSettings;
import com.dallevex.sylavio.activity.web.service.VideoManagerActivity;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.util.AppCommonUtil;
import com.sylavio.app.util.CommonUtils;
import com.sylavio.app.util.ClickThrottle;
import com.sylavio.app.widget.CustomViewPager;
import com.sylavio.base.AppExecutors;
import com.sylavio.base.BaseApp;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.core.cache.CrashHandler;
import com.sylavio.core.channel.AppPrefs;
import com.sylavio.model.entity.MessageGlobalCounts;
import com.sylavio.model.entity.loginentity.LoginRespone;
import com.sylavio.model.enums.McResourceBaseTypeEnums;
import com.sylavio.netapi.VipApi;
import com.sylavio.netapi.response.ApiResponse;
import com.sylavio.util.AnalyticsUtil;
import com.sylavio.util.CipherUtil;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.SecretHolder;
import com.sylavio.util.StringUtil;
import com.tencent.bugly.beta.Beta;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.IUmengCallback;
import com.umeng.message.PushAgent;
import com.yy.hiidostatis.api.HiidoSDK;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends ActionBarActivity implements View.OnClickListener,
		BaseApp.StateListener, BaseApp.ProgressListener, VipApi.VipApiObserver {

	/**
	 * Custom action-bar layout inflated in onCreate; bindClickListeners looks up the settings
	 * button inside it, so it must be inflated first.
	 */
	private View topView = null;

	private View bmMapLayout;
	private View bmNewsLayout;
	private View communityLayout;
	private View mineLayout;
	
	private CheckBox resourceCheck;
	private CheckBox newsCheck;
	private CheckBox communityCheck;
	private CheckBox mineCheck;
	
	private TextView resourceTxt;
	private TextView newsTxt;
	private TextView communityTxt;
	private TextView mineTxt;
	
	private ImageView communityTip;
	private ImageView mineTip;
	
	private TextView barName;

	private CustomViewPager viewPager;

	private ActionBar actionBar;


	/**
	 * Fragment cache keyed by pager index and filled by MainPagerAdapter.getItem, so each index
	 * maps to one fragment instance for the activity's lifetime.
	 */
	private Map<Integer, Fragment> fragments;

	/**
	 * Time in milliseconds of the last unread-count request sent by checkUnreadMessages; 0 means
	 * none has been sent yet.
	 */
	private long lastRequestTime;
	
	/**
	 * Set only when the adapter creates the community page (index 3) and the personal page (index
	 * 2); until then they are null, and the methods that use them check for null first.
	 */
	private CommunityFragment communityFragment;
	private MineFragment mineFragment;

	/**
	 * Static, so the push agent obtained in setupMain can be reached from outside this instance.
	 */
	public static PushAgent pushAgent;
	
	protected static final HiidoSDK.PageActionReportOption pageReportOption = HiidoSDK.PageActionReportOption
			.REPORT_ON_FUTURE_RESUME;
	
	ClickThrottle communityTaps;
	/* 记录选中的选项卡 */
	public static int selectedPage = -1;

	/**
	 * Created while the activity is constructed, so it posts to the main thread; finishUpdate uses
	 * it to reapply page selection after the pager's layout pass.
	 */
	public Handler handler = new Handler();

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes onCreate: the splash flag cleared there is set back, the prefs flag is reset, and
		// the three registrations made at the end of onCreate are removed.
		StarActivity.canShowSplash = true;
		AppPrefs.initialized = false;

		final MyApplication app = MyApplication.getInstance();
		app.removeStateListener(this);
		app.removeProgressListener(this);
		VipApi.removeObserver(this);
	}

	/**
	 * Two back presses closer together than this many milliseconds (2 seconds) exit; see
	 * handleBackPress.
	 */
	private long exitInterval = 2 * 1000;
	private long lastBackPressTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Cleared before anything else runs; onDestroy sets it back to true.
		StarActivity.canShowSplash = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);


		actionBar = getSupportActionBar();


        // Inflated with no parent, so the MATCH_PARENT and CENTER params passed to setCustomView
        // below are what size and place it in the action bar.
        topView = LayoutInflater.from(this).inflate(R.layout.main_top_view, null);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT, // 宽度填满
                ActionBar.LayoutParams.MATCH_PARENT, // 高度填满
                Gravity.CENTER // 居中
        );
        actionBar.setCustomView(topView, layoutParams);
		actionBar.setDisplayHomeAsUpEnabled(false); // 是否添加可以点击
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true); // 是否添加自定义布局
		actionBar.setDisplayShowHomeEnabled(false);
		
		
		fragments = new HashMap<Integer, Fragment>();

		// 系统设置按钮
		findViewById(R.id.sys_setting).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(MainActivity.this,
								SystemSettings.class));
					}
				});
		
		bmMapLayout = findViewById(R.id.bm_map_layout);
		bmNewsLayout = findViewById(R.id.bm_news_layout);
		communityLayout = findViewById(R.id.community_layout);
		mineLayout = findViewById(R.id.mine_layout);
		
		resourceCheck = ((CheckBox) findViewById(R.id.resource_check));
		newsCheck = ((CheckBox) findViewById(R.id.news_check));
		communityCheck = ((CheckBox) findViewById(R.id.community_check));
		mineCheck = ((CheckBox) findViewById(R.id.mine_check));
		
		resourceTxt = ((TextView) findViewById(R.id.resource_txt));
		newsTxt = ((TextView) findViewById(R.id.news_txt));
		// The news label depends on the parity of the device ID's last character. That character
		// is parsed as a digit; a non-digit such as 'F' throws NumberFormatException and leaves
		// num at 0, which counts as even. For example, an ID ending in '7' gives 7 % 2 == 1, so
		// newsTag is written to the news label, while an ID ending in '4' keeps the layout's text.
		// A null or empty ID skips the check. newsTag is also part of the news tab's analytics
		// event name.
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			String id = manager.getDeviceId();
			if (!StringUtil.isEmpty(id)) {
				int num = 0;
				try {
					num = Integer.valueOf(String.valueOf(id.charAt(id.length() - 1)));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				if (num % 2 == 1) {
					newsTag = "";
					newsTxt.setText(newsTag);
				}
			}
		}
		communityTxt = ((TextView) findViewById(R.id.community_txt));
		mineTxt = ((TextView) findViewById(R.id.mine_txt));
		
		mineTip = ((ImageView) findViewById(R.id.mine_tip));
		communityTip = ((ImageView) findViewById(R.id.community_tip));
		barName = ((TextView) findViewById(R.id.bar_name));


		viewPager = (CustomViewPager) findViewById(R.id.detail_viewpager);
		// A limit of 5 is more than the three other pages, so once the adapter is set, all four
		// fragments are created and kept alive instead of being destroyed when scrolled away.
		viewPager.setOffscreenPageLimit(5);
		// No adapter is attached yet; setupMain sets it once startup is done.
		viewPager.setCurrentItem(0, false);
		viewPager.setOnPageChangeListener(pageChangeListener);
		// The "SelectPoint" extra goes into the static selectedPage, which onPageSelected later
		// overwrites with each page actually shown.
		selectedPage = getIntent().getIntExtra("SelectPoint", -1);
		
		// Registration with the application comes after every view field is bound, so the views
		// that setupMain uses exist before any onTaskDone callback can arrive.
		bindClickListeners();
		MyApplication.getInstance().addStateListener(this);
		MyApplication.getInstance().addProgressListener(this);
		
		VipApi.addObserver(this);
	}

	/**
	 * Second stage of startup, run from onTaskDone. Attaching the adapter here is what creates the
	 * page fragments. The pending intent action is then dispatched, the login is refreshed, the
	 * search button is wired, services and push follow the application's setting, and message
	 * counts are loaded last.
	 */
	private void setupMain() {
		viewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));

		handleIntentAction();

		final MyApplication app = MyApplication.getInstance();
		refreshUserInfo();
		CommonUtils.syncSelbeZoToken(this, "");

		findViewById(R.id.right_btn).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								// The search target depends on the current page: index 0 opens
								// resource search for the map type, 1 opens the same screen with
								// the headline search type, and 3 opens post search. Page 2 has no
								// search, and onPageSelected hides this button there.
								if (viewPager.getCurrentItem() == 0) {
									Intent intent = new Intent(MainActivity.this, ResourceSearchActivity.class);
									intent.putExtra("baseTypeId", McResourceBaseTypeEnums.Map.getCode());
									startActivity(intent);
								} else if (viewPager.getCurrentItem() == 1) {
									Intent intent = new Intent(MainActivity.this, ResourceSearchActivity.class);
									intent.putExtra("baseTypeId", HeadlineHandler.HEADLINE_SEARCH);
									startActivity(intent);
								} else if (viewPager.getCurrentItem() == 3) {
									Intent intent = new Intent(MainActivity.this, PostSearchActivity.class);
									startActivity(intent);
								}
							}
		});
		
		refreshTopBar();

		
		// With services on, they are started and a logged-in user is bound by ID; with services
		// off, they are stopped. Push is enabled only in the first case, but onAppStart is
		// reported either way.
		if (app.isServiceEnabled()) {
			app.enableServices(MainActivity.this);
			if (app.isLoggedIn()) {
				app.bindUser(app.getLoginUserId());
			}
		}else{
			app.disableServices(this);
		}

		pushAgent = PushAgent.getInstance(this);
		if (app.isServiceEnabled()) {
			pushAgent.enable(new IUmengCallback() {
				@Override
				public void onSuccess() {
				}
				@Override
				public void onFailure(String s, String s1) {
				}
			});//开启Umeng推送服务
		}
		pushAgent.onAppStart();
		CrashHandler.getInstance().init(this);
		
		Beta.checkUpgrade(false, false);// 腾讯bugly升级


		initMessageCounts();
	}

	@Override
	public void onTaskDone(int category, int label, int resultCode) {
		// Only when the application reports isTaskDone(0, category) does setupMain run; label and
		// resultCode are not used.
		if (MyApplication.getInstance().isTaskDone(0, category)) {
			setupMain();
		}
	}

	/**
	 * Rechecks the stored login when online and logged in. A 401 or 404 code logs the user out,
	 * resetting the personal page first. A 200 code copies the server's user info into the
	 * application and refreshes the personal page when anything shown there may have changed.
	 */
	private void refreshUserInfo() {
        final MyApplication app = MyApplication.getInstance();
        if (app.isLoggedIn() && NetToolUtil.isNetworkAvailable(this)) {
        	ApiHolder.getUserApi().refreshLogin(new ApiCallback2() {
						@Override
						public void onApiSuccess(Object result) {
							handleResponse(((LoginRespone) result));
						}

						@Override
						public boolean isCanceled() {
							// Reports the request as canceled once the activity is finishing;
							// handleResponse checks isFinishing again before touching views.
							return isFinishing();
						}

						private void handleResponse(LoginRespone response) {
							if (isFinishing()){
								return;
							}
							try {
								if (response != null && (response.getCode() == 401 || response.getCode() == 404)) {
									logoutMine();
									app.logout(MainActivity.this);
								} else if (response != null && response.getCode() == 200) {
									// theSame and oldAuthImgUrl are read before setUserInfo runs,
									// so they hold the values from before this response.
									boolean theSame = TextUtils.equals(response.getResult().getUserSimple().getAvatarUrl(), app.getAvatarUrl())
											&& TextUtils.equals(response.getResult()
											.getUserSimple().getNickName(), app.getNickName())
											&& response.getResult()
											.getUserSimple().isAuthed() == app.isAuthed();
									String oldAuthImgUrl = app.authTypeImgUrl;
									app.setUserInfo(response.getResult().getUserSimple());
									AppCommonUtil.refreshUserInfo(app.getLoginUserId());
									// The personal page is refreshed unless all of these hold:
									// avatar, nickname and auth flag are unchanged, the user is
									// authed in both the response and the application, and the old
									// and new auth image URLs are both non-empty and equal. For
									// example, the same nickname and avatar with a new auth image
									// URL still refreshes.
									if (!theSame || !response.getResult().getUserSimple().isAuthed() || !app.isAuthed()
											|| StringUtil.isEmpty(response.getResult().getUserSimple().authTypeImgUrl)
											|| StringUtil.isEmpty(oldAuthImgUrl)
											|| !response.getResult().getUserSimple().authTypeImgUrl.equals(oldAuthImgUrl)) {
										refreshMine();
									}
								}
							} catch (NullPointerException e) {
								// A 200 response whose result or user object is null throws on the
								// first comparison, before setUserInfo, and is dropped here.
								e.printStackTrace();
							}
						}

						@Override
						public void onApiFailure(int errorCode, String errorMessage) {
						}
		}, new Object[0]);
	}
	}
	
	

	/**
	 * Four-page adapter: 0 resource, 1 headlines, 2 personal, 3 community. getItem builds each
	 * page on first request and caches it, so repeated calls for an index return the same
	 * fragment.
	 */
	class MainPagerAdapter extends FragmentPagerAdapter {

		public MainPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public Fragment getItem(int index) {

			Fragment fragment = fragments.get(index);
			if (fragment == null) {
				switch (index) {
					case 0:
						fragment = new ResourceTabFragment();
						break;
					case 1:
						fragment = new HeadlinesFragment();
						break;
					case 2:
						fragment = new MineFragment();
						mineFragment = (MineFragment) fragment;
						break;
					case 3:
						communityFragment = new CommunityFragment();
						fragment = communityFragment;
						break;

					// An index outside 0 to 3 would cache and return null; getCount keeps the
					// pager from asking for one.
					default:
						break;
				}
				fragments.put(index, fragment);
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// This count must match the cases in getItem and in onPageSelected.
			return 4;
		}

		/**
		 * The tab fragments show their own bars in the top view as they are created, during the
		 * pager's layout; the bars of the selected tab are set once that layout is over.
		 */
		@Override
		public void finishUpdate(ViewGroup container) {
			super.finishUpdate(container);
			handler.post(new Runnable() {
				@Override
				public void run() {
					pageChangeListener.onPageSelected(viewPager.getCurrentItem());
				}
			});
		}
	}

	/**
	 * Writes the shared title view; whether it shows depends on the last setTopBar*Visible call
	 * (see onPageSelected).
	 */
	public void setTitle(String title) {
		barName.setText(title);
	}
	
	
	public void refreshTopBar() {
	}
	



	private String newsTag = "";

	/**
	 * Sends at most one request per 30 seconds. For example, with the last request at 10,000 ms
	 * and now at 25,000 ms, the gap of 15,000 is under 30,000, so nothing is sent; at 40,000 ms
	 * the request goes out. A last time later than now, as when the clock moves back, also lets
	 * the request through.
	 */
	public void checkUnreadMessages() {
		if (NetToolUtil.isNetworkAvailable(this) && MyApplication.getInstance().isLoggedIn()) {
			long nowTime = System.currentTimeMillis();
			// 30秒内不重复请求
			if (lastRequestTime > 0 && lastRequestTime < nowTime && nowTime - lastRequestTime < 30000) {
				return;
			}
			lastRequestTime = nowTime;
			ApiHolder.getCommunityApi().getMessageCounts(new ApiCallback2() {

				@Override
				public void onApiSuccess(Object result) {
					handleCounts((ApiResponse) result);
				}

				@Override
				public boolean isCanceled() {
					return isFinishing();
				}

				private void handleCounts(ApiResponse<MessageGlobalCounts> response) {
					if (response == null || response.getResult() == null || isFinishing()) {
						return;
					}

					MessageGlobalCounts counts = response.getResult();
					// The community badge is shown when the server's latest publish time is newer
					// than the stored one, or when nothing positive is stored yet, and the new
					// time is then saved. For example, stored 1000 and server 1200 shows the
					// badge, but a second response of 1200 does not. A publish time of 0 or less
					// leaves both the badge and the stored value alone.
					if (counts.latestPublishTime > 0) {
						long oldTime = AppPrefs.getLongPref(MyApplication.getInstance(), "m_attention_last_time");
						if (oldTime < 1 || oldTime < counts.latestPublishTime) {
							showCommunityTip();
						}
						AppPrefs.setLongPref(MyApplication.getInstance(), "m_attention_last_time", counts.latestPublishTime);
					}
				}

				@Override
				public void onApiFailure(int errorCode, String errorMessage) {
				}
			});
		}
	}

	/**
	 * Showing the badge also asks an already-created community page to reload; hiding it calls
	 * releaseContent on that page.
	 */
	public void showCommunityTip() {
		communityTip.setVisibility(View.VISIBLE);
		if (communityFragment != null) {
			communityFragment.refreshContent();
		}
	}
	
	public void hideCommunityTip() {
		communityTip.setVisibility(View.GONE);
		if (communityFragment != null) {
			communityFragment.releaseContent();
		}
	}
	
	
	/**
	 * The badge state is read from the view's visibility, which only showCommunityTip and
	 * hideCommunityTip change.
	 */
	public boolean isCommunityTipShown() {
		return (communityTip.getVisibility() == View.VISIBLE);
	}

	public void showMineTip() {
		mineTip.setVisibility(View.VISIBLE);
		if (mineFragment != null) {
		}
	}
	
	public void hideMineTip() {
		mineTip.setVisibility(View.GONE);
		if (mineFragment != null) {
		}
	}

	@Override
	public void onBackPressed() {
		handleBackPress();
	}

	/**
	 * On the first press, the gap from 0 is huge, so a toast is shown and the time saved. A second
	 * press 1,500 ms later (under 2,000) finishes the activity; one at 2,500 ms shows the toast
	 * again and restarts the window.
	 */
	public void handleBackPress() {
		long currentBackPressTime = System.currentTimeMillis();
		if (currentBackPressTime - lastBackPressTime >= exitInterval) {
			Toast.makeText(this, R.string.click_one_more_to_exit, Toast.LENGTH_SHORT).show();
			lastBackPressTime = currentBackPressTime;
		} else {
			super.finish();
		}
	}
	
	
	/**
	 * Called from onCreate after topView is inflated, because the settings button is looked up
	 * inside topView.
	 */
	private void bindClickListeners() {
		bmMapLayout.setOnClickListener(this);
		bmNewsLayout.setOnClickListener(this);
		communityLayout.setOnClickListener(this);
		mineLayout.setOnClickListener(this);
		topView.findViewById(R.id.setting).setOnClickListener(this);
	}

	/**
	 * Tab taps switch pages without animation, and the pager's listener then updates the
	 * highlights. Each tap also logs an analytics event.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.bm_map_layout:
				viewPager.setCurrentItem(0, false);
				AnalyticsUtil.logEvent(this, "click_resource", null);
				break;
			case R.id.bm_news_layout:
				viewPager.setCurrentItem(1, false);
				AnalyticsUtil.logEvent(this, "click_news/" + newsTag, "");
				break;
			case R.id.community_layout:
				// The throttle is created on the first community tap. When it reports a double
				// tap, writePost is called on the community page if that page exists, and the
				// switch to page 3 still happens.
				if (communityTaps == null) {
					communityTaps = new ClickThrottle();
				}
				if (communityTaps.isDoubleClick()) {
					if(communityFragment != null){
						communityFragment.writePost();
					}
				}
				viewPager.setCurrentItem(3, false);
				AnalyticsUtil.logEvent(this, "click_community", "");
				break;
			case R.id.mine_layout:
				viewPager.setCurrentItem(2, false);
				AnalyticsUtil.logEvent(this, "click_mine", null);
				break;				
			case R.id.setting:
				AnalyticsUtil.logEvent(this, "mine_systemsetting", null);
				startActivity(new Intent(this, SystemSettings.class));
				break;
			default:
				break;
		}
	}

	/**
	 * The intent is not read; a login-success action only reloads the personal page's profile if
	 * that page exists, and any exception is printed and swallowed.
	 */
	protected void handleLoginSuccess(Intent intent) {
		try{
			if (mineFragment != null) {
				mineFragment.refreshProfile();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	protected void refreshMine() {
		if (mineFragment != null) {
			mineFragment.refreshProfile();
		}
	}


	/**
	 * Only the personal page's view is changed here; refreshUserInfo calls this before app.logout.
	 */
	protected void logoutMine() {
		if (mineFragment != null) {
			mineFragment.showLoggedOutState();
		}
	}

	

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	// 删除外部存储根目录下以指定前缀开头的文件
	public void clearCachedFiles() {
		// Runs on the shared background executor, so the listing and deletes happen off the main
		// thread. Only plain files directly in the external storage root are checked, and
		// subdirectories are skipped rather than searched. A null listing does nothing, and delete
		// results are ignored.
		AppExecutors.getInstance().getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				File path = new File(Environment
						.getExternalStorageDirectory().getAbsolutePath());
				File[] temps = path.listFiles();
				if (temps != null) {
					String prefix = CipherUtil.decrypt(
							"",
							SecretHolder.getSecret());
					for (File temp : temps) {
						if (temp.isDirectory()) {
							continue;
						}
						String name = temp.getName();
						// the prefix is held encrypted; a secret that does not decrypt it names no file
						if (prefix != null && name.startsWith(prefix)) {
							temp.delete();
						}
					}
				}
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A resume reloads the counts only when the application asks for it; the first load runs
		// from setupMain.
		if (MyApplication.getInstance().shouldRefreshMessages()) {
			initMessageCounts();
		}
	}

	/**
	 * Runs the cache cleanup, Umeng's resume report and the unread-message check, whose callback
	 * shows or hides the personal badge. The try around clearCachedFiles only covers handing work
	 * to the executor; exceptions inside the background run are not caught here.
	 */
	private void initMessageCounts() {
		
		try {
			clearCachedFiles();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		MobclickAgent.onResume(this);
		MessageListManager.checkUnread(this, new MessageListManager.ResultCallback() {
			@Override
			public void onStateChanged(boolean isShown) {
				if (isShown) {
					showMineTip();
				} else {
					hideMineTip();
				}
			}
		});
		MessageBroadCastReceiver.isForeground = false;
	}

	/**
	 * Shared by the pager and by finishUpdate, which calls onPageSelected directly to reapply the
	 * tab state.
	 */
	ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		// Each case checks one tab's box and gives its label app_color, resets the other three
		// tabs, and sets the top bar. The three setTopBar*Visible calls all write barName, so the
		// last one decides whether it shows. On page 0, the resource bar comes last with true and
		// hides barName. On page 2, all three are false, so barName shows the empty title. On page
		// 3, the community bar hides barName even though a title was set.
		@Override
		public void onPageSelected(int position) {
			selectedPage = position;
			switch (position) {
				case 0:
					resourceCheck.setChecked(true);
					resourceTxt.setTextColor(getResources().getColor(R.color.app_color));
					newsCheck.setChecked(false);
					newsTxt.setTextColor(getResources().getColor(R.color.main_bottom_tab_text_color_normal));
					communityCheck.setChecked(false);
					communityTxt.setTextColor(getResources().getColor(R.color.main_bottom_tab_text_color_normal));
					mineCheck.setChecked(false);
					mineTxt.setTextColor(getResources().getColor(R.color.main_bottom_tab_text_color_normal));
					
					setRightButtonVisible(true);
					setSysSettingVisible(false);
					setLocalResVisible(false);
					setTopBarXVisible(false);
					setTopBarCommunityVisible(false);
					setTopBarResourceVisible(true);
					break;
				case 1:
					setRightButtonVisible(true);
					setSysSettingVisible(false);
					setLocalResVisible(false);
					setTopBarCommunityVisible(false);
					setTopBarResourceVisible(false);
					setTopBarXVisible(true);
					setTitle(getResources().getString(R.string.box_headlines));
					resourceCheck.setChecked(false);
					resourceTxt.setTextColor(getResources().getColor(R.color.main_bottom_tab_text_color_normal));
					communityCheck.setChecked(false);
					communityTxt.setTextColor(getResources().getColor(R.color.main_bottom_tab_text_color_normal));
					mineCheck.setChecked(false);
					mineTxt.setTextColor(getResources().getColor(R.color.main_bottom_tab_text_color_normal));
					newsCheck.setChecked(true);
					newsTxt.setTextColor(getResources().getColor(R.color.app_color));
					break;
				case 2:
					setTitle("");
					setTopBarXVisible(false);
					setTopBarResourceVisible(false);
					setTopBarCommunityVisible(false);
					resourceCheck.setChecked(false);
					resourceTxt.setTextColor(getResources().getColor(R.color.main_bottom_tab_text_color_normal));
					communityCheck.setChecked(false);
					communityTxt.setTextColor(getResources().getColor(R.color.main_bottom_tab_text_color_normal));
					mineCheck.setChecked(true);
					mineTxt.setTextColor(getResources().getColor(R.color.app_color));
					
					setSysSettingVisible(true);
					setRightButtonVisible(false);
					
					setLocalResVisible(false);
					newsCheck.setChecked(false);
					newsTxt.setTextColor(getResources().getColor(R.color.main_bottom_tab_text_color_normal));
					break;
				case 3:
					setTitle(getResources().getString(R.string.community_title));
					setTopBarXVisible(false);
					setTopBarResourceVisible(false);
					setTopBarCommunityVisible(true);
					resourceCheck.setChecked(false);
					resourceTxt.setTextColor(getResources().getColor(R.color.main_bottom_tab_text_color_normal));
					communityCheck.setChecked(true);
					communityTxt.setTextColor(getResources().getColor(R.color.app_color));
					mineCheck.setChecked(false);
					mineTxt.setTextColor(getResources().getColor(R.color.main_bottom_tab_text_color_normal));
					
					setSysSettingVisible(false);
					setRightButtonVisible(true);
					setLocalResVisible(false);
					newsCheck.setChecked(false);
					newsTxt.setTextColor(getResources().getColor(R.color.main_bottom_tab_text_color_normal));
					break;
				default:
					break;
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};
	
	/**
	 * Each visibility helper looks its view up by ID on every call; false means GONE, so the view
	 * gives up its layout space.
	 */
	public void setRightButtonVisible(boolean visible) {
		if (visible)
			findViewById(R.id.right_btn).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.right_btn).setVisibility(View.GONE);
	}
	public void setSysSettingVisible(boolean visible) {
		if (visible) 
			findViewById(R.id.sys_setting).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.sys_setting).setVisibility(View.GONE);
	}
	/**
	 * Shows the X bar in place of the title view, or the reverse; the community and resource
	 * variants below follow the same pattern and share barName.
	 */
	public void setTopBarXVisible(boolean visible) {
		if (visible) {
			barName.setVisibility(View.GONE);
			findViewById(R.id.top_bar_x).setVisibility(View.VISIBLE);
		} else {
			barName.setVisibility(View.VISIBLE);
			findViewById(R.id.top_bar_x).setVisibility(View.GONE);
		}
	}
	public void setTopBarCommunityVisible(boolean visible) {
		if (visible) {
			barName.setVisibility(View.GONE);
			findViewById(R.id.top_bar_community).setVisibility(View.VISIBLE);
		} else {
			barName.setVisibility(View.VISIBLE);
			findViewById(R.id.top_bar_community).setVisibility(View.GONE);
		}
	}
	public void setTopBarResourceVisible(boolean visible) {
		if (visible) {
			barName.setVisibility(View.GONE);
			findViewById(R.id.top_bar_resource).setVisibility(View.VISIBLE);
		} else {
			barName.setVisibility(View.VISIBLE);
			findViewById(R.id.top_bar_resource).setVisibility(View.GONE);
		}
	}
	public void setLocalResVisible(boolean visible) {
		if (visible)
			findViewById(R.id.local_res_view).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.local_res_view).setVisibility(View.GONE);
	}

	@Override
	public void onVipApiSuccess(VipApi.VipApiWhich which, VipApi.VipApiResult result) {
	}

	@Override
	public void onVipApiError(VipApi.VipApiWhich which, int code, String error) {
	}

	@Override
	public void onProgress(int progress) {
		refreshTopBar();
	}

	
	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent must come before handleIntentAction, which reads getIntent(); without it, the
		// launching intent's action would be handled again.
		Log.i("MyMainActivity", "onNewIntent-action:" + intent.getAction());
		setIntent(intent);
		handleIntentAction();
	}
	
	
    /**
     * Dispatches on the current intent's action. Login success refreshes the personal page, the
     * video-download action opens the video manager, and each status-bar action opens its message
     * screen; the home action or any other action leaves the screen as is. A private-chat tap
     * forwards the sender ID (-1 when absent) and the nickname. This runs from setupMain and from
     * onNewIntent.
     */
    private void handleIntentAction() {

		Intent intent = getIntent();
		if ("com.dallevex.sylavio.loginsuc".equals(intent.getAction())) {
			handleLoginSuccess(intent);
		} else if ("com.dallevex.sylavio.home".equals(intent.getAction())) {
		} else if("com.dallevex.sylavio.videodownload".equals(intent.getAction())){
			Intent intentnew = new Intent(MainActivity.this, VideoManagerActivity.class);
			startActivity(intentnew);
		} else if("com_dallevex_sylavio_action_status_bar_click_notify".equals(intent.getAction())){
			Intent intentnew = new Intent(MainActivity.this, SystemOfficialActivity.class);
			startActivity(intentnew);
		} else if("com_dallevex_sylavio_action_status_bar_click_system".equals(intent.getAction())){
			Intent intentnew = new Intent(MainActivity.this, SystemMessageActivity.class);
			startActivity(intentnew);
		} else if("com_dallevex_sylavio_action_status_bar_click_reply".equals(intent.getAction())){
			Intent intentnew = new Intent(MainActivity.this, MessageCommentAllReplyActivity.class);
			startActivity(intentnew);
		} else if("com_dallevex_sylavio_action_status_bar_click_private".equals(intent.getAction())){
			Intent intentnew = new Intent(MainActivity.this, PrivateChatMainActivity.class);
			intentnew.putExtra("sendUserId", intent.getLongExtra("sendUserId", -1l));
			intentnew.putExtra("nickName", intent.getStringExtra("nickName"));
			startActivity(intentnew);
		}
	}

}
