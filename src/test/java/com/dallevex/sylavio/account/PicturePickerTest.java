/*
 * Tests the gallery picture picker under Robolectric. setUp writes three small JPEGs into the
 * camera folder and registers Gallery under the "media" authority, which lists their paths in that
 * order, so the picker's grid shows them as cells 0 to 2. Each test starts the picker with an
 * empty chosen list and a pick limit, then taps the check boxes inside the grid cells. It checks
 * the counter text, or the result code and the paths handed back in the result intent's "filelist"
 * bundle.
 */
package com.dallevex.sylavio.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.dallevex.sylavio.AppRunner;
import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.mycontribute.imagechoose.AImgFileListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The picture picker a post editor opens to attach pictures from the device's gallery.
 */
@RunWith(RobolectricTestRunner.class)
public class PicturePickerTest {
    /**
     * Created fresh in setUp and stopped in tearDown after the main screens are closed.
     */
    private AppRunner app;

    /** The device's media store: the pictures in the camera folder, newest first. */
    public static class Gallery extends ContentProvider {
        /**
         * Shared by setUp, which fills it, and query, which serves it; it is cleared in each setUp
         * so the rows match exactly the three files written for that test.
         */
        static final List<String> pictures = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One DATA column, one row per path in list order; projection, selection and sort
            // order are ignored, so "newest first" comes only from the order setUp adds the names.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            for (String path : pictures) {
                cursor.addRow(new Object[] {path});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes change nothing: insert returns null, and delete and update report zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        app = new AppRunner();
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        // The folder must exist before FileOutputStream opens a file in it, or the open throws
        // FileNotFoundException.
        camera.mkdirs();
        Gallery.pictures.clear();
        for (String name : new String[] {"IMG_0003.jpg", "IMG_0002.jpg", "IMG_0001.jpg"}) {
            File picture = new File(camera, name);
            try (FileOutputStream out = new FileOutputStream(picture)) {
                // A blank 64x48 bitmap compressed as JPEG at quality 80 gives each file real JPEG
                // data.
                Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
            }
            // Paths are recorded in write order, so index 0 is IMG_0003.jpg, the first grid cell.
            Gallery.pictures.add(picture.getAbsolutePath());
        }
        Robolectric.buildContentProvider(Gallery.class).create("media");
    }

    @After
    public void tearDown() {
        Screens.close();
        app.stop();
    }

    /**
     * An empty "filelist" means nothing is preselected; pickNum is the most pictures the picker
     * may allow.
     */
    private static AImgFileListActivity picker(int pickNum) {
        Bundle chosen = new Bundle();
        chosen.putStringArrayList("filelist", new ArrayList<String>());
        return AppRunner.start(AImgFileListActivity.class, new Intent(MyApplication.getInstance(), AImgFileListActivity.class)
                .putExtra("filelist", chosen).putExtra("pickNum", pickNum));
    }

    private static CheckBox box(GridView grid, int i) {
        // Assumes each grid cell is a ViewGroup whose second child (index 1) is the check box;
        // changing the cell layout breaks this cast.
        return (CheckBox) ((android.view.ViewGroup) grid.getChildAt(i)).getChildAt(1);
    }

    @Test
    public void pickedPicturesGoBackToThePostEditor() {
        AImgFileListActivity picker = picker(9);
        GridView grid = (GridView) picker.findViewById(R.id.gridview);
        // The grid fills after start, so wait for all three cells before tapping.
        AppRunner.waitFor("the pictures", () -> grid.getChildCount() == 3);
        Screens.tap(box(grid, 0));
        Screens.tap(box(grid, 2));
        // The counter reads picked/limit: two boxes under a limit of 9 gives "2/9".
        assertEquals("2/9", ((TextView) picker.findViewById(R.id.show_tv)).getText().toString());

        Screens.tap(picker.findViewById(R.id.upload_bt));
        assertEquals(1, shadowOf(picker).getResultCode());
        List<String> picked = shadowOf(picker).getResultIntent().getBundleExtra("filelist").getStringArrayList("filelist");
        // Expected in grid order: cells 0 and 2, the IMG_0003 and IMG_0001 paths.
        assertEquals(List.of(Gallery.pictures.get(0), Gallery.pictures.get(2)), picked);
    }

    @Test
    public void pictureUnpickedInThePreviewIsLeftOut() {
        AImgFileListActivity picker = picker(9);
        GridView grid = (GridView) picker.findViewById(R.id.gridview);
        AppRunner.waitFor("the pictures", () -> grid.getChildCount() == 3);
        Screens.tap(box(grid, 0));
        Screens.tap(box(grid, 1));
        Screens.tap(picker.findViewById(R.id.preview_bt));
        // Kept so the preview's result can later be delivered to the picker against this request.
        Intent toPreview = shadowOf(picker).peekNextStartedActivityForResult().intent;
        com.dallevex.sylavio.activity.mycontribute.imagechoose.PreviewImageActivity preview =
                Screens.opened(picker, com.dallevex.sylavio.activity.mycontribute.imagechoose.PreviewImageActivity.class);

        // Unchecks the picture the preview shows; the expected result keeps only cell 1, so that
        // picture is cell 0.
        Screens.tap(preview.findViewById(R.id.check_iv));
        Screens.tap(preview.findViewById(R.id.upload_bt));
        // Robolectric does not pass results between screens by itself, so the preview's code and
        // intent are handed to the picker by hand.
        shadowOf(picker).receiveResult(toPreview, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        assertEquals(1, shadowOf(picker).getResultCode());
        assertEquals(List.of(Gallery.pictures.get(1)),
                shadowOf(picker).getResultIntent().getBundleExtra("filelist").getStringArrayList("filelist"));
    }

    @Test
    public void pickingBeyondTheLimitIsRefused() {
        // A limit of 1, so the second tap below must be refused.
        AImgFileListActivity picker = picker(1);
        GridView grid = (GridView) picker.findViewById(R.id.gridview);
        AppRunner.waitFor("the pictures", () -> grid.getChildCount() == 3);
        Screens.tap(box(grid, 0));
        Screens.tap(box(grid, 1));
        // The warning text is the app's string formatted with the limit, 1.
        Screens.waitForToast(String.format(picker.getString(R.string.contribute_choose_image_warning), 1));
        assertEquals("1/1", ((TextView) picker.findViewById(R.id.show_tv)).getText().toString());
        // The refused box stays unchecked and the counter stays at "1/1".
        assertEquals(false, box(grid, 1).isChecked());
    }
}
