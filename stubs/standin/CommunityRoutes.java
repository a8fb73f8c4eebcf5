package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sylavio.util.CipherUtil;
import com.sylavio.util.SecretHolder;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * The stand-in backend's requests of the community screens: forums and fan groups, their posts and
 * replies, topics, moderation, the permission checks with their one-use selbezoToken, the picture
 * uploads (the OSS store and the contribute upload), the captcha of the report form and the
 * community's hot search words. Posts and replies are kept with the ids of their author, forum,
 * post type and topics, and are given out joined with those records.
 */
class CommunityRoutes {
    private static final String V6 = "/api/m/mc/v6";
    private static final String OSS_HOST = "http://sylavio.oss.example/";
    private static final int COMMENT_PAGE = 20;

    static void register(BackendServer server) {
        server.load("seed-community.json");

        // Forum and fan-group directories and a forum's page; a fan group's home.
        server.route("GET", V6 + "/tieba/list-(\\d+)-(\\d+)\\.html", r -> forumList(server, r, 1));
        server.route("GET", V6 + "/tieba/group/list-(\\d+)-(\\d+)\\.html", r -> forumList(server, r, 2));
        server.route("GET", V6 + "/tieba/info-(\\d+)\\.html", r -> {
            JsonObject forum = server.find("forums", "id", r.longGroup(1));
            return forum == null ? Reply.error(404, "社区不存在") : Reply.ok(forumJson(server, forum, r));
        });
        server.route("GET", V6 + "/tieba/group/info-(\\d+)\\.html", r -> {
            JsonObject forum = server.find("forums", "id", r.longGroup(1));
            if (forum == null) {
                return Reply.error(404, "圈子不存在");
            }
            List<JsonObject> active = membersByHeat(server, forum.get("id").getAsLong());
            return Reply.ok(Json.obj("tieba", forumJson(server, forum, r),
                    "actUser", active.isEmpty() ? null : user(server, active.get(0).get("userId").getAsLong()),
                    "isEditable", r.userId != 0 && canEditGroup(server, forum, r.userId)));
        });

        // Post lists.
        server.route("GET", V6 + "/tieba/tie/listWithReplyTime-(\\d+)-(\\d+)-(\\d*)-(\\d*)\\.html",
                r -> postPage(server, r, inForum(r.group(3), r.group(4)), byLong("lastReplyTime")));
        server.route("GET", V6 + "/tieba/(tie|group)/listWithPublishTime-(\\d+)-(\\d+)-(\\d*)-(\\d*)\\.html",
                r -> postPage(server, r, 2, inForum(r.group(4), r.group(5)), byLong("publishTime")));
        server.route("GET", V6 + "/tieba/tie/hotStatusV2-(\\d+)-(\\d+)-(\\d*)-(\\d*)-(\\d+)\\.html",
                r -> postPage(server, r, inForum(r.group(3), r.group(4)).and(flag("hotest")), byHeat(server)));
        server.route("GET", V6 + "/tieba/tie/best-(\\d+)-(\\d+)-(\\d*)-(\\d*)\\.html",
                r -> postPage(server, r, inForum(r.group(3), r.group(4)).and(flag("best")), byLong("publishTime")));
        server.route("GET", V6 + "/tieba/tie/recommend-(\\d+)-(\\d+)-(\\d*)-(\\d*)\\.html",
                r -> postPage(server, r, inForum(r.group(3), r.group(4)).and(flag("recommend")), byLong("publishTime")));
        server.route("GET", V6 + "/tieba/(?:tie|group)/topest-(\\d*)-(-?\\d*)(?:_cache)?\\.html", r -> {
            JsonArray items = new JsonArray();
            for (JsonObject p : sorted(server, inForum(r.group(1), r.group(2)).and(flag("topest")), byLong("publishTime"))) {
                items.add(postJson(server, p));
            }
            return Reply.ok(Json.obj("items", items));
        });
        server.route("GET", V6 + "/tieba/tie/attend/list/(\\d+)-(\\d+)\\.html", r -> {
            if (r.userId == 0) {
                return notSignedIn();
            }
            List<Long> followed = followed(server, r.userId);
            return postPage(server, r, 1, p -> followed.contains(p.get("userId").getAsLong()), byLong("publishTime"));
        });
        server.route("GET", V6 + "/tieba/tie/search", r -> {
            String key = r.param("searchKey") == null ? "" : r.param("searchKey").trim();
            String forum = r.param("tiebaId");
            Predicate<JsonObject> match = inForum(forum, "").and(p -> !key.isEmpty()
                    && (contains(p, "title", key) || contains(p, "content", key)));
            JsonArray all = new JsonArray();
            for (JsonObject p : sorted(server, match, byLong("publishTime"))) {
                all.add(p);
            }
            return page(server, all, (int) r.longParam("pageIndex", 1), (int) r.longParam("pageSize", 20));
        });
        server.route("GET", V6 + "/tieba/tie/list/publish/(\\d+)-(\\d+)-(\\d+)-(\\d*)\\.html", r -> {
            long author = r.longGroup(1);
            String last = r.group(4);
            Predicate<JsonObject> match = p -> p.get("userId").getAsLong() == author;
            if (!last.isEmpty()) {
                long lastId = Long.parseLong(last);
                match = match.and(p -> p.get("id").getAsLong() < lastId);
                List<JsonObject> posts = sorted(server, match, byLong("id"));
                JsonArray items = new JsonArray();
                for (int i = 0; i < posts.size() && i < r.intGroup(3); i++) {
                    items.add(postJson(server, posts.get(i)));
                }
                return Reply.ok(Json.obj("items", items));
            }
            return postPage(server, r, 2, match, byLong("id"));
        });
        server.route("GET", V6 + "/tieba/group/members/listWithPublishTime-(\\d+)-(\\d+)-(\\d+)-\\.html", r -> {
            JsonObject forum = server.find("forums", "id", r.longGroup(3));
            JsonObject master = forum == null ? null : memberWithRole(server, forum, "master");
            long owner = master == null ? -1 : master.get("userId").getAsLong();
            return postPage(server, r, 1, inForum(r.group(3), "").and(p -> p.get("userId").getAsLong() == owner),
                    byLong("publishTime"));
        });
        server.route("GET", V6 + "/tieba/tie/recommend4Random\\.html", r -> {
            List<JsonObject> picks = sorted(server, flag("recommend"), byLong("publishTime"));
            Collections.shuffle(picks, new Random());
            JsonArray items = new JsonArray();
            for (int i = 0; i < picks.size() && i < 5; i++) {
                items.add(postJson(server, picks.get(i)));
            }
            return Reply.ok(Json.obj("items", items));
        });
        server.route("GET", V6 + "/tieba/tie/hotStatusNewest-(\\d+)-(\\d+)--\\.html",
                r -> postPage(server, r, 1, flag("hotest"), byLong("publishTime")));
        server.route("GET", V6 + "/tieba/tie/list/store/(\\d+)-(\\d+)-(\\d+)\\.html", r -> {
            JsonArray all = new JsonArray();
            List<JsonElement> stores = new ArrayList<>();
            Json.filter(server.table("postStores"), "userId", r.longGroup(1)).forEach(stores::add);
            Collections.reverse(stores);
            for (JsonElement e : stores) {
                JsonObject post = server.find("posts", "id", e.getAsJsonObject().get("tieId").getAsLong());
                if (post != null) {
                    all.add(Json.obj("userStore", Json.obj("userId", r.longGroup(1), "tieId", post.get("id")),
                            "storeObject", postJson(server, post)));
                }
            }
            JsonObject pageOut = new JsonObject();
            JsonArray items = Reply.pageOf(all, r.intGroup(2), r.intGroup(3), pageOut);
            return Reply.ok(Json.obj("items", items)).page(pageOut);
        });

        // A post with its replies.
        server.route("GET", V6 + "/tieba/tie/view-(\\d+)-(\\d+)-(\\d+)--(\\d)(?:-(\\d+))?\\.html", r -> {
            JsonObject post = server.find("posts", "id", r.longGroup(1));
            if (post == null) {
                return Reply.error(404, "帖子不存在");
            }
            List<JsonObject> replies = replies(server, post.get("id").getAsLong(), r.intGroup(4) == 1, 0);
            int pageIndex = r.intGroup(2);
            if (r.group(5) != null) {
                for (int i = 0; i < replies.size(); i++) {
                    if (replies.get(i).get("commentId").getAsLong() == Long.parseLong(r.group(5))) {
                        pageIndex = i / COMMENT_PAGE + 1;
                    }
                }
            }
            return detail(server, r, post, replies, pageIndex);
        });
        server.route("GET", V6 + "/tieba/tie/viewTie-(\\d+)\\.html", r -> {
            JsonObject post = server.find("posts", "id", r.longGroup(1));
            if (post == null) {
                return Reply.error(404, "帖子不存在");
            }
            JsonArray comments = new JsonArray();
            for (JsonObject reply : replies(server, post.get("id").getAsLong(), false, 0)) {
                comments.add(replyJson(server, reply));
            }
            return Reply.ok(Json.obj("tie", postJson(server, post), "tieComments", comments,
                    "isStore", isStored(server, r.userId, post) ? 1 : 0));
        });
        server.route("GET", V6 + "/tieba/tie/viewByUser-(\\d+)-(\\d+)-(\\d+)-(\\d+)\\.html", r -> {
            JsonObject post = server.find("posts", "id", r.longGroup(2));
            if (post == null) {
                return Reply.error(404, "帖子不存在");
            }
            List<JsonObject> replies = replies(server, post.get("id").getAsLong(), "1".equals(r.param("sort")), r.longGroup(1));
            return detail(server, r, post, replies, r.intGroup(3));
        });

        // Permission checks that hand out a selbezoToken.
        server.route("GET", V6 + "/tieba/tie/tieCommentEdit", r -> {
            if (r.userId == 0) {
                return notSignedIn();
            }
            JsonObject post = server.find("posts", "id", r.longParam("tieId", 0));
            if (post == null) {
                return Reply.error(404, "帖子不存在");
            }
            JsonObject forum = server.find("forums", "id", post.get("tiebaId").getAsLong());
            if (post.get("lockStatus").getAsInt() == 1) {
                return Reply.ok(refusal("帖子已被锁定，不能回复"));
            }
            if (isBlacklisted(server, forum, r.userId)) {
                return Reply.ok(refusal("你已被圈主拉黑，不能回复"));
            }
            if (isMuted(server, forum, r.userId)) {
                return Reply.ok(refusal("你已被禁言，不能回复"));
            }
            return Reply.ok(permission(server, r.userId, 0));
        });
        server.route("POST", V6 + "/tieba/tie/tieEdit", r -> {
            if (r.userId == 0) {
                return notSignedIn();
            }
            long forumId = r.longParam("tiebaId", -1);
            JsonObject forum = forumId > 0 ? server.find("forums", "id", forumId) : null;
            long tieId = r.longParam("tieId", 0);
            int previous = 0;
            if (tieId > 0) {
                JsonObject post = server.find("posts", "id", tieId);
                if (post == null) {
                    return Reply.error(404, "帖子不存在");
                }
                if (post.get("userId").getAsLong() != r.userId) {
                    return Reply.ok(refusal("只能编辑自己的帖子"));
                }
                previous = 1;
            }
            if (tieId == 0 && forum != null && isMuted(server, forum, r.userId)) {
                return Reply.ok(refusal("你已被禁言，不能发帖"));
            }
            if (forum != null && forum.get("typeId").getAsInt() == 2) {
                if (isBlacklisted(server, forum, r.userId)) {
                    return Reply.ok(refusal("你已被圈主拉黑，不能发帖"));
                }
                if (member(server, forum.get("id").getAsLong(), r.userId) == null) {
                    return Reply.ok(refusal("加入圈子后才能发帖"));
                }
            }
            return Reply.ok(permission(server, r.userId, previous));
        });
        server.route("POST", V6 + "/tieba/group/edit/(\\d+)/(\\w*)", r -> {
            if (r.userId == 0) {
                return notSignedIn();
            }
            JsonObject forum = server.find("forums", "id", r.longGroup(1));
            if (forum == null) {
                return Reply.error(404, "圈子不存在");
            }
            if (!canEditGroup(server, forum, r.userId)) {
                return Reply.ok(refusal("只有圈主可以修改圈子资料"));
            }
            return Reply.ok(permission(server, r.userId, 0));
        });

        // Writing: a post, an edit, a reply, a fan group's settings.
        server.route("POST", V6 + "/tieba/(tie|group)/addTie", r -> {
            if (r.userId == 0) {
                return notSignedIn();
            }
            if (!useToken(server, r.userId, r.param("selbezoToken"), 0)) {
                return Reply.error(403, "发帖凭证无效，请重试");
            }
            JsonObject forum = server.find("forums", "id", r.longParam("tiebaId", 0));
            if (forum == null || forum.get("typeId").getAsInt() != ("group".equals(r.group(1)) ? 2 : 1)) {
                return Reply.error(400, "请选择社区");
            }
            if (isMuted(server, forum, r.userId)) {
                return Reply.error(403, "你已被禁言，不能发帖");
            }
            String refused = checkPostText(r.param("title"), r.param("content"));
            if (refused != null) {
                return Reply.error(400, refused);
            }
            long now = System.currentTimeMillis();
            JsonObject post = Json.obj("id", Json.nextId(server.table("posts"), "id"), "tiebaId", forum.get("id"),
                    "tieTypeId", r.param("tieTypeId") == null ? null : Long.parseLong(r.param("tieTypeId")),
                    "userId", r.userId, "title", r.param("title"), "content", r.param("content"),
                    "createTime", now, "publishTime", now, "lastReplyTime", now, "pvCounts", 0, "lightCounts", 0,
                    "downCounts", 0, "informCounts", 0, "best", 0, "hotest", 0, "topest", 0, "recommend", 0,
                    "lockStatus", 0, "status", 0, "forbid", 0);
            post.add("imageList", images(server, r, post.get("id").getAsLong() * 10));
            post.addProperty("image", post.getAsJsonArray("imageList").size() > 0 ? 1 : 0);
            post.add("topicIds", topicsIn(server, r.param("content")));
            post.add("refs", refs(r, "resourceTypeAndIdList"));
            post.addProperty("referenceResourceFlag", post.getAsJsonArray("refs").size() > 0 ? 1 : 0);
            server.table("posts").add(post);
            return done("发帖成功").result(Json.obj("tieId", post.get("id")));
        });
        server.route("POST", V6 + "/tieba/tie/updateTie", r -> {
            if (r.userId == 0) {
                return notSignedIn();
            }
            if (!useToken(server, r.userId, r.param("selbezoToken"), 0)) {
                return Reply.error(403, "编辑凭证无效，请重试");
            }
            JsonObject post = server.find("posts", "id", r.longParam("id", 0));
            if (post == null) {
                return Reply.error(404, "帖子不存在");
            }
            if (post.get("userId").getAsLong() != r.userId) {
                return Reply.error(403, "只能编辑自己的帖子");
            }
            String refused = checkPostText(r.param("title"), r.param("content"));
            if (refused != null) {
                return Reply.error(400, refused);
            }
            post.addProperty("title", r.param("title"));
            post.addProperty("content", r.param("content"));
            if (r.param("tieTypeId") != null) {
                post.addProperty("tieTypeId", Long.parseLong(r.param("tieTypeId")));
            }
            JsonArray kept = new JsonArray();
            List<String> dropped = indexed(r, "delTieImageIdList");
            for (JsonElement e : post.getAsJsonArray("imageList")) {
                if (!dropped.contains(e.getAsJsonObject().get("tieImageId").getAsString())) {
                    kept.add(e);
                }
            }
            long nextImage = post.get("id").getAsLong() * 10 + kept.size();
            for (JsonElement e : images(server, r, nextImage)) {
                kept.add(e);
            }
            post.add("imageList", kept);
            post.addProperty("image", kept.size() > 0 ? 1 : 0);
            JsonArray refs = post.has("refs") ? post.getAsJsonArray("refs") : new JsonArray();
            for (String gone : indexed(r, "delTieRelList")) {
                refs.remove(new JsonPrimitive(gone));
            }
            refs.addAll(refs(r, "resourceTypeAndIdList"));
            post.add("refs", refs);
            post.addProperty("referenceResourceFlag", refs.size() > 0 ? 1 : 0);
            post.add("topicIds", topicsIn(server, r.param("content")));
            return done("编辑成功");
        });
        server.route("POST", V6 + "/tieba/(tie|group)/addTieComment", r -> {
            if (r.userId == 0) {
                return notSignedIn();
            }
            if (!useToken(server, r.userId, r.param("selbezoToken"), 2)) {
                return Reply.error(403, "回复凭证无效，请重试");
            }
            JsonObject post = server.find("posts", "id", r.longParam("tieId", 0));
            if (post == null) {
                return Reply.error(404, "帖子不存在");
            }
            if (post.get("lockStatus").getAsInt() == 1) {
                return Reply.error(403, "帖子已被锁定，不能回复");
            }
            if (isMuted(server, server.find("forums", "id", post.get("tiebaId").getAsLong()), r.userId)) {
                return Reply.error(403, "你已被禁言，不能回复");
            }
            String content = r.param("content") == null ? "" : r.param("content");
            long id = Json.nextId(server.table("postReplies"), "commentId");
            JsonArray images = images(server, r, id * 10);
            if (content.trim().isEmpty() && images.size() == 0) {
                return Reply.error(400, "回复内容不能为空");
            }
            long now = System.currentTimeMillis();
            JsonObject reply = Json.obj("commentId", id, "tieId", post.get("id"), "userId", r.userId, "content", content,
                    "publishTime", now, "status", 0, "forbid", 0, "imageList", images);
            long be = r.longParam("beCmtId", 0);
            if (be > 0 && server.find("postReplies", "commentId", be) != null) {
                reply.addProperty("beCmtId", be);
            }
            server.table("postReplies").add(reply);
            post.addProperty("lastReplyTime", now);
            return done("回复成功").result(Json.obj("tieCmtId", id));
        });
        server.route("POST", V6 + "/tieba/group/update/(\\d+)", r -> {
            if (r.userId == 0) {
                return notSignedIn();
            }
            JsonObject forum = server.find("forums", "id", r.longGroup(1));
            if (forum == null) {
                return Reply.error(404, "圈子不存在");
            }
            if (!canEditGroup(server, forum, r.userId)) {
                return Reply.error(403, "只有圈主可以修改圈子资料");
            }
            if (!useToken(server, r.userId, r.param("selbezoToken"), 2)) {
                return Reply.error(403, "修改凭证无效，请重试");
            }
            for (String field : new String[] {"iconUrl", "name", "borderImage", "memberName", "subjectName", "brief"}) {
                String value = r.param(field);
                if (value != null) {
                    if (value.trim().isEmpty()) {
                        return Reply.error(400, "内容不能为空");
                    }
                    forum.addProperty(field, value);
                    return Reply.ok(forumJson(server, forum, r));
                }
            }
            return Reply.error(400, "参数错误");
        });

        // Likes, favourites, reports.
        server.route("POST", V6 + "/tieba/tie/light", r -> {
            if (r.userId == 0) {
                return notSignedIn();
            }
            JsonObject post = server.find("posts", "id", r.longParam("tieId", 0));
            if (post == null) {
                return Reply.error(404, "帖子不存在");
            }
            long comment = r.longParam("commentId", 0);
            for (JsonElement e : Json.filter(server.table("postLights"), "userId", r.userId)) {
                JsonObject light = e.getAsJsonObject();
                long lit = light.has("commentId") ? light.get("commentId").getAsLong() : 0;
                if (light.get("tieId").getAsLong() == post.get("id").getAsLong() && lit == comment) {
                    return Reply.error(201, "已经点亮过了");
                }
            }
            JsonObject light = Json.obj("userId", r.userId, "tieId", post.get("id"));
            if (comment > 0) {
                light.addProperty("commentId", comment);
            }
            server.table("postLights").add(light);
            post.addProperty("lastLightTime", System.currentTimeMillis());
            return Reply.ok(null);
        });
        server.route("POST", V6 + "/tieba/tie/(store|unStore)", r -> {
            if (r.userId == 0) {
                return notSignedIn();
            }
            JsonObject post = server.find("posts", "id", r.longParam("tieId", 0));
            if (post == null) {
                return Reply.error(404, "帖子不存在");
            }
            boolean stored = isStored(server, r.userId, post);
            if ("store".equals(r.group(1))) {
                if (!stored) {
                    server.table("postStores").add(Json.obj("userId", r.userId, "tieId", post.get("id")));
                }
            } else {
                removeWhere(server.table("postStores"), o -> o.get("userId").getAsLong() == r.userId
                        && o.get("tieId").getAsLong() == post.get("id").getAsLong());
            }
            return Reply.ok(null);
        });
        server.route("POST", V6 + "/tieba/tie/inform", r -> {
            if (r.userId == 0) {
                return notSignedIn();
            }
            String session = r.cookies.get("UDBSESSIONID");
            JsonObject captcha = null;
            for (JsonElement e : server.table("captchas")) {
                if (e.getAsJsonObject().get("session").getAsString().equals(session)) {
                    captcha = e.getAsJsonObject();
                }
            }
            if (captcha == null || !captcha.get("code").getAsString().equalsIgnoreCase(r.param("validateCode"))) {
                return Reply.error(400, "验证码错误");
            }
            server.table("captchas").remove(captcha);
            JsonObject post = server.find("posts", "id", r.longParam("tieId", 0));
            if (post == null) {
                return Reply.error(404, "帖子不存在");
            }
            if (r.param("informTypes") == null || r.param("informTypes").isEmpty()) {
                return Reply.error(400, "请选择举报原因");
            }
            JsonObject report = Json.obj("userId", r.userId, "tieId", post.get("id"), "informTypes", r.param("informTypes"),
                    "time", System.currentTimeMillis());
            if (r.longParam("commentId", 0) > 0) {
                report.addProperty("commentId", r.longParam("commentId", 0));
            }
            server.table("postReports").add(report);
            post.addProperty("informCounts", post.get("informCounts").getAsInt() + 1);
            return Reply.ok(null);
        });
        server.route("GET", V6 + "/tieba/tie/check", r -> {
            JsonObject reply = server.find("postReplies", "commentId", r.longParam("tieCmtId", 0));
            return Reply.ok(Json.obj("checkComment", reply != null && reply.get("status").getAsInt() == 0 ? 1 : 0));
        });
        server.route("GET", V6 + "/tieba/tie/refeResource-(\\d+)_cache\\.html", r -> {
            JsonObject post = server.find("posts", "id", r.longGroup(1));
            JsonArray items = new JsonArray();
            if (post != null && post.has("refs")) {
                for (JsonElement e : post.getAsJsonArray("refs")) {
                    String[] ref = e.getAsString().split("-");
                    items.add(Json.obj("resourceId", Long.parseLong(ref[2]), "dataTypeId", Integer.parseInt(ref[1]),
                            "innerTypeId", Integer.parseInt(ref[1])));
                }
            }
            return Reply.ok(Json.obj("items", items));
        });

        // Deleting and moderating.
        server.route("POST", V6 + "/tieba/tie/(deleteTie|deleteTieByModerator)", r -> {
            if (r.userId == 0) {
                return notSignedIn();
            }
            JsonObject post = server.find("posts", "id", r.longParam("tieId", 0));
            if (post == null) {
                return Reply.error(404, "帖子不存在");
            }
            boolean allowed = "deleteTie".equals(r.group(1)) ? post.get("userId").getAsLong() == r.userId
                    : hasRole(server, post.get("tiebaId").getAsLong(), r.userId, "delete_tie");
            if (!allowed) {
                return Reply.error(403, "没有权限删除该帖子");
            }
            server.table("posts").remove(post);
            removeWhere(server.table("postReplies"), o -> o.get("tieId").getAsLong() == post.get("id").getAsLong());
            return Reply.ok(null);
        });
        server.route("POST", V6 + "/tieba/tie/(deleteTieCmt|deleteTieCmtByModerator)", r -> {
            if (r.userId == 0) {
                return notSignedIn();
            }
            JsonObject reply = server.find("postReplies", "commentId", r.longParam("tieCmtId", 0));
            if (reply == null) {
                return Reply.error(404, "回复不存在");
            }
            JsonObject post = server.find("posts", "id", reply.get("tieId").getAsLong());
            boolean allowed = "deleteTieCmt".equals(r.group(1)) ? reply.get("userId").getAsLong() == r.userId
                    : post != null && hasRole(server, post.get("tiebaId").getAsLong(), r.userId, "delete_tie_comment");
            if (!allowed) {
                return Reply.error(403, "没有权限删除该回复");
            }
            server.table("postReplies").remove(reply);
            return Reply.ok(null);
        });
        server.route("GET", V6 + "/tieba/(?:tie|group)/userPrivilege-(\\d+)-(\\d+)(?:_cache)?\\.html", r -> {
            JsonArray items = new JsonArray();
            for (String code : roles(server, r.longGroup(2), r.longGroup(1))) {
                items.add(Json.obj("operationCode", code));
            }
            return Reply.ok(Json.obj("items", items));
        });
        server.route("GET", V6 + "/tieba/group/forbid/reason_cache\\.html",
                r -> Reply.ok(server.data.get("forbidReasons").getAsString()));
        server.route("GET", V6 + "/tieba/group/(doLock|doTopest|doBest|doRecommend)/(\\d+)", r -> {
            if (r.userId == 0) {
                return notSignedIn();
            }
            JsonObject post = server.find("posts", "id", r.longGroup(2));
            if (post == null) {
                return Reply.error(404, "帖子不存在");
            }
            String[][] actions = {{"doLock", "lock_tie", "lockStatus", "锁定"},
                    {"doTopest", "do_topest_tie", "topest", "置顶"}, {"doBest", "do_best_tie", "best", "加精"},
                    {"doRecommend", "do_recommend_tie", "recommend", "推荐"}};
            for (String[] action : actions) {
                if (action[0].equals(r.group(1))) {
                    if (!hasRole(server, post.get("tiebaId").getAsLong(), r.userId, action[1])) {
                        return Reply.error(403, "没有权限");
                    }
                    boolean on = post.get(action[2]).getAsInt() == 0;
                    post.addProperty(action[2], on ? 1 : 0);
                    return done((on ? "" : "取消") + action[3] + "成功");
                }
            }
            return Reply.error(400, "参数错误");
        });

        // Fan groups: members, joining, works, admins, blacklist.
        server.route("GET", V6 + "/tieba/group/members/works-(\\d+)--(\\d+)-(\\d+)_cache\\.html", r -> {
            JsonArray all = new JsonArray();
            List<JsonObject> works = new ArrayList<>();
            Json.filter(server.table("groupWorks"), "tiebaId", r.longGroup(1)).forEach(e -> works.add(e.getAsJsonObject()));
            works.sort(byLong("publishTime"));
            for (JsonObject w : works) {
                JsonObject article = w.deepCopy();
                JsonObject author = server.find("users", "userId", w.get("userId").getAsLong());
                article.remove("tiebaId");
                article.remove("userId");
                article.addProperty("authorName", author.get("nickName").getAsString());
                article.addProperty("authorYuid", author.get("userId").getAsString());
                all.add(article);
            }
            JsonObject pageOut = new JsonObject();
            JsonArray items = Reply.pageOf(all, r.intGroup(2), r.intGroup(3), pageOut);
            return Reply.ok(Json.obj("articles", items)).page(pageOut);
        });
        server.route("GET", V6 + "/tieba/group/members/all-(\\d+)\\.html", r -> {
            JsonArray master = new JsonArray();
            JsonArray manager = new JsonArray();
            JsonArray activity = new JsonArray();
            for (JsonObject m : membersByHeat(server, r.longGroup(1))) {
                JsonObject u = user(server, m.get("userId").getAsLong());
                if ("master".equals(m.get("role").getAsString())) {
                    master.add(u);
                } else if ("manager".equals(m.get("role").getAsString())) {
                    manager.add(u);
                }
                if (activity.size() < 8) {
                    activity.add(u);
                }
            }
            return Reply.ok(Json.obj("master", master, "manager", manager, "activity", activity));
        });
        server.route("GET", V6 + "/tieba/group/members/activity-(\\d+)-(\\d+)-(\\d+)\\.html", r -> {
            JsonArray all = new JsonArray();
            for (JsonObject m : membersByHeat(server, r.longGroup(1))) {
                all.add(Json.obj("user", user(server, m.get("userId").getAsLong()), "heatScore", m.get("heatScore")));
            }
            JsonObject pageOut = new JsonObject();
            JsonArray items = Reply.pageOf(all, r.intGroup(2), r.intGroup(3), pageOut);
            return Reply.ok(Json.obj("items", items)).page(pageOut);
        });
        server.route("POST", V6 + "/tieba/group/members/(join|remove)", r -> {
            if (r.userId == 0) {
                return notSignedIn();
            }
            JsonObject forum = server.find("forums", "id", r.longParam("tiebaId", 0));
            if (forum == null || forum.get("typeId").getAsInt() != 2) {
                return Reply.error(404, "圈子不存在");
            }
            long groupId = forum.get("id").getAsLong();
            JsonObject member = member(server, groupId, r.userId);
            if ("join".equals(r.group(1))) {
                if (isBlacklisted(server, forum, r.userId)) {
                    return Reply.error(403, "你已被圈主拉黑，不能加入");
                }
                if (member == null) {
                    server.table("groupMembers").add(Json.obj("tiebaId", groupId, "userId", r.userId, "role", "member",
                            "heatScore", 0));
                }
            } else {
                if (member != null && "master".equals(member.get("role").getAsString())) {
                    return Reply.error(403, "圈主不能退出自己的圈子");
                }
                if (member != null) {
                    server.table("groupMembers").remove(member);
                }
            }
            return Reply.ok(null);
        });
        server.route("GET", V6 + "/tieba/group/members/manager-(\\d+)\\.html", r -> {
            JsonArray items = new JsonArray();
            for (JsonObject m : membersByHeat(server, r.longGroup(1))) {
                if ("manager".equals(m.get("role").getAsString())) {
                    items.add(user(server, m.get("userId").getAsLong()));
                }
            }
            return Reply.ok(Json.obj("items", items));
        });
        server.route("GET", V6 + "/tieba/group/members/blackMembers/(\\d+)-(\\d+)-(\\d+)\\.html", r -> {
            JsonArray all = new JsonArray();
            for (long userId : blacklist(server, server.find("forums", "id", r.longGroup(1)))) {
                all.add(user(server, userId));
            }
            JsonObject pageOut = new JsonObject();
            JsonArray items = Reply.pageOf(all, r.intGroup(2), r.intGroup(3), pageOut);
            return Reply.ok(Json.obj("items", items)).page(pageOut);
        });

        // Topics.
        server.route("GET", V6 + "/tieba/topic/list-(\\d+)-(\\d+)-(\\d+)\\.html",
                r -> topicPage(server, t -> true, r.intGroup(2), r.intGroup(3)));
        server.route("GET", V6 + "/tieba/topic/tieba/topics-(\\d*)-(\\d+)-(\\d+)\\.html",
                r -> topicPage(server, inForumOf(r.group(1)), r.intGroup(2), r.intGroup(3)));
        server.route("GET", V6 + "/tieba/topic/tieba/querytopics-([^-]*)-(\\d*)-(\\d+)-(\\d+)\\.html", r -> {
            String key = URLDecoder.decode(r.group(1), "UTF-8").trim();
            return topicPage(server, inForumOf(r.group(2)).and(t -> !key.isEmpty()
                    && (contains(t, "title", key) || contains(t, "introduction", key))), r.intGroup(3), r.intGroup(4));
        });
        server.route("GET", V6 + "/tieba/topic/detail-(\\d)-(\\d+)-(\\d+)-(\\d+)\\.html", r -> {
            JsonObject topic = server.find("postTopics", "id", r.longGroup(2));
            if (topic == null) {
                return Reply.error(404, "话题不存在");
            }
            long topicId = topic.get("id").getAsLong();
            Predicate<JsonObject> inTopic = p -> p.has("topicIds") && p.getAsJsonArray("topicIds").contains(new JsonPrimitive(topicId));
            Comparator<JsonObject> order = r.intGroup(1) == 1 ? byHeat(server) : byLong("publishTime");
            JsonArray all = new JsonArray();
            for (JsonObject p : sorted(server, inTopic, order)) {
                all.add(postJson(server, p));
            }
            JsonObject pageOut = new JsonObject();
            JsonArray items = Reply.pageOf(all, r.intGroup(3), r.intGroup(4), pageOut);
            return Reply.ok(Json.obj("tiebaTopic", topicJson(server, topic), "tiebaTopicItems", items)).page(pageOut);
        });

        // The followed feed's newest post, for the tab's badge.
        server.route("GET", V6 + "/msg/msgTieAttend", r -> {
            if (r.userId == 0) {
                return notSignedIn();
            }
            long latest = 0;
            for (long followed : followed(server, r.userId)) {
                for (JsonElement p : Json.filter(server.table("posts"), "userId", followed)) {
                    latest = Math.max(latest, p.getAsJsonObject().get("publishTime").getAsLong());
                }
            }
            return Reply.ok(Json.obj("latestPublishTime", latest));
        });

        // Pictures: the contribute upload, the OSS store with its STS token.
        server.route("POST", V6 + "/contribute/uploadImages", r -> {
            if (r.userId == 0) {
                return notSignedIn();
            }
            JsonArray items = new JsonArray();
            for (Part part : multipart(r.rawBody)) {
                if (part.filename != null) {
                    String key = "sylavio/images/contribute/" + r.userId + "/" + UUID.randomUUID() + "-" + part.filename;
                    store(server, key, r.userId, part.data);
                    items.add(Json.obj("imageTitle", part.filename, "imageUrl", OSS_HOST + key, "bigImageUrl", OSS_HOST + key,
                            "imageWidth", 0, "imageHeight", 0));
                }
            }
            if (items.size() == 0) {
                return Reply.error(400, "没有图片");
            }
            return Reply.ok(Json.obj("dataItems", items));
        });
        // The community's hot search words (type 602).
        server.route("GET", V6 + "/hot_search_keyword/list/602/list_cache\\.html", r -> {
            JsonArray items = new JsonArray();
            for (JsonElement e : server.data.getAsJsonArray("communityHotWords")) {
                items.add(Json.obj("keyword", e));
            }
            return Reply.ok(Json.obj("hotSearchKeyword", Json.tree(Collections.singletonList(
                    Json.obj("subType", 602, "items", items)))));
        });

    }

    // ---- replies of the routes ----

    /**
     * A success whose message the app shows.
     */
    private static Reply done(String msg) {
        Reply reply = Reply.ok(null);
        ((JsonObject) reply.json).addProperty("msg", msg);
        return reply;
    }

    private static Reply notSignedIn() {
        return Reply.error(401, "请先登录");
    }

    private static Reply forumList(BackendServer server, BackendServer.Request r, int typeId) {
        JsonArray all = new JsonArray();
        for (JsonElement e : Json.filter(server.table("forums"), "typeId", typeId)) {
            all.add(forumJson(server, e.getAsJsonObject(), r));
        }
        JsonObject pageOut = new JsonObject();
        JsonArray items = Reply.pageOf(all, r.intGroup(1), r.intGroup(2), pageOut);
        return Reply.ok(Json.obj("items", items)).page(pageOut);
    }

    private static Reply postPage(BackendServer server, BackendServer.Request r, Predicate<JsonObject> match,
                                  Comparator<JsonObject> order) {
        return postPage(server, r, 1, match, order);
    }

    /**
     * One page of the posts that match, newest first by the order given; page and size are the
     * path's groups from the given one on.
     */
    private static Reply postPage(BackendServer server, BackendServer.Request r, int firstGroup, Predicate<JsonObject> match,
                                  Comparator<JsonObject> order) {
        JsonArray all = new JsonArray();
        for (JsonObject p : sorted(server, match, order)) {
            all.add(p);
        }
        return page(server, all, r.intGroup(firstGroup), r.intGroup(firstGroup + 1));
    }

    private static Reply page(BackendServer server, JsonArray posts, int pageIndex, int pageSize) {
        JsonObject pageOut = new JsonObject();
        JsonArray items = new JsonArray();
        for (JsonElement p : Reply.pageOf(posts, pageIndex, pageSize, pageOut)) {
            items.add(postJson(server, p.getAsJsonObject()));
        }
        return Reply.ok(Json.obj("items", items)).page(pageOut);
    }

    private static Reply detail(BackendServer server, BackendServer.Request r, JsonObject post, List<JsonObject> replies,
                                int pageIndex) {
        JsonArray all = new JsonArray();
        for (JsonObject reply : replies) {
            all.add(reply);
        }
        JsonObject pageOut = new JsonObject();
        JsonArray comments = new JsonArray();
        for (JsonElement e : Reply.pageOf(all, pageIndex, COMMENT_PAGE, pageOut)) {
            comments.add(replyJson(server, e.getAsJsonObject()));
        }
        if (pageOut.get("pageCount").getAsInt() == 0) {
            pageOut.addProperty("pageCount", 1);
        }
        post.addProperty("pvCounts", post.get("pvCounts").getAsInt() + (pageIndex == 1 ? 1 : 0));
        return Reply.ok(Json.obj("tie", postJson(server, post), "tieComments", comments,
                "isStore", isStored(server, r.userId, post) ? 1 : 0)).page(pageOut);
    }

    private static Reply topicPage(BackendServer server, Predicate<JsonObject> match, int pageIndex, int pageSize) {
        JsonArray all = new JsonArray();
        for (JsonElement e : server.table("postTopics")) {
            if (match.test(e.getAsJsonObject())) {
                all.add(topicJson(server, e.getAsJsonObject()));
            }
        }
        JsonObject pageOut = new JsonObject();
        JsonArray items = Reply.pageOf(all, pageIndex, pageSize, pageOut);
        return Reply.ok(Json.obj("items", items)).page(pageOut);
    }

    // ---- records as the app reads them ----

    static JsonObject user(BackendServer server, long userId) {
        JsonObject u = server.find("users", "userId", userId);
        return u == null ? null : u.deepCopy();
    }

    private static JsonObject forumJson(BackendServer server, JsonObject forum, BackendServer.Request r) {
        JsonObject out = forum.deepCopy();
        out.remove("moderators");
        long id = forum.get("id").getAsLong();
        int posts = 0;
        int replies = 0;
        int daily = 0;
        long updated = 0;
        long dayAgo = System.currentTimeMillis() - 24L * 3600 * 1000;
        for (JsonElement e : Json.filter(server.table("posts"), "tiebaId", id)) {
            JsonObject p = e.getAsJsonObject();
            posts++;
            replies += Json.filter(server.table("postReplies"), "tieId", p.get("id").getAsLong()).size();
            daily += p.get("publishTime").getAsLong() > dayAgo ? 1 : 0;
            updated = Math.max(updated, p.get("lastReplyTime").getAsLong());
        }
        out.addProperty("tieCounts", posts);
        out.addProperty("replyCounts", replies);
        out.addProperty("dailyTieCounts", daily);
        out.addProperty("updatedTime", updated);
        JsonArray moderators = new JsonArray();
        for (JsonElement m : forum.getAsJsonArray("moderators")) {
            moderators.add(user(server, m.getAsLong()));
        }
        out.add("apiTiebaRoleUserList", Json.tree(Collections.singletonList(Json.obj("userList", moderators))));
        if (forum.get("typeId").getAsInt() == 2) {
            out.addProperty("memberCounts", Json.filter(server.table("groupMembers"), "tiebaId", id).size());
            out.addProperty("member", r.userId != 0 && member(server, id, r.userId) != null ? 1 : 0);
        }
        return out;
    }

    private static JsonObject forumBrief(JsonObject forum) {
        return Json.obj("id", forum.get("id"), "typeId", forum.get("typeId"), "name", forum.get("name"),
                "iconUrl", forum.get("iconUrl"), "tieTypes", forum.get("tieTypes"), "memberName", forum.get("memberName"),
                "subjectName", forum.get("subjectName"));
    }

    static JsonObject postJson(BackendServer server, JsonObject post) {
        JsonObject out = post.deepCopy();
        long id = post.get("id").getAsLong();
        for (String internal : new String[] {"tiebaId", "userId", "tieTypeId", "topicIds", "refs"}) {
            out.remove(internal);
        }
        out.add("user", user(server, post.get("userId").getAsLong()));
        JsonObject forum = server.find("forums", "id", post.get("tiebaId").getAsLong());
        out.add("tieba", forumBrief(forum));
        if (post.has("tieTypeId") && !post.get("tieTypeId").isJsonNull()) {
            for (JsonElement t : forum.getAsJsonArray("tieTypes")) {
                if (t.getAsJsonObject().get("id").getAsLong() == post.get("tieTypeId").getAsLong()) {
                    out.add("tieType", t);
                }
            }
        }
        JsonArray topics = new JsonArray();
        if (post.has("topicIds")) {
            for (JsonElement t : post.getAsJsonArray("topicIds")) {
                JsonObject topic = server.find("postTopics", "id", t.getAsLong());
                if (topic != null) {
                    topics.add(topicJson(server, topic));
                }
            }
        }
        out.add("topics", topics);
        out.addProperty("blankContent", plainText(post.get("content").getAsString()));
        out.addProperty("parsedContent", post.get("content").getAsString().replace("\n", "<br/>"));
        out.addProperty("replyCounts", Json.filter(server.table("postReplies"), "tieId", id).size());
        int lights = 0;
        for (JsonElement e : Json.filter(server.table("postLights"), "tieId", id)) {
            lights += e.getAsJsonObject().has("commentId") ? 0 : 1;
        }
        out.addProperty("lightCounts", post.get("lightCounts").getAsInt() + lights);
        out.addProperty("storeCounts", Json.filter(server.table("postStores"), "tieId", id).size());
        return out;
    }

    private static JsonObject replyJson(BackendServer server, JsonObject reply) {
        JsonObject out = reply.deepCopy();
        out.remove("userId");
        out.remove("beCmtId");
        out.add("user", user(server, reply.get("userId").getAsLong()));
        out.addProperty("parsedContent", reply.get("content").getAsString().replace("\n", "<br/>"));
        List<JsonObject> all = replies(server, reply.get("tieId").getAsLong(), false, 0);
        // floor 1 is the post itself: replies count from floor 2
        out.addProperty("floorCount", all.indexOf(reply) + 2);
        if (reply.has("beCmtId")) {
            JsonObject be = server.find("postReplies", "commentId", reply.get("beCmtId").getAsLong());
            if (be != null) {
                JsonObject beOut = be.deepCopy();
                beOut.remove("userId");
                beOut.remove("beCmtId");
                beOut.add("user", user(server, be.get("userId").getAsLong()));
                beOut.addProperty("parsedContent", be.get("content").getAsString());
                beOut.addProperty("floorCount", all.indexOf(be) + 2);
                out.add("beComment", beOut);
                out.add("beUser", user(server, be.get("userId").getAsLong()));
            }
        }
        return out;
    }

    private static JsonObject topicJson(BackendServer server, JsonObject topic) {
        JsonObject out = topic.deepCopy();
        out.remove("userId");
        JsonObject author = user(server, topic.get("userId").getAsLong());
        out.add("userSimple", author);
        out.addProperty("authorName", author.get("nickName").getAsString());
        int total = 0;
        int comments = 0;
        for (JsonElement e : server.table("posts")) {
            JsonObject p = e.getAsJsonObject();
            if (p.has("topicIds") && p.getAsJsonArray("topicIds").contains(topic.get("id"))) {
                total++;
                comments += Json.filter(server.table("postReplies"), "tieId", p.get("id").getAsLong()).size();
            }
        }
        out.addProperty("total", total);
        out.addProperty("comment", comments);
        return out;
    }

    // ---- rules ----

    /**
     * A permission to write, with a fresh selbezoToken: the token is kept for the user, and given
     * out encrypted, as the app decrypts it before a post and sends it on as it is with a reply.
     */
    private static JsonObject permission(BackendServer server, long userId, int previous) {
        String token = UUID.randomUUID().toString().replace("-", "");
        server.table("selbezoTokens").add(Json.obj("userId", userId, "token", token));
        return Json.obj("canSubmitCode", 1, "canSubmitMsg", "", "canChangeTieba", 1, "canChangeTiebaMsg", "",
                "isTiePrevious", previous, "selbezoToken", CipherUtil.encrypt(token, SecretHolder.getSecret()));
    }

    private static JsonObject refusal(String msg) {
        return Json.obj("canSubmitCode", 0, "canSubmitMsg", msg, "canChangeTieba", 0, "isTiePrevious", 0);
    }

    /**
     * Takes a token the user was given (a token serves once). The app sends it back in clear with
     * a post or an edit (layers 0), and as it received it, encrypted once more, with a reply or a
     * fan group's setting (layers 2).
     */
    private static boolean useToken(BackendServer server, long userId, String sent, int layers) {
        String token = sent;
        for (int i = 0; i < layers && token != null; i++) {
            token = CipherUtil.decrypt(token, SecretHolder.getSecret());
        }
        if (token == null) {
            return false;
        }
        for (JsonElement e : Json.filter(server.table("selbezoTokens"), "userId", userId)) {
            if (e.getAsJsonObject().get("token").getAsString().equals(token)) {
                server.table("selbezoTokens").remove(e);
                return true;
            }
        }
        return false;
    }

    private static String checkPostText(String title, String content) {
        if (title == null || title.trim().isEmpty()) {
            return "请输入标题";
        }
        if (title.length() > 20) {
            return "标题不能大于20个字";
        }
        if (content == null || content.trim().isEmpty()) {
            return "请输入内容";
        }
        return null;
    }

    private static List<String> roles(BackendServer server, long forumId, long userId) {
        List<String> codes = new ArrayList<>();
        for (JsonElement e : Json.filter(server.table("forumRoles"), "tiebaId", forumId)) {
            JsonObject role = e.getAsJsonObject();
            if (role.get("userId").getAsLong() == userId) {
                for (JsonElement c : role.getAsJsonArray("codes")) {
                    codes.add(c.getAsString());
                }
            }
        }
        return codes;
    }

    /**
     * The users a user follows (relation 1 of the users' relations table).
     */
    private static List<Long> followed(BackendServer server, long userId) {
        List<Long> out = new ArrayList<>();
        for (JsonElement e : Json.filter(server.table("userRelas"), "userId", userId)) {
            if (e.getAsJsonObject().get("rela").getAsInt() == 1) {
                out.add(e.getAsJsonObject().get("targetId").getAsLong());
            }
        }
        return out;
    }

    private static boolean related(BackendServer server, long from, long to, int rela) {
        for (JsonElement e : Json.filter(server.table("userRelas"), "userId", from)) {
            if (e.getAsJsonObject().get("targetId").getAsLong() == to && e.getAsJsonObject().get("rela").getAsInt() == rela) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasRole(BackendServer server, long forumId, long userId, String code) {
        return roles(server, forumId, userId).contains(code);
    }

    private static JsonObject member(BackendServer server, long groupId, long userId) {
        for (JsonElement e : Json.filter(server.table("groupMembers"), "tiebaId", groupId)) {
            if (e.getAsJsonObject().get("userId").getAsLong() == userId) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject memberWithRole(BackendServer server, JsonObject forum, String role) {
        for (JsonElement e : Json.filter(server.table("groupMembers"), "tiebaId", forum.get("id").getAsLong())) {
            if (role.equals(e.getAsJsonObject().get("role").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static boolean canEditGroup(BackendServer server, JsonObject forum, long userId) {
        JsonObject m = member(server, forum.get("id").getAsLong(), userId);
        return m != null && "master".equals(m.get("role").getAsString());
    }

    /**
     * A fan group's blacklist is its master's: the users the master put on the blacklist
     * (relation 5 of the users' relations table), which the master also lifts there.
     */
    private static List<Long> blacklist(BackendServer server, JsonObject forum) {
        List<Long> out = new ArrayList<>();
        JsonObject master = forum == null ? null : memberWithRole(server, forum, "master");
        if (master != null) {
            for (JsonElement e : Json.filter(server.table("userRelas"), "userId", master.get("userId").getAsLong())) {
                if (e.getAsJsonObject().get("rela").getAsInt() == 5) {
                    out.add(e.getAsJsonObject().get("targetId").getAsLong());
                }
            }
        }
        return out;
    }

    private static boolean isBlacklisted(BackendServer server, JsonObject forum, long userId) {
        return blacklist(server, forum).contains(userId);
    }

    /** A moderator's mute (ShellRoutes' forbids) that has not run out yet. */
    private static boolean isMuted(BackendServer server, JsonObject forum, long userId) {
        for (JsonElement e : Json.filter(server.table("forbids"), "userId", userId)) {
            JsonObject forbid = e.getAsJsonObject();
            if (forum != null && forbid.get("tiebaId").getAsLong() == forum.get("id").getAsLong()
                    && forbid.get("until").getAsLong() > System.currentTimeMillis()) {
                return true;
            }
        }
        return false;
    }

    private static boolean isStored(BackendServer server, long userId, JsonObject post) {
        for (JsonElement e : Json.filter(server.table("postStores"), "userId", userId)) {
            if (e.getAsJsonObject().get("tieId").getAsLong() == post.get("id").getAsLong()) {
                return true;
            }
        }
        return false;
    }

    private static List<JsonObject> membersByHeat(BackendServer server, long groupId) {
        List<JsonObject> members = new ArrayList<>();
        Json.filter(server.table("groupMembers"), "tiebaId", groupId).forEach(e -> members.add(e.getAsJsonObject()));
        members.sort(byLong("heatScore"));
        return members;
    }

    /**
     * A post's replies oldest first (or newest first), only the given author's when author > 0.
     */
    private static List<JsonObject> replies(BackendServer server, long postId, boolean newestFirst, long author) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : Json.filter(server.table("postReplies"), "tieId", postId)) {
            JsonObject reply = e.getAsJsonObject();
            if (author <= 0 || reply.get("userId").getAsLong() == author) {
                out.add(reply);
            }
        }
        out.sort(Comparator.comparingLong(o -> o.get("publishTime").getAsLong()));
        if (newestFirst) {
            Collections.reverse(out);
        }
        return out;
    }

    // ---- matching and ordering posts ----

    private static List<JsonObject> sorted(BackendServer server, Predicate<JsonObject> match, Comparator<JsonObject> order) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : server.table("posts")) {
            if (match.test(e.getAsJsonObject())) {
                out.add(e.getAsJsonObject());
            }
        }
        out.sort(order);
        return out;
    }

    /**
     * Posts of a forum (any forum when empty) and of a post type (any when empty or negative).
     */
    private static Predicate<JsonObject> inForum(String forum, String type) {
        return p -> (forum == null || forum.isEmpty() || forum.equals("-1") || p.get("tiebaId").getAsString().equals(forum))
                && (type == null || type.isEmpty() || type.startsWith("-")
                || (p.has("tieTypeId") && !p.get("tieTypeId").isJsonNull() && p.get("tieTypeId").getAsString().equals(type)));
    }

    private static Predicate<JsonObject> inForumOf(String forum) {
        return t -> forum == null || forum.isEmpty() || t.get("tiebaId").getAsString().equals(forum);
    }

    private static Predicate<JsonObject> flag(String name) {
        return p -> p.has(name) && p.get(name).getAsInt() == 1;
    }

    /**
     * Largest first.
     */
    private static Comparator<JsonObject> byLong(String key) {
        return (a, b) -> Long.compare(b.get(key).getAsLong(), a.get(key).getAsLong());
    }

    private static Comparator<JsonObject> byHeat(BackendServer server) {
        return Comparator.<JsonObject>comparingInt(p -> -(Json.filter(server.table("postReplies"), "tieId", p.get("id").getAsLong()).size()
                + Json.filter(server.table("postLights"), "tieId", p.get("id").getAsLong()).size()))
                .thenComparing(byLong("publishTime"));
    }

    private static boolean contains(JsonObject o, String key, String word) {
        return o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsString().toLowerCase().contains(word.toLowerCase());
    }

    private static void removeWhere(JsonArray array, Predicate<JsonObject> match) {
        for (int i = array.size() - 1; i >= 0; i--) {
            if (match.test(array.get(i).getAsJsonObject())) {
                array.remove(i);
            }
        }
    }

    private static String plainText(String html) {
        return html.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("<[^>]+>", "").replace("&nbsp;", " ")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    // ---- form fields of a post ----

    /**
     * The values of fields name[0], name[1], ... in order.
     */
    private static List<String> indexed(BackendServer.Request r, String name) {
        List<String> values = new ArrayList<>();
        for (int i = 0; r.param(name + "[" + i + "]") != null; i++) {
            values.add(r.param(name + "[" + i + "]"));
        }
        return values;
    }

    private static JsonArray refs(BackendServer.Request r, String name) {
        JsonArray out = new JsonArray();
        for (String ref : indexed(r, name)) {
            out.add(ref);
        }
        return out;
    }

    /**
     * The pictures of a post or reply (imageList[i].*): an uploaded object's key becomes the
     * address it is served from.
     */
    private static JsonArray images(BackendServer server, BackendServer.Request r, long firstId) {
        JsonArray out = new JsonArray();
        for (int i = 0; r.param("imageList[" + i + "].imageUrl") != null || r.param("imageList[" + i + "].bigImageUrl") != null; i++) {
            String url = r.param("imageList[" + i + "].imageUrl");
            String big = r.param("imageList[" + i + "].bigImageUrl");
            url = address(url == null || url.isEmpty() || "null".equals(url) ? big : url);
            big = big == null || big.isEmpty() || "null".equals(big) ? url : address(big);
            out.add(Json.obj("tieImageId", firstId + i + 1, "imageUrl", url, "smallImageUrl", url, "bigImageUrl", big,
                    "width", parseInt(r.param("imageList[" + i + "].width")),
                    "height", parseInt(r.param("imageList[" + i + "].height"))));
        }
        return out;
    }

    private static String address(String urlOrKey) {
        return urlOrKey.startsWith("http") ? urlOrKey : OSS_HOST + urlOrKey;
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return 0;
        }
    }

    private static JsonArray topicsIn(BackendServer server, String content) {
        JsonArray ids = new JsonArray();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("selbezo://800/(\\d+)").matcher(content == null ? "" : content);
        while (m.find()) {
            long id = Long.parseLong(m.group(1));
            if (server.find("postTopics", "id", id) != null && !ids.contains(new JsonPrimitive(id))) {
                ids.add(id);
            }
        }
        return ids;
    }

    // ---- stored uploads ----

    private static void store(BackendServer server, String key, long userId, byte[] data) {
        removeWhere(server.table("ossObjects"), o -> o.get("key").getAsString().equals(key));
        server.table("ossObjects").add(Json.obj("key", key, "userId", userId, "size", data.length));
        server.stored.put("/" + key, data);
    }

    private static class Part {
        String name;
        String filename;
        byte[] data;
    }

    /**
     * The parts of a multipart/form-data body; the boundary is its first line.
     */
    private static List<Part> multipart(byte[] body) {
        List<Part> parts = new ArrayList<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int lineEnd = text.indexOf("\r\n");
        if (!text.startsWith("--") || lineEnd < 0) {
            return parts;
        }
        String boundary = text.substring(0, lineEnd);
        int at = 0;
        while (true) {
            int start = text.indexOf(boundary, at);
            if (start < 0 || text.startsWith("--", start + boundary.length())) {
                break;
            }
            int headersStart = start + boundary.length() + 2;
            int headersEnd = text.indexOf("\r\n\r\n", headersStart);
            int next = text.indexOf("\r\n" + boundary, headersEnd);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = text.substring(headersStart, headersEnd);
            Part part = new Part();
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            java.util.regex.Matcher file = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            part.name = name.find() ? name.group(1) : null;
            part.filename = file.find() ? file.group(1) : null;
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            data.write(body, headersEnd + 4, next - headersEnd - 4);
            part.data = data.toByteArray();
            parts.add(part);
            at = next + 2;
        }
        return parts;
    }
}
