package com.sylavio.util;

import android.graphics.BitmapFactory;
import android.graphics.Point;

public class ImageSizeUtil {

    /**
     * The width (x) and height (y) of the image file, read without decoding it; -1 when the file
     * is no image.
     */
    public static Point getImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new Point(options.outWidth, options.outHeight);
    }
}
