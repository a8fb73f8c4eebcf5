/*
 * A bitmap on/off switch: an off or on track image with a knob image drawn over it, toggled by
 * dragging or tapping. Touch handling stores the finger's x in currentX and sets touching. onDraw
 * picks the track image from currentX and places the knob at the left or right end. On release the
 * state follows the side the finger lifted on. A release that would leave the state unchanged is
 * treated as a tap and flips it, and setChecked changes the state without notifying the listener.
 */
package com.sylavio.app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dallevex.sylavio.R;
import com.sylavio.util.LogUtil;

public class WiperSwitch extends View implements View.OnTouchListener {
    private Bitmap onBitmap;
    private Bitmap offBitmap;
    private Bitmap maskBitmap;

    private boolean checked = false;// 默认状态
    private boolean previousChecked = false;

    /**
     * Knob sizes. halfMaskWidth is also the left margin before the track, so the knob can overhang
     * both ends.
     */
    private int maskWidth = 0;
    private int maskHeight = 0;
    private int halfMaskWidth = 0;
    private int maskTop = 0;

    private int switchWidth = 0;
    private int offHeight = 0;
    /**
     * Fixed view height in pixels. The track is drawn at a quarter of it, 20px down.
     */
    private int switchHeight = 80;

    private float currentX;// 按下时的x,当前的x,
    private boolean touching = false;// 是否正在滑动

    private OnChangedListener changedListener;// 监听器

    public WiperSwitch(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        this.initBitmaps();
    }

    Context context;

    public WiperSwitch(Context context) {
        super(context);
        this.context = context;
        this.initBitmaps();
    }

    public void initBitmaps() {
        // In edit mode the bitmaps and touch listener are skipped, and onDraw draws nothing.
        if (!isInEditMode()) {
            onBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wiper_on);
            offBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wiper_off);
            maskBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wiper_kaiguang);

            switchWidth = onBitmap.getWidth();

            offHeight = offBitmap.getHeight();
            maskHeight = maskBitmap.getHeight();
            maskWidth = maskBitmap.getWidth();
            halfMaskWidth = maskWidth / 2;


            // Centres the knob vertically on the track. For example, a 50px knob over a 30px track
            // gives 20 - 10 = 10.
            maskTop = switchHeight / 4 - (maskHeight - offHeight) / 2;
            /** 设置滑动监听器 */
            this.setOnTouchListener(this);
        }
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isInEditMode()) {
            float x = 0;
            Matrix matrix = new Matrix();
            Paint paint = new Paint();

            // The track image switches once currentX passes the middle of the track, shifted by
            // the knob margin.
            if (currentX < (switchWidth / 2 + halfMaskWidth)) { // 切换图片
                canvas.drawBitmap(offBitmap, 0 + halfMaskWidth, switchHeight / 4, paint);
            } else {
                canvas.drawBitmap(onBitmap, 0 + halfMaskWidth, switchHeight / 4, paint);
            }
            if (touching) {
                // 如果正在拖动划动
                if (currentX >= switchWidth + halfMaskWidth) {// 做滑动时的边界处理
                    x = switchWidth - maskWidth / 2 + halfMaskWidth;
                }
            } else {
                // 不划动
                if (checked) {
                    x = switchWidth - maskWidth / 2 + halfMaskWidth;
                }

            }
            canvas.drawBitmap(maskBitmap, x, maskTop, paint);
        }
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // Replaces any size the caller passes: the width is the track plus half a knob on each
        // side, and the height is switchHeight.
        params.width = switchWidth + halfMaskWidth * 2;
        params.height = switchHeight;
        super.setLayoutParams(params);
    }

    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press more than three knob heights down, or at least twice the track width
                // across, is refused, and returning false leaves the event unhandled by this
                // listener.
                int maskBottom = maskHeight * 3;
                int maskRight = switchWidth * 2;

                float downX = event.getX();
                float downY = event.getY();

                if (downX >= maskRight || downY > maskBottom)
                    return false;
                touching = true;// 正在滑动
                currentX = downX;
                LogUtil.d("switch", "come into ACTION_UP nowX=" + currentX);
                break;
            case MotionEvent.ACTION_MOVE:
                currentX = event.getX();

                LogUtil.d("switch", "come into ACTION_MOVE nowX=" + currentX);
                break;

            // A cancel ends the drag and returns the knob to the current state, without
            // notifying.
            case MotionEvent.ACTION_CANCEL:
                LogUtil.d("switch", "come into ACTION_CANCEL nowX=" + currentX);
                touching = false;
                currentX = checked ? onBitmap.getWidth() / 2 + halfMaskWidth : 0;
                break;

            case MotionEvent.ACTION_UP:
                touching = false;// 滑动停止
                // Saved to detect a release that leaves the state unchanged.
                previousChecked = checked;
                // The threshold is half the on-track width plus the knob margin. For example, a
                // 100px track and a 25px margin give 75.
                if (event.getX() >= (onBitmap.getWidth() / 2 + halfMaskWidth)) {// 打开block
                    checked = true;
                    currentX = onBitmap.getWidth() / 2 + halfMaskWidth;// 往右拉动后，currentX作为拉杆位置的核心处理对象
                } else {// 关闭block

                    checked = false;
                    currentX = 0;
                }
                // Lifting on the side that is already active counts as a tap and flips the state.
                if (previousChecked == checked) {
                    // 代表为点击事件
                    if (checked) {
                        checked = false;
                        currentX = 0;
                    } else {
                        checked = true;
                        currentX = onBitmap.getWidth() / 2 + halfMaskWidth;
                    }

                }
                // After the tap handling, checked always differs from previousChecked here, so
                // every release notifies the listener.
                if (changedListener != null) {
                    if (previousChecked != checked) {
                        changedListener.onChanged(this, checked);// 如果状态发生改变，且监听器不为空，那么调用监听器打开或关闭方法
                    }
                }
                LogUtil.d("switch", "come into ACTION_UP nowX=" + currentX);
                break;
        }
        // Every accepted event redraws the view. Returning true keeps the rest of the gesture
        // coming to this listener.
        invalidate();
        return true;
    }

    /**
     * 为开光设置监听事件
     */
    public void setOnChangedListener(OnChangedListener listener) {
        changedListener = listener;
    }

    /**
     * 设置状态
     */
    public void setChecked(boolean checked) {
        // Sets the knob position to match the new state, without calling the listener.
        if (checked) {
            currentX = offBitmap.getWidth();
        } else {
            currentX = 0;
        }
        this.checked = checked;
        invalidate();
    }

    public boolean getChecked() {
        return checked;
    }

    // 监听器
    public interface OnChangedListener {
        /**
         * Called only from a finger release, with the new state.
         */
        abstract void onChanged(WiperSwitch wiperSwitch, boolean checkState);
    }
}
