/*
 * Drives the "mine" tab: it fills a profile header from the logged-in user held by MyApplication,
 * or shows a logged-out placeholder, and sends taps on its rows to other screens, most of which
 * need login. A refresh runs on resume and when the tab becomes visible. refreshView binds the
 * header, then loadUserCounts fetches relation counts and calls loadMessageCounts, whose result
 * sets the badge, the tip icons and the MainActivity tab tip. Each network callback reports itself
 * canceled once the fragment is detached, and rechecks isAdded before touching views.
 * onActivityCreated must run before these paths, since it sets mainActivity, the views, the stores
 * and viewReady.
 */
package com.dallevex.sylavio.activity.mine;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.MainActivity;
import com.dallevex.sylavio.activity.base.BaseFragment;
import com.dallevex.sylavio.activity.community.WritePostActivity;
import com.dallevex.sylavio.activity.login.LoginManager;
import com.dallevex.sylavio.activity.message.MessageFragmentActivity;
import com.dallevex.sylavio.activity.message.MessageStateUtil;
import com.dallevex.sylavio.activity.mydownload.MyDownloadResourceActivity;
import com.dallevex.sylavio.activity.myfavorite.MyFavoriteActivity;
import com.dallevex.sylavio.activity.user.UserHomePageActivity;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.util.CommonUtils;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.app.util.ClickThrottle;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.core.cache.LogCache;
import com.sylavio.core.channel.AppPrefs;
import com.sylavio.model.entity.GlobalMessageInfo;
import com.sylavio.model.entity.UserRelaCount;
import com.sylavio.model.entity.community.Forum;
import com.sylavio.model.entity.community.ForumList;
import com.sylavio.model.entity.community.PostCanComment;
import com.sylavio.netapi.response.ApiResponse;
import com.sylavio.persistence.OfficialMessageStore;
import com.sylavio.persistence.TieMessageStore;
import com.sylavio.util.AnalyticsUtil;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.StringUtil;
import com.sylavio.util.ToastUtil;

/**
 * 我的
 */
public class MineFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Host activity, set in onActivityCreated and nulled in onDestroy, so the calls to showMineTip
     * and hideMineTip check it for null first.
     */
    private MainActivity mainActivity;
	private ImageView fansTipImage;
	private ImageView messageTipImage;
	/**
	 * Unread count from the last global message response; only the value 1 turns the message tip
	 * on directly.
	 */
	int unReadCount;
	LayoutInflater inflater;
	TextView messageCountText;

	ImageView profileImage;
	TextView nameText;
	TextView signatureText;
	private View loginLayout;
    // 用于记录签到的时间，是否更新用户签到的
    private long lastAttendedTime;
    // 防快速点击处理
    ClickThrottle clickFilter;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.mine_layout, null);
	}
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mainActivity = (MainActivity) getActivity();
		inflater = LayoutInflater.from(mainActivity);
		initViews();

		// Replaces the 300000 ms default with the tab interval from MessageStateUtil, which
		// setUserVisibleHint compares against.
		refreshIntervalMillis = MessageStateUtil.getTabInterval(mainActivity);
		AnalyticsUtil.logEvent(mainActivity, "click_user", null);

		clickFilter = new ClickThrottle();
		// A tap within 500 ms of the previous one is dropped; only the feedback row checks this
		// filter.
		clickFilter.setIntervalMs(500L);
		
		// Re-fetches message counts whenever login state changes; onDestroy removes the listener
		// again.
		loginStateListener = new LoginManager.LoginListener() {
			@Override
			public void onLoginChanged() {
				loadMessageCounts();
			}
		};
		LoginManager.getInstance().addListener(loginStateListener);
		// Set only after the views are bound, so a visibility callback that arrives earlier skips
		// refreshView and does not reach unbound views.
		viewReady = true;
		// Read by updateMessageTip for locally stored unread messages; until they are set,
		// updateMessageTip returns without changing the tip.
		localStore = new OfficialMessageStore(getContext());
		userStore = new TieMessageStore(getContext());
	}

	OfficialMessageStore localStore;
	TieMessageStore userStore;
	private LoginManager.LoginListener loginStateListener;

	/**
	 * Every lookup goes through getView(), so this must run after onCreateView; the five row
	 * layouts share this fragment as their click listener.
	 */
	private void initViews() {
		loginLayout= getView().findViewById(R.id.login_layout);
		nameText = (TextView) getView().findViewById(R.id.name);
		loginLayout.setOnClickListener(this);
		signatureText = (TextView) getView().findViewById(R.id.user_signature);

		getView().findViewById(R.id.mine_download_layout).setOnClickListener(this);
		getView().findViewById(R.id.mine_collection_layout).setOnClickListener(this);
		getView().findViewById(R.id.mine_msg_layout).setOnClickListener(this);
		getView().findViewById(R.id.mine_attention_layout).setOnClickListener(this);
		getView().findViewById(R.id.mine_feedback_layout).setOnClickListener(this);

		profileImage = (ImageView) getView().findViewById(R.id.profile);
		messageCountText = (TextView) getView().findViewById(R.id.message_count);
		fansTipImage = (ImageView) getView().findViewById(R.id.fans_tip);
		messageTipImage = (ImageView) getView().findViewById(R.id.message_tip);
	}

	/**
	 * Public entry for rebinding the header; it does nothing while the fragment is detached.
	 */
	public void refreshProfile() {
		if (isAdded()) {
			bindUserInfo();
		}
	}
    
    /**
     * Set on each relation-count response received while attached, whether or not that response
     * reports success.
     */
    boolean dataLoaded = false;
    /**
     * setUserVisibleHint posts to this handler so the check runs after the hint change has been
     * applied.
     */
    Handler handler = new Handler();
    
    private boolean viewReady = false;

	/**
	 * Default interval of five minutes (300000 ms), used until onActivityCreated loads the tab
	 * interval.
	 */
	private long refreshIntervalMillis = 300000L;
    
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Only the change to visible acts. When logged in and more than the interval has passed
        // since the saved sync time, the current time is stored. With a 300000 ms interval, a sync
        // 400000 ms ago writes now; one 100000 ms ago writes nothing.
        if(isVisibleToUser){
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (isAdded()) {
						if (System.currentTimeMillis() - AppPrefs.getSyncClientTime(getContext()) > refreshIntervalMillis
								&& MyApplication.getInstance().isLoggedIn()) {
							MessageStateUtil.saveSyncClientTime(mainActivity, System.currentTimeMillis());
							Log.d("MineFragment", "setUserVisibleHint");
						}
						if (viewReady) {
							refreshView();
						}
					}
				}
			});
		}
    }

    @Override
    public void onResume() {
        super.onResume();
		refreshView();
		loadMessageCounts();
		Log.d("MineFragment", "onResume");
	}

	private void refreshView() {
		// Chooses the header contents by login state; relation counts are then requested in both
		// cases.
		if (MyApplication.getInstance().isLoggedIn()) {
			bindUserInfo();
		} else {
			showLoggedOutState();
		}
		loadUserCounts();
	}

	/**
	 * An empty signature shows the placeholder text; a null name or avatar URL leaves the view's
	 * previous content in place.
	 */
	private void bindUserInfo() {
		MyApplication app = MyApplication.getInstance();
		if (!app.isLoggedIn()) {
			return;
		}
		String sign = app.getSignature();
		String name = app.getNickName();
		String profileUrl = app.getAvatarUrl();
		if (StringUtil.isEmpty(sign)) {
			signatureText.setText("未设置个人签名");
		} else {
			signatureText.setText(sign);
		}
		if (name != null) {
			((TextView) getView().findViewById(R.id.name)).setText(name);
		}
		if (profileUrl != null) {
			ImageLoader.loadProfile(mainActivity, profileUrl, profileImage,
					new ImageLoader.ImageLoadCallback() {
						@Override
						public void onSuccess() {
							// The circle background is applied only after the avatar has loaded
							// and while the fragment is still attached.
							if (isAdded()) {
								profileImage.setBackgroundResource(R.drawable.circle);
							}
						}

						@Override
						public void onError() {
						}
					});
		}
	}
	
	/**
	 * Resets the header, hides the badge and both tips, and clears the tab tip on MainActivity.
	 */
	public void showLoggedOutState() {
		profileImage.setImageResource(R.drawable.empty_user_icon);
		TextView sign = (TextView) getView().findViewById(R.id.user_signature);
		sign.setText(getResources().getString(R.string.yy_or_qq_login_tip));
		sign.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		nameText.setText("未登录");
		messageCountText.setVisibility(View.GONE);
		fansTipImage.setVisibility(View.GONE);
		messageTipImage.setVisibility(View.GONE);
		if (mainActivity != null) {
			mainActivity.hideMineTip();
		}
	}
    
    /**
     * When offline, it shows a toast and sends no request. When online, relation counts are
     * fetched only if logged in, and loadMessageCounts is called either way; that method itself
     * returns early when logged out.
     */
    private void loadUserCounts() {
		if (NetToolUtil.isNetworkAvailable(mainActivity)) {
			if (MyApplication.getInstance().isLoggedIn()) {
					ApiHolder.getUserApi().getRelationCount(MyApplication.getInstance().getLoginUserId(),
							new ApiCallback2<ApiResponse<UserRelaCount>>() {

								@Override
								public void onApiSuccess(
										ApiResponse<UserRelaCount> result) {
									if (isAdded()) {
										LogCache.getInstance()
												.append("MineFragment",
														"loadData()-MineFragment.this.isAdded():"
																+ isAdded());
										LogCache.getInstance().flush();
										
										dataLoaded = true;
										if (result != null && result.isSuccess()) {
											UserRelaCount c = result.getResult();
											updateAttendanceTip(c);
										}
									}
								}

								@Override
								public boolean isCanceled() {
									// Lets the API layer drop this callback once the fragment is
									// detached.
									return !isAdded();
								}

								@Override
								public void onApiFailure(int errorCode,
										String errorInfo) {
									if (isAdded()) {
										Toast.makeText(MyApplication.getInstance(),
												errorInfo, Toast.LENGTH_SHORT)
												.show();
									}
								}
							});
			}
			loadMessageCounts();
		} else {
			Toast.makeText(MyApplication.getInstance(),
					getResources().getString(R.string.connect_net),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The fans tip shows when the server's attendance time is newer than the one saved per user in
	 * AppPrefs. With server 1500 and saved 1200 it is visible; with equal values it is hidden; a
	 * null count hides it. The server value is kept for onClick.
	 */
	private void updateAttendanceTip(UserRelaCount c) {
		if (c != null) {
			lastAttendedTime = c.lastAttendedTime;
			long lastAttendTimeInPref = AppPrefs.getLastAttendedTime(
					mainActivity, MyApplication.getInstance().getLoginUserId());
			if (c.lastAttendedTime > lastAttendTimeInPref) {
				fansTipImage.setVisibility(View.VISIBLE);
			} else {
				fansTipImage.setVisibility(View.GONE);
			}
		} else {
			fansTipImage.setVisibility(View.GONE);
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

    @Override
    public void onDestroy() {
		super.onDestroy();
		mainActivity=null;
		// Balances addListener in onActivityCreated, so LoginManager stops calling into this
		// destroyed fragment.
		LoginManager.getInstance().removeListener(loginStateListener);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_layout: {
			// Tapping the header while logged in saves the latest fetched attendance time. With
			// saved 1200 and fetched 1500, it writes 1500, so the next updateAttendanceTip
			// compares 1500 > 1500 and hides the fans tip.
			if (MyApplication.getInstance().isLoggedIn()) {
				long savedLastAttendedTime = AppPrefs.getLastAttendedTime(
						mainActivity, MyApplication.getInstance().getLoginUserId());
				if (lastAttendedTime != savedLastAttendedTime) {
					AppPrefs.setLastAttendedTime(mainActivity,
							MyApplication.getInstance().getLoginUserId(), lastAttendedTime);
				}
				openUserHomePage();
			} else {
				goToLogin();
			}
		}
			break;
		// The download row opens without a login check.
		case R.id.mine_download_layout: {
			mainActivity.startActivity(new Intent(getActivity(), MyDownloadResourceActivity.class));
		}
			break;
		case R.id.mine_collection_layout: {
			AnalyticsUtil.logEvent(mainActivity, "click_mine_mycollect", null);
			if (MyApplication.getInstance().isLoggedIn()) {
				openMyFavorites();
			} else {
				CommonUtils.gotoLogin(mainActivity, null, "我");
			}
		}
			break;
		case R.id.mine_msg_layout: {
			AnalyticsUtil.logEvent(mainActivity, "click_mine_mynews", null);
			if (MyApplication.getInstance().isLoggedIn()) {
				startActivity(new Intent(mainActivity, MessageFragmentActivity.class));
			} else {
				CommonUtils.gotoLogin(mainActivity, null, "我");
			}
		}
			break;
		case R.id.mine_attention_layout: {
			AnalyticsUtil.logEvent(mainActivity, "click_attention", null);
			if (MyApplication.getInstance().isLoggedIn()) {
				// my_type 0 selects what MyActivity shows for the attention row.
				Intent attentionIntent = new Intent(mainActivity, MyActivity.class);
				attentionIntent.putExtra("my_type", 0);
				mainActivity.startActivity(attentionIntent);
			} else {
				CommonUtils.gotoLogin(mainActivity, null, "我");
			}
		}
			break;
		case R.id.mine_feedback_layout: {
			// The throttle is checked before the login test, so a rapid second tap is dropped in
			// both states.
			if (clickFilter.shouldThrottle()) {
				return;
			}
			
			if (MyApplication.getInstance().isLoggedIn()) {
				openWritePost();
			} else {
				CommonUtils.gotoLogin(mainActivity, null, "我");
			}
		}
			break;
		}
	}

	void goToLogin() {
		// Unlike the other rows, this passes an empty string rather than null as the second
		// argument, and it logs the login prompt.
		CommonUtils.gotoLogin(mainActivity, "", "我");
		AnalyticsUtil.logEvent(mainActivity, "show_login_activity_from_mine", null);
	}

	void openUserHomePage() {
		if (MyApplication.getInstance().isLoggedIn()) {
			Intent intent = new Intent(mainActivity, UserHomePageActivity.class);
			intent.putExtra("userId", MyApplication.getInstance().getLoginUserId());
			startActivity(intent);
		}
	}

	void openMyFavorites() {
		Intent intent = new Intent(mainActivity, MyFavoriteActivity.class);
		// Passes the updated resource-group count from the last message response, which is 0 if
		// none has arrived.
		intent.putExtra("msgCount", updatedResGroupCount);
		startActivity(intent);
	}

	int updatedResGroupCount;

	private void loadMessageCounts() {
		if (MyApplication.getInstance().isLoggedIn()) {
			// Sends the timestamp saved from the previous response and saves the new one, so each
			// request asks about the time since the last reply.
			ApiHolder.getMessageApi().getGlobalMessage(AppPrefs.getGlobalMsgTime(getContext()),
					new ApiCallback2<GlobalMessageInfo>() {

						@Override
						public void onApiSuccess(GlobalMessageInfo info) {
							if (isAdded() && getView() != null && info != null) {
								unReadCount = info.unReadCounts;
								updatedResGroupCount = info.updatedResGroupCounts;
								long timestamp = info.timestamp;
								AppPrefs.setGlobalMsgTime(getContext(),
										timestamp);
								
								// The badge shows only a positive count: 3 shows "3", and 0 hides
								// it.
								messageCountText
										.setVisibility(updatedResGroupCount > 0 ? View.VISIBLE
												: View.GONE);
								messageCountText.setText(updatedResGroupCount
										+ "");

								// Any value other than exactly 1, including 0 and 2, defers to the
								// local stores in updateMessageTip.
								if (unReadCount == 1) {
									messageTipImage.setVisibility(View.VISIBLE);
									if (mainActivity != null) {
										mainActivity.showMineTip();
									}
								} else {
									updateMessageTip();
								}
							}
						}

						@Override
						public void onApiFailure(int errorCode, String message) {
						}

						@Override
						public boolean isCanceled() {
							return !isAdded();
						}
					});
		}
	}

	/**
	 * Shows the tip if either store has unread messages for the current user, and mirrors the
	 * result onto the MainActivity tab tip.
	 */
	private void updateMessageTip() {
		if (localStore == null || userStore == null) {
			return;
		} else {
			long userId = MyApplication.getInstance().getLoginUserId();
			if (localStore.hasUnread(userId) || userStore.hasUnread(userId)) {
				messageTipImage.setVisibility(View.VISIBLE);
				if (mainActivity != null) {
					mainActivity.showMineTip();
				}
			} else {
				messageTipImage.setVisibility(View.GONE);
				if (mainActivity != null) {
					mainActivity.hideMineTip();
				}
			}
		}
	}
	
	/**
	 * The chain runs as follows: network check, then a permission request, then, if allowed, a
	 * request for page 1 with 20 forums, then WritePostActivity opened on the forum whose name
	 * matches the literal.
	 */
	private void openWritePost() {
		AnalyticsUtil.logEvent(getActivity(), "write_post_from_hot", null);
		if (!NetToolUtil.isNetworkAvailable(getActivity())) {
			ToastUtil.showSingleToast(getActivity(), getString(R.string.connect_net));
			return;
		}

		ApiHolder.getCommunityApi().getPostPermission(-1L, 0l, new ApiCallback2<PostCanComment>() {

			@Override
			public boolean isCanceled() {
				return !isAdded();
			}

			@Override
			public void onApiSuccess(PostCanComment commentInfo) {
				if (!isAdded() || commentInfo == null) {
					return;
				}

				// A canSubmitCode of 1 allows posting; any other value shows canSubmitMsg when
				// present and stays silent otherwise.
				if (commentInfo.canSubmitCode == 1) {
					ApiHolder.getCommunityApi().getForumList(1, 20, new ApiCallback2<ForumList>() {

						@Override
						public boolean isCanceled() {
							return !isAdded();
						}

						@Override
						public void onApiSuccess(ForumList forumList) {
							if (!isAdded() || forumList == null
									|| forumList.items == null) {
								return;
							}
							// Only forums on the first page of 20 are searched; if none has a
							// matching name, nothing opens.
							for (Forum forum : forumList.items) {
								if ("反馈建议".equals(forum.name)) {
									Intent writePostIntent = new Intent(
											getActivity(),
											WritePostActivity.class);
									writePostIntent.putExtra("canChangeForum",
											true);
									writePostIntent.putExtra("forumId",
											forum.id);
									writePostIntent.putExtra("forumName", "反馈建议");
									// Started from the fragment, so the result comes back to this
									// fragment with request code 0.
									MineFragment.this.startActivityForResult(
											writePostIntent, 0);
								}
							}
						}

						@Override
						public void onApiFailure(int errorCode,
								String errorMsg) {
						}
					});
				} else if (commentInfo.canSubmitMsg != null) {
					ToastUtil.showSingleToast(getActivity(),commentInfo.canSubmitMsg);
				}
			}

			@Override
			public void onApiFailure(int errorCode, String errorMsg) {
				if (isAdded()) {
					ToastUtil.showSingleToast(getActivity(), errorMsg);
				}
			}

		});
	}
}
