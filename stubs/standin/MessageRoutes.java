package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The stand-in backend's requests of the message screens (/msg/...) and of the comments on
 * resources, videos, articles and user boards (/comments..., /commentsV3/...).
 *
 * Tables (seed-message.json): msgNotices (official notices, notify centre type 1) and msgSystem
 * (system messages, type 2), each {id, receiveUserId (0 = everyone), sendUserId, title, content,
 * coverImage, linkList, sendDate}; msgBiz (type 3) {id, receiveUserId, bizType (3 post notices,
 * 1 comment replies, 71 community replies), sendUserId, fromUserIds, links, message}; msgPrivate
 * (type 4) {id, sendUserId, receiveUserId, content, sendDate}; msgStates {userId, msgId, read,
 * deleted}: what a receiver has read or deleted.
 * Lists are synced by time: a request names the time of the previous answer and gets what was
 * sent after it, and the answer's timestamp is the server's time.
 */
class MessageRoutes {
    private static final String V6 = "/api/m/mc/v6";

    static void register(BackendServer server) {
        server.load("seed-message.json");
        registerComments(server);

        server.route("GET", V6 + "/msg/1/notifyCenter/indexByType-(\\d+)-(-?\\d+)-(-?\\d+)\\.html", request -> {
            long me = request.userId;
            if (me == 0) {
                return notSignedIn();
            }
            int type = request.intGroup(1);
            long since = request.longGroup(2);
            if (type == 4) {
                return Reply.ok(Json.obj("timestamp", System.currentTimeMillis(),
                        "index", privateIndex(server, me)));
            }
            List<JsonObject> all = inbox(server, me, type);
            int count = 0;
            for (JsonObject m : all) {
                if (sendDate(m) > since && !state(server, me, m, "read")) {
                    count++;
                }
            }
            JsonObject latest = null;
            for (JsonObject m : all) {
                if (latest == null && mini(server, m.get("sendUserId").getAsLong()) != null) {
                    latest = m;
                }
            }
            JsonObject index = Json.obj("count", count, "counts", count,
                    "latestMessage", latest == null ? null : entity(server, latest));
            return Reply.ok(Json.obj("timestamp", System.currentTimeMillis(), "index", index));
        });

        server.route("GET", V6 + "/msg/1/notify/list-(-?\\d+)-(-?\\d+)\\.html",
                request -> list(server, request, 1));
        server.route("GET", V6 + "/msg/1/system/list-(-?\\d+)-(-?\\d+)\\.html",
                request -> list(server, request, 2));
        server.route("GET", V6 + "/msg/1/biz/list-(\\d+)-(-?\\d+)-(-?\\d+)\\.html", request -> {
            int bizType = request.intGroup(1);
            long since = request.longGroup(2);
            if (request.userId == 0) {
                return notSignedIn();
            }
            JsonArray items = new JsonArray();
            for (JsonObject m : inbox(server, request.userId, 3)) {
                if (m.get("bizType").getAsInt() == bizType && sendDate(m) > since) {
                    items.add(entity(server, m));
                }
            }
            return Reply.ok(Json.obj("timestamp", System.currentTimeMillis(), "items", items));
        });

        server.route("POST", V6 + "/msg/1/(\\d+)/msgMarkRead\\.do",
                request -> mark(server, request, "read"));
        server.route("POST", V6 + "/msg/1/(system|biz)/batchDelete\\.do",
                request -> mark(server, request, "deleted"));

        server.route("GET", V6 + "/msg/1/msgGlobalInfo", request -> {
            if (request.userId == 0) {
                return notSignedIn();
            }
            long since = request.longParam("queryTime", 0);
            int unread = 0;
            for (int type = 1; type <= 4; type++) {
                for (JsonObject m : inbox(server, request.userId, type)) {
                    if (sendDate(m) > since && !state(server, request.userId, m, "read")
                            && (type != 4 || m.get("receiveUserId").getAsLong() == request.userId)) {
                        unread = 1;
                    }
                }
            }
            int updatedGroups = 0;
            for (JsonElement store : Json.filter(server.table("groupStores"), "userId", request.userId)) {
                updatedGroups += store.getAsJsonObject().get("read").getAsBoolean() ? 0 : 1;
            }
            return Reply.ok(Json.obj("timestamp", System.currentTimeMillis(),
                    "unReadCounts", unread, "updatedResGroupCounts", updatedGroups));
        });

        server.route("GET", V6 + "/msg/1/private/list\\.html", request -> {
            if (request.userId == 0) {
                return notSignedIn();
            }
            long partner = request.longParam("sendUserId", 0);
            JsonArray items = new JsonArray();
            for (JsonObject m : conversation(server, request.userId, partner)) {
                if (m.get("receiveUserId").getAsLong() == request.userId
                        && !state(server, request.userId, m, "read")) {
                    items.add(privateEntity(server, m));
                    setState(server, request.userId, m.get("id").getAsLong(), "read");
                }
            }
            return privateReply(server, request.userId, partner, items);
        });
        server.route("GET", V6 + "/msg/1/private/historyList-(-?\\d+)-(-?\\d+)\\.html", request -> {
            if (request.userId == 0) {
                return notSignedIn();
            }
            long since = request.longGroup(1);
            long partner = request.longParam("sendUserId", 0);
            JsonArray items = new JsonArray();
            for (JsonObject m : conversation(server, request.userId, partner)) {
                if (sendDate(m) > since) {
                    items.add(privateEntity(server, m));
                    if (m.get("receiveUserId").getAsLong() == request.userId) {
                        setState(server, request.userId, m.get("id").getAsLong(), "read");
                    }
                }
            }
            return privateReply(server, request.userId, partner, items);
        });
        server.route("POST", V6 + "/msg/1/private/sendPrivateMsg\\.do", request -> {
            if (request.userId == 0) {
                return notSignedIn();
            }
            long to = request.longParam("receiveUserId", 0);
            String content = request.param("content");
            if (server.find("users", "userId", to) == null) {
                return Reply.error(404, "用户不存在");
            }
            if (content == null || content.trim().isEmpty()) {
                return Reply.error(400, "内容不能为空");
            }
            Reply refused = checkCanMsg(server, request.userId, to);
            if (refused != null) {
                return refused;
            }
            long now = System.currentTimeMillis();
            JsonArray all = server.table("msgPrivate");
            all.add(Json.obj("id", Json.nextId(all, "id"), "sendUserId", request.userId,
                    "receiveUserId", to, "content", content, "sendDate", now));
            return Reply.ok(Json.obj("timestamp", now));
        });
    }

    /**
     * Comments on an object (resource 2, video/article 1, user board 3): comments {commentId,
     * objectId, commentSubjectType, userId, content, createTime, lightCounts, floorCount, beCmtId,
     * ratingScore (the rating given with it, 0 = none), deleted}, the ratings commentRates {userId,
     * objectId, subjectType, ratingScore 1..10}, the floor replies commentReplies {replyId,
     * commentId, userId, beUserId, replyContent, createTime, lightCounts, floorCount, deleted}, the
     * likes commentLights {userId, commentId, replyId (0 for the comment)}, the reports
     * commentReports, and the titles of the commented objects commentObjects {objectId,
     * commentSubjectType, title, subType}. A reply to someone's comment reaches them as a reply
     * message (msgBiz, bizType 1).
     */
    private static void registerComments(BackendServer server) {
        server.route("GET", V6 + "/commentsV3/1/view-(\\d+)-(\\d+)-(\\d+)-(\\d+)\\.html", request -> {
            long objectId = request.longGroup(1);
            int type = request.intGroup(2);
            int size = request.intGroup(3);
            int pageIndex = request.intGroup(4);
            List<JsonObject> all = commentsOf(server, objectId, type);
            JsonArray everything = new JsonArray();
            for (JsonObject c : all) {
                everything.add(commentOut(server, c, request.userId));
            }
            JsonObject page = new JsonObject();
            JsonArray common = Reply.pageOf(everything, pageIndex, size, page);
            JsonArray top = new JsonArray();
            if (pageIndex == 1) {
                List<JsonObject> hot = new ArrayList<JsonObject>();
                for (JsonObject c : all) {
                    if (c.get("lightCounts").getAsInt() >= HOT_LIGHTS) {
                        hot.add(c);
                    }
                }
                hot.sort(Comparator.comparingInt((JsonObject c) -> c.get("lightCounts").getAsInt()).reversed());
                for (int i = 0; i < hot.size() && i < 3; i++) {
                    top.add(commentOut(server, hot.get(i), request.userId));
                }
            }
            return Reply.ok(Json.obj("topCommentList", top, "commonCommentList", common,
                    "rate", type == 2 ? rate(server, objectId, type) : null)).page(page);
        });

        server.route("GET", V6 + "/comments/replies-(\\d+)-(\\d+)-(\\d+)\\.html", request -> {
            JsonObject comment = liveComment(server, request.longGroup(1));
            if (comment == null) {
                return Reply.error(404, "评论已被删除");
            }
            JsonArray replies = repliesOf(server, request.longGroup(1), request.userId, Integer.MAX_VALUE);
            JsonObject page = new JsonObject();
            JsonArray list = Reply.pageOf(replies, request.intGroup(3), request.intGroup(2), page);
            return Reply.ok(Json.obj("comment", commentOut(server, comment, request.userId), "replyList", list)).page(page);
        });

        server.route("POST", V6 + "/comments/addComment", request -> {
            if (request.userId == 0) {
                return notSignedIn();
            }
            return addComment(server, request, request.param("content"), 0);
        });
        server.route("POST", V6 + "/comments/rateComment", request -> {
            if (request.userId == 0) {
                return notSignedIn();
            }
            return rateComment(server, request, request.param("content"));
        });
        server.route("POST", V6 + "/comments/rate", request -> {
            if (request.userId == 0) {
                return notSignedIn();
            }
            return rateComment(server, request, null);
        });

        server.route("POST", V6 + "/comments/replyComment", request -> {
            if (request.userId == 0) {
                return notSignedIn();
            }
            JsonObject comment = liveComment(server, request.longParam("commentId", 0));
            String content = request.param("replyContent");
            if (comment == null) {
                return Reply.error(404, "评论已被删除");
            }
            if (content == null || content.trim().isEmpty()) {
                return Reply.error(400, "内容不能为空");
            }
            long beReplyId = request.longParam("beReplyId", 0);
            JsonObject beReply = beReplyId > 0 ? server.find("commentReplies", "replyId", beReplyId) : null;
            JsonArray replies = server.table("commentReplies");
            int floor = 1;
            for (JsonElement e : replies) {
                if (e.getAsJsonObject().get("commentId").getAsLong() == comment.get("commentId").getAsLong()) {
                    floor++;
                }
            }
            JsonObject reply = Json.obj("replyId", Math.max(Json.nextId(replies, "replyId"), 6001), "commentId", comment.get("commentId"),
                    "userId", request.userId, "beUserId", beReply == null ? 0 : beReply.get("userId").getAsLong(),
                    "replyContent", content, "createTime", System.currentTimeMillis(), "lightCounts", 0,
                    "floorCount", floor, "deleted", false);
            replies.add(reply);
            long to = beReply != null ? beReply.get("userId").getAsLong() : comment.get("userId").getAsLong();
            notifyReply(server, request.userId, to, comment.get("commentId").getAsLong(), content, comment);
            return Reply.ok(Json.obj("comment", commentOut(server, comment, request.userId),
                    "reply", replyOut(server, reply, request.userId)));
        });

        server.route("POST", V6 + "/comments/lightComment", request -> {
            if (request.userId == 0) {
                return notSignedIn();
            }
            JsonObject comment = liveComment(server, request.longParam("commentId", 0));
            if (comment == null) {
                return Reply.error(404, "评论已被删除");
            }
            if (liked(server, request.userId, comment.get("commentId").getAsLong(), 0)) {
                return Reply.error(400, "你已经赞过了");
            }
            server.table("commentLights").add(Json.obj("userId", request.userId, "commentId", comment.get("commentId"), "replyId", 0));
            comment.addProperty("lightCounts", comment.get("lightCounts").getAsInt() + 1);
            return Reply.ok(null);
        });
        server.route("POST", V6 + "/comments/lightReply", request -> {
            if (request.userId == 0) {
                return notSignedIn();
            }
            long commentId = request.longParam("commentId", 0);
            JsonObject reply = server.find("commentReplies", "replyId", request.longParam("replyId", 0));
            if (reply == null || reply.get("commentId").getAsLong() != commentId || reply.get("deleted").getAsBoolean()) {
                return Reply.error(404, "回复已被删除");
            }
            if (liked(server, request.userId, commentId, reply.get("replyId").getAsLong())) {
                return Reply.error(400, "你已经赞过了");
            }
            server.table("commentLights").add(Json.obj("userId", request.userId, "commentId", commentId, "replyId", reply.get("replyId")));
            reply.addProperty("lightCounts", reply.get("lightCounts").getAsInt() + 1);
            return Reply.ok(Json.obj("replyLight", Json.obj("commentId", commentId, "replyId", reply.get("replyId"))));
        });

        server.route("POST", V6 + "/comments/inform/edit", request ->
                Reply.ok(Json.obj("canInform", request.userId == 0 ? "0" : "1")));

        server.route("GET", V6 + "/comments/checkComment", request ->
                Reply.ok(Json.obj("checkComment", liveComment(server, request.longParam("commentId", 0)) == null ? 0 : 1)));

        server.route("GET", V6 + "/comments/deleteComment", request -> {
            if (request.userId == 0) {
                return notSignedIn();
            }
            JsonObject comment = liveComment(server, request.longParam("commentId", 0));
            if (comment == null) {
                return Reply.error(404, "评论已被删除");
            }
            boolean boardOwner = comment.get("commentSubjectType").getAsInt() == 3
                    && comment.get("objectId").getAsLong() == request.userId;
            if (comment.get("userId").getAsLong() != request.userId && !boardOwner) {
                return Reply.error(403, "只能删除自己的评论");
            }
            comment.addProperty("deleted", true);
            return Reply.ok(null);
        });

        server.route("GET", V6 + "/myComments-1-(\\d+)", request -> {
            if (request.userId == 0) {
                return notSignedIn();
            }
            List<JsonObject> mine = new ArrayList<JsonObject>();
            for (JsonElement e : server.table("comments")) {
                JsonObject c = e.getAsJsonObject();
                if (c.get("userId").getAsLong() == request.userId && !c.get("deleted").getAsBoolean()) {
                    mine.add(c);
                }
            }
            mine.sort(Comparator.comparingLong((JsonObject c) -> c.get("createTime").getAsLong()).reversed());
            JsonArray out = new JsonArray();
            for (JsonObject c : mine) {
                long objectId = c.get("objectId").getAsLong();
                int type = c.get("commentSubjectType").getAsInt();
                JsonObject object = commentObject(server, objectId, type);
                JsonObject boardOwner = type == 3 ? server.find("users", "userId", objectId) : null;
                String title = boardOwner != null ? boardOwner.get("nickName").getAsString()
                        : object == null ? "" : object.get("title").getAsString();
                out.add(Json.obj("commentId", c.get("commentId"), "commentSubjectType", type, "content", c.get("content"),
                        "createTime", c.get("createTime"), "lightCounts", c.get("lightCounts"), "objectId", objectId,
                        "oSubType", object == null ? 0 : object.get("subType").getAsInt(), "oTitle", title,
                        "replyList", repliesOf(server, c.get("commentId").getAsLong(), request.userId, FIRST_REPLIES)));
            }
            JsonObject page = new JsonObject();
            JsonArray items = Reply.pageOf(out, request.intGroup(1), MY_COMMENTS_PER_PAGE, page);
            return Reply.ok(Json.obj("comments", items, "page", page));
        });
    }

    private static final int HOT_LIGHTS = 5;
    private static final int MY_COMMENTS_PER_PAGE = 10;
    /** A comment in a list carries this many of its replies; the rest are on its replies page. */
    private static final int FIRST_REPLIES = 5;

    private static Reply addComment(BackendServer server, BackendServer.Request request, String content, int ratingScore) {
        long objectId = request.longParam("objectId", 0);
        int type = (int) request.longParam("commentSubjectType", 0);
        if (objectId <= 0 || type <= 0) {
            return Reply.error(400, "参数错误");
        }
        if (content == null || content.trim().isEmpty()) {
            return Reply.error(400, "内容不能为空");
        }
        if (type == 3) {
            if (server.find("users", "userId", objectId) == null) {
                return Reply.error(404, "用户不存在");
            }
            JsonObject settings = server.find("userSettings", "userId", objectId);
            if (objectId != request.userId && settings != null && settings.has("msgBoard") && settings.get("msgBoard").getAsInt() == 0) {
                return Reply.error(403, "对方已关闭留言板");
            }
        }
        long beCmtId = request.longParam("beCmtId", 0);
        JsonObject be = beCmtId > 0 ? liveComment(server, beCmtId) : null;
        if (beCmtId > 0 && be == null) {
            return Reply.error(404, "您回复的评论已经被删除");
        }
        JsonArray all = server.table("comments");
        int floor = 1;
        for (JsonElement e : all) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("objectId").getAsLong() == objectId && c.get("commentSubjectType").getAsInt() == type) {
                floor++;
            }
        }
        JsonObject comment = Json.obj("commentId", Json.nextId(all, "commentId"), "objectId", objectId, "commentSubjectType", type,
                "userId", request.userId, "content", content, "createTime", System.currentTimeMillis(), "lightCounts", 0,
                "floorCount", floor, "beCmtId", be == null ? 0 : beCmtId, "ratingScore", ratingScore, "deleted", false);
        all.add(comment);
        if (be != null) {
            notifyReply(server, request.userId, be.get("userId").getAsLong(), comment.get("commentId").getAsLong(), content, be);
        } else if (type == 3) {
            notifyReply(server, request.userId, objectId, comment.get("commentId").getAsLong(), content, comment);
        }
        return Reply.ok(Json.obj("comment", commentOut(server, comment, request.userId)));
    }

    /**
     * A user's rating (2..10) of an object, with its comment when one is given; a later rating
     * replaces the user's earlier one. A resource's own score (5-star scale) follows.
     */
    private static Reply rateComment(BackendServer server, BackendServer.Request request, String content) {
        long objectId = request.longParam("objectId", 0);
        int type = (int) request.longParam("commentSubjectType", 0);
        int score = (int) request.longParam("ratingScore", 0);
        if (score < 1 || score > 10) {
            return Reply.error(400, "评分无效");
        }
        JsonElement comment = null;
        if (content != null) {
            Reply added = addComment(server, request, content, score);
            if (((JsonObject) added.json).get("code").getAsInt() != 200) {
                return added;
            }
            comment = ((JsonObject) added.json).getAsJsonObject("result").get("comment");
        }
        JsonObject mine = null;
        for (JsonElement e : server.table("commentRates")) {
            JsonObject r = e.getAsJsonObject();
            if (r.get("userId").getAsLong() == request.userId && r.get("objectId").getAsLong() == objectId
                    && r.get("subjectType").getAsInt() == type) {
                mine = r;
            }
        }
        if (mine == null) {
            mine = Json.obj("objectId", objectId, "subjectType", type, "userId", request.userId);
            server.table("commentRates").add(mine);
        }
        mine.addProperty("ratingScore", score);
        JsonObject rate = rate(server, objectId, type);
        JsonObject resource = type == 2 ? server.find("resources", "id", objectId) : null;
        if (resource != null) {
            resource.addProperty("ratingScore", rate.get("ratingScore").getAsFloat() / 2);
        }
        return Reply.ok(Json.obj("comment", comment, "rate", rate));
    }

    private static void notifyReply(BackendServer server, long from, long to, long commentId, String content, JsonObject context) {
        if (to == from || to == 0) {
            return;
        }
        JsonArray biz = server.table("msgBiz");
        long id = Json.nextId(biz, "id");
        long objectId = context.get("objectId").getAsLong();
        int type = context.get("commentSubjectType").getAsInt();
        JsonObject object = commentObject(server, objectId, type);
        JsonObject owner = type == 3 ? server.find("users", "userId", objectId) : null;
        biz.add(Json.obj("id", id, "receiveUserId", to, "bizType", 1, "sendUserId", from,
                "message", Json.obj("id", id, "content", content, "context", context.get("content"),
                        "sendDate", System.currentTimeMillis(), "objectId", commentId, "contextObjectId", objectId,
                        "contextObjectType", type, "contextObjectSubType", object == null ? 0 : object.get("subType").getAsInt(),
                        "commentSubjectType", type, "floorCount", context.get("floorCount"), "ext", 0,
                        "ext2", owner != null ? owner.get("nickName").getAsString() : object == null ? "" : object.get("title").getAsString())));
    }

    private static List<JsonObject> commentsOf(BackendServer server, long objectId, int type) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonElement e : server.table("comments")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("objectId").getAsLong() == objectId && c.get("commentSubjectType").getAsInt() == type
                    && !c.get("deleted").getAsBoolean()) {
                out.add(c);
            }
        }
        out.sort(Comparator.comparingLong((JsonObject c) -> c.get("createTime").getAsLong()).reversed());
        return out;
    }

    static JsonObject liveComment(BackendServer server, long commentId) {
        JsonObject c = server.find("comments", "commentId", commentId);
        return c == null || c.get("deleted").getAsBoolean() ? null : c;
    }

    private static JsonObject commentObject(BackendServer server, long objectId, int type) {
        for (JsonElement e : server.table("commentObjects")) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("objectId").getAsLong() == objectId && o.get("commentSubjectType").getAsInt() == type) {
                return o;
            }
        }
        return null;
    }

    private static boolean liked(BackendServer server, long userId, long commentId, long replyId) {
        for (JsonElement e : server.table("commentLights")) {
            JsonObject l = e.getAsJsonObject();
            if (l.get("userId").getAsLong() == userId && l.get("commentId").getAsLong() == commentId
                    && l.get("replyId").getAsLong() == replyId) {
                return true;
            }
        }
        return false;
    }

    private static JsonObject commentOut(BackendServer server, JsonObject c, long viewer) {
        JsonObject out = Json.obj("commentId", c.get("commentId"), "objectId", c.get("objectId"), "content", c.get("content"),
                "createTime", c.get("createTime"), "lightCounts", c.get("lightCounts"), "floorCount", c.get("floorCount"),
                "currentLike", viewer != 0 && liked(server, viewer, c.get("commentId").getAsLong(), 0), "listType", 0,
                "userSimple", server.find("users", "userId", c.get("userId").getAsLong()), "beCmtId", c.get("beCmtId"),
                "replyList", repliesOf(server, c.get("commentId").getAsLong(), viewer, FIRST_REPLIES));
        JsonObject be = c.get("beCmtId").getAsLong() > 0 ? server.find("comments", "commentId", c.get("beCmtId").getAsLong()) : null;
        if (be != null) {
            out.addProperty("beUserId", be.get("userId").getAsLong());
            out.add("beUser", server.find("users", "userId", be.get("userId").getAsLong()));
            out.add("beComment", Json.obj("content", be.get("deleted").getAsBoolean() ? "该评论已被删除" : be.get("content").getAsString(),
                    "createTime", be.get("createTime")));
        }
        return out;
    }

    /**
     * The comment's live replies, at most the given number, in the order they were written.
     */
    private static JsonArray repliesOf(BackendServer server, long commentId, long viewer, int most) {
        JsonArray out = new JsonArray();
        for (JsonElement e : server.table("commentReplies")) {
            JsonObject r = e.getAsJsonObject();
            if (out.size() < most && r.get("commentId").getAsLong() == commentId && !r.get("deleted").getAsBoolean()) {
                out.add(replyOut(server, r, viewer));
            }
        }
        return out;
    }

    private static JsonObject replyOut(BackendServer server, JsonObject r, long viewer) {
        long beUserId = r.get("beUserId").getAsLong();
        return Json.obj("replyId", r.get("replyId"), "commentId", r.get("commentId"), "replyContent", r.get("replyContent"),
                "createTime", r.get("createTime"), "lightCounts", r.get("lightCounts"), "floorCount", r.get("floorCount"),
                "userSimple", server.find("users", "userId", r.get("userId").getAsLong()),
                "beUser", beUserId == 0 ? null : server.find("users", "userId", beUserId));
    }

    /**
     * The object's rating: the mean of the scores on the 10-point scale and the share of each
     * score, in percent.
     */
    private static JsonObject rate(BackendServer server, long objectId, int type) {
        int[] counts = new int[11];
        int total = 0;
        int sum = 0;
        for (JsonElement e : server.table("commentRates")) {
            JsonObject r = e.getAsJsonObject();
            if (r.get("objectId").getAsLong() == objectId && r.get("subjectType").getAsInt() == type) {
                int score = r.get("ratingScore").getAsInt();
                counts[score]++;
                total++;
                sum += score;
            }
        }
        JsonObject rate = Json.obj("ratingScore", total == 0 ? 0 : Math.round(sum * 10f / total) / 10f, "ratingCount", total);
        for (int score = 2; score <= 10; score += 2) {
            rate.addProperty("percent" + score, total == 0 ? 0 : Math.round((counts[score - 1] + counts[score]) * 100f / total));
        }
        return rate;
    }

    static Reply notSignedIn() {
        return Reply.error(401, "请先登录");
    }

    /**
     * Whether the sender may write to the receiver: not when either has blacklisted the other,
     * nor when the receiver has switched off messages from strangers (msgUnknown 0 in their
     * userSettings) and doesn't follow the sender.
     */
    static Reply checkCanMsg(BackendServer server, long from, long to) {
        if (from == to) {
            return Reply.error(403, "不能给自己发私信");
        }
        if (hasRela(server, to, from, 5)) {
            return Reply.error(403, "对方已将你加入黑名单");
        }
        if (hasRela(server, from, to, 5)) {
            return Reply.error(403, "你已将对方加入黑名单");
        }
        JsonObject settings = server.find("userSettings", "userId", to);
        if (settings != null && settings.has("msgUnknown") && settings.get("msgUnknown").getAsInt() == 0
                && !hasRela(server, to, from, 1)) {
            return Reply.error(403, "对方不接收陌生人私信");
        }
        return null;
    }

    /**
     * Whether user has a relation of the given kind (1 follows, 5 blacklists) to target, in the
     * userRelas table {userId, targetId, rela} that the relation requests keep.
     */
    static boolean hasRela(BackendServer server, long user, long target, int rela) {
        for (JsonElement e : server.table("userRelas")) {
            JsonObject r = e.getAsJsonObject();
            if (r.get("userId").getAsLong() == user && r.get("targetId").getAsLong() == target
                    && r.get("rela").getAsInt() == rela) {
                return true;
            }
        }
        return false;
    }

    private static Reply list(BackendServer server, BackendServer.Request request, int type) {
        if (request.userId == 0) {
            return notSignedIn();
        }
        long since = request.longGroup(1);
        JsonArray items = new JsonArray();
        for (JsonObject m : inbox(server, request.userId, type)) {
            if (sendDate(m) > since) {
                items.add(entity(server, m));
            }
        }
        return Reply.ok(Json.obj("timestamp", System.currentTimeMillis(), "items", items));
    }

    /**
     * The messages of one kind the user receives and hasn't deleted, newest first.
     */
    static List<JsonObject> inbox(BackendServer server, long me, int type) {
        String table = type == 1 ? "msgNotices" : type == 2 ? "msgSystem" : type == 3 ? "msgBiz" : "msgPrivate";
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonElement e : server.table(table)) {
            JsonObject m = e.getAsJsonObject();
            long to = m.get("receiveUserId").getAsLong();
            boolean mine = type == 4 ? to == me || m.get("sendUserId").getAsLong() == me : to == 0 || to == me;
            if (mine && !state(server, me, m, "deleted")) {
                out.add(m);
            }
        }
        out.sort(Comparator.comparingLong(MessageRoutes::sendDate).reversed());
        return out;
    }

    private static List<JsonObject> conversation(BackendServer server, long me, long partner) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject m : inbox(server, me, 4)) {
            long from = m.get("sendUserId").getAsLong();
            long to = m.get("receiveUserId").getAsLong();
            if ((from == partner && to == me) || (from == me && to == partner)) {
                out.add(0, m);
            }
        }
        return out;
    }

    /**
     * One entry per conversation partner: the unread count and the latest message.
     */
    private static JsonArray privateIndex(BackendServer server, long me) {
        JsonArray index = new JsonArray();
        List<Long> partners = new ArrayList<Long>();
        for (JsonObject m : inbox(server, me, 4)) {
            long from = m.get("sendUserId").getAsLong();
            long partner = from == me ? m.get("receiveUserId").getAsLong() : from;
            if (partners.contains(partner)) {
                continue;
            }
            partners.add(partner);
            int counts = 0;
            for (JsonObject c : conversation(server, me, partner)) {
                if (c.get("receiveUserId").getAsLong() == me && !state(server, me, c, "read")) {
                    counts++;
                }
            }
            JsonObject latest = privateEntity(server, m);
            latest.add("sendUser", mini(server, partner));
            index.add(Json.obj("counts", counts, "latestMessage", latest));
        }
        return index;
    }

    private static Reply privateReply(BackendServer server, long me, long partner, JsonArray items) {
        JsonObject rela = Json.obj("attend", hasRela(server, me, partner, 1) ? 1 : 0,
                "attended", hasRela(server, partner, me, 1) ? 1 : 0,
                "black", hasRela(server, me, partner, 5) ? 1 : 0,
                "friend", hasRela(server, me, partner, 1) && hasRela(server, partner, me, 1) ? 1 : 0);
        return Reply.ok(Json.obj("timestamp", System.currentTimeMillis(), "items", items,
                "sendUser", mini(server, partner), "userRela", rela));
    }

    private static JsonObject privateEntity(BackendServer server, JsonObject m) {
        return Json.obj("sendUser", mini(server, m.get("sendUserId").getAsLong()),
                "message", Json.obj("id", m.get("id"), "content", m.get("content"), "sendDate", m.get("sendDate")));
    }

    /**
     * A message as the lists send it: {sendUser, message} (+ fromUsers, links for post notices).
     */
    private static JsonObject entity(BackendServer server, JsonObject m) {
        JsonObject out = new JsonObject();
        out.add("sendUser", mini(server, m.get("sendUserId").getAsLong()));
        if (m.has("message")) {
            out.add("message", m.get("message"));
            if (m.has("fromUserIds")) {
                JsonArray from = new JsonArray();
                for (JsonElement id : m.getAsJsonArray("fromUserIds")) {
                    from.add(mini(server, id.getAsLong()));
                }
                out.add("fromUsers", from);
            }
            if (m.has("links")) {
                out.add("links", m.get("links"));
            }
        } else {
            out.add("message", Json.obj("id", m.get("id"), "title", m.get("title"), "content", m.get("content"),
                    "coverImage", m.get("coverImage"), "linkList", m.get("linkList"), "sendDate", m.get("sendDate")));
        }
        return out;
    }

    /**
     * The short user record the messages carry, or null for an unknown (or system, 0) user.
     */
    static JsonObject mini(BackendServer server, long userId) {
        JsonObject user = server.find("users", "userId", userId);
        if (user == null) {
            return null;
        }
        JsonObject out = new JsonObject();
        for (String key : new String[] {"userId", "selbezoId", "nickName", "avatarUrl", "signature", "permItemCodeStr",
                "authTypeName", "authTypeImgUrl", "userAuthStatus", "gradeScore"}) {
            if (user.has(key)) {
                out.add(key, user.get(key));
            }
        }
        return out;
    }

    static long sendDate(JsonObject m) {
        return m.has("message") ? m.getAsJsonObject("message").get("sendDate").getAsLong() : m.get("sendDate").getAsLong();
    }

    private static Reply mark(BackendServer server, BackendServer.Request request, String flag) {
        if (request.userId == 0) {
            return notSignedIn();
        }
        String ids = request.param("msgIds");
        if (ids == null || ids.isEmpty()) {
            return Reply.error(400, "参数错误");
        }
        for (String id : ids.split(",")) {
            if (!id.trim().isEmpty()) {
                setState(server, request.userId, Long.parseLong(id.trim()), flag);
            }
        }
        return Reply.ok(new JsonObject());
    }

    private static boolean state(BackendServer server, long me, JsonObject m, String flag) {
        long id = m.get("id").getAsLong();
        for (JsonElement e : server.table("msgStates")) {
            JsonObject s = e.getAsJsonObject();
            if (s.get("userId").getAsLong() == me && s.get("msgId").getAsLong() == id) {
                return s.get(flag).getAsBoolean();
            }
        }
        return false;
    }

    private static void setState(BackendServer server, long me, long id, String flag) {
        for (JsonElement e : server.table("msgStates")) {
            JsonObject s = e.getAsJsonObject();
            if (s.get("userId").getAsLong() == me && s.get("msgId").getAsLong() == id) {
                s.addProperty(flag, true);
                return;
            }
        }
        JsonObject s = Json.obj("userId", me, "msgId", id, "read", false, "deleted", false);
        s.addProperty(flag, true);
        server.table("msgStates").add(s);
    }
}
