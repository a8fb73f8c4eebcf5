/*
 * Loads the seed tables, then gives each resource that has mapFiles an objectSize equal to the
 * byte length of the zip that mapZip builds, so the size the listings report matches the archive
 * the .zip route serves later, since both come from the same builder. The route groups then read
 * and change the shared tables through server.table and server.find, so counters such as
 * statDl.totalCount, totalLikedCount and totalPvCount, and the favourites and groupStores lists,
 * carry over from one call to the next. Listings pass records through view or groupViews, which
 * change deep copies, so a stored resource keeps its mapFiles and a stored project keeps
 * resourceIds and reasons. newestFirst orders records by a long field, largest first, before
 * pageOf cuts a page, and byDay groups them under UTC dates in that same order.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sylavio.model.Constant;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The stand-in backend's requests of the resource screens (resource tab, classification and
 * daily lists, search and hot words, detail, download addresses and the map files, resource
 * projects), the headlines (strategy articles, article projects, search), the favourites and the
 * ad slots, answered from seed-resource.json.
 */
class ResourceRoutes {
    private static final String V6 = "/api/m/mc/v6";
    private static final int OBJECT_RESOURCE = 100;
    private static final int OBJECT_ARTICLE = 2;
    private static final int FAVORITE_PAGE = 20;

    static void register(final BackendServer server) {
        server.load("seed-resource.json");
        for (JsonElement e : server.table("resources")) {
            JsonObject r = e.getAsJsonObject();
            if (r.has("mapFiles")) {
                r.addProperty("objectSize", mapZip(r).length);
            }
        }
        registerAds(server);
        registerResources(server);
        registerDownloads(server);
        registerGroups(server);
        registerFavorites(server);
        registerHeadlines(server);
    }

    // ---- ads ----

    private static void registerAds(final BackendServer server) {
        // The ads of one slot.
        server.route("GET", V6 + "/ads/(\\d+)-(\\d+)-(\\d+)---\\.html", request -> {
            JsonObject result = new JsonObject();
            result.add("data", Json.filter(server.table("ads"), "slot", request.longGroup(1)));
            return Reply.ok(result);
        });
        // The app wall, ten a page.
        server.route("GET", V6 + "/ads/(\\d+)", request -> {
            JsonObject page = new JsonObject();
            JsonArray all = Json.filter(server.table("appWall"), "adId", request.longGroup(1));
            JsonObject result = new JsonObject();
            result.add("data", Reply.pageOf(all, (int) request.longParam("pageIndex", 1), 10, page));
            result.add("page", page);
            return Reply.ok(result);
        });
        // Recommended resource projects, four a batch; batch n cycles through the projects.
        server.route("GET", V6 + "/resources/group/recommed/(\\d+)_cache\\.html", request -> {
            JsonArray groups = newestFirst(server.table("resourceGroups"), "publishTime");
            int batches = Math.max(1, (groups.size() + 3) / 4);
            int from = (request.intGroup(1) % batches) * 4;
            JsonArray data = new JsonArray();
            for (int i = from; i < from + 4 && i < groups.size(); i++) {
                JsonObject g = groups.get(i).getAsJsonObject();
                String link = "selbezo://110/" + g.get("id").getAsLong();
                data.add(Json.obj("id", g.get("id"), "name", g.get("title"), "title", g.get("title"),
                        "brief", g.get("introduction"), "imgUrl", g.get("coverImage"), "orgUrl", link,
                        "linkUrl", link, "typeId", 1, "position", i - from, "showType", 1));
            }
            JsonObject result = new JsonObject();
            result.add("data", data);
            return Reply.ok(result);
        });
    }

    // ---- resources ----

    private static void registerResources(final BackendServer server) {
        // The classifications of a base type.
        server.route("GET", V6 + "/resources/types/getTypesOnly-(\\d+)-(\\d+)\\.html", request -> {
            JsonArray types = new JsonArray();
            for (JsonElement e : Json.filter(server.table("resourceTypes"), "baseTypeId", request.longGroup(2))) {
                JsonObject t = e.getAsJsonObject();
                types.add(Json.obj("id", t.get("id"), "typeName", t.get("typeName")));
            }
            return Reply.ok(Json.obj("types", types));
        });
        // The resources of the n-th newest publishing day (n from 1), twenty a page.
        server.route("GET", V6 + "/resources/(\\d+)/getMcResByDay-(\\d+)-(\\d+)-(\\d+)\\.html", request -> {
            List<Map.Entry<String, JsonArray>> days = new ArrayList<>(
                    byDay(newestFirst(ofBaseType(server, request.longGroup(1)), "publishTime")).entrySet());
            int day = request.intGroup(2);
            JsonArray items = day >= 1 && day <= days.size() ? days.get(day - 1).getValue() : new JsonArray();
            JsonArray page = Reply.pageOf(items, request.intGroup(4), request.intGroup(3), new JsonObject());
            return Reply.bare(Json.obj("dataItems", views(server, page)));
        });
        // Newest first, optionally of one classification, twenty a page, grouped by day.
        server.route("GET", V6 + "/resources/(\\d+)/getMcResSortedGroupByTime-(\\d*)-(\\w*)-(\\d+)-(\\d+)\\.html", request -> {
            JsonArray all = ofBaseType(server, request.longGroup(1));
            if (!request.group(2).isEmpty()) {
                all = Json.filter(all, "typeId", Long.parseLong(request.group(2)));
            }
            JsonArray sorted = newestFirst(all, "publishTime");
            if ("1".equals(request.group(3))) {
                JsonArray asc = new JsonArray();
                for (int i = sorted.size() - 1; i >= 0; i--) {
                    asc.add(sorted.get(i));
                }
                sorted = asc;
            }
            JsonArray page = Reply.pageOf(sorted, request.intGroup(5), request.intGroup(4), new JsonObject());
            JsonArray allData = new JsonArray();
            for (Map.Entry<String, JsonArray> day : byDay(page).entrySet()) {
                allData.add(Json.obj("timestamp", day.getKey(), "dataItems", views(server, day.getValue())));
            }
            return Reply.bare(Json.obj("allData", allData));
        });
        // One resource.
        server.route("GET", V6 + "/resources/detail/(\\d+)\\.html", request -> {
            JsonObject r = server.find("resources", "id", request.longGroup(1));
            if (r == null) {
                return Reply.error(404, "资源不存在");
            }
            return Reply.ok(Json.obj("resources", view(server, r)));
        });
        // Keyword search over the titles and descriptions of a base type.
        server.route("GET", V6 + "/resources/searches-(\\d+)---(\\d+)-(\\d+)\\.html", request -> {
            String key = request.param("searchKey") == null ? "" : request.param("searchKey").trim().toLowerCase(Locale.ROOT);
            JsonArray found = new JsonArray();
            for (JsonElement e : newestFirst(ofBaseType(server, request.longGroup(1)), "publishTime")) {
                JsonObject r = e.getAsJsonObject();
                String text = (r.get("title").getAsString() + " " + r.get("briefDesc").getAsString()).toLowerCase(Locale.ROOT);
                if (!key.isEmpty() && text.contains(key)) {
                    found.add(view(server, r));
                }
            }
            return Reply.ok(Json.obj("mc", Json.obj("dataItems", found)));
        });
        // The hot search words of a kind, as the text of an envelope.
        server.route("GET", V6 + "/hot_search_keyword/list/(\\d+)/list_cache\\.html", request -> {
            JsonArray subs = new JsonArray();
            for (JsonElement e : Json.filter(server.table("hotWords"), "type", request.longGroup(1))) {
                JsonObject h = e.getAsJsonObject();
                JsonArray items = new JsonArray();
                for (JsonElement word : h.getAsJsonArray("items")) {
                    items.add(Json.obj("keyword", word));
                }
                subs.add(Json.obj("subType", h.get("subType"), "items", items));
            }
            JsonObject envelope = Json.obj("code", 200, "msg", "success", "result", Json.obj("hotSearchKeyword", subs));
            return Reply.bare(server.gson.toJson(envelope));
        });
        // The signed-in user claims a map whose game account is the one bound to them.
        server.route("POST", V6 + "/resources/bindUser", request -> {
            JsonObject user = server.currentUser(request);
            if (user == null) {
                return Reply.error(401, "请先登录");
            }
            JsonObject r = server.find("resources", "id", request.longParam("resourcesId", 0));
            if (r == null || !r.has("miniWorld")) {
                return Reply.error(404, "资源不存在");
            }
            long uin = r.getAsJsonObject("miniWorld").get("uin").getAsLong();
            if (!user.has("miniId") || user.get("miniId").getAsLong() != uin) {
                return Reply.error(403, "你不是该资源作者，不能认领");
            }
            r.addProperty("authorUserId", String.valueOf(request.userId));
            return Reply.ok(null);
        });
        // A rating of a resource (comment subject 2) by the signed-in user; one a user.
    }

    // ---- download address and files ----

    private static void registerDownloads(final BackendServer server) {
        server.route("GET", V6 + "/resources/userDl/download/(\\d+)-(\\d)\\.html", request -> {
            JsonObject user = server.currentUser(request);
            if (user == null) {
                return Reply.error(401, "登录后即可下载本资源");
            }
            JsonObject r = server.find("resources", "id", request.longGroup(1));
            if (r == null) {
                return Reply.error(502, "资源不存在");
            }
            if (!mayDownload(server, user, r)) {
                return Reply.error(502, "该资源需要购买后才能下载");
            }
            JsonObject stat = r.getAsJsonObject("statDl");
            stat.addProperty("totalCount", stat.get("totalCount").getAsInt() + 1);
            server.table("downloadRecords").add(Json.obj("userId", request.userId, "resourceId", r.get("id"),
                    "time", System.currentTimeMillis()));
            Map<String, String> links = new LinkedHashMap<>();
            links.put("address", Constant.PkgUrl + r.get("address").getAsString());
            return Reply.ok(links);
        });
        // The map files the download addresses point at, zipped as the game reads them.
        server.route("GET", "/miniworldbox/maps/(\\d+)/[^/]+\\.zip", request -> {
            JsonObject r = server.find("resources", "id", request.longGroup(1));
            if (r == null || !r.has("mapFiles")) {
                return Reply.status(404);
            }
            return Reply.bytes(mapZip(r), "application/zip");
        });
    }

    /**
     * A free resource, one the user bought, or one free to VIPs when the user is a VIP.
     */
    private static boolean mayDownload(BackendServer server, JsonObject user, JsonObject r) {
        if (r.get("payMoney").getAsInt() <= 0) {
            return true;
        }
        long userId = user.get("userId").getAsLong();
        for (JsonElement e : Json.filter(server.table("purchases"), "userId", userId)) {
            JsonObject p = e.getAsJsonObject();
            if (p.get("objectType").getAsInt() == OBJECT_RESOURCE && p.get("objectId").getAsLong() == r.get("id").getAsLong()) {
                return true;
            }
        }
        return VideoRoutes.isVip(user) && r.get("vipPayMoney").getAsInt() <= 0;
    }

    static byte[] mapZip(JsonObject r) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(bytes);
            for (Map.Entry<String, JsonElement> file : r.getAsJsonObject("mapFiles").entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue().getAsString().getBytes("UTF-8"));
                zip.closeEntry();
            }
            zip.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- resource projects ----

    private static void registerGroups(final BackendServer server) {
        server.route("GET", V6 + "/resources/group/list/(\\d+)-(\\d+)\\.html", request -> {
            JsonArray page = Reply.pageOf(newestFirst(server.table("resourceGroups"), "publishTime"),
                    request.intGroup(1), request.intGroup(2), new JsonObject());
            return Reply.ok(groupViews(server, page, request.userId));
        });
        server.route("POST", V6 + "/resources/group/store/(add|del)\\.html", request -> {
            if (server.currentUser(request) == null) {
                return Reply.error(401, "请先登录");
            }
            JsonObject g = server.find("resourceGroups", "id", request.longParam("groupId", 0));
            if (g == null) {
                return Reply.error(404, "专题不存在");
            }
            JsonObject store = groupStore(server, request.userId, g.get("id").getAsLong());
            boolean add = "add".equals(request.group(1));
            if (add && store == null) {
                server.table("groupStores").add(Json.obj("userId", request.userId, "groupId", g.get("id"), "read", true));
                g.addProperty("totalLikedCount", g.get("totalLikedCount").getAsInt() + 1);
            } else if (!add && store != null) {
                server.table("groupStores").remove(store);
                g.addProperty("totalLikedCount", g.get("totalLikedCount").getAsInt() - 1);
            }
            return Reply.ok(null);
        });
        server.route("POST", V6 + "/resources/group/store/list-(\\d+)-(\\d+)-(\\d+)\\.html", request -> {
            JsonArray stored = new JsonArray();
            for (JsonElement e : Json.filter(server.table("groupStores"), "userId", request.longGroup(1))) {
                JsonObject g = server.find("resourceGroups", "id", e.getAsJsonObject().get("groupId").getAsLong());
                if (g != null) {
                    stored.add(g);
                }
            }
            JsonArray page = Reply.pageOf(newestFirst(stored, "updateTime"), request.intGroup(2), request.intGroup(3), new JsonObject());
            return Reply.ok(groupViews(server, page, request.longGroup(1)));
        });
        server.route("POST", V6 + "/resources/group/detail/(\\d+)-(\\d+)-(\\d+)\\.html", request -> {
            JsonObject g = server.find("resourceGroups", "id", request.longGroup(1));
            if (g == null) {
                return Reply.error(404, "专题不存在");
            }
            if (request.intGroup(2) == 1) {
                g.addProperty("totalPvCount", g.get("totalPvCount").getAsInt() + 1);
            }
            JsonArray items = new JsonArray();
            JsonArray ids = g.getAsJsonArray("resourceIds");
            for (int i = 0; i < ids.size(); i++) {
                JsonObject r = server.find("resources", "id", ids.get(i).getAsLong());
                if (r != null) {
                    items.add(Json.obj("id", g.get("id").getAsLong() * 100 + i, "resourcesGroupId", g.get("id"),
                            "resourcesId", r.get("id"), "itemOrder", i + 1,
                            "recommendReason", g.getAsJsonArray("reasons").get(i), "createTime", g.get("publishTime"),
                            "updated", 0, "apiMcRes", view(server, r)));
                }
            }
            JsonArray page = Reply.pageOf(items, request.intGroup(2), request.intGroup(3), new JsonObject());
            JsonObject group = groupViews(server, single(g), request.userId).get(0).getAsJsonObject();
            return Reply.ok(Json.obj("group", group, "items", page));
        });
        server.route("POST", V6 + "/resources/group/store/read", request -> {
            JsonObject store = groupStore(server, request.userId, request.longParam("groupId", 0));
            if (store != null) {
                store.addProperty("read", true);
            }
            return Reply.ok(null);
        });
    }

    private static JsonObject groupStore(BackendServer server, long userId, long groupId) {
        for (JsonElement e : Json.filter(server.table("groupStores"), "userId", userId)) {
            if (e.getAsJsonObject().get("groupId").getAsLong() == groupId) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonArray groupViews(BackendServer server, JsonArray groups, long userId) {
        JsonArray out = new JsonArray();
        for (JsonElement e : groups) {
            JsonObject g = e.getAsJsonObject().deepCopy();
            JsonObject store = userId == 0 ? null : groupStore(server, userId, g.get("id").getAsLong());
            g.addProperty("liked", store != null ? 1 : 0);
            g.addProperty("updated", store != null && !store.get("read").getAsBoolean() ? 1 : 0);
            g.addProperty("total", g.getAsJsonArray("resourceIds").size());
            g.remove("resourceIds");
            g.remove("reasons");
            out.add(g);
        }
        return out;
    }

    // ---- favourites ----

    private static void registerFavorites(final BackendServer server) {
        server.route("POST", V6 + "/userStore/(add|delete|checkUserStore_json)", request -> {
            if (server.currentUser(request) == null) {
                return Reply.error(401, "请先登录");
            }
            long ot = request.longParam("ot", 0);
            long oid = request.longParam("oid", 0);
            JsonObject mine = favorite(server, request.userId, ot, oid);
            switch (request.group(1)) {
                case "add":
                    if (mine != null) {
                        return Reply.error(201, "已经收藏过了");
                    }
                    JsonArray favorites = server.table("favorites");
                    favorites.add(Json.obj("id", Json.nextId(favorites, "id"), "userId", request.userId, "ot", ot,
                            "oid", oid, "sot", request.longParam("sot", 0), "createTime", System.currentTimeMillis()));
                    return Reply.ok(new JsonObject());
                case "delete":
                    if (mine != null) {
                        server.table("favorites").remove(mine);
                    }
                    return Reply.ok(new JsonObject());
                default:
                    return mine != null ? Reply.error(201, "已收藏") : Reply.ok(new JsonObject());
            }
        });
        // A user's favourites of one object type, newest first, FAVORITE_PAGE a page after the
        // cursor qId (the last id of the previous page); 301 when nothing is left.
        server.route("GET", V6 + "/userStore/listV2", request -> {
            long ot = request.longParam("ot", 0);
            long qId = request.longParam("qId", 0);
            String sot = request.param("sot") == null ? "" : request.param("sot");
            JsonArray mine = newestFirst(Json.filter(Json.filter(server.table("favorites"), "userId",
                    request.longParam("uid", 0)), "ot", ot), "id");
            JsonArray items = new JsonArray();
            long lastId = 0;
            for (JsonElement e : mine) {
                JsonObject f = e.getAsJsonObject();
                long id = f.get("id").getAsLong();
                if ((qId > 0 && id >= qId) || items.size() >= FAVORITE_PAGE) {
                    continue;
                }
                JsonObject store = Json.obj("createTime", f.get("createTime"));
                if (ot == OBJECT_RESOURCE) {
                    JsonObject r = server.find("resources", "id", f.get("oid").getAsLong());
                    if (r == null || (!sot.isEmpty() && r.get("baseTypeId").getAsLong() != Long.parseLong(sot))) {
                        continue;
                    }
                    items.add(Json.obj("store", store, "resource", Json.obj("id", r.get("id"), "title", r.get("title"),
                            "coverImage", r.get("coverImage"), "briefDesc", r.get("briefDesc"),
                            "ratingScore", r.get("ratingScore"), "mcType", mcType(server, r))));
                } else {
                    JsonObject a = server.find("articles", "id", f.get("oid").getAsLong());
                    if (a == null || (!sot.isEmpty() && a.get("typeId").getAsLong() != Long.parseLong(sot))) {
                        continue;
                    }
                    items.add(Json.obj("store", store, "artical", Json.obj("id", a.get("id"), "title", a.get("title"),
                            "coverImage", a.get("coverImage"), "briefDesc", a.get("introduction"),
                            "commentCount", a.get("commentCount"), "videoFlag", a.get("videoFlag"), "statPv", a.get("statPv"))));
                }
                lastId = id;
            }
            if (items.size() == 0) {
                return Reply.error(301, "没有更多了");
            }
            return Reply.ok(Json.obj("items", items, "lastId", lastId));
        });
    }

    private static JsonObject favorite(BackendServer server, long userId, long ot, long oid) {
        for (JsonElement e : Json.filter(Json.filter(server.table("favorites"), "userId", userId), "ot", ot)) {
            if (e.getAsJsonObject().get("oid").getAsLong() == oid) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    // ---- headlines ----

    private static void registerHeadlines(final BackendServer server) {
        // Articles, newest first, of one type or sub type when given.
        server.route("GET", V6 + "/article/list/(\\d+)/(\\d*)-(\\d*)-(\\w*)-(\\d+)-(\\d+)\\.html", request -> {
            JsonArray all = new JsonArray();
            for (JsonElement e : server.table("articles")) {
                JsonObject a = e.getAsJsonObject();
                if (request.group(2).isEmpty() || a.get("typeId").getAsString().equals(request.group(2))
                        || a.get("subTypeId").getAsString().equals(request.group(2))) {
                    all.add(a);
                }
            }
            JsonObject page = new JsonObject();
            JsonArray items = Reply.pageOf(newestFirst(all, "publishTime"), request.intGroup(5), request.intGroup(6), page);
            return Reply.ok(Json.obj("items", items, "dataCount", all.size())).page(page);
        });
        // Keyword search over titles and introductions.
        server.route("GET", V6 + "/article/search-(\\d+)-(\\d+)-(\\d+)\\.html", request -> {
            String key = request.param("searchKey") == null ? "" : request.param("searchKey").trim();
            JsonArray found = new JsonArray();
            for (JsonElement e : newestFirst(Json.search(server.table("articles"), key, "title", "introduction"), "publishTime")) {
                JsonObject a = e.getAsJsonObject();
                if (!key.isEmpty() && (request.longGroup(2) == 0 || a.get("typeId").getAsLong() == request.longGroup(2))) {
                    found.add(a);
                }
            }
            JsonObject page = new JsonObject();
            JsonArray items = Reply.pageOf(found, request.intGroup(3), 20, page);
            return Reply.ok(Json.obj("dataItems", items, "dataCount", found.size())).page(page);
        });
        // The sub types of the most specific type named (the strategy categories when none).
        server.route("GET", V6 + "/article/types/sub-(\\d*)(?:-(\\d*))?_cache\\.html", request -> {
            String sub = request.group(2);
            String type = sub != null && !sub.isEmpty() ? sub : request.group(1);
            long parent = type.isEmpty() ? 70 : Long.parseLong(type);
            return Reply.ok(Json.obj("items", Json.filter(server.table("articleTypes"), "parentId", parent)));
        });
        // The article projects.
        server.route("GET", V6 + "/article/group/list-(\\d+)-(\\d+)-(\\d+)\\.html", request -> {
            JsonArray page = Reply.pageOf(server.table("articleGroups"), request.intGroup(2), request.intGroup(3), new JsonObject());
            JsonArray items = new JsonArray();
            for (JsonElement e : page) {
                items.add(articleGroupView(e.getAsJsonObject()));
            }
            return Reply.ok(Json.obj("items", items));
        });
        // One article project, its articles twenty a page.
        server.route("GET", V6 + "/article/group/detail-(\\d+)-(\\d+)-(\\d+)\\.html", request -> {
            JsonObject g = server.find("articleGroups", "id", request.longGroup(2));
            if (g == null) {
                return Reply.error(404, "专题不存在");
            }
            JsonArray articles = new JsonArray();
            for (JsonElement id : g.getAsJsonArray("articleIds")) {
                JsonObject a = server.find("articles", "id", id.getAsLong());
                if (a != null) {
                    articles.add(Json.obj("article", a));
                }
            }
            JsonArray page = Reply.pageOf(articles, request.intGroup(1), request.intGroup(3), new JsonObject());
            return Reply.ok(Json.obj("articleGroupItems", page, "articleGroup", articleGroupView(g)));
        });
        // The strategy page's recommended projects and videos.
        server.route("GET", V6 + "/article/recommend_cache\\.html", request ->
                Reply.ok(server.data.get("strategyRecommend")));
    }

    private static JsonObject articleGroupView(JsonObject g) {
        return Json.obj("id", g.get("id"), "title", g.get("title"), "headerImage", g.get("headerImage"),
                "total", g.getAsJsonArray("articleIds").size(), "statPv", g.get("statPv"));
    }

    // ---- helpers ----

    private static JsonArray ofBaseType(BackendServer server, long baseTypeId) {
        return Json.filter(server.table("resources"), "baseTypeId", baseTypeId);
    }

    private static JsonObject mcType(BackendServer server, JsonObject r) {
        JsonObject type = server.find("resourceTypes", "id", r.get("typeId").getAsLong());
        return type == null ? null : Json.obj("typeName", type.get("typeName"));
    }

    /**
     * A resource as the app reads it: its record with its classification and author.
     */
    static JsonObject view(BackendServer server, JsonObject r) {
        JsonObject v = r.deepCopy();
        v.remove("mapFiles");
        v.add("mcType", mcType(server, r));
        JsonObject author = server.find("users", "userId", Long.parseLong(r.get("authorUserId").getAsString()));
        if (author != null) {
            v.add("userSimple", Json.obj("userId", author.get("userId"), "nickName", author.get("nickName"),
                    "avatarUrl", author.get("avatarUrl")));
        }
        return v;
    }

    private static JsonArray views(BackendServer server, JsonArray resources) {
        JsonArray out = new JsonArray();
        for (JsonElement e : resources) {
            out.add(view(server, e.getAsJsonObject()));
        }
        return out;
    }

    private static JsonArray newestFirst(JsonArray items, final String key) {
        List<JsonElement> list = new ArrayList<>();
        for (JsonElement e : items) {
            list.add(e);
        }
        list.sort(Comparator.comparingLong((JsonElement e) -> e.getAsJsonObject().get(key).getAsLong()).reversed());
        JsonArray out = new JsonArray();
        for (JsonElement e : list) {
            out.add(e);
        }
        return out;
    }

    /**
     * The items in their order, grouped by the day (UTC, yyyy-MM-dd) they were published.
     */
    private static Map<String, JsonArray> byDay(JsonArray items) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Map<String, JsonArray> days = new LinkedHashMap<>();
        for (JsonElement e : items) {
            String day = format.format(new Date(e.getAsJsonObject().get("publishTime").getAsLong()));
            if (!days.containsKey(day)) {
                days.put(day, new JsonArray());
            }
            days.get(day).add(e);
        }
        return days;
    }

    private static JsonArray single(JsonElement e) {
        JsonArray a = new JsonArray();
        a.add(e);
        return a;
    }
}
