/*
 * Image span that reserves a line as tall as its drawable, draws the drawable vertically centered
 * in that line, and passes a stored tag to a listener when a click is dispatched to it.
 */
package com.sylavio.app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;
import android.view.View;

public class ClickableImageSpan extends ImageSpan {

    public interface OnSpanClickListener {
        void onSpanClick(View view, Object tag);
    }

    private Object tag;

    private OnSpanClickListener listener;

    public ClickableImageSpan(Context context, int resourceId) {
        super(context, resourceId);
    }

    public ClickableImageSpan(Context context, Bitmap bitmap) {
        super(context, bitmap);
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setOnSpanClickListener(OnSpanClickListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing when no listener is set, and the tag passed on may be null.
     */
    public void dispatchClick(View v) {
        if (listener != null) {
            listener.onSpanClick(v, tag);
        }
    }

    /**
     * Splits the drawable height around the baseline, shifted by a quarter of the font height, so
     * that ascent to descent equals the drawable height. For example, drawable height 60 with font
     * top -20 and bottom 4 gives centerY 6, ascent -36 and descent 24. The width returned is
     * bounds.right, which assumes the bounds start at zero.
     */
    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Drawable d = getDrawable();
        Rect rect = d.getBounds();
        if (fm != null) {
            Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
            int fontHeight = fmPaint.bottom - fmPaint.top;
            int drHeight = rect.bottom - rect.top;
            int centerY = fontHeight / 4;
            int top = drHeight / 2 - centerY;
            int bottom = drHeight / 2 + centerY;
            fm.ascent = -bottom;
            fm.top = -bottom;
            fm.bottom = top;
            fm.descent = top;
        }
        return rect.right;
    }

    /**
     * Offsets the drawable by half the spare line height, so a line from 0 to 80 with a drawable
     * 60 high draws it at y 10.
     */
    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable d = getDrawable();
        canvas.save();
        int transY = ((bottom - top) - d.getBounds().bottom) / 2 + top;
        canvas.translate(x, transY);
        d.draw(canvas);
        canvas.restore();
    }
}
