/*
 * Checks the image viewer through its indicator text, its pager and its save button. openViewer
 * reaches the viewer as the article page does: it calls the bridge's clickContent with three
 * pictures under the backend's /pic/302 path and starts the activity the page asked for. The base
 * address comes from the HttpClientHolder.SERVER_SETTING system property, so the app and the test
 * fetch the same URLs.
 */
package com.dallevex.sylavio.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.TextView;

import com.dallevex.sylavio.AppRunner;
import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.MainActivity;
import com.dallevex.sylavio.activity.web.WebBigImageActivity;
import com.dallevex.sylavio.activity.web.WebDirectionsActivity;
import com.sylavio.app.util.CommonUtils;
import com.sylavio.util.network.HttpClientHolder;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The image viewer (WebBigImageActivity) as the article page opens it when the reader taps a picture.
 */
@RunWith(RobolectricTestRunner.class)
public class WebImageViewerTest {
    private AppRunner app;

    @Before
    public void setUp() throws Exception {
        app = new AppRunner();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * The viewer, opened from an article page that hands it three pictures kept on the server.
     */
    private WebBigImageActivity openViewer(String server, int position) throws Exception {
        MainActivity main = AppRunner.start(MainActivity.class, new Intent(MyApplication.getInstance(), MainActivity.class));
        CommonUtils.handleLink(main, "selbezo:2/302");
        WebDirectionsActivity page = AppRunner.start(WebDirectionsActivity.class, shadowOf(main).getNextStartedActivity());
        Object bridge = shadowOf((WebView) page.findViewById(R.id.web)).getJavascriptInterface("mctools");
        Method click = bridge.getClass().getDeclaredMethod("clickContent", String.class);
        click.setAccessible(true);
        click.invoke(bridge, "{\"type\":\"image\",\"position\":" + position + ",\"count\":3,\"images\":["
                + "{\"src\":\"" + server + "/pic/302/gate.png\",\"alt\":\"Gate\\nThe north entrance\"},"
                + "{\"src\":\"" + server + "/pic/302/hall.png\",\"alt\":\"Hall\"},"
                + "{\"src\":\"" + server + "/pic/302/tower.png\",\"alt\":\"Tower\"}]}");
        return AppRunner.start(WebBigImageActivity.class, shadowOf(page).getNextStartedActivity());
    }

    private static String indicator(WebBigImageActivity viewer) {
        return ((TextView) viewer.findViewById(R.id.indicator_tv)).getText().toString();
    }

    @Test
    public void viewerPagesThroughThePicturesAndSavesOne() throws Exception {
        String server = System.getProperty(HttpClientHolder.SERVER_SETTING);
        WebBigImageActivity viewer = openViewer(server, 2);
        // Position 2 opens on the second of three pictures, Hall. The indicator reads index/count,
        // five spaces, the title, a newline, and then two spaces when the alt has no second line.
        assertEquals("2/3     Hall\n  ", indicator(viewer));

        ((ViewPager) viewer.findViewById(R.id.images_pager)).setCurrentItem(2);
        // Pager index 2 is the third picture: the pager counts from 0, while the click's position
        // 2 meant the second one.
        assertEquals("3/3     Tower\n  ", indicator(viewer));

        viewer.findViewById(R.id.download_iv).performClick();
        String saved = viewer.getString(R.string.toast_save_image_success);
        AppRunner.waitFor("the picture saved", () -> saved.equals(ShadowToast.getTextOfLatestToast()));
        File file = new File(Environment.getExternalStorageDirectory(), "Pictures/mctools/tower.png");
        byte[] expected;
        try (InputStream in = new URL(server + "/pic/302/tower.png").openStream()) {
            expected = in.readAllBytes();
        }
        // The length check stops two empty arrays from passing as equal. The saved bytes are
        // compared with a fresh fetch of the same URL.
        assertTrue(expected.length > 0);
        assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void firstPictureShowsItsTitleAndSecondLine() throws Exception {
        WebBigImageActivity viewer = openViewer(System.getProperty(HttpClientHolder.SERVER_SETTING), 0);
        // Position 0 also opens on the first picture. Here the alt's second line follows the
        // newline instead of the two trailing spaces.
        assertEquals("1/3     Gate\nThe north entrance", indicator(viewer));
    }
}
