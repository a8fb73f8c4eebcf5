/*
 * Displays a user's grade page: current score, the score needed for the next level, a progress bar
 * and grade icons. onCreate sets the title from the intent, initViews finds the views and shows
 * placeholder numbers, and loadGradeInfo then fetches the grade detail through the user API if the
 * network is up. On success the callback replaces the placeholders with the response values. A
 * SeekBar listener moves a flag image over the thumb on every progress change, so setting the
 * progress from the response also moves the flag. The loading spinner is shown before the request
 * and hidden on failure, when offline, and on a success that arrives before the activity is
 * finishing.
 */
package com.dallevex.sylavio.activity.mine;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.loginentity.UserGradeDetailResult;
import com.sylavio.netapi.response.ApiResponse;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.StringUtil;
import com.sylavio.util.ToastUtil;

public class MyGradeActivity extends BaseActionBarActivity {
	/**
	 * Kept so the anonymous callbacks below can reach the activity as a Context.
	 */
	private Context context;
	private View loadingView;
	private ImageView loadingImg;
	private LinearLayout connectView;
	private TextView connectDesc;
	private ImageView headIcon;
	private ImageView progressFlag;
	private ImageView currentGradeIcon;
	private ImageView nextGradeIcon;
	private TextView usernameTv;
	private TextView upgradeTv;
	private TextView upgradeInfo;
	private SeekBar gradeSeekBar;
	private long userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_mine_grade_info);
		// -1 when no id is passed; loadGradeInfo treats any non-positive id as the logged-in user.
		userId = getIntent().getLongExtra("userId", -1);
		if (userId == MyApplication.getInstance().getLoginUserId()) {
			setActionBarTitle("我的等级");
		} else {
			String nickName = getIntent().getStringExtra("userName");
			if (!StringUtil.isEmpty(nickName)) {
				setActionBarTitle(String.format("%s的等级", nickName));
			} else {
				setActionBarTitle("TA的等级");
			}
		}
		initViews();
		loadGradeInfo();
	}

	private void initViews() {
		connectView = (LinearLayout) findViewById(R.id.connect_view);
		connectDesc = (TextView) findViewById(R.id.connnet_desc);
		if (connectDesc != null) {
			// Null-checked because findViewById returns null when the layout has no view with that
			// id.
			connectDesc.setText(context.getResources().getString(R.string.no_wifi_map));
		}
		headIcon = (ImageView) findViewById(R.id.head_icon);
		currentGradeIcon = (ImageView) findViewById(R.id.current_grade);
		nextGradeIcon = (ImageView) findViewById(R.id.next_grade);
		usernameTv = (TextView) findViewById(R.id.username_tv);
		TextView tv = (TextView) findViewById(R.id.grade_tips1);
		tv.setText(Html.fromHtml("<font color=\"#a08161\">当天登录：</font><font color=\"#e99e29\">10经验值</font>"));
		tv = (TextView) findViewById(R.id.grade_tips2);
		tv.setText(Html.fromHtml("<font color=\"#a08161\">按注册时长计算，</font><font color=\"#e99e29\">每个月折合30经验值</font>"));
		upgradeTv = (TextView) findViewById(R.id.upgrade_tv);
		upgradeInfo = (TextView) findViewById(R.id.upgrade_info);
		// Placeholder numbers, shown until onGradeLoaded replaces them with the response values.
		upgradeTv.setText(Html.fromHtml(String.format("<font color=\"#80c269\">%s/</font><font color=\"#e99e29\">%s</font>", "100", "5000")));
		upgradeInfo.setText("差50000经验值升级到Lv9");
		progressFlag = (ImageView) findViewById(R.id.progress_flag);
		gradeSeekBar = (SeekBar) findViewById(R.id.grade_seekbar);
		// Left enabled, so a user drag also fires the listener and moves the flag.
		gradeSeekBar.setEnabled(true);
		gradeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The progress is read from the bar itself rather than from the progress argument.
				int now = gradeSeekBar.getProgress();
				float width = gradeSeekBar.getWidth();
				float start = gradeSeekBar.getLeft();
				// Puts the flag's bottom 6 pixels above the bar's top edge.
				float topY = gradeSeekBar.getTop() - progressFlag.getHeight() - 6;
				
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) progressFlag.getLayoutParams();
				// Centres the flag over the point that is progress percent along the bar, assuming
				// the default 0 to 100 range; e.g. progress 50, width 400, left 20 and flag width
				// 40 give 50*400/100 + 20 - 20 = 200.
				lp.leftMargin = (int)(now * width / 100 + start - progressFlag.getWidth() / 2);
				lp.topMargin = (int) topY;
				progressFlag.setLayoutParams(lp);
				progressFlag.invalidate();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	private void loadGradeInfo() {
		if (NetToolUtil.isNetworkAvailable(this)) {
			connectView.setVisibility(View.GONE);
			showLoading();
			// A non-positive id, including the -1 default, falls back to the logged-in user.
			long uid = (userId > 0) ? userId : ((MyApplication) getApplication()).getLoginUserId();
			ApiHolder.getUserApi().getGradeDetail(uid, new ApiCallback2() {
				@Override
				public void onApiSuccess(Object result) {
					onGradeLoaded((ApiResponse<UserGradeDetailResult>) result);
				}

				@Override
				public boolean isCanceled() {
					// Reports the request as canceled once the activity is finishing.
					return isFinishing();
				}

				public void onGradeLoaded(ApiResponse<UserGradeDetailResult> response) {
					// Both result paths return here before touching any view if the activity is
					// closing.
					if (isFinishing()) return;
					hideLoading();
					UserGradeDetailResult uginfo = response.getResult();
					// Each level of the result is checked in turn; any missing part leaves the
					// placeholder texts and images in place.
					if (response == null || !response.isSuccess()) return;
					if (uginfo == null) return;
					if (uginfo.user == null) return;
					if (uginfo.user.gradeScore == null) return;
					usernameTv.setText(uginfo.user.nickName);
					if (!StringUtil.isEmpty(uginfo.user.avatarUrl)) {
						ImageLoader.loadProfile(context, uginfo.user.avatarUrl, headIcon);
					}
					upgradeTv.setText(Html.fromHtml(String.format("<font color=\"#80c269\">%d/</font><font color=\"#e99e29\">%d</font>", uginfo.user.gradeScore.score, uginfo.nextGradeScore)));
					// The missing points are the difference; e.g. score 100 and next 5000 show
					// 4900.
					upgradeInfo.setText(String.format("差%d经验值升级到Lv%d", uginfo.nextGradeScore - uginfo.user.gradeScore.score, uginfo.nextGrade));
					if (uginfo.nextGradeScore != 0) {
						// The multiply and divide run in integer maths before the cast, so score
						// 2499 of 5000 gives 249900/5000 = 49, not 49.98; the zero check above
						// keeps this from dividing by zero.
						float percent = (float)(uginfo.user.gradeScore.score * 100 / uginfo.nextGradeScore);
						// Setting progress fires the listener in initViews, which moves the flag
						// to the new position.
						gradeSeekBar.setProgress((int)percent);
					}
					if (!StringUtil.isEmpty(uginfo.nextGradeIcon)) {
						ImageLoader.loadImage(context, uginfo.nextGradeIcon, nextGradeIcon);
					}
					if (!StringUtil.isEmpty(uginfo.user.gradeScore.icon)) {
						ImageLoader.loadImage(context, uginfo.user.gradeScore.icon, currentGradeIcon);
					}
				}

				@Override
				public void onApiFailure(int code, String message) {
					if (isFinishing()) return;
					hideLoading();
					ToastUtil.showSingleToast(context, message);
				}
			});
		} else {
			// Offline: the no-connection panel is shown and no request is made.
			connectView.setVisibility(View.VISIBLE);
			hideLoading();
			ToastUtil.showSingleToastResId(getApplicationContext(), R.string.connect_net);
		}
	}

	@Override
	public void showLoading() {
		// The loading views are looked up once and then reused.
		if (loadingView == null) {
			loadingView = findViewById(R.id.loading);
			loadingImg = (ImageView) findViewById(R.id.img);
		}
		if (loadingView != null) {
			loadingView.setVisibility(View.VISIBLE);
			// A new rotation is loaded on each call and run with a linear interpolator, so it
			// spins at an even speed.
			Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.round_loading);
			LinearInterpolator lin = new LinearInterpolator();
			operatingAnim.setInterpolator(lin);
			loadingImg.startAnimation(operatingAnim);
		}
	}

	@Override
	public void hideLoading() {
		// Does nothing if showLoading never found the loading view.
		if (loadingView != null) {
			loadingView.setVisibility(View.GONE);
			loadingImg.clearAnimation();
		}
	}
}
