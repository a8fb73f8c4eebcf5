/*
 * Drives a search screen whose query box sits in a custom action bar and whose results are shown
 * by a ResourceSearchFragment placed in the container. The search field holds the current query:
 * history taps, hot word taps, the search button and the keyboard's search action each set it and
 * then call doSearch. doSearch puts a new query at the front of the history list and hands it to
 * the fragment. Hot words are read from a cache file on a background executor and also requested
 * from the API, and whichever succeeds first while nothing is loaded is rendered into at most
 * three rows. baseTypeId, read from the intent in onCreate, selects the history set, the cache
 * file and the hot word group, so it must be set before those steps run.
 */
package com.dallevex.sylavio.activity.resource;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.headlines.HeadlineHandler;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.util.AppCommonUtil;
import com.sylavio.app.util.CommonUtils;
import com.sylavio.app.widget.GenericListAdapter;
import com.sylavio.base.AppExecutors;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.HotWordItem;
import com.sylavio.model.entity.HotWordResult;
import com.sylavio.model.entity.HotWordSub;
import com.sylavio.model.enums.McResourceBaseTypeEnums;
import com.sylavio.netapi.response.ApiResponse;
import com.sylavio.util.AnalyticsUtil;
import com.sylavio.util.DensityUtil;
import com.sylavio.util.FileUtil;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.StringUtil;
import com.sylavio.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.yy.hiidostatis.api.HiidoSDK;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 资源搜索界面。
 */
public class ResourceSearchActivity extends ActionBarActivity {

	/**
	 * Only saved to and restored from the instance state in this class.
	 */
	private boolean isShowTime;

	private ActionBar actionBar;

	private EditText searchEdit;
	private View searchAction;

	private TextView searchTip;
	private TextView searchClear;

	private ListView searchHistoryList;

	int counter = 0;

	GenericListAdapter historyAdapter = null;

	/**
	 * Backing list of historyAdapter, with index 0 as the most recent query; the same list is
	 * written back through AppCommonUtil.saveSearchHistory.
	 */
	ArrayList<String> historyKeywords = new ArrayList<String>();

	public View topTip;

	private String typeId;
	private String attributeId;
	private String title;
	/**
	 * Current query; each search entry point sets it before calling doSearch, and it is saved
	 * across recreation.
	 */
	private String search;
	private String sortId;
	public View forbidenLayer; //加载中防点击层
	/**
	 * Stays -1 when the launching intent carries no baseTypeId.
	 */
	private int baseTypeId; //当前资源类型
	public FrameLayout container;
	/**
	 * Set to this in onCreate and cleared in onDestroy; the hot word API callback checks it so
	 * that responses arriving after destruction are dropped.
	 */
	private ResourceSearchActivity hostActivity;
	
	private boolean selectMode; //选择模式
	
	private int offset = 0;
	/**
	 * Chooses the hot word group when baseTypeId is the headline search, and is also passed to the
	 * fragment's search.
	 */
	private int subTypeId = 0;
	private boolean flag = true;
	
	/**
	 * Last hot word response; it stays null until the cache or the API supplies one, and both
	 * loaders fill it only while it is still null.
	 */
	private HotWordResult hotWordResult;
	private LinearLayout hotWordLine1;
	private LinearLayout hotWordLine2;
	private LinearLayout hotWordLine3;
	private View hotWordLayout;
	
	/**
	 * Keywords of the single matching hot word group; populateHotWords rebuilds the list before
	 * each render.
	 */
	private List<HotWordItem> hotWordItems = new ArrayList<HotWordItem>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hostActivity = this;
		// Saved state restores only the query fields, while baseTypeId and selectMode are read
		// from the intent on every creation.
		if (savedInstanceState != null) {
			typeId = savedInstanceState.getString("typeId");
			attributeId = savedInstanceState.getString("attributeId");
			title = savedInstanceState.getString("title");
			search = savedInstanceState.getString("search");
			sortId = savedInstanceState.getString("sortId");
			isShowTime = savedInstanceState.getBoolean("isShowTime");
		}
		baseTypeId = getIntent().getIntExtra("baseTypeId", -1);
		selectMode = getIntent().getBooleanExtra("selectMode", false);

		setContentView(R.layout.activity_resource_search);

		
		// Needs baseTypeId for the hint, and it creates searchEdit, which the listeners set up
		// below use.
		initActionBar();
		
		hotWordLayout = findViewById(R.id.hot_word_layout);
		hotWordLine1 = (LinearLayout) findViewById(R.id.hot_word_line1);
		hotWordLine2 = (LinearLayout) findViewById(R.id.hot_word_line2);
		hotWordLine3 = (LinearLayout) findViewById(R.id.hot_word_line3);
		
		// Runs after the three row views are found because populateHotWords renders into them.
		loadHotWords();
		
		topTip = findViewById(R.id.top_tip);
		
		forbidenLayer = findViewById(R.id.forbiden_layer);
		// Consumes taps on the overlay and shows a loading toast instead of passing them on.
		forbidenLayer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ToastUtil.showSingleToast(ResourceSearchActivity.this, "加载中。。。");
			}
		});
		
		searchTip = (TextView) findViewById(R.id.search_tip);

		searchClear = (TextView) findViewById(R.id.search_clear);

		searchClear.setClickable(true);

		searchClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The stored history for this baseTypeId and the in-memory list are cleared only
				// after confirmation; cancelling leaves both untouched.
				AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);  
				builder.setTitle("提示");  
				builder.setMessage("是否确认清空?");  
				builder.setNegativeButton("取消", null);  
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog, int which) {  
						AppCommonUtil.clearSearchHistory(baseTypeId);
						historyKeywords.clear();
						if (historyAdapter != null)
							historyAdapter.notifyDataSetChanged();
					}  
				}).show(); 
			}
		});

		searchHistoryList = (ListView) findViewById(R.id.search_history_list);

		// 加载历史搜索记录
		historyKeywords.addAll(AppCommonUtil.loadSearchHistory(baseTypeId));

		historyAdapter = new GenericListAdapter<String>(
		        this, R.layout.search_history_item, historyKeywords);
		searchHistoryList.setItemsCanFocus(true);
		searchHistoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Dismisses the keyboard before searching, but only when the window already has a
				// decor view.
				if (getWindow().peekDecorView() != null) {
					InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
					inputmanger.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
					searchEdit.clearFocus();
				}
				
				// Setting search to the history keyword makes doSearch use it rather than reading
				// the edit field.
				search = historyKeywords.get(position);
				searchEdit.setText(search);
				doSearch();
			}
		});
		searchHistoryList.setAdapter(historyAdapter);
		
		container = (FrameLayout) findViewById(R.id.container);

		// Receives the launching intent's extras as its arguments; doSearch later passes each
		// query to its search method.
		resourceFragment = new ResourceSearchFragment();
		resourceFragment.setArguments(getIntent().getExtras());
		getSupportFragmentManager().beginTransaction().
				add(R.id.container, resourceFragment).
				commitAllowingStateLoss();
		
		PushAgent.getInstance(this).onAppStart();
	}

	private void loadHotWords() {
		// The cache file is in app-private storage and is split between headline search and
		// resource search, so each keeps its own hot words.
		String cachePath = getFilesDir().getPath() + File.separator;
		final int key = baseTypeId;
		if (key == HeadlineHandler.HEADLINE_SEARCH) {
			cachePath += "key_words_headline";
		} else {
			cachePath += "key_words_res";
		}
		// Reuses an already loaded result; otherwise both the cache read and the network request
		// are started here.
		if (hotWordResult != null && hotWordResult.hotSearchKeyword != null && hotWordResult.hotSearchKeyword.size() > 0) {
			populateHotWords();
		} else {
			final String content_cachePath = cachePath;
			AppExecutors.getInstance().getExecutor().execute(new Runnable() {
				@Override
				public void run() {
					String contentStr;
					// The cache reader and the API callback lock the same String instance, so
					// within one call the cache read and the cache write do not overlap.
					synchronized (content_cachePath) {
						contentStr = FileUtil.readFile(new File(content_cachePath));
					}
					if(!StringUtil.isEmpty(contentStr)){
						ApiResponse<HotWordResult> apiResponse = null;
						try {
							// Malformed cache content leaves apiResponse null and is ignored.
							Type type = new TypeToken<ApiResponse<HotWordResult>>() {}.getType();
							apiResponse = new Gson().fromJson(contentStr, type);
						} catch (JsonParseException e) {
						}
						if (apiResponse != null && apiResponse.isSuccess()) {
							final HotWordResult cached = apiResponse.getResult();
							// hotWordResult is set on the UI thread, and only while nothing
							// has been loaded yet, so views are touched only there.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (hotWordResult == null) {
										hotWordResult = cached;
										populateHotWords();
									}
								}
							});
						}
					}
				}
			});
			ApiHolder.getResourceApi()
			.getHotSearchKeywords(key == 10086 ? 2 : 100, new ApiCallback2<String>() {
				@Override
				public void onApiSuccess(String respString){
					handleResponse(respString);
				}

				@Override
				public void onApiFailure(int code, String msg) {
				}

				@Override
				public boolean isCanceled() {
					return isFinishing();
				}

				public void handleResponse(String respString) {
					// hostActivity is null after onDestroy, so responses that arrive late are
					// dropped.
					if (hostActivity == null || respString == null)
						return;
					ApiResponse<HotWordResult> respObj = null;
					try {
						Type type = new TypeToken<ApiResponse<HotWordResult>>() {}.getType();
						respObj = new Gson().fromJson(respString, type);
					} catch (JsonParseException e) {
					}
					// Failed or unparsable responses neither overwrite the cache nor change the
					// screen.
					if (respObj == null || !respObj.isSuccess())
						return;
					synchronized (content_cachePath) {
						FileUtil.writeToFile(content_cachePath, respString, false);
					}
					// A successful response is written to the cache for the next launch. It is
					// shown only while nothing has been loaded yet, so data already
					// read from the cache stays on screen.
					if (hotWordResult == null) {
						hotWordResult = respObj.getResult();
						populateHotWords();
					}
				}
			});
		}
	}

	private void populateHotWords() {
		if (hotWordResult == null) {
			return;
		}
		hotWordItems.clear();
		// Only the first group whose subType matches is used, because the break ends the loop
		// after it even when that group has no items; for example, with subTypes [1, 3, 1] and
		// baseTypeId 1, only the first group is read.
		List<HotWordSub> hotWordSubItems = hotWordResult.hotSearchKeyword;
		if (hotWordSubItems == null || hotWordSubItems.size() <= 0)
			return;
		
		for (HotWordSub subItem:hotWordSubItems) {
			// Headline search matches groups by subTypeId, and every other type matches them by
			// baseTypeId.
			if (baseTypeId == HeadlineHandler.HEADLINE_SEARCH) {
				if (subItem.subType != subTypeId) {
					continue;
				}
				if (subItem.items != null && subItem.items.size() > 0)
					hotWordItems.addAll(subItem.items);
			} else {
				if (subItem.subType != baseTypeId) {
					continue;
				}
				if (subItem.items != null && subItem.items.size() > 0)
					hotWordItems.addAll(subItem.items);
			}
			break;
		}
		renderHotWords();
	}
	
	private void renderHotWords() {
		// Rows are emptied first so that a re-render does not append to the old views.
		hotWordLine1.removeAllViews();
		hotWordLine2.removeAllViews();
		hotWordLine3.removeAllViews();
		if (hotWordItems != null && hotWordItems.size() > 0) {
			// Available row width is the screen width minus 16 dp on each side.
			int availableWidth = DensityUtil.getScreenWidth(this) - DensityUtil.dpToPx(this, 16 * 2);
			int padding = DensityUtil.dpToPx(this, 5);
			int margin = DensityUtil.dpToPx(this, 5);
			int hmargin = DensityUtil.dpToPx(this, 3);
			int height = DensityUtil.dpToPx(this, 25);
			int extraWidth = DensityUtil.dpToPx(this, 10);
			
			int line = 0;
			float lineWidth = 0, wordWidth = 0;
			for (HotWordItem item:hotWordItems) {
				if (StringUtil.isEmpty(item.keyword)) {
					continue;
				}
				TextView text = new TextView(this);
				text.setTextColor(0xff787878);
				text.setText(item.keyword);
				text.setSingleLine();
				text.setBackgroundResource(R.drawable.edit_border_style);
				text.setGravity(Gravity.CENTER);
				
				text.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						v.startAnimation(AnimationUtils.loadAnimation(ResourceSearchActivity.this, R.anim.hot_word_scale_out));
						
						searchEdit.setText(item.keyword);
						search = item.keyword;
						
						// doSearch hides the hot word layout, so posting it 500 ms later lets the
						// scale-out animation show first.
						Handler phandler = new Handler();
				        phandler.postDelayed(new Runnable() {
					        @Override
					        public void run() {
					        	doSearch();
					        }
				        }, 500);
				        

						if (getWindow().peekDecorView() != null) {
							InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
							inputmanger.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
							searchEdit.clearFocus();
						}
						
					}
				});
				
				// Chip width is the text width plus 10 dp plus 5 dp of padding on each side; for
				// example, at 3 px per dp, 150 px of text gives 150+30+30 = 210 px.
				float strWidth = CommonUtils.measureTextWidth(text, item.keyword);
				wordWidth = strWidth + extraWidth;
				wordWidth += padding * 2;
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)wordWidth, height);
				params.rightMargin = margin;
				lineWidth += wordWidth;
				lineWidth += margin;
				
				// When the running width (chips plus their 5 dp right margins) passes the
				// available width, the chip moves to the next row and that row's width restarts
				// from the chip alone. For example, at 3 px per dp on a 1080 px screen the limit
				// is 984; four 225 px spans reach 900, and the fifth would reach 1125, so it moves
				// to row 1.
				if (lineWidth > availableWidth) {
					line++;
					// A fourth row is never made: the method returns, and the remaining keywords
					// are not shown.
					if (line >= 3) {
						return;
					}
					lineWidth = wordWidth;
				}
				
				// A row becomes visible when it gets its first chip; rows that get no chip keep
				// their current visibility.
				switch (line) {
				case 0:
					if (hotWordLine1.getVisibility() != View.VISIBLE)
						hotWordLine1.setVisibility(View.VISIBLE);
					hotWordLine1.addView(text, params);
					break;
				case 1:
					if (hotWordLine2.getVisibility() != View.VISIBLE)
						hotWordLine2.setVisibility(View.VISIBLE);					
					hotWordLine2.addView(text, params);
					break;
				case 2:
					if (hotWordLine3.getVisibility() != View.VISIBLE)
						hotWordLine3.setVisibility(View.VISIBLE);
					hotWordLine3.addView(text, params);
					break;
				}
			}
		}
		hotWordLine1.invalidate();
		hotWordLine2.invalidate();
		hotWordLine3.invalidate();
	}

	/**
	 * 显示搜索历史和热词。
	 */
	private void showSearchHistory() {
		// Undoes doSearch's hiding of the history list and hot words; the results container is
		// left as it was.
		topTip.setVisibility(View.VISIBLE);
		searchTip.setText(R.string.search_history);
		searchClear.setVisibility(View.VISIBLE);
		searchHistoryList.setVisibility(View.VISIBLE);
		hotWordLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// baseTypeId and selectMode are not saved because onCreate reads them again from the
		// intent.
		outState.putString("typeId", typeId);
		outState.putString("attributeId", attributeId);
		outState.putString("title", title);
		outState.putString("search", search);
		outState.putString("sortId", sortId);
		outState.putBoolean("isShowTime", isShowTime);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * 自定义SearchView
	 */
	public void initActionBar() {
		actionBar = getSupportActionBar();

		LayoutInflater layoutInflater = LayoutInflater.from(this);
		View customizedActionBarView = layoutInflater.inflate(R.layout.action_bar_search, null);
		ActionBar.LayoutParams actionBarLayoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
		        ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		searchEdit = (EditText) customizedActionBarView.findViewById(R.id.search_txt);
		// Only these resource types get the resource hint; other types keep the hint from the
		// layout.
		if (baseTypeId == McResourceBaseTypeEnums.Map.getCode() ||
				baseTypeId == McResourceBaseTypeEnums.Script.getCode() ||
				baseTypeId == McResourceBaseTypeEnums.Texture.getCode() ||
				baseTypeId == McResourceBaseTypeEnums.Addon.getCode() ||
				baseTypeId == McResourceBaseTypeEnums.Skin.getCode()) {
			searchEdit.setHint("请输入要搜索的资源");
		}
		searchAction = customizedActionBarView.findViewById(R.id.search_action);

		actionBar.setCustomView(customizedActionBarView, actionBarLayoutParams);
		
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);

		customizedActionBarView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		searchAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search = searchEdit.getText().toString();
				doSearch();
			}
		});

		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the search action starts a search, but returning true consumes every editor
				// action.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search = searchEdit.getText().toString();
					doSearch();
				}
				return true;
			}
		});

		// Tapping the field brings back the history and hot words after a search has hidden them.
		searchEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSearchHistory();
			}
		});
	}
	
	public void doSearch() {
		// The network check comes first, so a tap while offline neither runs a search nor changes
		// the history.
		if (!NetToolUtil.isNetworkAvailable(hostActivity)) {
			ToastUtil.showSingleToast(getApplicationContext(), "请连接网络");
			return;
		}
		
		// Falls back to the field's text when no entry point has set search.
		if (StringUtil.isEmpty(search))
			search = searchEdit.getText().toString();

		if (StringUtil.isEmpty(search)) {
			ToastUtil.showSingleToastResId(getApplicationContext(), R.string.label_search_null);
			searchEdit.requestFocus();
		} else {
			searchHistoryList.setVisibility(View.GONE);
			hotWordLayout.setVisibility(View.GONE);

			// 记录每次搜索过的关键词
			if (!historyKeywords.contains(search)) {
				if (historyKeywords.size() > 9)
					historyKeywords.remove(9);
				historyKeywords.add(0, search);
				historyAdapter.notifyDataSetChanged();
				AppCommonUtil.saveSearchHistory(historyKeywords, baseTypeId);
			}
			
			// 隐藏键盘
			InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
			inputmanger.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
			searchEdit.clearFocus();
			
			// Shows the container that holds the results fragment.
			container.setVisibility(View.VISIBLE);

			resourceFragment.search(search, baseTypeId, subTypeId);
			// The analytics event name separates headline searches from resource searches.
			if (baseTypeId == HeadlineHandler.HEADLINE_SEARCH) {
				AnalyticsUtil.logEvent(hostActivity, "headline_search", null);	
			} else {
				AnalyticsUtil.logEvent(hostActivity, "resource_search", null);
			}
		}
	}
	
	/** 资源信息的Fragment */
	public ResourceSearchFragment resourceFragment;
	
	@Override
	protected void onDestroy() {
		// Clearing hostActivity makes a late hot word response return early in handleResponse.
		hostActivity = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always finishes; every other key returns false without reaching the superclass
		// handler.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    // Paired with the onResume call so the analytics agent tracks this screen's session.
	    MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    // Removes focus from the query field each time the screen resumes; searchEdit is already
	    // set by initActionBar during onCreate.
	    searchEdit.clearFocus();
	    MobclickAgent.onResume(this);
	}

    protected static final  HiidoSDK.PageActionReportOption pageActionReportOption = HiidoSDK.PageActionReportOption.REPORT_ON_FUTURE_RESUME;
}
