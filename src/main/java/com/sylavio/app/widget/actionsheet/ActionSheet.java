/*
 * Bottom sheet built as a full-screen view that attaches itself straight to the window manager,
 * with a mask and a white, bottom-aligned container for its rows. Either show method attaches the
 * view if it is detached, shows the mask, rebuilds the container's children and slides the
 * container up from below over 200 ms. dismiss is reached from the cancel button, the back key or
 * the mask's hide callback. It hides the mask and slides the container down, and when that
 * animation ends it hides the container and removes the view from the window.
 */
package com.sylavio.app.widget.actionsheet;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dallevex.sylavio.R;
import com.sylavio.util.DensityUtil;

public class ActionSheet extends RelativeLayout {
    /**
     * Created in init with this sheet passed in; its onHide callback calls dismiss, so hiding
     * through the mask also slides the sheet away.
     */
    protected MaskView mask;
    /**
     * Holds the title and buttons, is refilled by each show call and stays GONE while the sheet is
     * hidden.
     */
    protected LinearLayout container;
    protected WindowManager windowManager;
    protected TextView titleView;
    protected GestureDetector gestureDetector;

    public ActionSheet(Context context) {
        super(context);
        init();
    }

    public ActionSheet(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ActionSheet(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Builds the parts once per instance; the show methods never recreate the mask or container,
     * they only refill the container. The container starts GONE with 16dp side, 28dp top and 20dp
     * bottom padding.
     */
    private void init() {

        mask = new MaskView(getContext(), this);
        mask.setCanCancel(true);
        mask.setDurationMillis(200L);
        mask.setOnMaskListener(new MaskView.OnMaskListener() {
            @Override
            public void onShow() {
            }

            @Override
            public void onHide() {
                dismiss();
            }
        });
        container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        int p1 = (int) DensityUtil.applyDimension(getContext(), TypedValue.COMPLEX_UNIT_DIP, 16);
        container.setPadding(p1, DensityUtil.dpToPx(getContext(), 28), p1, DensityUtil.dpToPx(getContext(), 20));
        container.setBackgroundColor(Color.WHITE);
        container.setVisibility(GONE);
        LayoutParams containParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        containParams.addRule(ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        addView(container, containParams);
        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                dismiss();
                return super.onSingleTapUp(e);
            }
        });
        // Back key on ACTION_DOWN dismisses and is consumed, while other keys pass through. The
        // focusable flags set below let this view take focus, which the key listener needs in
        // order to receive key events.
        setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                if (KeyEvent.KEYCODE_BACK == keyCode
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    dismiss();
                    handled = true;
                }
                return handled;
            }
        });
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Same as showItemsCancelable with the cancel button added.
     */
    public void showItems(String title, String[] items,
                          final ActionSheetListener.ActionSheetCallback<Integer> callback) {
        showItemsCancelable(title, items, callback, true);
    }

    /**
     * Lists each item as a button that reports its index to callback, so items {"A", "B"} makes
     * tapping B call onItemSelected(1). items must not be null. Item buttons do not dismiss the
     * sheet. Only the optional cancel button does, and it does not call the callback.
     */
    public void showItemsCancelable(String title, String[] items,
                                    final ActionSheetListener.ActionSheetCallback<Integer> callback, boolean cancelable) {
        // A view that already has a parent cannot be added again, so the sheet is attached only
        // while detached, filling the window with a transparent pixel format.
        if (getParent() == null) {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
            params.format = PixelFormat.TRANSPARENT;
            params.gravity = Gravity.LEFT | Gravity.TOP;
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            windowManager.addView(this, params);
        }
        mask.show();
        int p1 = (int) DensityUtil.applyDimension(getContext(),
                TypedValue.COMPLEX_UNIT_DIP, 5);
        // One params object is shared by the title and every button: 36dp high with 5dp above and
        // below.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(getContext(), 36));
        params.setMargins(0, p1, 0, p1);

        int side = (int) DensityUtil.applyDimension(getContext(), TypedValue.COMPLEX_UNIT_DIP, 16);
        // Padding is set again on every call because the container is shared with showConfirm,
        // which uses other side padding.
        container.setPadding(side, DensityUtil.dpToPx(getContext(), 28), side, DensityUtil.dpToPx(getContext(), 20));
        container.setVisibility(VISIBLE);
        // Drops the rows of any earlier show, so repeated calls replace content rather than stack
        // it.
        container.removeAllViews();

        // Null, empty or whitespace-only titles add no title row.
        if (title != null && !title.trim().equals("")) {
            titleView = new TextView(getContext());
            titleView.setBackgroundColor(Color.TRANSPARENT);
            titleView.setGravity(Gravity.CENTER_HORIZONTAL);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            titleView.setText(title);
            titleView.setLineSpacing(2, 1.2f);
            titleView.setTextColor(Color.RED);
            container.addView(titleView, params);
        }

        for (int i = 0, len = items.length; i < len; i++) {
            Button button = new Button(getContext());
            button.setBackgroundResource(R.drawable.user_dialog_ok_bg);

            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            button.setText(items[i]);
            button.setTextColor(Color.WHITE);
            button.setPadding(0, 0, 0, 0);
            button.setGravity(Gravity.CENTER);
            // Copied to a final local because the listener captures it, so each button keeps its
            // own index.
            final int index = i;
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onItemSelected(index);
                }
            });
            container.addView(button, params);
        }

        if (cancelable) {
            Button button = new Button(getContext());
            button.setBackgroundResource(R.drawable.user_dialog_cancle_bg);

            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            button.setTextColor(Color.WHITE);
            button.setPadding(0, 0, 0, 0);
            button.setGravity(Gravity.CENTER);
            button.setText("取消");
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            container.addView(button, params);
        }
        // A dismiss animation may still be running. Its listener is removed first so that clearing
        // it cannot run its end handler, which would hide the container and remove the view that
        // is being shown.
        Animation pending = container.getAnimation();
        if (pending != null) {
            pending.setAnimationListener(null);
        }
        container.clearAnimation();
        // Slides from one container height below its resting place up to it, over the same 200 ms
        // given to the mask.
        TranslateAnimation animation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 1,
                TranslateAnimation.RELATIVE_TO_SELF, 0);
        animation.setDuration(200L);
        container.startAnimation(animation);
    }

    /**
     * Two-button confirm sheet with cancel on the left and confirm on the right, where confirm
     * calls onItemSelected(0) and only cancel dismisses. Attachment, mask and slide-in work as in
     * showItemsCancelable.
     */
    public void showConfirm(String title, String confirmText,
                            final ActionSheetListener.ActionSheetCallback<Integer> callback) {
        if (getParent() == null) {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
            params.format = PixelFormat.TRANSPARENT;
            params.gravity = Gravity.LEFT | Gravity.TOP;
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            windowManager.addView(this, params);
        }

        mask.show();

        int p1 = (int) DensityUtil.applyDimension(getContext(), TypedValue.COMPLEX_UNIT_DIP, 9);
        // This 9dp side padding stays on the container until showItemsCancelable sets its own
        // padding.
        container.setPadding(p1, DensityUtil.dpToPx(getContext(), 28), p1, DensityUtil.dpToPx(getContext(), 20));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // Button row 36dp high, with a 34dp gap above it.
        LinearLayout.LayoutParams btnp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                DensityUtil.dpToPx(getContext(), 36));

        btnp.setMargins(0, DensityUtil.dpToPx(getContext(), 34), 0, 0);

        // Each button has weight 1 of the row's weight sum 2, so the two split the width evenly,
        // each with 9dp side margins.
        LinearLayout.LayoutParams btnp0 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, 1);
        btnp0.setMargins(p1, 0, p1, 0);

        container.setVisibility(VISIBLE);
        container.removeAllViews();

        if (title != null && !title.trim().equals("")) {
            titleView = new TextView(getContext());
            titleView.setBackgroundColor(Color.TRANSPARENT);
            titleView.setGravity(Gravity.CENTER);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            titleView.setText(title);
            titleView.setTextColor(getResources().getColor(R.color.user_setting_actionsheet_title_color));
            container.addView(titleView, params);
        }

        // LinearLayout's default horizontal orientation puts the two buttons side by side.
        LinearLayout layout = new LinearLayout(getContext());
        layout.setWeightSum(2);

        Button button = new Button(getContext());
        button.setBackgroundResource(R.drawable.user_dialog_ok_bg);

        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        button.setText(confirmText);
        button.setTextColor(Color.WHITE);
        button.setPadding(0, 0, 0, 0);
        button.setGravity(Gravity.CENTER);

        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                callback.onItemSelected(0);

            }
        });
        Button back = new Button(getContext());
        back.setBackgroundResource(R.drawable.user_dialog_cancle_bg);
        back.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        back.setTextColor(Color.WHITE);
        back.setPadding(0, 0, 0, 0);
        back.setGravity(Gravity.CENTER);
        back.setText("取消");
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The order of adding puts cancel on the left and confirm on the right.
        layout.addView(back, btnp0);
        layout.addView(button, btnp0);
        container.addView(layout, btnp);

        // Same handling of a pending animation as in showItemsCancelable.
        Animation pending = container.getAnimation();
        if (pending != null) {
            pending.setAnimationListener(null);
        }
        container.clearAnimation();
        TranslateAnimation animation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 1,
                TranslateAnimation.RELATIVE_TO_SELF, 0);
        animation.setDuration(200L);
        container.startAnimation(animation);
    }

    /**
     * Hides the mask and slides the container down by its own height over 200 ms. Removal waits
     * for the animation's end so the slide stays visible, and the getParent check skips removeView
     * once the view is no longer attached to the window.
     */
    public void dismiss() {
        mask.hide();
        // Cancels any slide-in still running before the slide-down starts.
        container.clearAnimation();
        TranslateAnimation animation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 1);
        animation.setDuration(200L);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                container.setVisibility(GONE);
                if (getParent() != null) {
                    windowManager.removeView(ActionSheet.this);
                }
            }
        });
        container.startAnimation(animation);
    }
}
