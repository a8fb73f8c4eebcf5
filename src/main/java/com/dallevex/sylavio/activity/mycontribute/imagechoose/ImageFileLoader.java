/*
 * Queries the external images table for file paths, newest modified first, either for every
 * picture or for one folder. Rows whose file is gone are dropped before the list is returned.
 */
package com.dallevex.sylavio.activity.mycontribute.imagechoose;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the device's pictures through the media store, newest first, keeping only files that
 * still exist.
 */
public class ImageFileLoader {
    private final Context context;

    public ImageFileLoader(Context context) {
        this.context = context;
    }

    public List<String> loadAll() {
        return query(null, null);
    }

    /**
     * The pictures of one folder, named by its path or by its name.
     */
    public List<String> loadFromDir(String dir) {
        // The trailing separator makes the LIKE prefix stop at a folder boundary. For dir
        // "/sd/Pics" the pattern is "/sd/Pics/%", which does not match "/sd/Pics2/a.jpg".
        String path = dir.endsWith(File.separator) ? dir : dir + File.separator;
        return query(MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ? OR " + MediaStore.Images.Media.DATA + " LIKE ?",
                new String[]{dir, path + "%"});
    }

    private List<String> query(String selection, String[] selectionArgs) {
        List<String> paths = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, selection, selectionArgs,
                MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        // A null cursor yields an empty list instead of an error.
        if (cursor == null) {
            return paths;
        }
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                // Rows with a null path are skipped along with missing files.
                if (path != null && new File(path).isFile()) {
                    paths.add(path);
                }
            }
        } finally {
            // Closed in finally, so the cursor is released even if reading throws.
            cursor.close();
        }
        return paths;
    }
}
