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
            JsonObject index = Json.obj("count", count, "counts", count,
                    "latestMessage", all.isEmpty() ? null : entity(server, all.get(0)));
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
            return Reply.ok(Json.obj("timestamp", System.currentTimeMillis(),
                    "unReadCounts", unread, "updatedResGroupCounts", 0));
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
