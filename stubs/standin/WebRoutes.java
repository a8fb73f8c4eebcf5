package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in backend's requests of the web screens: favourites (/userStore/*, also listed by the
 * favourites screens), the like and comment counts of an article (/stat/...), the reward check
 * (/tip/order/canBeReward-...) and the user card it shows (/user/info/...).
 * Tables: favourites {id, userId, objectType, objectId, subType, createTime, object}, where object is
 * the item as the list shows it, copied on adding from the "articles" (type 2) or "resources"
 * (type 100) table when one holds it; statCounts {objectType, objectId, light, comment}, to whose
 * comment count the "comments" table's rows of the same objectId are added; tipOrders {fromUserId,
 * toUserId, coins}.
 */
class WebRoutes {
    private static final String V6 = "/api/m/mc/v6";
    private static final int FAVOURITES_PAGE = 10;
    private static final int ARTICLE = 2;

    static void register(BackendServer server) {
        server.load("seed-web.json");

        server.route("POST", V6 + "/userStore/add", request -> {
            if (request.userId == 0) {
                return notSignedIn();
            }
            int type = intParam(request, "ot");
            long objectId = request.longParam("oid", 0);
            if (objectId == 0) {
                return Reply.error(400, "参数错误");
            }
            if (favourite(server, request.userId, type, objectId) != null) {
                return Reply.error(201, "已经收藏过了");
            }
            JsonArray all = server.table("favourites");
            JsonObject row = Json.obj("id", Json.nextId(all, "id"), "userId", request.userId, "objectType", type,
                    "objectId", objectId, "subType", intParam(request, "sot"), "createTime", System.currentTimeMillis());
            row.add("object", listedObject(server, type, objectId));
            all.add(row);
            return Reply.ok(null);
        });

        server.route("POST", V6 + "/userStore/delete", request -> {
            if (request.userId == 0) {
                return notSignedIn();
            }
            JsonObject row = favourite(server, request.userId, intParam(request, "ot"), request.longParam("oid", 0));
            if (row == null) {
                return Reply.error(404, "没有收藏");
            }
            server.table("favourites").remove(row);
            return Reply.ok(null);
        });

        server.route("POST", V6 + "/userStore/checkUserStore_json", request -> {
            if (request.userId == 0) {
                return notSignedIn();
            }
            if (favourite(server, request.userId, intParam(request, "ot"), request.longParam("oid", 0)) != null) {
                return Reply.error(201, "已收藏");
            }
            return Reply.ok(null);
        });

        // One page of a user's favourites of a type, newest first; qId is the id of the last one
        // the previous page held (0 for the first page); sot filters on the sub type (empty or 0: all).
        server.route("GET", V6 + "/userStore/listV2", request -> {
            int type = intParam(request, "ot");
            int subType = intParam(request, "sot");
            long lastId = request.longParam("qId", 0);
            long userId = request.longParam("uid", 0);
            List<JsonObject> rows = new ArrayList<JsonObject>();
            for (JsonElement e : server.table("favourites")) {
                JsonObject row = e.getAsJsonObject();
                if (row.get("userId").getAsLong() == userId && row.get("objectType").getAsInt() == type
                        && (subType == 0 || row.get("subType").getAsInt() == subType)
                        && (lastId == 0 || row.get("id").getAsLong() < lastId)) {
                    rows.add(row);
                }
            }
            rows.sort((a, b) -> Long.compare(b.get("id").getAsLong(), a.get("id").getAsLong()));
            if (rows.isEmpty()) {
                return Reply.error(301, "没有更多了");
            }
            JsonArray items = new JsonArray();
            long last = 0;
            for (int i = 0; i < rows.size() && i < FAVOURITES_PAGE; i++) {
                JsonObject row = rows.get(i);
                items.add(Json.obj("store", Json.obj("id", row.get("id"), "createTime", row.get("createTime")),
                        type == ARTICLE ? "artical" : "resource", row.get("object")));
                last = row.get("id").getAsLong();
            }
            return Reply.ok(Json.obj("items", items, "lastId", last));
        });

        server.route("POST", V6 + "/stat/(\\d+)/1/(\\d+)\\.html", request -> {
            int type = request.intGroup(1);
            long objectId = request.longGroup(2);
            JsonObject stat = stat(server, type, objectId);
            int comments = stat == null ? 0 : stat.get("comment").getAsInt();
            comments += Json.filter(server.table("comments"), "objectId", objectId).size();
            return Reply.ok(Json.obj("comment", comments, "light", stat == null ? 0 : stat.get("light").getAsInt()));
        });

        // A user's mark on an object (statType 2 = a like of an article): once per user and object;
        // a like adds to the article's count. Read as a map of strings.
        server.route("POST", V6 + "/userStatRecord/(\\d+)/(\\d+)/(\\d+)\\.html", request -> {
            if (request.userId == 0) {
                return Reply.bare(Json.obj("code", "401", "msg", "请先登录"));
            }
            int statType = request.intGroup(1);
            int objectType = request.intGroup(2);
            long objectId = request.longGroup(3);
            for (JsonElement e : server.table("userStatRecords")) {
                JsonObject o = e.getAsJsonObject();
                if (o.get("userId").getAsLong() == request.userId && o.get("statType").getAsInt() == statType
                        && o.get("objectType").getAsInt() == objectType && o.get("objectId").getAsLong() == objectId) {
                    return Reply.bare(Json.obj("code", "201", "msg", "已经赞过了"));
                }
            }
            server.table("userStatRecords").add(Json.obj("userId", request.userId, "statType", statType,
                    "objectType", objectType, "objectId", objectId));
            JsonObject stat = stat(server, objectType, objectId);
            if (statType == 2 && stat != null) {
                stat.addProperty("light", stat.get("light").getAsInt() + 1);
            }
            return Reply.bare(Json.obj("code", "200", "msg", "success"));
        });

        // A certified author (userAuthStatus 1) other than the asker can be tipped: the reply names
        // them and the latest tippers; anyone else comes back without a tip user.
        server.route("GET", V6 + "/tip/order/canBeReward-(\\d+)\\.html", request -> {
            if (request.userId == 0) {
                return notSignedIn();
            }
            JsonObject author = server.find("users", "userId", request.longGroup(1));
            if (author == null || author.get("userAuthStatus").getAsInt() != 1 || request.userId == request.longGroup(1)) {
                return Reply.ok(Json.obj("item", Json.obj("orderCount", 0, "orderUsers", new JsonArray())));
            }
            JsonArray orders = Json.filter(server.table("tipOrders"), "toUserId", request.longGroup(1));
            JsonArray tippers = new JsonArray();
            for (int i = orders.size() - 1; i >= 0; i--) {
                JsonObject tipper = server.find("users", "userId", orders.get(i).getAsJsonObject().get("fromUserId").getAsLong());
                if (tipper != null) {
                    tippers.add(Json.obj("avatarUrl", tipper.get("avatarUrl")));
                }
            }
            return Reply.ok(Json.obj("item", Json.obj("tipUser", author, "orderCount", orders.size(), "orderUsers", tippers)));
        });

        server.route("GET", V6 + "/user/info/(\\d+)", request -> {
            JsonObject user = server.find("users", "userId", request.longGroup(1));
            return user == null ? Reply.error(404, "用户不存在") : Reply.ok(Json.obj("userSimple", user));
        });
    }

    private static Reply notSignedIn() {
        return Reply.error(401, "请先登录");
    }

    private static int intParam(BackendServer.Request request, String name) {
        String value = request.param(name);
        try {
            return value == null || value.isEmpty() ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JsonObject favourite(BackendServer server, long userId, int type, long objectId) {
        for (JsonElement e : server.table("favourites")) {
            JsonObject row = e.getAsJsonObject();
            if (row.get("userId").getAsLong() == userId && row.get("objectType").getAsInt() == type
                    && row.get("objectId").getAsLong() == objectId) {
                return row;
            }
        }
        return null;
    }

    /**
     * The fields of the favourite item the list shows, copied from the item's own table.
     */
    private static JsonObject listedObject(BackendServer server, int type, long objectId) {
        JsonObject object = Json.obj("id", objectId);
        JsonObject stored = server.find(type == ARTICLE ? "articles" : "resources", "id", objectId);
        if (stored != null) {
            for (String key : new String[] {"title", "coverImage", "briefDesc", "ratingScore", "commentCount", "videoFlag"}) {
                if (stored.has(key) && stored.get(key).isJsonPrimitive()) {
                    object.add(key, stored.get(key));
                }
            }
            for (String key : new String[] {"statPv", "mcType"}) {
                if (stored.has(key) && stored.get(key).isJsonObject()) {
                    object.add(key, stored.get(key));
                }
            }
        }
        return object;
    }

    private static JsonObject stat(BackendServer server, int type, long objectId) {
        for (JsonElement e : server.table("statCounts")) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("objectType").getAsInt() == type && o.get("objectId").getAsLong() == objectId) {
                return o;
            }
        }
        return null;
    }
}
