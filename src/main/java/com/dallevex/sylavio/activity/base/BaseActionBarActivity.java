/*
 * Gives subclass activities a custom title bar and three overlay screens: loading, no network and
 * no result. onCreate inflates one title-bar layout, caches its child views in fields and installs
 * it as the support action bar's custom view. After that, most show and hide methods only change
 * the visibility and click listeners of those cached views, so they must not be called before
 * onCreate has run. Several show methods write the same rightClick field, so it holds only the
 * most recent listener. The overlays are inflated on first use, added once to the window's content
 * frame and then reused by switching their visibility.
 */
package com.dallevex.sylavio.activity.base;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.listener.ArrowToggleListener;
import com.sylavio.util.AnalyticsUtil;
import com.sylavio.util.DensityUtil;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.yy.hiidostatis.api.HiidoSDK;

/**
 * 基类：自带actionBar
 * {@link #setStopBack(boolean)}为true时返回键直接结束页面
 */
public class BaseActionBarActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every view lookup below is done once here and cached in a field, so the show and hide
        // methods never search the hierarchy again.
        actionBar = getSupportActionBar();
            // Inflated with a null parent because setCustomView attaches it below, using the
            // params built next.
            mActionBarView = LayoutInflater.from(this).inflate(R.layout.action_bar_title, null);
            title = (TextView) mActionBarView.findViewById(R.id.title);
            reflash = mActionBarView.findViewById(R.id.reflash);
            rightIcon = (Button) mActionBarView.findViewById(R.id.right_icon);
            rightIconLayout = (LinearLayout) mActionBarView.findViewById(R.id.right_icon_linearlayout);
            topArrow = (ImageView) mActionBarView.findViewById(R.id.actionbar_arrow);
            titleLayout = mActionBarView.findViewById(R.id.actionbar_title_layout);
            videoLayout = mActionBarView.findViewById(R.id.video_layout);
            mRightButtonsContainer = (LinearLayout) mActionBarView.findViewById(R.id.right_buttons_container);
            // MATCH_PARENT in both directions lets the custom view fill the whole bar. The two
            // gravity flags share no bits, so adding them equals OR-ing them.
            final ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL);
            // By default the layout's back view closes the activity. setBackOnClickListener
            // replaces this listener.
            mActionBarView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            actionBar.setCustomView(mActionBarView, params);
            // The built-in home, up and title displays are turned off so that only the custom view
            // shows.
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            mReportLayout = mActionBarView.findViewById(R.id.report_layout);
            mFavoriteLayout = mActionBarView.findViewById(R.id.favorite_layout);
            mCommentLayout = mActionBarView.findViewById(R.id.comment_layout);
            mMessageLayout = mActionBarView.findViewById(R.id.msg);
            mMessageSettingLayout = mActionBarView.findViewById(R.id.settings_layout);
            mChatStatus = (TextView) mActionBarView.findViewById(R.id.title_blow);
            mMenuLayout = mActionBarView.findViewById(R.id.menu_layout);

        // Runs on each creation of any activity built on this class, not once per process.
        PushAgent.getInstance(this).onAppStart();
    }

    /**
     * Root of the inflated title bar. It is protected so that subclasses can find further views in
     * it.
     */
    protected View mActionBarView;
    ActionBar actionBar;

    public void showActionBar() {
        actionBar.show();
    }


    /**
     * Replaces the default listener from onCreate, which finishes the activity.
     */
    public void setBackOnClickListener(View.OnClickListener clickListener) {
        mActionBarView.findViewById(R.id.back).setOnClickListener(clickListener);
    }

    /**
     * Hiido page-action option that reports on a future resume, shared as a constant with
     * subclasses.
     */
    protected static final HiidoSDK.PageActionReportOption REPORT = HiidoSDK.PageActionReportOption.REPORT_ON_FUTURE_RESUME;
    TextView title;
    LinearLayout rightIconLayout;
    Button rightIcon;
    /**
     * Whether the title arrow points up now. The title click flips it and setArrowDown resets it.
     */
    boolean arrowUp;
    ImageView topArrow;
    View titleLayout, reflash, videoLayout;

    /**
     * A null listener changes nothing, so the arrow keeps the look the layout gives it. Otherwise
     * each tap on the title flips arrowUp, swaps the arrow image and calls onExpand or onCollapse.
     * Only expanding logs the analytics event.
     */
    public void setShowArrowListener(final ArrowToggleListener listener) {

        if (listener != null) {
            topArrow.setVisibility(View.VISIBLE);
            titleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (arrowUp) {
                        arrowUp = false;
                        topArrow.setImageResource(R.drawable.res_top_arrow_down);
                        listener.onCollapse();
                    } else {
                        arrowUp = true;
                        topArrow.setImageResource(R.drawable.res_top_arrow_up);
                        listener.onExpand();
                        AnalyticsUtil.logEvent(BaseActionBarActivity.this, "resources_switch_click", null);
                    }
                }
            });
        }
    }

    /**
     * Resets the arrow to down without calling onCollapse. It does nothing when the arrow already
     * points down.
     */
    public void setArrowDown() {
        if (arrowUp) {
            arrowUp = false;
            topArrow.setImageResource(R.drawable.res_top_arrow_down);
        }
    }

    public void hideActionBar() {
        actionBar.hide();
    }

    /**
     * 显示标题的第二行文字
     */
    public void setSecondTitle(String title) {
        // Looked up through the activity on every call, not from a cached field.
        TextView secondTitle = (TextView) findViewById(R.id.title_second);
        secondTitle.setVisibility(View.VISIBLE);
        secondTitle.setText(title);
    }

    /**
     * 显示右边对应位置的图标按钮
     *
     * @param index         0 表示最右边
     */
    public void showRightIcon(int index, int buttonResId, View.OnClickListener onClickListener) {
        rightIconLayout.setVisibility(View.VISIBLE);
        int size = rightIconLayout.getChildCount();
        if (index < size) {
            // The index counts from the right end. With 3 children, index 0 maps to child 2 and
            // index 2 maps to child 0. An index at or past the child count is ignored, but the
            // container has already been made visible.
            View button = rightIconLayout.getChildAt(size - 1 - index);
            button.setVisibility(View.VISIBLE);
            button.setBackgroundResource(buttonResId);
            button.setOnClickListener(onClickListener);
        }
    }

    /**
     * 隐藏右边对应位置的图标按钮
     *
     * @param index 0 表示最右边
     */
    public void hideRightIcon(int index) {
        int size = rightIconLayout.getChildCount();

        // Uses the same right-to-left mapping as showRightIcon. An out-of-range index does
        // nothing.
        if (index < size) {
            rightIconLayout.getChildAt(size - 1 - index).setVisibility(View.GONE);
        }
    }

    public void showRightIcon(View.OnClickListener onClickListener) {
        rightIcon.setVisibility(View.VISIBLE);
        rightIconLayout.setVisibility(View.VISIBLE);
        // The listener goes on the whole container, not on rightIcon, so a tap anywhere in the
        // layout triggers it.
        rightIconLayout.setOnClickListener(onClickListener);
    }



    public void setRightIconDrw(int resId) {
        rightIcon.setBackgroundResource(resId);
    }

    public void hideRightIcon() {
        // Hiding the container also hides any indexed icons that showRightIcon(int, ...) made
        // visible inside it.
        rightIconLayout.setVisibility(View.GONE);
        rightIcon.setVisibility(View.GONE);
    }

    public void setRightText(String txt) {
        // Sets the text of the same button whose background setRightIconDrw changes.
        rightIcon.setText(txt);
    }

    /**
     * 隐藏刷新按钮上的红点
     */
    public void hideReflashPoint() {
        findViewById(R.id.reflash_point).setVisibility(View.GONE);
    }

    /**
     * Holds the listener from the latest call to one of several show methods. Each call overwrites
     * it, so it does not belong to any one button.
     */
    View.OnClickListener rightClick;
    private TextView mChatStatus;

    public void showRightButton(String text, View.OnClickListener onClickListener) {
        // With a null listener the button is left as it is, but rightClick is still cleared. A
        // null or empty text keeps the label's current text.
        rightClick = onClickListener;
        if (rightClick != null) {
            TextView label = (TextView) reflash.findViewById(R.id.reflash_text);
            if (label != null && text != null && text.length() > 0) {
                label.setText(text);
            }
            reflash.setVisibility(View.VISIBLE);
            reflash.setOnClickListener(rightClick);
        }
    }

    /**
     * 隐藏右边的按钮
     */
    public void hideRightButton() {
        if (reflash != null) {
            reflash.setVisibility(View.GONE);
        }
    }

    /**
     * Buttons added at run time are appended here. Nothing in this class removes them.
     */
    private LinearLayout mRightButtonsContainer;

    /**
     * add another custom right button besides the default one provided
     */
    public void addCustomRightButton(int buttonResId, View.OnClickListener onClickListener) {
        // Delegates with zero padding.
        addCustomRightButton(buttonResId, 0, onClickListener);
    }

    /**
     * add another custom right button besides the default one provided
     */
    public void addCustomRightButton(int buttonResId, int padding, View.OnClickListener onClickListener) {
        // Each call creates and appends a new view, so calling twice with the same resource gives
        // two buttons.
        ImageView imageButton = new ImageView(this);
        // The button is 30 x 30 dp with 5 dp margins on both sides, converted to pixels for this
        // screen's density. The padding argument is applied as raw pixels.
        int margin = DensityUtil.dpToPx(this, 5);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DensityUtil.dpToPx(this, 30), DensityUtil.dpToPx(this, 30));
        params.rightMargin = margin;
        params.leftMargin = margin;
        params.gravity = Gravity.CENTER_VERTICAL;

        imageButton.setLayoutParams(params);
        imageButton.setPadding(padding, padding, padding, padding);
        imageButton.setImageResource(buttonResId);
        // FIT_XY stretches the image to fill the padded box and ignores its aspect ratio.
        imageButton.setScaleType(ImageView.ScaleType.FIT_XY);
        imageButton.setOnClickListener(onClickListener);

        mRightButtonsContainer.addView(imageButton);
    }

    private View mReportLayout;
    private View mFavoriteLayout;
    private View mCommentLayout;

    /**
     * 显示举报按钮
     */
    public void showReportButton(View.OnClickListener onClickListener) {
        // Follows the pattern of the other show methods: a null listener leaves the button
        // untouched but still overwrites rightClick.
        rightClick = onClickListener;
        if (rightClick != null) {

            mReportLayout.setVisibility(View.VISIBLE);
            mReportLayout.setOnClickListener(rightClick);
        }
    }

    /**
     * 隐藏举报按钮
     */
    public void hideReportButton() {
        mReportLayout.setVisibility(View.GONE);
    }

    /**
     * 显示收藏按钮
     */
    public void showFavoriteButton(View.OnClickListener onClickListener) {
        rightClick = onClickListener;
        if (rightClick != null) {

            mFavoriteLayout.setVisibility(View.VISIBLE);
            mFavoriteLayout.setOnClickListener(rightClick);
        }
    }

    /**
     * 隐藏收藏按钮
     */
    public void hideFavoriteButton() {
        mFavoriteLayout.setVisibility(View.GONE);
    }

    public void showVideoButton(View.OnClickListener onClickListener) {
        rightClick = onClickListener;
        if (rightClick != null) {
            videoLayout.setVisibility(View.VISIBLE);
            videoLayout.setOnClickListener(rightClick);
        }
    }


    public void showCommentButton(String text, View.OnClickListener onClickListener) {
        rightClick = onClickListener;
        if (rightClick != null) {
            TextView label = (TextView) mCommentLayout.findViewById(R.id.comment_text);
            // The label is replaced only when the text is non-empty, so null keeps the layout's
            // own text.
            if (label != null && text != null && text.length() > 0) {
                label.setText(text);
            }
            mCommentLayout.setVisibility(View.VISIBLE);
            mCommentLayout.setOnClickListener(rightClick);
        }
    }

    private View mMessageLayout;

    public void showMessageButton(View.OnClickListener onClickListener) {
        rightClick = onClickListener;
        if (rightClick != null) {
            mMessageLayout.setVisibility(View.VISIBLE);
            mMessageLayout.setOnClickListener(rightClick);
        }
    }

    public void hideMessageButton() {
        mMessageLayout.setVisibility(View.GONE);
    }

    public void showMessageRedPoint() {
        // Only switches the red dot. It does not depend on whether the message button itself is
        // visible.
        mActionBarView.findViewById(R.id.msg_point).setVisibility(View.VISIBLE);
    }

    public void hideMessageRedPoint() {
        mActionBarView.findViewById(R.id.msg_point).setVisibility(View.GONE);
    }

    public void showChatStatus() {
        mChatStatus.setVisibility(View.VISIBLE);
    }

    /**
     * @param status 1 在线，2 离线
     */
    public void setChatStatus(int status) {
        // A status other than 1 or 2 leaves the text and colour as they were.
        switch (status) {
            case 1:
                mChatStatus.setText(getResources().getString(R.string.message_private_chat_online));
                mChatStatus.setTextColor(getResources().getColor(R.color.message_chat_online_color));
                break;
            case 2:
                mChatStatus.setText(getResources().getString(R.string.message_private_chat_offline));
                mChatStatus.setTextColor(getResources().getColor(R.color.message_chat_offline_color));
                break;
        }

    }

    public void showLinkLayout(View.OnClickListener onClickListener, String des) {
        // This method has no null check, so a null listener still shows the layout, with no click
        // handler on it.
        rightClick = onClickListener;
        View rightButton = mActionBarView.findViewById(R.id.link_layout);
        TextView text = (TextView) mActionBarView.findViewById(R.id.bt_text);
        text.setText(des);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setOnClickListener(rightClick);
    }

    public void showChatUserLayout(View.OnClickListener onClickListener) {
        rightClick = onClickListener;
        View rightButton = mActionBarView.findViewById(R.id.chat_user_layout);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setOnClickListener(rightClick);
    }

    private View mMessageSettingLayout;

    public void showMessageSettingButton(View.OnClickListener onClickListener) {
        rightClick = onClickListener;
        if (rightClick != null) {
            mMessageSettingLayout.setVisibility(View.VISIBLE);
            mMessageSettingLayout.setOnClickListener(rightClick);
        }
    }


    /**
     * 设置标题
     */
    public void setActionBarTitle(String title) {
        // The bar's own title is cleared, though it is already hidden by
        // setDisplayShowTitleEnabled(false). The text users see is the custom title view.
        actionBar.setTitle("");
        this.title.setText(title);
    }

    public void showActionbarRightTxtBtn() {
        // Looked up through the activity each time, so the id must be present in the current view
        // hierarchy.
        Button actionbarRightTxtBtn = (Button) findViewById(R.id.action_bar_rightTxtBtn);
        actionbarRightTxtBtn.setVisibility(View.VISIBLE);
    }

    /**
     * 顶部右侧菜单按钮
     */
    private View mMenuLayout;

    public void showMenuButton(View.OnClickListener onClickListener) {
        // Does not write rightClick, so the listener stored for the other buttons stays as it was.
        if (onClickListener != null) {
            mMenuLayout.setVisibility(View.VISIBLE);
            mMenuLayout.setOnClickListener(onClickListener);
        }
    }

    public void hideMenuButton() {
        mMenuLayout.setVisibility(View.GONE);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (isStopBack && keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            // Returning true consumes the key, so the superclass does not also handle it.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            // The home item finishes the activity. Every other item goes to the superclass, and
            // its result is returned unchanged.
            case android.R.id.home:
                this.finish();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Umeng session reporting follows the lifecycle, so each onResume report is matched by an
        // onPause report.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    /**
     * 为true时返回键直接结束页面
     */
    boolean isStopBack;

    public boolean isStopBack() {
        return isStopBack;
    }

    public void setStopBack(boolean isStopBack) {
        this.isStopBack = isStopBack;
    }

    private ImageView imgLoading;
    private View loadingView;

    public void showLoading() {

        try {
            // The first call inflates the overlay and adds it once to the window's content frame.
            // Later calls reuse it and only make it visible and restart the spin. Any exception is
            // printed and swallowed.
            if (loadingView == null) {
                loadingView = LayoutInflater.from(this).inflate(R.layout.loading_view, null);
                imgLoading = (ImageView) loadingView.findViewById(R.id.img);
                ((FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content)).addView(loadingView);
            }
            if (loadingView != null) {
                loadingView.setVisibility(View.VISIBLE);
                // A new animation with a linear interpolator gives a steady spin. Starting it
                // replaces any animation already running on the image.
                Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.round_loading);
                LinearInterpolator lin = new LinearInterpolator();
                operatingAnim.setInterpolator(lin);
                imgLoading.startAnimation(operatingAnim);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isLoadingShow() {
        // True only between a successful showLoading and the next hideLoading.
        if(loadingView != null && loadingView.getVisibility() == View.VISIBLE){
            return true;
        }
        return false;
    }


    public void hideLoading() {

        try {
            if (loadingView != null) {
                // The hide is passed through runOnUiThread, so callers may be on a background
                // thread. On the UI thread it runs at once.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingView.setVisibility(View.GONE);
                        imgLoading.clearAnimation();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /***全局未连接网络情况下处理**/
    private View unConnectView;
    private Button retryBtn;

    public void showUnConnectView(View.OnClickListener onClickListener){

        // The retry listener is attached only when the view is first inflated. Later calls keep
        // the first listener.
        if(unConnectView == null){
            unConnectView = LayoutInflater.from(this).inflate(R.layout.connect_layout, null);
            retryBtn = (Button)unConnectView.findViewById(R.id.btn_connect);
            retryBtn.setOnClickListener(onClickListener);
            ((FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content)).addView(unConnectView);
        }
        if(unConnectView != null){
            unConnectView.setVisibility(View.VISIBLE);
        }
    }

    public void hideUnConnectView(){
        if(unConnectView != null){
            unConnectView.setVisibility(View.GONE);
        }
    }

    private TextView unFindTxt;
    private View unFindView;

    public void showCannotFindView(String str){

        if(unFindView == null){
            unFindView = LayoutInflater.from(this).inflate(R.layout.cannot_find_result_layout, null);;
            unFindTxt = (TextView) unFindView.findViewById(R.id.empty_text);
            ((FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content)).addView(unFindView);
        }

        // The text is replaced on every call, while the view is created and added only once.
        if(unFindTxt != null){
            unFindTxt.setText(str);
        }

        if(unFindView != null){
            unFindView.setVisibility(View.VISIBLE);
        }

    }

    public void hideCannotFindView(){
        if(unFindView != null){
            unFindView.setVisibility(View.GONE);
        }
    }


    protected boolean checkNetEnable() {

        // Shows a single toast and returns false when no network is available, so callers can
        // return early.
        if (!NetToolUtil.isNetworkAvailable(this)) {
            ToastUtil.showSingleToastResId(this, R.string.no_wifi);
            return false;
        }

        return true;
    }

}
