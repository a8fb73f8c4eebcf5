/*
 * Shows a user's profile page. It resolves a user id from the launching intent, trying a long
 * extra, then a string extra, then a data URI query. It fills a header with the name, signature,
 * avatar, verification badge and follow and fan counts, and hosts a two-page ViewPager of that
 * user's works and posts. onCreate binds the views and then calls loadData, which fires
 * independent API requests whose callbacks write the shared fields userInfo, userSettings,
 * userRelative and relaCount and update the views. Another user's profile shows a follow button
 * handled by toggleAttend; your own shows an edit icon, and onActivityResult refreshes the header
 * afterward.
 */
package com.dallevex.sylavio.activity.user;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.MainActivity;
import com.dallevex.sylavio.activity.community.MyPostReplyFragment;
import com.dallevex.sylavio.activity.mine.MyActivity;
import com.dallevex.sylavio.activity.mine.PersonalWorksFragment;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.util.CommonUtils;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.UserRelaCount;
import com.sylavio.model.entity.UserRelative;
import com.sylavio.model.entity.UserRelativeResult;
import com.sylavio.model.entity.UserSettings;
import com.sylavio.model.entity.UserSettingsResult;
import com.sylavio.model.entity.loginentity.UserInfo;
import com.sylavio.model.entity.loginentity.UserSimple;
import com.sylavio.netapi.response.ApiResponse;
import com.sylavio.util.AnalyticsUtil;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.StringUtil;
import com.umeng.message.PushAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * The User Profile activity.
 */
public class UserHomePageActivity extends FragmentActivity implements OnPageChangeListener, OnClickListener {

    /**
     * The radio buttons switch pages, and the flag images under them mark the selected tab;
     * updateTabIndicator keeps both in step.
     */
    private RadioButton workRadio, topicRadio;
    private ImageView workFlag, topicFlag;
    private ImageView faceImage;
    private TextView nameText;
    private TextView signatureText;
    private Button followButton;
    private ImageView editImage;
    private ImageView authTypeImage;
	
    /**
     * Filled by loadUserInfo on success and null until then, which makes the count-area taps in
     * onClick do nothing.
     */
    public UserInfo userInfo;
    public UserSettings userSettings;
    /**
     * Relation of the logged-in viewer to the shown user, where attend == 1 means followed;
     * toggleAttend does nothing while it is null.
     */
    private UserRelative userRelative;
    /**
     * Follow and fan totals from loadRelaCount, read by updateCounts.
     */
    private UserRelaCount relaCount;
    
    private ViewPager viewPager;

    /**
     * Id of the profile shown; resolved in onCreate and passed to every request and to both page
     * fragments.
     */
    private Long userId = null;
    private HomePagerAdapter adapter;
    /**
     * Caches page fragments by index so HomePagerAdapter.getItem returns the same instance on
     * repeated calls for an index.
     */
    private Map<Integer, Fragment> fragments = new HashMap<Integer, Fragment>();
    boolean initialized = true;

    /**
     * When true, leaving through the back arrow or a key press opens MainActivity first;
     * consumeBack, when true, swallows the back key entirely.
     */
    boolean returnToMain;
    boolean consumeBack;
    
    View returnBackView;
    TextView attendNumView;
    TextView attendedNumView;
    
    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        setContentView(R.layout.user_homepage_activity);

        userId = getIntent().getLongExtra("userId", -1);
        // getLongExtra returns the -1 default when the extra is missing or was stored as a string,
        // so the string form is tried next, again with -1 passed as the fallback.
        if (userId == null || userId == -1) {
            userId = StringUtil.parseLongOrDefault(getIntent().getStringExtra("userId"), Long.valueOf(-1));
        }

        // Zero and negative ids count as unresolved, so the data URI query is the last source;
        // e.g. a query of userId=42 yields 42, while userId=abc is caught and ignored, leaving the
        // id non-positive.
        if (userId <= 0) {
            Uri uri = getIntent().getData();
            if (uri != null) {
                String userStr = uri.getQueryParameter("userId");
                if (!StringUtil.isEmpty(userStr)) {
                    try {
                        userId = Long.valueOf(userStr);
                    } catch (NumberFormatException e) {
                    }
                }
            }

            // With no usable id the activity shows an invalid-id toast and closes before any view
            // is wired, so nothing below runs.
            if (userId <= 0) {
                Toast.makeText(UserHomePageActivity.this, "无效的用户ID", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }

        followButton = (Button) findViewById(R.id.btn_foucs);
        followButton.setOnClickListener(this);

        editImage = (ImageView) findViewById(R.id.img_edit);
        editImage.setOnClickListener(this);

        authTypeImage = (ImageView) findViewById(R.id.auth_type_image);
        
        this.viewPager = (ViewPager) findViewById(R.id.viewpager);
        // The adapter must be set before setCurrentItem at the end of onCreate, since the pager
        // can only select pages its adapter reports.
        this.adapter = new HomePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(this.adapter);
        viewPager.setOnPageChangeListener(this);

        this.workRadio = (RadioButton) findViewById(R.id.work_radio);
        this.topicRadio = (RadioButton) findViewById(R.id.topic_radio);
        
        // 设置选项卡的事件
        this.workRadio.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking a radio moves the pager; the resulting onPageSelected calls
                // updateTabIndicator, whose setChecked on an already checked button fires no
                // further change, so the loop stops there.
                if (isChecked) {
                    UserHomePageActivity.this.viewPager.setCurrentItem(0);
                }
            };
        });

        this.topicRadio.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    UserHomePageActivity.this.viewPager.setCurrentItem(1);
                }
            };
        });

        // The tab labels switch to third-person wording when viewing someone else; the layout's
        // own text is kept for the logged-in user.
        if (!isCurrentUser()) {
            this.workRadio.setText("Ta的创作");
            this.topicRadio.setText("Ta的帖子");
        }

        workFlag = (ImageView) findViewById(R.id.work_flag);
        topicFlag = (ImageView) findViewById(R.id.topic_flag);
        findViewById(R.id.work_layout).setOnClickListener(this);
        findViewById(R.id.topic_layout).setOnClickListener(this);

        nameText = (TextView) findViewById(R.id.name);
        signatureText = (TextView) findViewById(R.id.signiture);
        
        findViewById(R.id.attended_num_layout).setOnClickListener(this);
        findViewById(R.id.attend_num_layout).setOnClickListener(this);
        faceImage = (ImageView) findViewById(R.id.face);
        faceImage.setOnClickListener(this);
        
        returnBackView = findViewById(R.id.returnBack);
        returnBackView.setOnClickListener(this);

        attendedNumView = (TextView) findViewById(R.id.attended_num);
        attendNumView = (TextView) findViewById(R.id.attend_num);
        
        // Edit icon and follow button are mutually exclusive: only your own profile can be edited
        // and only other users can be followed.
        if (isCurrentUser()) {
            editImage.setVisibility(View.VISIBLE);
            followButton.setVisibility(View.GONE);
        } else {
            editImage.setVisibility(View.GONE);
            followButton.setVisibility(View.VISIBLE);
        }
        // pageIndex is clamped to the two pages the adapter has; e.g. 5 or -1 opens page 0.
        int itemIndex = getIntent().getIntExtra("pageIndex", 0);
        if (itemIndex < 0 || itemIndex > 1){
        	itemIndex = 0;
        }
        viewPager.setCurrentItem(itemIndex);
        // Requests start only after every view is bound, because their callbacks write straight
        // into these views.
        loadData();
        PushAgent.getInstance(this).onAppStart();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.work_layout:
            // The indicator is updated first; checking the radio also triggers its listener, which
            // selects the same page again, so the explicit setCurrentItem is repeated harmlessly.
            updateTabIndicator(true);
            viewPager.setCurrentItem(0);
            break;
        case R.id.topic_layout:
            updateTabIndicator(false);
            viewPager.setCurrentItem(1);
            break;
        case R.id.returnBack:
            // finish below may also start MainActivity when this activity is the task root.
            if (returnToMain) {
                startActivity(new Intent(this, MainActivity.class));
            }
            finish();
            break;
        case R.id.img_edit: {
            boolean isLoggedIn = MyApplication.getInstance().isLoggedIn();
            if (isLoggedIn) {
                // Request code 1 makes onActivityResult reload the header from the app's cached
                // profile when this screen returns.
                startActivityForResult(new Intent(this, com.dallevex.sylavio.activity.login.UserSettings.class), 1);
            } else {
                CommonUtils.gotoLogin(this, null, "个人主页");
            }
            break;
        }
        case R.id.btn_foucs:
            toggleAttend();
            break;
        case R.id.attended_num_layout:
            // Both count areas open the same list screen for this user, differing only in my_type,
            // 1 here and 0 for attend_num_layout; they need userInfo for the nickname, so taps
            // before loadUserInfo succeeds do nothing.
            if (MyApplication.getInstance().isLoggedIn()) {
                if (userInfo != null) {
                    Intent mIntent = new Intent(UserHomePageActivity.this, MyActivity.class);
                    mIntent.putExtra("my_type", 1);
                    mIntent.putExtra("user_id", userId);
                    mIntent.putExtra("user_nickname", userInfo.getNickName());
                    startActivity(mIntent);
                }
            } else {
                CommonUtils.gotoLogin(this, null, "个人主页");
            }
            break;
        case R.id.attend_num_layout:
            if (MyApplication.getInstance().isLoggedIn()) {
                if (userInfo != null) {
                    Intent mIntent = new Intent(UserHomePageActivity.this, MyActivity.class);
                    mIntent.putExtra("my_type", 0);
                    mIntent.putExtra("user_id", userId);
                    mIntent.putExtra("user_nickname", userInfo.getNickName());
                    startActivity(mIntent);
                }
            } else {
                CommonUtils.gotoLogin(this, null, "个人主页");
            }
            break;
        }
    }
    
    /**
     * Follows or unfollows the shown user depending on the current relation. The guards run in
     * order: no network gives a toast, a logged-out viewer is sent to login, and a relation not
     * yet loaded makes the tap a no-op.
     */
    private void toggleAttend() {
        if (!NetToolUtil.isNetworkAvailable(this)) {
            Toast.makeText(this, "请检查网络!", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!MyApplication.getInstance().isLoggedIn()) {
            CommonUtils.gotoLogin(this, getResources().getString(R.string.comment_need_login_tips), "个人主页");
            return;
        }

        if (userRelative == null) {
            return;
        }

        // attend == 1 means already followed, so this branch unfollows; on success the local flag
        // and button label are updated directly rather than by reloading the relation.
        if (userRelative.attend == 1) {
            AnalyticsUtil.logEvent(this, "homepage_attend", null);

            ApiHolder.getUserApi().unfollowUser(1, userId, new ApiCallback2() {

                // isCanceled ties the request to this activity's lifetime by reporting whether it
                // is finishing.
                @Override
                public boolean isCanceled() {
                    return UserHomePageActivity.this.isFinishing();
                }

                @Override
                public void onApiSuccess(Object result) {
                    onUnfollowResult((ApiResponse)result);
                }

                @Override
                public void onApiFailure(int code, String msg) {
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                }

                public void onUnfollowResult(ApiResponse<Void> apiResponse) {
                    if (apiResponse.isSuccess()) {
                        Toast.makeText(getApplicationContext(), "已取消关注!", Toast.LENGTH_SHORT).show();
                        userRelative.attend = 0;
                        followButton.setText("关注");
                        // Counts are refetched rather than adjusted locally, so the fan total
                        // shown after the change comes from the server.
                        loadRelaCount();
                    } else {
                        Toast.makeText(getApplicationContext(), apiResponse.getMsg(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            AnalyticsUtil.logEvent(this, "homepage_unattend", null);

            // Mirrors the unfollow branch: on success attend becomes 1, the label changes to
            // followed and the counts are refetched.
            ApiHolder.getUserApi().followUser(1, userId, new ApiCallback2() {

                @Override
                public boolean isCanceled() {
                    return UserHomePageActivity.this.isFinishing();
                }

                @Override
                public void onApiSuccess(Object result) {
                    onFollowResult((ApiResponse)result);
                }

                @Override
                public void onApiFailure(int code, String msg) {
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                }

                public void onFollowResult(ApiResponse<Void> apiResponse) {
                    if (apiResponse.isSuccess()) {
                        Toast.makeText(getApplicationContext(), "关注成功", Toast.LENGTH_SHORT).show();
                        userRelative.attend = 1;
                        followButton.setText("已关注");
                        loadRelaCount();
                    } else {
                        Toast.makeText(getApplicationContext(), apiResponse.getMsg(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    Handler handler = new Handler() {
        @Override
        public void dispatchMessage(android.os.Message msg) {
        }
    };

    /**
     * Updates tab indicator.
     * 
     * @param worksPage
     *            true means showing the works page, false means showing the
     *            posts page.
     */
    private void updateTabIndicator(boolean worksPage) {
        // Exactly one flag is visible: the works flag for true, the posts flag for false.
        this.workFlag.setVisibility(worksPage ? View.VISIBLE : View.GONE);
        this.topicFlag.setVisibility(worksPage ? View.GONE : View.VISIBLE);

        // Radios are set as a pair so that only one stays checked even though they are not shown
        // here as part of a group.
        this.workRadio.setChecked(worksPage);
        this.topicRadio.setChecked(!worksPage);
    }


    /**
     * Fires the requests in parallel with no ordering between their callbacks; each callback
     * updates only its own fields and views. The relation requests are skipped for a logged-out
     * viewer and for your own profile, where the follow button is hidden.
     */
    private void loadData() {
        boolean networkOn = NetToolUtil.isNetworkAvailable(this);
        if (networkOn) {
            loadUserInfo();
            loadSettings();
            loadRelaCount();
            if (MyApplication.getInstance().isLoggedIn()) {
                if (!isCurrentUser()) {
                    loadRelative();
                    loadAttendInfo();
                }
            }
        } else {
            // Offline, no request is made and the name line shows the load-error text instead.
            nameText.setText(R.string.userhome_resource_load_error);
        }
    }

    /*
     * Loads the shown user's information.
     */
    private void loadUserInfo() {
        // Loads the shown user's public profile and fills the header; a failure or an empty result
        // puts the load-error text in the name line.
        ApiHolder.getUserApi().getSimpleUser(userId, new ApiCallback2() {
            @Override
            public void onApiFailure(int code, String message) {
                if (this != null) {
                    nameText.setText(R.string.userhome_resource_load_error);
                }
            }

            @Override
            public void onApiSuccess(Object result) {
                onUserSimple((UserSimple) result);
            }

            @Override
            public boolean isCanceled() {
                return UserHomePageActivity.this.isFinishing();
            }

            public void onUserSimple(UserSimple obj) {
                if (this != null) {
                    MyApplication app = MyApplication.getInstance();
                    UserSimple simple = obj;
                    if (simple == null || simple.getUserSimple() == null) {
                        nameText.setText(R.string.userhome_resource_load_error);
                    } else {
                        try {
                            userInfo = simple.getUserSimple();
                            if (app != null) {
                                // When the loaded profile is the logged-in user's own, it also
                                // refreshes the app-wide cached user info.
                                if (userInfo.getUserId() == app.getLoginUserId()) {
                                    app.setUserInfo(userInfo);
                                }
                            }
                            // The badge shows only for a verified user with a badge URL; a
                            // verified user without one keeps the badge's current visibility.
                            if (userInfo.isAuthed()) {
                                if(!StringUtil.isEmpty(userInfo.authTypeImgUrl)) {
                                    authTypeImage.setVisibility(View.VISIBLE);
                                    ImageLoader.loadImage(UserHomePageActivity.this, userInfo.authTypeImgUrl, authTypeImage, true);
                                }
                            } else {
                                authTypeImage.setVisibility(View.GONE);
                            }
                            
                            // An empty nickname or signature leaves the current text untouched.
                            if (!StringUtil.isEmpty(userInfo.getNickName())) {
                                nameText.setText(userInfo.getNickName());
                            }
                            if (!StringUtil.isEmpty(userInfo.getSignature())) {
                                signatureText.setText(userInfo.getSignature());
                            }
    
                            if (!StringUtil.isEmpty(userInfo.getAvatarUrl())) {
                                String profile = userInfo.getAvatarUrl();
                                // The avatar must be non-empty, not the literal text null and not
                                // blank; e.g. a value of three spaces falls back to the default
                                // image.
                                if (profile != null && !profile.equals("null") && !profile.trim().equals("")) {
                                    ImageLoader.loadProfile(UserHomePageActivity.this, profile, faceImage,
                                        new ImageLoader.ImageLoadCallback() {
    
                                            @Override
                                            public void onSuccess() {
                                                // The circle background is applied only after the
                                                // image loads; a failed load leaves the view as it
                                                // was.
                                                faceImage.setBackgroundResource(R.drawable.circle);
                                            }
    
                                            @Override
                                            public void onError() {
    
                                            }
                                        });
                                } else {
                                    faceImage.setImageResource(R.drawable.user_profile_default);
                                }
                            } else {
                                faceImage.setImageResource(R.drawable.user_profile_default);
                            }
                        } catch (Exception e) {
                            // Any exception while filling the header is reported as an analytics
                            // event carrying the user's id, nickname and avatar URL and then
                            // printed; views set before the failure keep their new values.
                            AnalyticsUtil
                                .logEvent(
                                    UserHomePageActivity.this,
                                    "exception_userhomepage_getUserInfo",
                                    String
                                        .format(
                                            "2-user id: %d, user name:%s, user headurl:%s",
                                            userInfo.getUserId(), userInfo.getNickName() == null ? "null" : userInfo
                                                .getNickName(),
                                            userInfo.getAvatarUrl() == null ? "null" : userInfo.getAvatarUrl()));
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * Refreshes the header from the app's cached nickname, signature and avatar instead of the
     * network, after returning from the settings screen. Unlike loadUserInfo it sets the texts
     * even when empty, and it leaves the badge alone.
     */
    private void loadCurrentUserInfo() {
        MyApplication app = MyApplication.getInstance();
        nameText.setText(app.getNickName());
        signatureText.setText(app.getSignature());
        if (!StringUtil.isEmpty(app.getAvatarUrl())) {
            String profile = app.getAvatarUrl();
            if (profile != null && !profile.equals("null") && !profile.trim().equals("")) {
                ImageLoader.loadProfile(UserHomePageActivity.this, profile, faceImage, new ImageLoader.ImageLoadCallback() {
        
                    @Override
                    public void onSuccess() {
                        faceImage.setBackgroundResource(R.drawable.circle);
                    }
        
                    @Override
                    public void onError() {
        
                    }
                });
            } else {
                faceImage.setImageResource(R.drawable.user_profile_default);
            }
        } else {
            faceImage.setImageResource(R.drawable.user_profile_default);
        }        
    }
    
    /**
     * Stores the user's settings in the public userSettings field; failures and null results leave
     * the previous value in place.
     */
    private void loadSettings() {
        ApiHolder.getUserApi().getUserSettings(userId, new ApiCallback2() {
            @Override
            public void onApiFailure(int code, String message) {
                
            }

            @Override
            public void onApiSuccess(Object result) {
                onSettings((UserSettingsResult)result);
            }

            @Override
            public boolean isCanceled() {
                return UserHomePageActivity.this.isFinishing();
            }
            
            public void onSettings(UserSettingsResult result) {
                if (result == null) {
                    return;
                }
                userSettings = result.userSetting;
            }
        });
    }

    /**
     * Fetches follow and fan totals; called from loadData and again after each successful follow
     * or unfollow. A failure or unsuccessful response leaves the shown counts unchanged.
     */
    private void loadRelaCount() {
        ApiHolder.getUserApi().getRelationCount(userId, new ApiCallback2() {
            @Override
            public void onApiFailure(int code, String message) {
                
            }

            @Override
            public void onApiSuccess(Object result) {
                onRelaCount((ApiResponse)result);
            }

            @Override
            public boolean isCanceled() {
                return UserHomePageActivity.this.isFinishing();
            }
            
            public void onRelaCount(ApiResponse<UserRelaCount> response) {
                if (response != null && response.isSuccess()) {
                    relaCount = response.getResult();
                    updateCounts();
                }
            }
        });
    }
    
    /**
     * Loads the viewer's relation to the shown user and labels the follow button to match.
     */
    private void loadRelative() {
        ApiHolder.getUserApi().getRelatives(userId, new ApiCallback2() {
            @Override
            public void onApiFailure(int code, String message) {
                
            }

            @Override
            public void onApiSuccess(Object result) {
                onRelative((ApiResponse)result);
            }

            @Override
            public boolean isCanceled() {
                return UserHomePageActivity.this.isFinishing();
            }
            
            public void onRelative(ApiResponse<UserRelativeResult> apiResponse) {
                if (apiResponse.isSuccess()) {
                    UserRelativeResult result = apiResponse.getResult();
                    // A successful response without nested relation data yields a fresh
                    // UserRelative, so toggleAttend has an object to act on; a failed request
                    // leaves userRelative as it was.
                    if (result != null && result.userRelaWrap != null && result.userRelaWrap.userRela != null) {
                        userRelative = result.userRelaWrap.userRela;
                    } else {
                        userRelative = new UserRelative();
                    }
                    if (userRelative.attend == 1) {
                        followButton.setText("已关注");
                    } else {
                        followButton.setText("关注");
                    }
                }            }
        });
    }

    private void loadAttendInfo() {
        ApiHolder.getUserApi().checkCanFollow(userId, new ApiCallback2() {
            @Override
            public void onApiFailure(int code, String message) {
            }

            @Override
            public void onApiSuccess(Object result) {
                onAttendInfo((ApiResponse<Void>)result);
            }

            @Override
            public boolean isCanceled() {
                return UserHomePageActivity.this.isFinishing();
            }
            
            public void onAttendInfo(ApiResponse<Void> apiResponse) {
                if (apiResponse.isSuccess()) {
                    
                }
            }
        });
    }
    
    /**
     * followsCount goes to attend_num and fansCount to attended_num; a null relaCount, such as
     * from a successful response with no result, shows 0 for both.
     */
    private void updateCounts() {
        if(relaCount != null){
            attendNumView.setText(relaCount.followsCount + "");
            attendedNumView.setText(relaCount.fansCount + "");
        } else {
            attendNumView.setText("0");
            attendedNumView.setText("0");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A back press is swallowed when consumeBack is set. Otherwise, when returnToMain is set,
        // MainActivity is opened and this activity finished before the key reaches the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && consumeBack) {
            return true;
        }
        if (returnToMain) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 with a logged-in viewer reloads the relation so the follow button matches
        // the current login; request code 1, from the edit icon, reloads the header from the app's
        // cache. resultCode is not checked.
        if (requestCode == 0 && MyApplication.getInstance().isLoggedIn()) {
            loadRelative();
            loadAttendInfo();
        }
        if (requestCode == 1 && MyApplication.getInstance().isLoggedIn()) {
            loadCurrentUserInfo();
        }
    }

    public boolean isCurrentUser() {
        // False until onCreate resolves userId; afterwards it compares the shown id with the
        // logged-in user's id.
        return userId != null && userId == MyApplication.getInstance().getLoginUserId();
    }

    @Override
    public void finish() {
        // When this is the last activity in its task, MainActivity is started so that closing the
        // profile does not leave the app.
        if (isTaskRoot()) {
            startActivity(new Intent(this, MainActivity.class));
        }
        super.finish();
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int nSelectedIndex) {
    	// Page 0 is works; any other index is posts.
    	this.updateTabIndicator(nSelectedIndex == 0);
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    /**
     * Serves the two profile pages: index 0 is the user's works and index 1 their posts, both
     * built for userId.
     */
    class HomePagerAdapter extends FragmentPagerAdapter {

        public HomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int nIndex) {
            // Each index is created once and kept in the fragments map, so later calls for that
            // index reuse the first instance.
            Fragment fragment = fragments.get(nIndex);
            if (fragment == null) {
                switch (nIndex) {
                case 0:
                    fragment = new PersonalWorksFragment(userId);
                    break;
                case 1:
                    fragment = new MyPostReplyFragment(MyPostReplyFragment.ContentType.Post, userId);
                    break;
                }
                fragments.put(nIndex, fragment);
            }
            return fragment;
        }

    }
}
