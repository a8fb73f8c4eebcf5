/*
 * Follows topics across screens: from a post's title link to the topic page, from the topic page
 * into the editor and back, from the topic list, and through the topic search. Each test gets a
 * fresh AppRunner, and the tests that start from a post go through openCastleWeekFromAPost. Every
 * result is checked on screen or in the backend's request counts and posts table.
 */
package com.dallevex.sylavio.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.dallevex.sylavio.AppRunner;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.community.MTopicActivity;
import com.dallevex.sylavio.activity.community.MTopicDetailActivity;
import com.dallevex.sylavio.activity.community.TopicDetailActivity;
import com.dallevex.sylavio.activity.community.TopicSearchActivity;
import com.dallevex.sylavio.activity.community.WritePostActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Topics: the topic link in a post's title leads to the topic's page, a post written from there
 * joins the topic, the list of topics, and the topic search of the editor.
 */
@RunWith(RobolectricTestRunner.class)
public class TopicPagesTest {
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
     * Opens post 1001, finds the title TextView holding '#Castle Week#' and calls onClick on its
     * first ClickableSpan directly, passing the title as the view. If the text has no span,
     * links[0] throws. The topic screen is then taken as the next one started from the detail
     * screen.
     */
    private MTopicDetailActivity openCastleWeekFromAPost() {
        app.launch();
        TopicDetailActivity detail = AppRunner.start(TopicDetailActivity.class, Community.intent(TopicDetailActivity.class)
                .putExtra("postId", "1001").putExtra("forumId", 1L));
        Community.waitForText("the post's title", detail, "#Castle Week#");
        TextView title = Community.textView(detail, "#Castle Week#");
        ClickableSpan[] links = ((Spanned) title.getText()).getSpans(0, title.getText().length(), ClickableSpan.class);
        links[0].onClick(title);
        return Community.follow(detail, MTopicDetailActivity.class);
    }

    @Test
    public void topicLinkInATitleOpensTheTopicsPage() {
        MTopicDetailActivity topic = openCastleWeekFromAPost();
        Community.waitForText("the topic's host", topic, "主持人:Brickwright");
        assertTrue(Community.shows(topic, "A week of castles"));
        Community.waitForText("the topic's newest post", topic, "Village market");
        // The topic detail address must have been requested exactly once, so reaching the page by
        // a link loads it a single time.
        assertEquals(1, Community.count(app.backend, "/tieba/topic/detail-2-501-1-"));
    }

    @Test
    public void postWrittenFromATopicJoinsIt() {
        app.signIn(10003);
        MTopicDetailActivity topic = openCastleWeekFromAPost();
        Community.waitForText("the topic", topic, "主持人:Brickwright");
        topic.findViewById(R.id.post_write).performClick();
        WritePostActivity write = Community.follow(topic, WritePostActivity.class);
        Community.waitForText("the topic in the text", write, "#Castle Week#");
        // Content is appended below rather than set, so the '#Castle Week#' the editor already
        // holds stays in front of the question. The stored post must carry tieTypeId 12 after
        // 'Help' was tapped, and topic 501 first in topicIds.
        Community.tapText(write, "Help");
        ((EditText) write.findViewById(R.id.edt_title)).setText("Moat or no moat?");
        ((EditText) write.findViewById(R.id.edt_content)).append(" Does a castle on a cliff still need a moat?");
        write.findViewById(R.id.btn_publish).performClick();

        Community.returnResult(topic, write);
        JsonObject post = Community.lastOf(app.backend, "posts");
        assertEquals("Moat or no moat?", post.get("title").getAsString());
        assertEquals(12, post.get("tieTypeId").getAsLong());
        assertEquals(501, post.getAsJsonArray("topicIds").get(0).getAsLong());
        // The new post has to appear on the topic page after the editor's result returns to it.
        Community.waitForText("the new post on the topic's page", topic, "Moat or no moat?");
    }

    @Test
    public void topicListOpensATopic() {
        app.launch();
        MTopicActivity list = AppRunner.start(MTopicActivity.class, Community.intent(MTopicActivity.class));
        Community.waitForText("the topics", list, "Redstone Basics");
        Community.tapRow(list, "Redstone Basics");
        MTopicDetailActivity topic = Community.follow(list, MTopicDetailActivity.class);
        Community.waitForText("the topic's post", topic, "Iron farm for 1.20");
    }

    @Test
    public void topicSearchFindsTopicsByKeyword() {
        app.launch();
        TopicSearchActivity search = AppRunner.start(TopicSearchActivity.class, Community.intent(TopicSearchActivity.class)
                .putExtra("forumId", 1L));
        Community.waitForText("the forum's topics", search, "Castle Week");
        ((EditText) search.findViewById(R.id.search_txt)).setText("underground");
        search.findViewById(R.id.search_action).performClick();
        // The search address with 'underground' must be requested once, and 'Castle Week' from the
        // first list must then be gone, so results replace the forum's list instead of adding to
        // it.
        AppRunner.waitFor("the search", () -> Community.count(app.backend, "/tieba/topic/tieba/querytopics-underground-1-1-20.html") == 1);
        Community.waitForText("the found topic", search, "Underground Living");
        assertFalse(Community.shows(search, "Castle Week"));
    }
}
