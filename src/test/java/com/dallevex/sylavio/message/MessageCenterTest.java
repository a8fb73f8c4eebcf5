package com.dallevex.sylavio.message;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dallevex.sylavio.AppRunner;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.MainActivity;
import com.dallevex.sylavio.activity.message.MessageFragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MessageCenterTest {
    private AppRunner app;

    @Before
    public void setUp() throws Exception {
        app = new AppRunner();
    }

    @After
    public void tearDown() {
        app.stop();
        Screens.forgetProcess();
    }

    @Test
    public void mineTabOpensMessageCenterWithOfficialMessages() throws Exception {
        app.signIn(10001);
        MainActivity main = app.launch();
        main.findViewById(R.id.mine_layout).performClick();
        AppRunner.waitFor("the mine tab", () -> main.findViewById(R.id.mine_msg_layout) != null);
        main.findViewById(R.id.mine_msg_layout).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        Activity center = Robolectric.buildActivity(MessageFragmentActivity.class, next).setup().get();
        Screens.waitShown(app, center, "Level up");
        System.out.println("TEXTS " + AppRunner.visibleTexts(center.getWindow().getDecorView()));
        AppRunner.screenshot(center, "message-center.png");
        System.out.println("REQ " + app.backend.requests());
    }
}
