/*
 * Opens the comic reader on ComicSample's data and checks the chapter title, page counter and
 * stored reading place as pages turn. It then checks the intents that the share and comment
 * buttons start. The comic is passed through a file in the app's files directory, and the reader
 * is started only after its first frame.
 */
package com.dallevex.sylavio.video;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.dallevex.sylavio.AppRunner;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.caricature.CaricatureProgressManager;
import com.dallevex.sylavio.activity.caricature.CaricatureReadActivity;
import com.sylavio.model.entity.ShareEntity;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Reading a comic that an article page hands over, and where the reader is kept.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CaricatureReadTest {
    private AppRunner app;

    @Before
    public void setUp() throws Exception {
        app = new AppRunner();
    }

    @After
    public void tearDown() throws Exception {
        // Screens opened through VideoScreens are closed before the runner stops.
        VideoScreens.closeAll();
        app.stop();
    }

    /**
     * What the article page's viewTuji script call does: keeps the comic in the app's files and
     * opens the reader.
     */
    private static CaricatureReadActivity openComic() throws Exception {
        // The reader takes the comic from this file, not from the intent; only the comment count
        // travels as an extra.
        try (FileWriter out = new FileWriter(new File(VideoScreens.context().getFilesDir(), "caricature_json"))) {
            out.write(ComicSample.JSON);
        }
        Intent intent = new Intent(VideoScreens.context(), CaricatureReadActivity.class);
        intent.putExtra("comment_count", "12");
        return VideoScreens.startAfterFirstFrame(CaricatureReadActivity.class, intent);
    }

    @Test
    public void theComicOpensWhereTheReaderWasAndKeepsTheNewPlace() throws Exception {
        CaricatureReadActivity reader = openComic();
        ViewPager pages = (ViewPager) reader.findViewById(R.id.view_pager);
        // Waits for five pages and for the pager to open at position 3, where the reader last was.
        AppRunner.waitFor("the comic's pages", () -> pages.getAdapter().getCount() == 5 && pages.getCurrentItem() == 3);
        assertEquals("第2话 The village", ((TextView) reader.findViewById(R.id.caricature_tuji)).getText().toString());

        pages.setCurrentItem(4);
        assertEquals("2/2", ((TextView) reader.findViewById(R.id.caricature_zhang)).getText().toString());
        // Position 4 is stored as chapter 2, image 2, and position 1 below as chapter 1, image 2.
        // The stored index counts images within the chapter, not pager positions, and is kept
        // under comic 7702.
        assertEquals("{\"curSerialNum\":2,\"curImageIndex\":2}", CaricatureProgressManager.getInstance().getProgress(7702));

        pages.setCurrentItem(1);
        assertEquals("第1话 The cave", ((TextView) reader.findViewById(R.id.caricature_tuji)).getText().toString());
        assertEquals("{\"curSerialNum\":1,\"curImageIndex\":2}", CaricatureProgressManager.getInstance().getProgress(7702));

        reader.findViewById(R.id.share_iv).performClick();
        ShareEntity shared = (ShareEntity) VideoScreens.next(reader).getSerializableExtra("ShareEntity");
        assertEquals("http://share.example/box/article/share/7702.html", shared.getTagUrl());
        reader.findViewById(R.id.comment_text).performClick();
        // The comment button opens a screen with objectId 7702, the same id the progress is stored
        // under.
        assertEquals("7702", VideoScreens.next(reader).getStringExtra("objectId"));
    }
}
