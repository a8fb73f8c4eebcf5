/*
 * Wraps Picasso so callers can load images from a URL string, a File or a drawable resource id
 * into an ImageView, a Target or a synchronously returned Bitmap. Every public loader goes through
 * the Object-typed createRequest. It picks the Picasso load overload by the source's runtime class
 * and applies the memory policy, RGB_565 decoding and any rotation, transformation and
 * placeholder. loadInto then attaches the optional callback. The URL overloads return silently for
 * a null or empty string, and the File overloads do the same for a missing file. Two
 * Transformation classes reshape the decoded bitmap into a circle or a rounded rectangle.
 */
package com.sylavio.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.dallevex.sylavio.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.io.IOException;

public class ImageLoader {

    /**
     * These empty subinterfaces let callers depend on this class's names while Picasso still
     * accepts the objects as its own Transformation, Target and Callback.
     */
    public interface ImageTransformation extends Transformation {

    }

    public interface ImageTarget extends Target {

    }

    public interface ImageLoadCallback extends Callback {

    }

    /**
     * Cuts the largest centred square out of the source and draws it as an antialiased circle on a
     * new bitmap, leaving the pixels outside the circle transparent.
     */
    public static class CropCircleTransformation implements ImageTransformation {

        @Override
        public Bitmap transform(Bitmap source) {
            // The square's side is the shorter edge, and x and y are the offsets that centre it; a
            // 300x200 source gives size 200, x 50 and y 0.
            int size = Math.min(source.getWidth(), source.getHeight());

            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;

            Bitmap squaredBitmap = source;
            // ARGB_8888 keeps the corners outside the circle transparent, even though
            // createRequest decodes sources as RGB_565, which has no alpha.
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            BitmapShader shader = new BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // Shift the shader so the centred square of the source is drawn
            if (x != 0 || y != 0) {
                Matrix matrix = new Matrix();
                matrix.setTranslate(-x, -y);
                shader.setLocalMatrix(matrix);
            }
            paint.setShader(shader);
            paint.setAntiAlias(true);

            // A circle centred at (r, r) with radius r touches all four edges of the size-by-size
            // output; size 200 gives r 100.0.
            float r = size / 2f;
            canvas.drawCircle(r, r, r, paint);

            // The input is recycled because a new bitmap is returned in its place, and drawCircle
            // has already finished reading it.
            source.recycle();
            return bitmap;
        }

        @Override
        public String key() {
            // Picasso folds this key into its cache key, so a constant is enough for a
            // transformation without parameters.
            return "CropCircleTransformation()";
        }

    }

    /**
     * Rounds the corners of the whole decoded bitmap through roundCorners, so its special radius
     * values 0 and -1 apply here as well.
     */
    public static class RoundedCornersTransformation implements ImageTransformation {
        private float radius;

        public RoundedCornersTransformation(float radius) {
            this.radius = radius;
        }

        @Override
        public Bitmap transform(Bitmap bitmap) {
            Bitmap newBitmap = roundCorners(bitmap, radius);
            // roundCorners returns a new bitmap for any non-null input, so the source is recycled.
            // For a null input both references are null and nothing is recycled.
            if (newBitmap != bitmap) {
                bitmap.recycle();
            }
            return newBitmap;
        }

        @Override
        public String key() {
            // The radius is part of the key so that results with different radii are cached
            // separately; radius 8 gives square(radius=8.0).
            return "square(radius=" + radius + ")";
        }
    }


    /**
     * Blocks on Picasso's synchronous get, so it must not run on the main thread. Returns null
     * when loading throws IOException.
     */
    public static Bitmap getBitmap(Context context, String url, boolean memoryCache) {
        RequestCreator request = createRequest(context, url, memoryCache, null, null, null);
        Bitmap bitmap = null;
        try {
            bitmap = request.get();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Uses the same synchronous path as getBitmap, but resize with onlyScaleDown shrinks an image
     * larger than width by height to those bounds and leaves a smaller image at its own size.
     */
    public static Bitmap getResizedBitmap(Context context, String url, boolean memoryCache, int width, int height) {
        RequestCreator request = createRequest(context, url, memoryCache, null, null, null);
        request.resize(width, height).onlyScaleDown();
        Bitmap bitmap = null;
        try {
            bitmap = request.get();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Forwards to the full overload with the memory cache off and no rotation, transformation or
     * placeholder.
     */
    public static void loadImage(Context context, String url, ImageView view, ImageLoadCallback callback) {
        if (!TextUtils.isEmpty(url)) {
            loadImage(context, url, view, false, null, null, callback);
        }
    }

    public static void loadTarget(Context context, String url, ImageTarget target) {
        if (!TextUtils.isEmpty(url)) {
            loadTarget(context, url, target, false);
        }
    }

    /**
     * Picasso holds Target objects weakly, so the caller must keep target reachable until one of
     * its methods fires.
     */
    public static void loadTarget(Context context, String url, ImageTarget target, boolean memoryCache) {
        if (!TextUtils.isEmpty(url)) {
            RequestCreator request = createRequest(context, url, memoryCache, null, null, null);
            request.into(target);
        }
    }

    /**
     * Calls into directly because there is no callback to pass to loadInto.
     */
    public static void loadImage(Context context, String url, ImageView view, boolean memoryCache) {
        if (!TextUtils.isEmpty(url)) {
            RequestCreator request = createRequest(context, url, memoryCache, null, null, null);
            request.into(view);
        }
    }

    public static void loadImage(Context context, String url, ImageView view, boolean memoryCache, ImageTransformation transformation) {
        if (!TextUtils.isEmpty(url)) {
            RequestCreator request = createRequest(context, url, memoryCache, null, transformation, null);
            request.into(view);
        }
    }

    public static void loadImage(Context context, String url, ImageView view) {
        if (!TextUtils.isEmpty(url)) {
            loadImage(context, url, view, false, null, null, null);
        }
    }

    /**
     * This overload passes memoryCache as true, so the memory cache is used.
     */
    public static void loadImage(Context context, String url, ImageView view, Float rotate, ImageLoadCallback callback) {
        if (!TextUtils.isEmpty(url)) {
            loadImage(context, url, view, true, rotate, null, callback);
        }
    }

    /**
     * memoryCache is always false here, so the memory cache is bypassed.
     */
    public static void loadImage(Context context, String url, ImageView view, Float rotate, ImageTransformation imageTransformation, Drawable placeholder, ImageLoadCallback callback) {
        if (!TextUtils.isEmpty(url)) {
            RequestCreator request = createRequest(context, url, false, rotate, imageTransformation, placeholder);
            loadInto(request, view, callback);
        }
    }

    /**
     * The most general URL loader. The other URL overloads either call it or build the same
     * request through createRequest.
     */
    public static void loadImage(Context context, String url, ImageView view, boolean memoryCache, Float rotate, ImageTransformation imageTransformation, Drawable placeholder, ImageLoadCallback callback) {
        if (!TextUtils.isEmpty(url)) {
            RequestCreator request = createRequest(context, url, memoryCache, rotate, imageTransformation, placeholder);
            loadInto(request, view, callback);
        }
    }

    /**
     * Decodes with the memory cache off and shrinks only images larger than width by height.
     */
    public static void loadResized(Context context, String url, ImageView view, int width, int height) {
        if (!TextUtils.isEmpty(url)) {
            RequestCreator request = createRequest(context, url, false, null, null, null);
            request.resize(width, height).onlyScaleDown();
            loadInto(request, view, null);
        }
    }

    public static void loadResized(Context context, String url, ImageView view, int width, int height, boolean memoryCache) {
        if (!TextUtils.isEmpty(url)) {
            RequestCreator creator = createRequest(context, url, memoryCache, null, null, null);
            creator.resize(width, height).onlyScaleDown();
            loadInto(creator, view, null);
        }
    }

    public static void loadImage(Context context, String url, ImageView view, boolean memoryCache, Float rotate, ImageTransformation imageTransformation, ImageLoadCallback callback) {
        if (!TextUtils.isEmpty(url)) {
            RequestCreator request = createRequest(context, url, memoryCache, rotate, imageTransformation, null);
            loadInto(request, view, callback);
        }
    }

    /**
     * Unlike most resize loaders, it catches any exception thrown while the request is built or
     * started and reports it through callback.onError, so the caller gets an error callback and
     * not a throw.
     */
    public static void loadResized(Context context, String url, ImageView view, Float rotate, int width, int height, ImageLoadCallback callback) {
        if (!TextUtils.isEmpty(url)) {
            try {
                RequestCreator request = createRequest(context, url, false, rotate, null, null);
                request.resize(width, height).onlyScaleDown();
                loadInto(request, view, callback);
            } catch (Exception e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onError();
                }
            }
        }
    }

    /**
     * File variant of the guarded resize loader. A null or missing file returns without calling
     * the callback at all.
     */
    public static void loadResized(Context context, File file, ImageView view, Float rotate, int width, int height, ImageLoadCallback callback) {
        if (file != null && file.exists()) {
            try {
                RequestCreator request = createRequest(context, file, false, rotate, null, null);
                request.resize(width, height).onlyScaleDown();
                loadInto(request, view, callback);
            } catch (Exception e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onError();
                }
            }
        }
    }

    /**
     * Exceptions thrown while the request is built or started are not caught here and reach the
     * caller.
     */
    public static void loadResized(Context context, File file, ImageView view, int width, int height, ImageLoadCallback callback) {
        if (file != null && file.exists()) {
            RequestCreator request = createRequest(context, file, false, null, null, null);
            request.resize(width, height).onlyScaleDown();
            loadInto(request, view, callback);
        }
    }

    public static void loadResized(Context context, File file, ImageView view, int width, int height, boolean memoryCache, ImageLoadCallback callback) {
        if (file != null && file.exists()) {
            RequestCreator request = createRequest(context, file, memoryCache, null, null, null);
            request.resize(width, height).onlyScaleDown();
            loadInto(request, view, callback);
        }
    }

    public static void loadResized(Context context, Integer drawableId, ImageView view, int width, int height, ImageLoadCallback callback) {
        // The Integer runtime class sends this request to Picasso's resource-id load.
        RequestCreator request = createRequest(context, drawableId, false, null, null, null);
        request.resize(width, height).onlyScaleDown();
        loadInto(request, view, callback);
    }

    /**
     * memoryCache is true, so the memory cache stays on for this request.
     */
    public static void loadRounded(Context context, String url, ImageView view, int width, int height, float radius) {
        if (!TextUtils.isEmpty(url)) {
            // Picasso applies custom transformations after resizing, so the radius is measured in
            // the pixels of the resized bitmap.
            RequestCreator request = createRequest(context, url, true, null, new RoundedCornersTransformation(radius), null);
            request.resize(width, height).onlyScaleDown();
            loadInto(request, view, null);
        }
    }

    public static void loadProfile(Context context, String url, ImageView view) {
        if (!TextUtils.isEmpty(url)) {
            // Loads a circular avatar with the memory cache on and shows the default profile
            // drawable as the placeholder while the load runs.
            RequestCreator request = createRequest(context, url, true, null, new CropCircleTransformation(), context.getResources().getDrawable(R.drawable.user_profile_default));
            loadInto(request, view, null);
        }
    }

    public static void loadProfile(Context context, String url, ImageView view, ImageLoadCallback imageLoadCallback) {
        if (!TextUtils.isEmpty(url)) {
            RequestCreator request = createRequest(context, url, true, null, new CropCircleTransformation(), context.getResources().getDrawable(R.drawable.user_profile_default));
            loadInto(request, view, imageLoadCallback);
        }
    }

    private static void loadInto(RequestCreator request, ImageView view, ImageLoadCallback callback) {
        // into(view, callback) reports success or error to the callback; without a callback the
        // plain into is used.
        if (callback != null) {
            request.into(view, callback);
        } else {
            request.into(view);
        }
    }

    private static RequestCreator createRequest(Context context, Object url, boolean memoryCache, Float rotate, ImageTransformation imageTransformation, Drawable placeholder) {
        RequestCreator request;
        // Dispatch uses the exact runtime class. An Integer is a drawable resource id, a String
        // goes to Picasso's string load, and anything else, null included, goes to the File
        // overload.
        if (url != null && url.getClass().equals(Integer.class)) {
            request = Picasso.with(context).load(((Integer) url).intValue());
        } else if (url != null && url.getClass().equals(String.class)) {
            request = Picasso.with(context).load((String) url);
        } else {
            request = Picasso.with(context).load((File) url);
        }
        // When memoryCache is false, the memory cache is neither read nor written, so each such
        // load decodes again.
        if (!memoryCache) {
            request.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE);
        }
        // RGB_565 uses half the memory per pixel of ARGB_8888 but has no alpha. The two
        // transformations draw onto their own ARGB_8888 bitmaps, so their transparent areas
        // survive.
        request.config(Bitmap.Config.RGB_565);
        if (rotate != null) {
            request.rotate(rotate);
        }
        if (imageTransformation != null) {
            request.transform(imageTransformation);
        }
        if (placeholder != null) {
            request.placeholder(placeholder);
        }
        return request;
    }

    private static RequestCreator createRequest(Context context, String url, boolean memoryCache, Float rotate, ImageTransformation imageTransformation, Drawable placeholder) {
        // The cast to Object selects the dispatching version; without it this call would resolve
        // to this same method and recurse.
        return createRequest(context, (Object) url, memoryCache, rotate, imageTransformation, placeholder);
    }

    private static RequestCreator createRequest(Context context, File url, boolean memoryCache, Float rotate, ImageTransformation imageTransformation, Drawable placeholder) {
        return createRequest(context, (Object) url, memoryCache, rotate, imageTransformation, placeholder);
    }

    // radius 0 means the bitmap width, -1 means no rounding
    public static Bitmap roundCorners(Bitmap source, float radius) {
        // Returns a new ARGB_8888 bitmap of the same size, with the corners outside the rounded
        // rectangle transparent. The source is left for the caller to recycle.
        if (source == null) return null;
        int w = source.getWidth();
        int h = source.getHeight();
        // For a 120-pixel-wide source, radius 0 becomes 120, and -1 becomes 0, which draws square
        // corners.
        if (radius == 0) {
            radius = w;
        } else if (radius == -1) {
            radius = 0;
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, w, h);
        RectF rectF = new RectF(rect);

        // The grey only forms a mask. Under SRC_IN the next draw keeps source pixels only where
        // this shape has alpha, so the mask's coverage reaches the result but its colour does not.
        paint.setColor(0xffe0e0e0);
        paint.setAntiAlias(true);
        // Clears the canvas to fully transparent so everything outside the mask stays empty.
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawRoundRect(rectF, radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, rect, rect, paint);
        paint.setXfermode(null);
        return result;
    }

}
