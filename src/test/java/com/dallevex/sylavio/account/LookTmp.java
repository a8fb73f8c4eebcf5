package com.dallevex.sylavio.account;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.dallevex.sylavio.AppRunner;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.MainActivity;
import com.dallevex.sylavio.activity.login.LoginActivity;
import com.dallevex.sylavio.activity.mine.MyActivity;
import com.dallevex.sylavio.activity.user.UserHomePageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LookTmp {
    private AppRunner app;

    @Before
    public void setUp() throws Exception {
        app = new AppRunner();
    }

    @After
    public void tearDown() {
        Screens.close();
        app.stop();
    }

    static void settle() {
        long end = System.currentTimeMillis() + 1500;
        AppRunner.waitFor("settle", () -> System.currentTimeMillis() > end);
    }

    static void shot(Activity a, String name) throws Exception {
        settle();
        System.out.println("SHOT " + name + " " + AppRunner.visibleTexts(a.getWindow().getDecorView()));
        AppRunner.screenshot(a, name);
    }

    @Test
    public void look() throws Exception {
        ActivityController<MainActivity> main = Screens.launchMain();
        Fragment mine = Screens.openMine(main.get());
        shot(main.get(), "mine-out.png");
        Screens.tap(mine.getView().findViewById(R.id.login_layout));
        LoginActivity login = Screens.opened(main.get(), LoginActivity.class);
        shot(login, "login.png");
        app.signIn(10001);
        Screens.backTo(main);
        shot(main.get(), "mine-in.png");
        Screens.tap(mine.getView().findViewById(R.id.login_layout));
        UserHomePageActivity home = Screens.opened(main.get(), UserHomePageActivity.class);
        shot(home, "home.png");
        Screens.tap(home.findViewById(R.id.attended_num_layout));
        MyActivity fans = Screens.opened(home, MyActivity.class);
        shot(fans, "fans.png");
    }
}
