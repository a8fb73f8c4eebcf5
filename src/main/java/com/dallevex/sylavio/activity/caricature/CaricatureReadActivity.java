/*
 * Shows one comic in a full-screen swipeable pager that spans all of its chapters, with overlay
 * bars, a clock, a Wi-Fi label and a battery label. The comic JSON comes from the "result" intent
 * extra, or else from the caricature_json file in the app's files directory. loadCaricatureResult
 * parses it on an executor, flattens every chapter's images into imageItems, and then on the UI
 * thread fills the adapter and jumps to the saved page. Each page change saves progress through
 * CaricatureProgressManager. A tick thread and a battery receiver refresh the status labels until
 * onDestroy sets activityDestroyed and unregisters the receiver.
 */
package com.dallevex.sylavio.activity.caricature;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.comment.CommentActivity;
import com.dallevex.sylavio.activity.web.AnimationHandler;
import com.dallevex.sylavio.share.SharePlaformActivity;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.util.GameUtils;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.app.widget.ZoomSupportViewPager.photoview.HackyViewPager;
import com.sylavio.app.widget.ZoomSupportViewPager.photoview.PhotoView;
import com.sylavio.app.widget.ZoomSupportViewPager.photoview.PhotoViewListeners;
import com.sylavio.base.AppExecutors;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.ShareEntity;
import com.sylavio.util.StringUtil;
import com.sylavio.model.entity.caricature.CaricatureImage;
import com.sylavio.model.entity.caricature.CaricatureResult;
import com.sylavio.model.entity.caricature.CaricatureShare;
import com.sylavio.model.entity.caricature.CaricatureTujiAll;
import com.sylavio.model.result.CommentLikeNumResult;
import com.sylavio.util.AnalyticsUtil;
import com.sylavio.util.FileUtil;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.ToastUtil;
import com.sylavio.util.network.HttpClientHolder;
import com.umeng.message.PushAgent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

public class CaricatureReadActivity extends Activity {

	LayoutInflater layoutInflater;
	DisplayMetrics displayMetrics;

	ImagePagerAdapter imagePagerAdapter;

	/**
	 * Set from the parsed result's objectId, and used as the key for saved progress, the comment
	 * count request and the comment screen.
	 */
	int caricatureId;
	int serialNum;//读取的是第几话呀
	int imageIndex;//读取的是第几张图片呀
	
	TextView tujiTitleText;
	TextView zhangText;
	TextView batteryText;
	TextView wifiText;
	TextView sysTimeText;
	Button commentCountButton;
	
	String loadedCommentCount;

	private ViewPager viewPager;
	/**
	 * Position in imageItems of the page on screen. onPageSelected and the initial search in
	 * loadCaricatureResult set it; the download button and the swipe-edge toasts read it.
	 */
	int currentPageIndex = 0;
	/**
	 * Holds the pages of every chapter in one list, in the order of caricatureResult.all and then
	 * each chapter's images. Only the UI-thread part of loadCaricatureResult appends to it.
	 */
	private ArrayList<ImageItem> imageItems = new ArrayList<ImageItem>();

	private View topView;// 顶部的view控件们
	private View bottomView;// 底部的view控件们
	private View bottomStateView;// 底部上拉菜单的控件们
	private TextView commentTextView;
	private ImageView backImageView;
	private ImageView downloadImageView;
	private ImageView shareImageView;
	/**
	 * True while the top and bottom bars are shown and the pull-up state view is hidden; only
	 * toggleControls flips it.
	 */
	boolean controlsVisible = true;
	int defaultSerialNum = 2;
	int defaultImageIndex = 1;

	boolean loadingPrevious = false;
	boolean loadingNext = false;
	boolean hasPrevious = true;
	boolean hasNext = true;
	/**
	 * A value of -1 means no gesture start has been recorded; it is reset after every ACTION_UP.
	 */
	float touchStartX = -1;
	CaricatureShare shareInfo;
	int caricatureObjectId = -1;
	CaricatureResult caricatureResult;
	CaricatureProgressManager progressManager;
	
	/**
	 * Built when the activity is constructed on the main thread, so it uses the main looper and
	 * may touch views for messages posted from TimeTickThread.
	 */
	Handler timeHandler = new Handler(){
		public void handleMessage(Message msg){
			switch (msg.what) {
			case 1:
				// In 24-hour mode "%H:%M" gives, for example, 14:05; otherwise "hh:mm" gives
				// 02:05, with no AM/PM marker.
				if (DateFormat.is24HourFormat(CaricatureReadActivity.this)) {
	                Time local = new Time();
	                local.setToNow();
	                String currentTime = local.format("%H:%M");
	                sysTimeText.setText(currentTime);
	            } else {
	                CharSequence timeText = DateFormat.format(
	                        "hh:mm", System.currentTimeMillis());
	                sysTimeText.setText(timeText);
	            }
				
	            // The label is cleared whenever the connection is not Wi-Fi, so it always shows
	            // the state from the latest tick.
	            if (NetToolUtil.isWifi(CaricatureReadActivity.this)) {
	                wifiText.setText("WIFI");
	            } else {
	                wifiText.setText("");
	            }
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature must be requested before setContentView, or the window raises an
		// error.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_caricature_read);
		
		String caricatureResultString = getIntent().getStringExtra("result");

		// Without the extra, the saved JSON is read off the UI thread. If the text is empty,
		// nothing is loaded and the pager stays empty.
		if(caricatureResultString == null){
			AppExecutors.getInstance().getExecutor().execute(new Runnable(){
				public void run(){
					File jsonFile = new File(getFilesDir().getPath() + File.separator 
							+ "caricature_json");
					final String caricatureJson = FileUtil.readFile(jsonFile);
					if(!StringUtil.isEmpty(caricatureJson)){
						runOnUiThread(new Runnable(){
							public void run(){
								loadCaricatureResult(caricatureJson);
							}
						});
					}
				}
			});
		}else{
			loadCaricatureResult(caricatureResultString);
		}

		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		screenWidth =  displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;
		layoutInflater = LayoutInflater.from(this);

		// 初始化View
		tujiTitleText = (TextView) findViewById(R.id.caricature_tuji);
		zhangText = (TextView) findViewById(R.id.caricature_zhang);
		batteryText = (TextView) findViewById(R.id.power);
		wifiText = (TextView) findViewById(R.id.wifi);
		sysTimeText = (TextView) findViewById(R.id.sys_time);
		commentCountButton = (Button) findViewById(R.id.caricature_read_comment);
		commentCountButton.setOnClickListener(clickListener);
		findViewById(R.id.go_comment).setOnClickListener(clickListener);
		// This count shows at once, and loadCommentCount replaces it later with the server value.
		String commentCount = getIntent().getStringExtra("comment_count");

		if(commentCount != null){
			commentCountButton.setText(commentCount + 
					getResources().getString(R.string.comment_count_number));
		}
		commentTextView = (TextView) findViewById(R.id.comment_text);
		backImageView = (ImageView) findViewById(R.id.back);
		downloadImageView = (ImageView) findViewById(R.id.download_iv);
		shareImageView = (ImageView) findViewById(R.id.share_iv);
		commentTextView.setOnClickListener(clickListener);
		backImageView.setOnClickListener(clickListener);
		downloadImageView.setOnClickListener(clickListener);
		shareImageView.setOnClickListener(clickListener);
		topView = findViewById(R.id.top_view);
		bottomView = findViewById(R.id.bottom_view);
		bottomStateView = findViewById(R.id.bottom_state_view);
		// Starts hidden to match controlsVisible being true, where the full bars are shown and the
		// state view is not.
		AnimationHandler.disappear(bottomStateView, AnimationHandler.TOP_TO_BOTTOM);

		viewPager = (HackyViewPager) findViewById(R.id.view_pager);
		// Only reports swipes past either end with a toast. It returns false, so the pager still
		// gets every event and does the paging itself.
		viewPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int eventCode = event.getAction();

				// If the first event seen is not ACTION_DOWN, its x is taken as the start so the
				// difference on ACTION_UP still has a base.
				if(touchStartX == -1){
					touchStartX = event.getX();
				}
				switch(eventCode){
				case MotionEvent.ACTION_DOWN:
					touchStartX = event.getX();
					break;
				case MotionEvent.ACTION_UP:
					// A move of more than 30 px counts as a swipe. For example, going from x=400
					// to x=350 gives -50, a leftward swipe, which toasts only on the last page.
					if(event.getX() - touchStartX < -30.0F){//下一话
						if(currentPageIndex == imageItems.size() - 1){
							ToastUtil.showToast(getApplicationContext(), "已到最后一话");
						}
					}else if(event.getX() - touchStartX > 30.0F){//上一话
						if(currentPageIndex == 0){
							ToastUtil.showToast(getApplicationContext(), "没有上一话");
						}
					}
					touchStartX = -1;
					break;
				}
				return false;
			}
		});
		progressManager = CaricatureProgressManager.getInstance();
		viewPager.setOnPageChangeListener(pageChangeListener);

		// Restores the pager's lock state from the "isLocked" bundle key. It defaults to unlocked.
		if (savedInstanceState != null) {
			boolean isLocked = savedInstanceState.getBoolean("isLocked", false);
			((HackyViewPager) viewPager).setLocked(isLocked);
		}
		imagePagerAdapter = new ImagePagerAdapter();
		viewPager.setAdapter(imagePagerAdapter);

		// Battery-changed is a sticky broadcast, so the receiver gets the current level as soon as
		// it is registered and does not wait for the next change.
		IntentFilter intentFilter = new IntentFilter(
				"android.intent.action.BATTERY_CHANGED");
		registerReceiver(batteryReceiver, intentFilter);

		// Runs until onDestroy sets activityDestroyed.
		new TimeTickThread().start();
		PushAgent.getInstance(this).onAppStart();
	}

	ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener(){

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		// Maps the pager position to its chapter number and page index, saves them as progress,
		// and shows the chapter title and an "index/total" counter for that chapter.
		@Override
		public void onPageSelected(int position) {
			ImageItem imageItem = imageItems.get(position);
			serialNum = imageItem.serialNum;
			imageIndex = imageItem.index;
			progressManager.saveProgress(caricatureId, serialNum, imageIndex);
			tujiTitleText.setText("第" + String.valueOf(serialNum) + "话 " + imageItem.title);
			zhangText.setText(imageItem.index + "/" + imageItem.totalCount);
			currentPageIndex = position;
		}
	};
	
	BroadcastReceiver batteryReceiver = new BroadcastReceiver(){
		public void onReceive(Context mContext, Intent intent){
			String action = intent.getAction();
			if( "android.intent.action.BATTERY_CHANGED".equals(action)) {
				// Multiplying before the integer division keeps precision. For example, level 45
				// with scale 50 gives 4500/50 = 90%. A missing scale defaults to 100, so the level
				// is used as a percent.
				int level = intent.getIntExtra("level", 0);
				int scale = intent.getIntExtra("scale", 100);
				batteryText.setText("电量:" + level * 100 / scale + "%");
			}
		}
	};

	View.OnClickListener clickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.comment_text:
				openComment(false);
				break;
			case R.id.download_iv:
				// The download runs on the executor because it does both network and file I/O.
				AppExecutors.getInstance().getExecutor().execute(new Runnable() {					
					@Override
					public void run() {
						// Skips the download when no pages are loaded or the index is out of
						// range.
						if(imageItems.size() >=1 && currentPageIndex <= imageItems.size() - 1){
							// mkdir creates one level only, so Pictures is made before
							// Pictures/mctools.
							File  picFile = new File(Environment.getExternalStorageDirectory(), "Pictures" );
							if(!picFile.exists()){
								picFile.mkdir();
							}

							String pathString = Environment.getExternalStorageDirectory()+ File.separator +
									"Pictures" + File.separator
									+ "mctools" + File.separator;
							picFile = new File(pathString);
							if(!picFile.exists()){
								picFile.mkdir();
							}
							// The file name is the text after the last slash, so ".../b/c.jpg"
							// saves as c.jpg. A URL with no slash gives index -1, so the whole
							// string is used.
							String imageUrl = imageItems.get(currentPageIndex).imageUrl;
							int index = imageUrl.lastIndexOf("/");
							String imageName = imageUrl.substring(index + 1);


							// 创建保存数据的文件
							File file = new File(picFile, imageName);
							// Try-with-resources closes both streams. The URL is passed through
							// HttpClientHolder.redirect before it is opened, and bytes are copied
							// in 1 KB chunks.
							try (FileOutputStream out = new FileOutputStream(file);
									BufferedInputStream in = new BufferedInputStream(new URL(HttpClientHolder.redirect(imageUrl))
										.openStream(), 1024)) {
								byte[] buf = new byte[1024];
								int len;
								while ((len = in.read(buf)) != -1) {
									out.write(buf, 0, len);
								}
							} catch (FileNotFoundException e) {
								e.printStackTrace();
								return;
							} catch (IOException e) {
								e.printStackTrace();
								return;
							}
							//保存完应及时通知MediaStore 更新
							sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.parse("file://" +file.getAbsolutePath())));
							//通知  已经下载
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The toast is shown on the UI thread because this code runs
									// on an executor thread.
									ToastUtil.showSingleToast(getApplicationContext(), getResources().getString(R.string.toast_save_image_success));
								}
							});
						}
					}
				});
			break;
			case R.id.share_iv:
				shareCaricature();
				break;
			case R.id.caricature_read_comment:
				openComment(false);
				break;
			case R.id.go_comment:
				openComment(true);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Each page's view is also its key object. isViewFromObject compares by identity, and
	 * destroyItem removes that same view.
	 */
	class ImagePagerAdapter  extends PagerAdapter{

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return createPageView(container, position);
		}

		@Override
		public int getCount() {
			return imageItems.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		public View createPageView(ViewGroup container, int position){
			// Inflates with no parent and then adds the view to the container at full size itself.
			View v = layoutInflater.inflate(R.layout.caricature_reed_item, null);
			final View loadingText = v.findViewById(R.id.loading_text);
			final PhotoView photoView = (PhotoView)v.findViewById(R.id.image);
			// Both a tap on the photo and a click toggle the overlay bars.
			photoView.setOnViewTapListener(new PhotoViewListeners.OnViewTapListener() {
				@Override
				public void onViewTap(View view, float x, float y) {
					toggleControls();
				}
			});
			photoView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleControls();	
				}
			});
			
			ImageItem item = imageItems.get(position);
			if (item != null){
				// The loading text is hidden on success and on error alike, so a failed page shows
				// no spinner text.
				ImageLoader.loadImage(container.getContext(), item.imageUrl, photoView, new ImageLoader.ImageLoadCallback() {
					@Override
					public void onError() {
						loadingText.setVisibility(View.GONE);
					}
					@Override
					public void onSuccess() {
						loadingText.setVisibility(View.GONE);
					}
				});
			}	
			container.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return v;
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object){
			container.removeView((View)object);
		}
	}
	
	/**
	 * Written on the main thread in onDestroy and read by TimeTickThread's loop.
	 */
	private boolean activityDestroyed = false;

	// 每秒通知一次，刷新时间和网络状态
	class TimeTickThread  extends Thread{
		/**
		 * It sleeps before it posts, so the first refresh comes about a second after start. The
		 * do-while sends at least one tick even if the flag is already set.
		 */
		public void run(){
			do {
				try{
					Thread.sleep(1000L);
					Message message = new Message();
					message.what = 1;
					// Each tick sends a fresh Message with what = 1, the only case handleMessage
					// acts on.
					if(timeHandler != null){
						timeHandler.sendMessage(message);
					}
				}catch(InterruptedException e){
					e.printStackTrace();
				}
			} while (!activityDestroyed);
		}

	}
	@Override
	protected void onDestroy() {
		// The flag is set before the superclass teardown so the tick thread stops after its
		// current sleep.
		activityDestroyed = true;
		unregisterReceiver(batteryReceiver);
		super.onDestroy();
	}
	/**
	 * One pager page. index is 1-based within its chapter. serialNum, totalCount and title come
	 * from the chapter's tuji and stay at 0 or null when tuji is null.
	 */
	class ImageItem{
		public String imageUrl;
		public int serialNum;
		public int index;
		public int totalCount;
		public String title;
	}

	//读取是第几话。开始加载数据
	private void loadCaricatureResult(final String caricatureResultString){
		// Parsing and flattening run on the executor. The list is handed to the UI thread only
		// when it is complete.
		AppExecutors.getInstance().getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				try {
					Gson gson = new Gson();
					Type type = new TypeToken<CaricatureResult>() {
					}.getType();
					// A null field anywhere in the result ends here or below with the
					// NullPointerException that is caught at the end.
					caricatureResult = gson.fromJson(caricatureResultString, type);
					caricatureObjectId = caricatureResult.objectId;
					shareInfo = caricatureResult.share;
					caricatureId = caricatureResult.objectId;
					serialNum = caricatureResult.curSerialNum;
					imageIndex = caricatureResult.curImageIndex;

					// A saved page of 0 is treated as page 1.
					if (imageIndex == 0) {
						imageIndex = 1;
					}

					// Nothing is shown, recorded or requested when the top-level images list is
					// empty.
					if (caricatureResult.images == null || caricatureResult.images.size() <= 0) {
						return;
					}

					//记录阅读动作 
					GameUtils.recordUserStat(CaricatureReadActivity.this, 1, caricatureId, 2, 100, null);
					AnalyticsUtil.logEvent(CaricatureReadActivity.this, "news_detail_click", null);//阅读漫画
													
					// The comment count is only requested while no count has been stored in
					// loadedCommentCount.
					if(loadedCommentCount == null){
						loadCommentCount(String.valueOf(caricatureId));
					}
					final ArrayList<ImageItem> list = new ArrayList<ImageItem>();

					// For example, chapter 1 with 3 images and chapter 2 with 2 images give 5
					// items with indices 1, 2, 3, 1, 2. Chapters with no images add nothing.
					for (CaricatureTujiAll caricatureTujiAll : caricatureResult.all) {
						if (caricatureTujiAll.images != null && caricatureTujiAll.images.size() > 0) {
							int index = 1;
							for (CaricatureImage caricatureImage : caricatureTujiAll.images) {
								ImageItem item = new ImageItem();
								// The image paths in the JSON are relative, so the CDN host is
								// prefixed to each one.
								item.imageUrl = "http://img-cdn.example" + caricatureImage.imageUrl;
								item.index = index++;

								if (caricatureTujiAll.tuji != null) {
									item.serialNum = caricatureTujiAll.tuji.serialNum;
									item.totalCount = caricatureTujiAll.tuji.total;
									item.title = caricatureTujiAll.tuji.title;
								}
								list.add(item);
							}
						}
					}

					// Stores the start position before any page is shown, so it is saved even if
					// the pager never fires onPageSelected.
					progressManager.saveProgress(caricatureId, serialNum, imageIndex);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The list changes on the UI thread and notifyDataSetChanged follows
							// at once, so the adapter's count matches what it reads.
							imageItems.addAll(list);
							viewPager.getAdapter().notifyDataSetChanged();

							if (caricatureResult.tuji != null) {
								tujiTitleText.setText("第" + String.valueOf(serialNum) + "话 " + caricatureResult.tuji.title);
								// Shows curImageIndex/total, with 0 shown as 1, the same as the
								// imageIndex fix above.
								zhangText.setText(caricatureResult.curImageIndex == 0 ? "" + 1 + "/" + caricatureResult.tuji.total : caricatureResult.curImageIndex + "/" + caricatureResult.tuji.total);
							}

							//找到当前的
							int size = imageItems.size();
							ImageItem imageItem;
							// A linear search finds the first item matching the saved chapter and
							// page. With no match, currentPageIndex keeps its earlier value, which
							// is 0 at start.
							for (int index = 0; index < size; index++) {
								imageItem = imageItems.get(index);
								if (imageItem.serialNum == caricatureResult.curSerialNum && imageItem.index == (caricatureResult.curImageIndex == 0 ? 1 : caricatureResult.curImageIndex)) {
									currentPageIndex = index;
									break;
								}
							}
							// Passing false jumps straight to the page with no scroll animation.
							viewPager.setCurrentItem(currentPageIndex, false);
						}
					});
				}catch(NullPointerException nullPointerException){
					nullPointerException.printStackTrace();
				}
			}
		});
	}

	/**
	 * Slides the top and bottom bars out and the state view in, or the reverse, so exactly one of
	 * the two groups is shown.
	 */
	private void toggleControls() {
		if (controlsVisible) {
			AnimationHandler.disappear(bottomView, AnimationHandler.TOP_TO_BOTTOM);
			AnimationHandler.disappear(topView, AnimationHandler.BOTTOM_TO_TOP);
			AnimationHandler.display(bottomStateView, AnimationHandler.BOTTOM_TO_TOP);
			controlsVisible = false;
		} else {
			AnimationHandler.display(bottomView, AnimationHandler.BOTTOM_TO_TOP);
			AnimationHandler.display(topView, AnimationHandler.TOP_TO_BOTTOM);
			AnimationHandler.disappear(bottomStateView, AnimationHandler.TOP_TO_BOTTOM);
			controlsVisible = true;
		}
	}
	
	private int screenWidth;
	private int screenHeight;
	/**
	 * go_comment passes true through "focus". The comment_text and caricature_read_comment buttons
	 * pass false. resourceType 1 and the id as a string identify the comic.
	 */
	private void openComment(boolean goToComment){
		Intent intent = new Intent(this, CommentActivity.class);
		intent.putExtra("resourceType", 1);
		intent.putExtra("objectId", String.valueOf(caricatureId));
		intent.putExtra("focus", goToComment);
		startActivity(intent);
	}

	//分享漫画
	private void shareCaricature(){
		// The title always comes from a string resource. The URL, cover image and intro are added
		// only once shareInfo has been parsed, so sharing before the load finishes sends the title
		// alone.
		ShareEntity shareEntity = new ShareEntity();
		shareEntity.setTitle(getResources().getString(R.string.public_mctools_image_share));
		
		if(shareInfo != null){
			shareEntity.setTagUrl(shareInfo.shareUrl);
			shareEntity.setImgUrl(shareInfo.coverImage);
			shareEntity.setContent(shareInfo.introduction);
		}
		Intent shareIntent = new Intent(this, SharePlaformActivity.class);
		shareIntent.putExtra("ShareEntity", shareEntity);
		startActivity(shareIntent);
	}

	//加载漫画的评论次数
	private void loadCommentCount(String objectId) {
		// Sends the app's cookies, token and logged-in user id with type "2". On success the
		// button shows the count with its suffix. isCanceled and the isFinishing checks keep a
		// closing activity from having its views or toasts touched.
		Map<String, String> headerMap = ((MyApplication) getApplicationContext()).getCookies();
		String token = ((MyApplication) getApplicationContext()).getToken();
		long userId = ((MyApplication) getApplicationContext()).getLoginUserId();
		ApiHolder.getFriendApi().getLikeCount(headerMap, token, userId, objectId
				, "2",
				new ApiCallback2<CommentLikeNumResult>() {
					@Override
					public void onApiSuccess(CommentLikeNumResult result) {
						if (!isFinishing()) {
							int currentCommentCount = result.getComment();
							commentCountButton.setText(currentCommentCount + 
									getResources().getString(R.string.comment_count_number));
						}
					}

					@Override
					public boolean isCanceled() {
						return isFinishing();
					}

					@Override
					public void onApiFailure(int errorCode, String errorMessage) {
						if (!isFinishing()) {
							ToastUtil.showSingleToast(getApplicationContext(), errorMessage);
						}
					}
				});
	}
}
