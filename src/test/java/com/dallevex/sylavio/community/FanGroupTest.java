/*
 * Exercises the fan group screens: a group's home reached from a post's group label or opened
 * directly, joining and posting there, the weekly active ranking, and the owner's settings for the
 * name, icon, admins and blacklist. openGroup and openSettings launch the app and start a screen
 * for one group; openGroup also waits for the group info request before returning. Tests act on
 * the screens, then check the backend's forums, groupMembers, posts and postReplies tables and its
 * stored uploads. The member helper looks up one membership row, and assertNull relies on its
 * returning null when none exists.
 */
package com.dallevex.sylavio.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;

import com.dallevex.sylavio.AppRunner;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.MainActivity;
import com.dallevex.sylavio.activity.community.VFansActivity;
import com.dallevex.sylavio.activity.community.VFansActivitymemberActivity;
import com.dallevex.sylavio.activity.community.VFansMemberActivity;
import com.dallevex.sylavio.activity.community.VFansSettingsActivity;
import com.dallevex.sylavio.activity.community.VFansTopicDetailActivity;
import com.dallevex.sylavio.activity.community.WritePostActivity;
import com.google.gson.JsonObject;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.Json;

/**
 * Fan groups: the group's home from a post's group label, joining and posting there, the weekly
 * active members, the owner's settings with a new group icon and name, the admins and blacklist, and a
 * group post read with an inline reply carrying a picture.
 */
@RunWith(RobolectricTestRunner.class)
public class FanGroupTest {
    /**
     * Runner for the current test, created in setUp and stopped in tearDown.
     */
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
     * Launches the app, then starts the settings screen with the group's current backend row
     * turned into a Forum through Gson, so the screen starts from that group's stored name and
     * fields.
     */
    private VFansSettingsActivity openSettings(long groupId) {
        app.launch();
        return AppRunner.start(VFansSettingsActivity.class, Community.intent(VFansSettingsActivity.class)
                .putExtra("forum", new com.google.gson.Gson().fromJson(app.backend.find("forums", "id", groupId),
                        com.sylavio.model.entity.community.Forum.class)));
    }

    @Test
    public void ownerRenamesTheGroupWithinTheNameLimit() {
        app.signIn(10002);
        VFansSettingsActivity settings = openSettings(101);
        settings.findViewById(R.id.vfans_name_layout).performClick();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        EditText name = (EditText) dialog.findViewById(R.id.input_str);
        name.append("s");
        assertEquals("圈子名称不能超过8个字符", ShadowToast.getTextOfLatestToast());
        assertEquals("Rae Club", name.getText().toString());

        // "Rae Zone" is also 8 characters, so confirming it is accepted and written to the forums
        // row.
        name.setText("Rae Zone");
        dialog.findViewById(R.id.twice_confirm).performClick();
        AppRunner.waitFor("the new name", () -> "Rae Zone".equals(app.backend.find("forums", "id", 101).get("name").getAsString()));
    }

    /**
     * Starts the group home with a long groupId extra and returns only after the group's info has
     * been requested once, so callers act on a loaded screen.
     */
    private VFansActivity openGroup(long groupId) {
        app.launch();
        VFansActivity group = AppRunner.start(VFansActivity.class, Community.intent(VFansActivity.class).putExtra("groupId", groupId));
        AppRunner.waitFor("the group's info", () -> Community.count(app.backend, "/tieba/group/info-" + groupId + ".html") == 1);
        return group;
    }

    @Test
    public void groupLabelOfAPostOpensTheGroupsHome() {
        MainActivity main = Community.openTab(app);
        PullToRefreshListView hot = (PullToRefreshListView) main.findViewById(R.id.recommend_list);
        Community.waitForText("the hot feed", hot, "Cave Den");
        Community.textView(hot, "Cave Den").performClick();

        VFansActivity group = Community.follow(main, VFansActivity.class);
        Community.waitForText("the group's name", group, "Cave Den");
        assertTrue(Community.shows(group, "Divers 2"));
        assertTrue(Community.shows(group, "Dives 2"));
        Community.waitForText("the group's newest post", group, "Deepest cave yet");
    }

    @Test
    public void aNewMemberPostsInTheGroup() {
        app.signIn(10002);
        VFansActivity group = openGroup(102);
        Community.waitForText("the join button", group, "加入该圈");
        group.findViewById(R.id.v_write).performClick();
        assertEquals("只有该圈成员才可以发表动态！", ShadowToast.getTextOfLatestToast());

        group.findViewById(R.id.join).performClick();
        Community.waitForText("the membership", group, "已加入");
        assertNotNull(member(102, 10002));

        group.findViewById(R.id.v_write).performClick();
        WritePostActivity write = Community.follow(group, WritePostActivity.class);
        ((EditText) write.findViewById(R.id.edt_title)).setText("Hi divers");
        ((EditText) write.findViewById(R.id.edt_content)).setText("Rae here, I map caves with redstone lamps.");
        write.findViewById(R.id.btn_publish).performClick();
        // The write screen finishing is taken as the sign that publishing completed.
        AppRunner.waitFor("the post", write::isFinishing);
        // The newest posts row is the one just published; tiebaId holds the group's id.
        JsonObject post = Community.lastOf(app.backend, "posts");
        assertEquals(102, post.get("tiebaId").getAsLong());
        assertEquals("Hi divers", post.get("title").getAsString());
    }

    @Test
    public void aBlacklistedUserCannotJoin() {
        app.backend.table("userRelas").add(Json.obj("userId", 10002, "targetId", 10003, "rela", 5, "time", 1L));
        app.signIn(10003);
        VFansActivity group = openGroup(101);
        Community.waitForText("the join button", group, "加入该圈");
        group.findViewById(R.id.join).performClick();
        AppRunner.waitFor("the refusal", () -> "你已被圈主拉黑，不能加入".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(member(101, 10003));
    }

    @Test
    public void weeklyActiveMembersAreRankedByHeat() {
        VFansActivity group = openGroup(101);
        group.findViewById(R.id.activity_member_layout).performClick();
        VFansActivitymemberActivity members = Community.follow(group, VFansActivitymemberActivity.class);
        Community.waitForText("the ranking", members, "RedstoneRae");
        assertTrue(Community.shows(members, "Brickwright"));
        assertTrue(Community.shows(members, "980"));
    }

    @Test
    public void ownerSetsANewGroupIcon() throws Exception {
        app.signIn(10002);
        VFansActivity group = openGroup(101);
        // The settings button is waited for, since it only shows once the group info has loaded
        // for the owner.
        AppRunner.waitFor("the settings button", () -> group.findViewById(R.id.vfans_setting).isShown());
        group.findViewById(R.id.vfans_setting).performClick();
        VFansSettingsActivity settings = Community.follow(group, VFansSettingsActivity.class);

        settings.findViewById(R.id.vfans_avatars_layout).performClick();
        Community.tapInAnyWindow(settings.getString(R.string.pick_from_album));
        Intent gallery = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // The gallery answers with a content URI; the settings screen then starts the crop for
        // that picture.
        shadowOf(settings).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = shadowOf(settings).getNextStartedActivityForResult().intent;
        // The crop's EXTRA_OUTPUT URI is where the settings screen will read the cropped picture
        // from.
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the start's cache clean empties the folder the crop writes to: the crop comes after it
        AppRunner.waitFor("the start tasks", () -> com.dallevex.sylavio.MyApplication.getInstance().isAllDone());
        // The test stands in for the crop by copying a picture to that output path, replacing any
        // file already there.
        java.nio.file.Files.copy(new File(Community.pictureFile("icon.png")).toPath(), new File(output.getPath()).toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // An OK crop result with an empty intent: the screen reads the picture from the output
        // path, not from the result.
        shadowOf(settings).receiveResult(crop, Activity.RESULT_OK, new Intent());

        AppRunner.waitFor("the new icon", () -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
        String icon = app.backend.find("forums", "id", 101).get("iconUrl").getAsString();
        // The part of iconUrl from "/sylavio/" on must be a key of the stored uploads; the full
        // URL is the failure message.
        assertTrue(icon, app.backend.stored.containsKey(icon.substring(icon.indexOf("/sylavio/"))));
        // The settings screen sets RESULT_OK for its caller after the icon changes.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
    }

    @Test
    public void ownerSeesTheAdminsAndTheBlacklist() {
        app.backend.table("userRelas").add(Json.obj("userId", 10002, "targetId", 10003, "rela", 5, "time", 1L));
        for (long id = 20001; id <= 20020; id++) { // twenty more: the last one is on the blacklist's page 2
            // Each added user copies 10003's row and changes only userId and nickName, from
            // "Diver20001" to "Diver20020".
            JsonObject user = app.backend.find("users", "userId", 10003).deepCopy();
            user.addProperty("userId", id);
            user.addProperty("nickName", "Diver" + id);
            app.backend.table("users").add(user);
            app.backend.table("userRelas").add(Json.obj("userId", 10002, "targetId", id, "rela", 5, "time", 1L));
        }
        app.signIn(10002);
        VFansSettingsActivity settings = openSettings(101);
        settings.findViewById(R.id.vfans_admin_list_layout).performClick();
        VFansMemberActivity admins = Community.follow(settings, VFansMemberActivity.class);
        Community.waitForText("the admins", admins, "Brickwright");

        settings.findViewById(R.id.vfans_black_list_layout).performClick();
        VFansMemberActivity blacklist = Community.follow(settings, VFansMemberActivity.class);
        Community.waitForText("the blacklist", blacklist, "CaveDiver");
        // Scrolling to the end loads the blacklist's second page before looking for the last added
        // user.
        Community.scrollToEnd((ListView) blacklist.findViewById(R.id.list));
        Community.scrollTo((ListView) blacklist.findViewById(R.id.list), "Diver20020");
    }

    @Test
    public void groupPostIsReadAndRepliedToWithAPicture() throws Exception {
        app.signIn(10001);
        app.launch();
        VFansTopicDetailActivity detail = AppRunner.start(VFansTopicDetailActivity.class, Community.intent(VFansTopicDetailActivity.class)
                .putExtra("postId", "1022").putExtra("forumId", 101L));
        Community.waitForText("the post", detail, "Welcome to the club!");
        Community.waitForText("a reply", detail, "Glad to be here!");

        ((EditText) detail.findViewById(R.id.edt_content)).setText("Count me in for Friday.");
        detail.findViewById(R.id.btn_pic_layout).performClick();
        Community.tapInAnyWindow(detail.getString(R.string.pick_from_album));
        // One picture, lamp.png, is handed back as the album choice.
        Community.pickPictures(detail, Community.pictureFile("lamp.png"));
        detail.findViewById(R.id.btn_publish).performClick();

        // The reply is sent to the group comment path exactly once.
        AppRunner.waitFor("the reply", () -> Community.count(app.backend, "/tieba/group/addTieComment") == 1);
        JsonObject reply = Community.lastOf(app.backend, "postReplies");
        assertEquals(1022, reply.get("tieId").getAsLong());
        assertEquals("Count me in for Friday.", reply.get("content").getAsString());
        // The first image's URL in the stored reply; its part from "/sylavio/" on must be a stored
        // upload.
        String picture = reply.getAsJsonArray("imageList").get(0).getAsJsonObject().get("imageUrl").getAsString();
        assertTrue(picture, app.backend.stored.containsKey(picture.substring(picture.indexOf("/sylavio/"))));
        // The first page of the post's replies has been requested twice: the first load and the
        // reload after the reply was sent.
        AppRunner.waitFor("the list to reload", () -> Community.count(app.backend, "/tieba/tie/view-1022-1-20--0.html") == 2);
        Community.scrollTo(((PullToRefreshListView) detail.findViewById(R.id.map_list)).getrefreshableView(), "Count me in for Friday.");
    }

    /**
     * Scans groupMembers in order and returns the first row matching both the group id in tiebaId
     * and the user id, or null when no row matches.
     */
    private JsonObject member(long groupId, long userId) {
        for (com.google.gson.JsonElement e : app.backend.table("groupMembers")) {
            JsonObject m = e.getAsJsonObject();
            if (m.get("tiebaId").getAsLong() == groupId && m.get("userId").getAsLong() == userId) {
                return m;
            }
        }
        return null;
    }
}
