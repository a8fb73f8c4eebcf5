package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in backend's requests of the web screens: the like and comment counts of an article
 * (/stat/...) and a user's like (/userStatRecord/...), the reward check (/tip/order/canBeReward-...).
 * Tables: statCounts {objectType, objectId, light, comment}, to whose comment count the "comments"
 * table's rows of the same objectId are added; userStatRecords {userId, statType, objectType,
 * objectId}; tipOrders {fromUserId, toUserId, coins}.
 */
class WebRoutes {
    private static final String V6 = "/api/m/mc/v6";
    private static final int ARTICLE = 2;

    static void register(BackendServer server) {
        server.load("seed-web.json");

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

    }

    private static Reply notSignedIn() {
        return Reply.error(401, "请先登录");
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
