package com.dallevex.sylavio.community;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.dallevex.sylavio.AppRunner;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.MainActivity;
import com.dallevex.sylavio.activity.community.CommunityReportActivity;
import com.dallevex.sylavio.activity.community.ForumActivity;
import com.dallevex.sylavio.activity.community.MTopicDetailActivity;
import com.dallevex.sylavio.activity.community.PostSearchActivity;
import com.dallevex.sylavio.activity.community.TopicDetailActivity;
import com.dallevex.sylavio.activity.community.VFansActivity;
import com.dallevex.sylavio.activity.community.VFansSettingsActivity;
import com.dallevex.sylavio.activity.community.VFansTopicDetailActivity;
import com.dallevex.sylavio.activity.community.WritePostActivity;
import com.google.gson.Gson;
import com.sylavio.model.entity.community.Forum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Draws the community screens with the stand-in's data into target/screenshots/community-*.png,
 * to look at (run it by name; it asserts nothing).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CommunityScreenshots {
    private static void shoot(Activity screen, String name) throws Exception {
        long settle = System.currentTimeMillis() + 2500;
        AppRunner.waitFor(name, () -> System.currentTimeMillis() > settle);
        System.out.println("Screenshot: " + AppRunner.screenshot(screen, "community-" + name + ".png"));
    }

    @Test
    public void screens() throws Exception {
        AppRunner app = new AppRunner();
        try {
            app.signIn(10002);
            MainActivity main = Community.openTab(app);
            shoot(main, "hot");
            ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
            shoot(main, "followed");
            Forum builders = new Gson().fromJson(app.backend.find("forums", "id", 1), Forum.class);
            shoot(AppRunner.start(ForumActivity.class, Community.intent(ForumActivity.class).putExtra("forum", builders)), "forum");
            shoot(AppRunner.start(TopicDetailActivity.class, Community.intent(TopicDetailActivity.class)
                    .putExtra("postId", "1002").putExtra("forumId", 1L)), "detail");
            shoot(AppRunner.start(WritePostActivity.class, Community.intent(WritePostActivity.class)
                    .putExtra("forumId", 1L).putExtra("forumName", "Builders' Hall").putExtra("canChangeForum", true)), "write");
            PostSearchActivity search = AppRunner.start(PostSearchActivity.class, Community.intent(PostSearchActivity.class));
            ((android.widget.EditText) search.findViewById(R.id.search_txt)).setText("staircase");
            search.findViewById(R.id.search_action).performClick();
            shoot(search, "search");
            shoot(AppRunner.start(MTopicDetailActivity.class, Community.intent(MTopicDetailActivity.class)
                    .putExtra("articleGroupId", 501L)), "topic");
            shoot(AppRunner.start(VFansActivity.class, Community.intent(VFansActivity.class).putExtra("groupId", 101L)), "group");
            Forum club = new Gson().fromJson(app.backend.find("forums", "id", 101), Forum.class);
            shoot(AppRunner.start(VFansSettingsActivity.class, Community.intent(VFansSettingsActivity.class).putExtra("forum", club)),
                    "group-settings");
            shoot(AppRunner.start(VFansTopicDetailActivity.class, Community.intent(VFansTopicDetailActivity.class)
                    .putExtra("postId", "1022").putExtra("forumId", 101L)), "group-post");
            shoot(AppRunner.start(CommunityReportActivity.class, Community.intent(CommunityReportActivity.class)
                    .putExtra("postId", 1002L)), "report");
        } finally {
            app.stop();
        }
    }
}
