/*
 * Checks the request layer below the screens: the reply cipher, the failure an unreachable server
 * yields, and the sign-out of a session the server rejects at launch. Requests go through
 * ApiHolder with an ApiCallback2, whose callbacks the test records and then polls for.
 */
package com.dallevex.sylavio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.dallevex.sylavio.AppRunner;
import com.dallevex.sylavio.MyApplication;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.community.ForumList;
import com.sylavio.util.CipherUtil;
import com.sylavio.util.SecretHolder;
import com.sylavio.util.network.HttpClientHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BackendServer;

/**
 * The rules that every request rests on: the reply's encoding, a server that can't be reached,
 * a session the server no longer knows.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiLayerTest {
    private AppRunner app;

    @Before
    public void setUp() throws Exception {
        app = new AppRunner();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void onlyTheSharedSecretReadsAReply() {
        // A reply body is readable only with the key it was encrypted under. The round trip
        // returns the JSON, a different key yields null, and plain JSON that was never encrypted
        // also yields null.
        String body = CipherUtil.encrypt("{\"code\":200}", SecretHolder.getSecret());
        assertEquals("{\"code\":200}", CipherUtil.decrypt(body, SecretHolder.getSecret()));
        assertNull(CipherUtil.decrypt(body, "another key"));
        assertNull(CipherUtil.decrypt("{\"code\":200}", SecretHolder.getSecret()));
    }

    @Test
    public void aServerThatCannotBeReachedFailsWith502() {
        // The server setting is read before stopping and written back after, so the request still
        // targets the address the backend used, which no longer answers.
        String server = System.getProperty(HttpClientHolder.SERVER_SETTING);
        app.backend.stop();
        System.setProperty(HttpClientHolder.SERVER_SETTING, server);
        // Holds the status and message. An array is used because the anonymous callback can only
        // capture final locals, and index 0 staying null means no failure has arrived yet.
        final Object[] failure = new Object[2];
        ApiHolder.getCommunityApi().getForumList(1, 100, new ApiCallback2<ForumList>() {
            @Override
            public void onApiSuccess(ForumList result) {
            }

            @Override
            public void onApiFailure(int status, String message) {
                failure[0] = status;
                failure[1] = message;
            }

            @Override
            public boolean isCanceled() {
                return false;
            }
        });
        AppRunner.waitFor("the failure", () -> failure[0] != null);
        // An unreachable server is reported through onApiFailure as status 502 with the
        // connection-failed message.
        assertEquals(502, failure[0]);
        assertEquals("连接服务器失败", failure[1]);
    }

    @Test
    public void aSessionTheServerNoLongerKnowsIsSignedOutAtTheStart() {
        app.signIn(10001);
        // Signed in first, then the session cookie stored in the user_cookie preferences is
        // replaced by a value the backend does not know. commit writes it synchronously, before
        // the launch reads it.
        MyApplication.getInstance().getSharedPreferences("user_cookie", 0).edit()
                .putString(BackendServer.SESSION_COOKIE, "expired").commit();
        app.launch();
        // The sign-out happens asynchronously after launch, and it also removes the session cookie
        // from the app's cookies.
        AppRunner.waitFor("the sign-out", () -> !MyApplication.getInstance().isLoggedIn());
        assertFalse(MyApplication.getInstance().getCookies().containsKey(BackendServer.SESSION_COOKIE));
    }
}
