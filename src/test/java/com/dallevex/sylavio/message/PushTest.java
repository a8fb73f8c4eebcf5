/*
 * Feeds push payloads into MyPushIntentService and checks what it posts: which notification ids
 * appear, their title and text, and where a click on each one leads. customMessage builds a
 * custom-type payload, and deliver hands any payload to a newly created service. waitNotification
 * polls the NotificationManager shadow, and open follows a notification through MainActivity to
 * the screen it starts. PrivateChatTest reuses customMessage and deliver for its incoming pushes.
 */
package com.dallevex.sylavio.message;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dallevex.sylavio.AppRunner;
import com.dallevex.sylavio.activity.MainActivity;
import com.dallevex.sylavio.activity.message.MyPushIntentService;
import com.dallevex.sylavio.activity.message.PrivateChatMainActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PushTest {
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
     * A umeng custom message as the push SDK hands it to the app's message service.
     */
    static String customMessage(int type, int subType, long receiveUserId, long sendUserId, String nick, int msgId, String title, String text) {
        // The fields are nested twice. The custom object is turned into a JSON string and stored
        // as body.custom, next to body.text. msg_id is the message id prefixed with "uu", so msgId
        // 1003 gives "uu1003".
        JsonObject custom = new JsonObject();
        custom.addProperty("type", type);
        custom.addProperty("subType", subType);
        custom.addProperty("title", title);
        custom.addProperty("receiveUserId", receiveUserId);
        custom.addProperty("sendUserId", sendUserId);
        custom.addProperty("sendUserNickName", nick);
        custom.addProperty("mcMsgId", msgId);
        JsonObject body = new JsonObject();
        body.addProperty("custom", custom.toString());
        body.addProperty("text", text);
        JsonObject message = new JsonObject();
        message.addProperty("display_type", "custom");
        message.addProperty("msg_id", "uu" + msgId);
        message.add("body", body);
        return message.toString();
    }

    static void deliver(String message) {
        Application context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, MyPushIntentService.class).putExtra("body", message);
        // Every delivery builds and creates a new service instance. It then calls onStartCommand
        // directly, with flags 0 and startId 1.
        MyPushIntentService service = Robolectric.buildService(MyPushIntentService.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);
    }

    static Notification waitNotification(int id) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls the shadow until a notification with this id has been posted, then returns it.
        AppRunner.waitFor("notification " + id, () -> shadowOf(nm).getNotification(id) != null);
        return shadowOf(nm).getNotification(id);
    }

    @Test
    public void privateMessagePushOpensTheChat() throws Exception {
        app.signIn(10001);
        // A type 4 push from 10002 to 10001 is expected under notification id 10002, the sender's
        // id. Its title is the sender's nick, and its text starts with a "[1条]" prefix.
        deliver(customMessage(4, 0, 10001, 10002, "RedstoneRae", 1003, "", "Want to build one together?"));
        Notification n = waitNotification(10002);
        assertEquals("RedstoneRae", shadowOf(n).getContentTitle().toString());
        assertEquals("[1条]Want to build one together?", shadowOf(n).getContentText().toString());
        open(n, PrivateChatMainActivity.class, chat -> {
            Screens.waitShown(app, chat, "Want to build one together?");
        });
    }

    /**
     * Clicks the notification, follows MainActivity's status-bar action to the screen it opens,
     * lets the test look at it, then goes back to the main screen.
     */
    private void open(Notification n, Class<? extends Activity> screen, java.util.function.Consumer<Activity> look) throws Exception {
        // Firing contentIntent only records the start of an activity, and getNextStartedActivity
        // removes that intent from the queue as it returns it. Each lambda therefore saves the
        // intent in a one-slot array, which also lets the lambda hand a value back that it could
        // not assign to a local.
        n.contentIntent.send();
        Application context = RuntimeEnvironment.getApplication();
        Intent[] started = new Intent[1];
        AppRunner.waitFor("the main screen", () -> (started[0] = shadowOf(context).getNextStartedActivity()) != null);
        // MainActivity is built from the notification's intent and is expected to start the target
        // screen itself. The test checks that screen by comparing class names.
        org.robolectric.android.controller.ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, started[0]).setup();
        Intent[] next = new Intent[1];
        AppRunner.waitFor(screen.getSimpleName(), () -> (next[0] = shadowOf(main.get()).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        // The shown screen goes through pause, stop and destroy before main is resumed, the order
        // an activity covering main would follow.
        main.pause();
        org.robolectric.android.controller.ActivityController<? extends Activity> shown = Robolectric.buildActivity(screen, next[0]).setup();
        look.accept(shown.get());
        shown.pause().stop().destroy();
        main.resume();
    }

    @Test
    public void officialSystemAndReplyPushesInTheBarEachOpenTheirScreen() throws Exception {
        app.signIn(10001);
        android.content.SharedPreferences prefs = com.sylavio.pesdk.mcfloat.util.LauncherUtil.getPrefs(0);
        // Waits until sign-in has written CommentReplyNotify as 1 into the launcher prefs, before
        // any push is delivered.
        AppRunner.waitFor("the user's notify settings", () -> prefs.getInt("CommentReplyNotify", 0) == 1);

        deliver(customMessage(1, 0, 10001, 10002, "RedstoneRae", 103, "Your map was featured", "Your map was featured"));
        deliver(customMessage(2, 0, 10001, 10002, "RedstoneRae", 203, "Level up", "Level up"));
        deliver(customMessage(3, 1, 10001, 10003, "CaveDiver", 311, "", "Thanks, the lighting tip worked!"));
        // The official push is expected under its message id 103; the system and reply pushes are
        // expected under -1002 and -1003.
        Notification official = waitNotification(103), system = waitNotification(-1002), reply = waitNotification(-1003);
        open(official, com.dallevex.sylavio.activity.message.SystemOfficialActivity.class,
                screen -> {
                    Screens.waitShown(app, screen, "Sky Castle is on the front page");
                    // Opening the official screen must mark notices 101, 102 and 103 read on the
                    // server, not only the pushed 103.
                    AppRunner.waitFor("the notices marked read", () -> Screens.read(app.backend, 10001, 101)
                            && Screens.read(app.backend, 10001, 102) && Screens.read(app.backend, 10001, 103));
                });

        open(system, com.dallevex.sylavio.activity.message.SystemMessageActivity.class, screen -> {
            Screens.waitShown(app, screen, "New emoticons are unlocked");
        });

        open(reply, com.dallevex.sylavio.activity.message.MessageCommentAllReplyActivity.class, replies -> {
            Screens.waitShown(app, replies, "Agreed, the door needs a second lever.");
        });
    }

    @Test
    public void pushesNotMeantToBeShownPostNoNotification() throws Exception {
        // msgBizToast is set to 0 for 10001 before signIn. The test then waits for
        // SystemMessageNotify to read 1, as the sign that sign-in has written the user's settings.
        Screens.setting(app.backend, 10001, "msgBizToast", 0);
        app.signIn(10001);
        android.content.SharedPreferences prefs = com.sylavio.pesdk.mcfloat.util.LauncherUtil.getPrefs(0);
        AppRunner.waitFor("the user's notify settings", () -> prefs.getInt("SystemMessageNotify", 0) == 1);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

        // Three pushes follow: a private message addressed to 10003, a reply push under
        // msgBizToast 0, and a private message from 10003 to 10001. Only the last is expected to
        // post, under id 10003.
        deliver(customMessage(4, 0, 10003, 10002, "RedstoneRae", 1200, "", "For someone else"));
        deliver(customMessage(3, 1, 10001, 10003, "CaveDiver", 311, "", "Thanks, the lighting tip worked!"));
        deliver(customMessage(4, 0, 10001, 10003, "CaveDiver", 1004, "", "Which seed is your cave on?"));
        waitNotification(10003);
        // A further second gives the other two pushes time to post if they were going to. Only
        // then does the count of one prove that they posted nothing.
        long settle = System.currentTimeMillis() + 1000;
        AppRunner.waitFor("the other pushes", () -> System.currentTimeMillis() > settle);
        assertEquals(1, shadowOf(nm).size());
    }

    @Test
    public void anAnnouncementOpensTheMessageCentreItNames() throws Exception {
        app.signIn(10001);
        // Builds a notification-type payload rather than a custom one, with after_open set to
        // go_activity and the message centre's class name.
        JsonObject body = new JsonObject();
        body.addProperty("ticker", "New messages");
        body.addProperty("title", "New messages");
        body.addProperty("text", "RedstoneRae and CaveDiver wrote to you");
        body.addProperty("after_open", "go_activity");
        body.addProperty("activity", "com.dallevex.sylavio.activity.message.MessageCenterActivity");
        JsonObject message = new JsonObject();
        message.addProperty("display_type", "notification");
        message.add("body", body);
        deliver(message.toString());

        // This notification is posted under MyPushIntentService.notificationId. The activity its
        // click starts is read straight from the application's started activities, not through
        // MainActivity as in open.
        Notification n = waitNotification(MyPushIntentService.notificationId);
        assertEquals("RedstoneRae and CaveDiver wrote to you", shadowOf(n).getContentText().toString());
        n.contentIntent.send();
        Application context = RuntimeEnvironment.getApplication();
        Intent[] started = new Intent[1];
        AppRunner.waitFor("the message centre", () -> (started[0] = shadowOf(context).getNextStartedActivity()) != null);
        Activity centre = Robolectric.buildActivity(com.dallevex.sylavio.activity.message.MessageCenterActivity.class, started[0]).setup().get();
        // The centre must list both private messages, the one from 10003 and the one from 10002.
        Screens.waitShown(app, centre, "Which seed is your cave on?");
        Screens.waitShown(app, centre, "Want to build one together?");
    }
}
