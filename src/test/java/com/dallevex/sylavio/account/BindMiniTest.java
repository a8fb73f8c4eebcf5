/*
 * setUp makes the game appear installed and writes its local account list to external storage
 * before any screen opens. The test then picks the second account and checks the result on screen,
 * in the backend and in the application. Each line of the file holds an account id and a name,
 * separated by a space.
 */
package com.dallevex.sylavio.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.dallevex.sylavio.AppRunner;
import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.setting.BindMiniActivity;
import com.dallevex.sylavio.activity.setting.SystemSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The settings' "bind game account" entry lists the game's local accounts (from the game's data
 * folder) and binds the picked one to the user.
 */
@RunWith(RobolectricTestRunner.class)
public class BindMiniTest {
    private AppRunner app;

    @Before
    public void setUp() throws Exception {
        app = new AppRunner();
        String game = "com.minitech.miniworld";
        // Robolectric's installPackage registers the game's package, so package manager lookups
        // for it succeed; the package info carries an ApplicationInfo with the same package name.
        PackageInfo info = new PackageInfo();
        info.packageName = game;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = game;
        shadowOf(MyApplication.getInstance().getPackageManager()).installPackage(info);
        // External storage is reported as mounted so that files under getExternalStorageDirectory
        // are used.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File data = new File(Environment.getExternalStorageDirectory(), "miniplay/" + game + "/data");
        data.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(data, "accounts.txt"))) {
            // Two accounts: 20480001 PixelPioneer and 20480002 BlockBaron. The test binds the
            // second one.
            out.write("20480001 PixelPioneer\n20480002 BlockBaron\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    @After
    public void tearDown() {
        Screens.close();
        app.stop();
    }

    @Test
    public void pickedGameAccountIsBound() {
        app.signIn(10001);
        SystemSettings settings = AppRunner.start(SystemSettings.class, new Intent());
        Screens.tap(settings.findViewById(R.id.bind_mini_layout));
        BindMiniActivity bind = Screens.opened(settings, BindMiniActivity.class);
        AppRunner.waitFor("the game's accounts", () -> Screens.withText(bind.getWindow().getDecorView(), "BlockBaron") != null);

        View row = Screens.withText(bind.getWindow().getDecorView(), "BlockBaron");
        // Climbs from the name's TextView up to the enclosing row with id item_content, which is
        // the view the tap has to reach.
        while (row.getId() != R.id.item_content) {
            row = (View) row.getParent();
        }
        Screens.tap(row);
        Screens.tap(bind.getWindow().getDecorView().findViewById(R.id.reflash));
        // The mini panel becoming visible marks a finished binding.
        AppRunner.waitFor("the binding", () -> bind.findViewById(R.id.ly_mini).getVisibility() == View.VISIBLE);
        assertEquals("20480002", ((TextView) bind.findViewById(R.id.tv_mini)).getText().toString());
        // 20480002 comes from the second line of the file; the server stores it as a number, not
        // as text.
        assertEquals(20480002, app.backend.find("users", "userId", 10001).get("miniId").getAsLong());
        assertEquals(20480002, MyApplication.getInstance().getMiniId());
    }
}
