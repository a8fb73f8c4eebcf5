/*
 * A ShapeDrawable that fills a rectangle or oval with a colour and draws centred text over it,
 * with an optional border a shade darker than the fill. Instances come only from the nested
 * builder. builder() returns it typed as TextBuilder, the StyleBuilder methods set text colour,
 * typeface and font size, and buildCircle or build set the text and fill colour and construct the
 * drawable. A width, height or font size of -1 means the value is taken from the bounds at draw
 * time.
 */
package com.sylavio.app.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;

public class TextDrawable extends ShapeDrawable {

    private final String text;
    private final int color;
    private final int fontSize;
    private final Paint textPaint;
    private final Paint borderPaint;
    private final int width;
    private final int height;
    private final float radius;
    private final int borderWidth;
    private final RectShape shape;

    private TextDrawable(TextDrawableBuilder builder) {
        super(builder.shape);

        // shape properties
        shape = builder.shape;
        width = builder.width;
        height = builder.height;
        radius = builder.radius;

        // text and color
        text = builder.toUpperCase ? builder.text.toUpperCase() : builder.text;
        color = builder.color;
        fontSize = builder.fontSize;

        // text paint settings
        textPaint = new Paint();
        textPaint.setColor(builder.textColor);
        textPaint.setAntiAlias(true);
        textPaint.setFakeBoldText(builder.bold);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTypeface(builder.typeface);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setStrokeWidth(builder.borderWidth);

        // border paint settings
        borderWidth = builder.borderWidth;
        borderPaint = new Paint();
        // The border colour is the fill colour darkened by darkenColor.
        borderPaint.setColor(darkenColor(color));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);

        // drawable paint color
        Paint paint = getPaint();
        paint.setColor(color);
    }

    /**
     * Scales each RGB channel by 0.9 and makes the result opaque. For example, (200, 100, 50)
     * becomes (180, 90, 45).
     */
    private int darkenColor(int color) {
        return Color.rgb((int) (Color.red(color) * 0.9f), (int) (Color.green(color) * 0.9f),
                (int) (Color.blue(color) * 0.9f));
    }

    @Override
    public void draw(Canvas canvas) {
        // ShapeDrawable paints the fill first, then the border is drawn, then the text on top.
        super.draw(canvas);
        Rect r = getBounds();

        // draw border
        if (borderWidth > 0) {
            drawBorder(canvas);
        }

        // Translating makes the text coordinates relative to the top-left of the bounds.
        // restoreToCount undoes the translation.
        int count = canvas.save();
        canvas.translate(r.left, r.top);

        // draw text
        int width = this.width < 0 ? r.width() : this.width;
        int height = this.height < 0 ? r.height() : this.height;
        // The automatic size is half the smaller side. For example, 100 by 60 bounds give 30px
        // text.
        int fontSize = this.fontSize < 0 ? (Math.min(width, height) / 2) : this.fontSize;
        textPaint.setTextSize(fontSize);
        // The baseline is shifted by the mean of ascent and descent so the glyphs sit centred on
        // the midline rather than resting on it.
        canvas.drawText(text, width / 2, height / 2 - ((textPaint.descent() + textPaint.ascent()) / 2), textPaint);

        canvas.restoreToCount(count);
    }

    private void drawBorder(Canvas canvas) {
        RectF rect = new RectF(getBounds());
        // Insets by half the stroke so the border, which is centred on the path, stays inside the
        // bounds. This is integer division, so a border of 3 insets by 1.
        rect.inset(borderWidth / 2, borderWidth / 2);

        // A RoundRectShape uses the radius field. Any other RectShape, including the default, gets
        // a plain rectangle.
        if (shape instanceof OvalShape) {
            canvas.drawOval(rect, borderPaint);
        } else if (shape instanceof RoundRectShape) {
            canvas.drawRoundRect(rect, radius, radius, borderPaint);
        } else {
            canvas.drawRect(rect, borderPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        super.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // Only the text paint receives the filter. The fill paint is left as it is.
        textPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Always reported as translucent, whatever the colours.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        // This is -1 unless a width was set, and -1 means the drawable has no intrinsic size.
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    /**
     * Returns the builder typed as TextBuilder, so callers start from defaults() or buildCircle.
     */
    public static TextBuilder builder() {
        return new TextDrawableBuilder();
    }

    public static class TextDrawableBuilder implements IBuilder, StyleBuilder, TextBuilder {

        private String text;
        private int color;
        public int textColor;
        private int fontSize;
        private int borderWidth;
        private int width;
        private int height;
        private RectShape shape;
        private Typeface typeface;
        private boolean bold;
        private boolean toUpperCase;
        public float radius;

        /**
         * Defaults: grey fill, white light sans-serif text, no border, a rectangle, and -1 sizes
         * that are taken from the bounds.
         */
        private TextDrawableBuilder() {
            text = "";
            color = Color.GRAY;
            textColor = Color.WHITE;
            borderWidth = 0;
            height = -1;
            width = -1;
            shape = new RectShape();
            typeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
            fontSize = -1;
            bold = false;
            toUpperCase = false;
        }

        @Override
        public StyleBuilder textColor(int color) {
            this.textColor = color;
            return this;
        }

        @Override
        public StyleBuilder typeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        @Override
        public StyleBuilder fontSize(int fontSize) {
            this.fontSize = fontSize;
            return this;
        }

        /**
         * Returns the same builder as a StyleBuilder and changes no values.
         */
        @Override
        public StyleBuilder defaults() {
            return this;
        }


        @Override
        public TextBuilder toText() {
            return this;
        }

        /**
         * Replaces the shape with an oval and returns the builder for further calls.
         */
        public IBuilder circle() {
            shape = new OvalShape();
            return this;
        }

        @Override
        public TextDrawable buildCircle(String text, int color) {
            circle();
            return this.build(text, color);
        }

        /**
         * Sets the text and fill colour, then the constructor copies the builder's settings into a
         * new drawable.
         */
        public TextDrawable build(String text, int color) {
            this.color = color;
            this.text = text;
            return new TextDrawable(this);
        }
    }

    public interface TextBuilder {

        StyleBuilder defaults();

        TextDrawable buildCircle(String text, int color);
    }

    public interface IBuilder {
    }

    public interface StyleBuilder {

        /**
         * Set the color of the text.
         */
        StyleBuilder textColor(int color);

        /**
         * Specify the typeface to use.
         */
        StyleBuilder typeface(Typeface typeface);

        /**
         * Specify font size in pixels. Default is -1, which calculates a size
         * based on bounds.
         */
        StyleBuilder fontSize(int size);

        TextBuilder toText();
    }
}
