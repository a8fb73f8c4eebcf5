/*
 * Answers the app's video requests from the server's seed tables. The MP4 files it returns are
 * built here from only a few boxes: a file type box; a movie box holding just a movie header and
 * one track with only a track header; and a media data box of pseudo-random filler. There is no
 * media information or sample table, so unlike a real video file nothing in them can be decoded or
 * played. Only the stated length and picture size can be read from them.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The stand-in backend's requests of the video screens: the video home, lists and groups, a
 * video's detail with its sources, the danmaku, the video banner, the stat pixels the players
 * send, the video files themselves (small MP4 files whose header carries the video's length) and
 * the Baidu player's libraries (placeholder files).
 */
class VideoRoutes {
    private static final String V6 = "/api/m/mc/v6";
    private static final String[] SIMPLE_KEYS = {"id", "title", "introduction", "coverImage", "authorName",
            "contributeUserId", "typeId", "videoFlag", "commentCounts", "publishTime", "createTime", "updateTime",
            "statPv"};
    /** Each video's gather group is shown a page at a time, the page holding the video first. */
    private static final int GATHER_PAGE_SIZE = 4;
    private static final int DANMAKU_PAGE_SIZE = 3;
    private static final int ARTICLE = 2;

    static void register(final BackendServer server) {
        server.load("seed-video.json");

        server.route("GET", V6 + "/video/recom/index_cache\\.html", request -> {
            JsonArray types = new JsonArray();
            for (JsonElement t : server.table("videoTypes")) {
                JsonObject type = t.getAsJsonObject();
                JsonArray items = new JsonArray();
                for (JsonObject v : newest(server, type.get("id").getAsLong())) {
                    if (items.size() < 4) {
                        items.add(simple(v));
                    }
                }
                types.add(Json.obj("videoType", Json.obj("id", type.get("id"), "name", type.get("name")), "items", items));
            }
            JsonArray global = new JsonArray();
            for (JsonObject v : recommended(server)) {
                if (global.size() < 4) {
                    global.add(simple(v));
                }
            }
            return Reply.ok(Json.obj("global", global, "types", types));
        });

        // Each call of the "more" button asks for the next batch of the recommendations.
        server.route("GET", V6 + "/video/recom/global_(\\d+)_cache\\.html", request -> {
            List<JsonObject> all = recommended(server);
            JsonArray items = new JsonArray();
            int from = all.isEmpty() ? 0 : (request.intGroup(1) + 1) * 4 % all.size();
            for (int i = 0; i < Math.min(4, all.size()); i++) {
                items.add(simple(all.get((from + i) % all.size())));
            }
            return Reply.ok(Json.obj("items", items));
        });

        server.route("GET", V6 + "/video/newest/list-(-?\\d+)-(\\d+)-(\\d+)-(\\d+)_cache\\.html", request -> {
            JsonArray all = new JsonArray();
            for (JsonObject v : newest(server, request.longGroup(1))) {
                all.add(simple(v));
            }
            JsonArray items = Reply.pageOf(all, request.intGroup(2), request.intGroup(3), new JsonObject());
            return Reply.ok(Json.obj("items", items));
        });

        server.route("GET", V6 + "/video/group/list-(\\d+)-(\\d+)-(\\d+)_cache\\.html", request -> {
            JsonArray all = new JsonArray();
            for (JsonElement g : server.table("videoGroups")) {
                all.add(groupInfo(server, g.getAsJsonObject()));
            }
            JsonArray items = Reply.pageOf(all, request.intGroup(1), request.intGroup(2), new JsonObject());
            return Reply.ok(Json.obj("items", items));
        });

        server.route("GET", V6 + "/video/group/more-(\\d+)-(\\d+)-(\\d+)-(\\d+)_cache\\.html", request -> {
            JsonObject group = server.find("videoGroups", "id", request.longGroup(1));
            if (group == null) {
                return Reply.error(404, "合集不存在");
            }
            JsonArray items = Reply.pageOf(groupItems(server, group), request.intGroup(3), request.intGroup(2), new JsonObject());
            return Reply.ok(Json.obj("items", items));
        });

        server.route("GET", V6 + "/video/detailV2/static-(\\d+)-(\\d*)\\.html", request -> {
            JsonObject video = server.find("videos", "id", request.longGroup(1));
            if (video == null) {
                return Reply.error(404, "视频不存在");
            }
            return Reply.ok(Json.obj("items", detail(server, video, request.group(2))));
        });

        server.route("GET", V6 + "/video/detail/stat-(\\d+)\\.html", request -> {
            JsonObject video = server.find("videos", "id", request.longGroup(1));
            if (video == null) {
                return Reply.error(404, "视频不存在");
            }
            return Reply.ok(Json.obj("items", Json.obj("commentCounts", video.get("commentCounts"),
                    "pvCounts", video.getAsJsonObject("statPv").get("totalCount"))));
        });

        server.route("GET", V6 + "/video/detail/user-(\\d+)-(\\d+)\\.html", request -> {
            long videoId = request.longGroup(1);
            boolean stored = request.userId != 0 && kept(server, request.userId, videoId);
            return Reply.ok(Json.obj("items", Json.obj("store", stored ? 1 : 0)));
        });

        // The video page's own types: the "newest videos" tabs.
        server.route("GET", V6 + "/article/67/subTypes", request -> {
            JsonArray items = new JsonArray();
            for (JsonElement t : server.table("videoTypes")) {
                items.add(Json.obj("id", t.getAsJsonObject().get("id"), "name", t.getAsJsonObject().get("name")));
            }
            return Reply.ok(Json.obj("items", items));
        });

        // Danmaku of one video, in order of showTime, a page after the given time at a time.
        server.route("GET", V6 + "/common/danmu/getDanmu-(\\d+)-(\\d+)-(\\d+)\\.html", request -> {
            long after = request.longGroup(3);
            List<JsonObject> list = new ArrayList<JsonObject>();
            for (JsonElement e : Json.filter(server.table("danmaku"), "videoId", request.longGroup(1))) {
                JsonObject d = e.getAsJsonObject();
                if (d.get("objectType").getAsInt() == request.intGroup(2) && d.get("showTime").getAsLong() > after) {
                    list.add(d);
                }
            }
            Collections.sort(list, (a, b) -> Long.compare(a.get("showTime").getAsLong(), b.get("showTime").getAsLong()));
            JsonArray items = new JsonArray();
            for (int i = 0; i < list.size() && i < DANMAKU_PAGE_SIZE; i++) {
                JsonObject d = list.get(i);
                items.add(Json.obj("content", d.get("content"), "fontColor", d.get("fontColor"), "fontSize", d.get("fontSize"),
                        "showTime", d.get("showTime"), "showType", d.get("showType")));
            }
            return Reply.ok(Json.obj("items", items, "hasNext", list.size() > DANMAKU_PAGE_SIZE));
        });

        // Sending danmaku is for signed-in VIP users (405 tells the app the user is not one).
        server.route("POST", V6 + "/common/danmu/addDanmu", request -> {
            JsonObject user = server.currentUser(request);
            if (user == null) {
                return Reply.error(401, "请先登录");
            }
            if (!isVip(user)) {
                return Reply.error(405, "开通会员才能发送弹幕");
            }
            String content = request.param("content");
            if (content == null || content.trim().isEmpty()) {
                return Reply.error(400, "弹幕内容不能为空");
            }
            JsonArray table = server.table("danmaku");
            table.add(Json.obj("id", Json.nextId(table, "id"), "videoId", Long.parseLong(request.param("objectId")),
                    "objectType", Integer.parseInt(request.param("objectType")), "userId", request.userId, "content", content,
                    "fontColor", "#ffffff", "fontSize", 25, "showTime", request.longParam("showTime", 0), "showType", 1));
            return Reply.ok(Json.obj("content", content));
        });

        server.route("GET", V6 + "/ads/(204)-0-1---\\.html", request -> {
            JsonArray data = new JsonArray();
            for (JsonElement e : Json.filter(server.table("videoAds"), "slot", request.longGroup(1))) {
                JsonObject ad = e.getAsJsonObject().deepCopy();
                ad.remove("slot");
                data.add(ad);
            }
            return Reply.ok(Json.obj("data", data));
        });

        // View (st=1) and play (st=3) counts; a view of a video (ot=2) adds to its page views.
        server.route("GET", "/+stat", request -> {
            server.table("stats").add(Json.obj("st", request.param("st"), "ot", request.param("ot"),
                    "oid", request.param("oid"), "userId", request.userId));
            if ("1".equals(request.param("st")) && "2".equals(request.param("ot"))) {
                JsonObject video = server.find("videos", "id", request.longParam("oid", 0));
                if (video != null) {
                    JsonObject pv = video.getAsJsonObject("statPv");
                    pv.addProperty("totalCount", pv.get("totalCount").getAsLong() + 1);
                }
            }
            return Reply.bare(Json.obj("code", 200, "msg", "success")).plain();
        });

        // The video source's service: a video's base info, and its load/play counters.
        server.route("GET", "/index\\.php", request -> {
            String r = request.param("r");
            JsonObject video = byVid(server, request.param("vid"));
            if ("play/baseinfo".equals(r)) {
                if (video == null) {
                    return Reply.bare(Json.obj("code", 404, "msg", "no such video")).plain();
                }
                JsonObject type = server.find("videoTypes", "id", video.get("typeId").getAsLong());
                return Reply.bare(Json.obj("vid", video.get("vid"), "title", video.get("title"),
                        "channel_id", video.get("typeId").getAsString(),
                        "source_name", type == null ? "" : type.get("name").getAsString())).plain();
            }
            server.table("videoPlayLog").add(Json.obj("route", r, "vid", request.param("vid")));
            return Reply.bare(Json.obj("code", 200)).plain();
        });

        // The players' and the ad's stat pixels.
        server.route("GET", "/c\\.gif|/data\\.do", request -> {
            server.table("videoPlayLog").add(Json.obj("route", request.path, "act",
                    request.param("act") != null ? request.param("act") : request.param("eid"), "vid", request.param("vid")));
            return Reply.bytes(new byte[] {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, 0, 0, 0, ';'}, "image/gif");
        });

        // The Baidu player's native libraries for a CPU type, the zip that its version service names.
        server.route("GET", "/sdk/\\w+/cyberplayer-libs\\.zip", request -> Reply.bytes(
                ResourceRoutes.mapZip(Json.obj("mapFiles", server.data.get("playerLibraries"))), "application/zip"));

        // A video file of one definition.
        server.route("GET", "/media/(\\d+)-(\\w+)\\.mp4", request -> {
            JsonObject video = server.find("videos", "id", request.longGroup(1));
            if (video == null || !hasDefinition(video, request.group(2))) {
                return Reply.status(404);
            }
            return Reply.bytes(mp4(video, request.group(2)), "video/mp4");
        });
    }

    static boolean isVip(JsonObject user) {
        return user.has("permItemCodeStr") && !user.get("permItemCodeStr").isJsonNull()
                && !user.get("permItemCodeStr").getAsString().isEmpty();
    }

    /**
     * Whether the user keeps the video among the favourites that the /userStore routes keep in
     * "favorites" (object type 2, articles and videos).
     */
    private static boolean kept(BackendServer server, long userId, long videoId) {
        for (JsonElement e : Json.filter(Json.filter(server.table("favorites"), "userId", userId), "ot", ARTICLE)) {
            if (e.getAsJsonObject().get("oid").getAsLong() == videoId) {
                return true;
            }
        }
        return false;
    }

    /** A video as the lists show it. */
    static JsonObject simple(JsonObject video) {
        JsonObject o = new JsonObject();
        for (String key : SIMPLE_KEYS) {
            o.add(key, video.get(key));
        }
        return o;
    }

    /** The videos of one type (all when typeId is negative), newest first. */
    private static List<JsonObject> newest(BackendServer server, long typeId) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonElement e : server.table("videos")) {
            JsonObject v = e.getAsJsonObject();
            if (typeId < 0 || v.get("typeId").getAsLong() == typeId) {
                list.add(v);
            }
        }
        Collections.sort(list, (a, b) -> Long.compare(b.get("publishTime").getAsLong(), a.get("publishTime").getAsLong()));
        return list;
    }

    private static List<JsonObject> recommended(BackendServer server) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject v : newest(server, -1)) {
            if (v.get("recommended").getAsBoolean()) {
                list.add(v);
            }
        }
        return list;
    }

    private static JsonObject byVid(BackendServer server, String vid) {
        for (JsonElement e : server.table("videos")) {
            if (e.getAsJsonObject().get("vid").getAsString().equals(vid)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonArray groupItems(BackendServer server, JsonObject group) {
        JsonArray items = new JsonArray();
        for (JsonElement e : group.getAsJsonArray("items")) {
            JsonObject item = e.getAsJsonObject();
            JsonObject video = server.find("videos", "id", item.get("videoId").getAsLong());
            if (video != null) {
                items.add(Json.obj("aliasName", item.get("aliasName"), "orderNum", item.get("orderNum"), "article", simple(video)));
            }
        }
        return items;
    }

    private static JsonObject groupInfo(BackendServer server, JsonObject group) {
        JsonArray items = groupItems(server, group);
        long pv = 0;
        long comments = 0;
        for (JsonElement e : items) {
            JsonObject article = e.getAsJsonObject().getAsJsonObject("article");
            pv += article.getAsJsonObject("statPv").get("totalCount").getAsLong();
            comments += article.get("commentCounts").getAsLong();
        }
        return Json.obj("id", group.get("id"), "name", group.get("name"), "coverImage", group.get("coverImage"),
                "videoCounts", items.size(), "pvCounts", pv, "commentCounts", comments,
                "article", items.size() > 0 ? items.get(0).getAsJsonObject().get("article") : null);
    }

    private static int indexIn(JsonArray items, long videoId) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getAsJsonObject().getAsJsonObject("article").get("id").getAsLong() == videoId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A video's page: the video and its sources, its author, the groups that hold it (the page of
     * each that holds the video), the group asked for in full, and related videos of its type.
     */
    private static JsonObject detail(BackendServer server, JsonObject video, String groupParam) {
        long videoId = video.get("id").getAsLong();
        JsonObject out = new JsonObject();
        out.add("article", simple(video));
        out.add("videoInfo", sourceInfo(video));
        out.add("userSimple", server.find("users", "userId", video.get("contributeUserId").getAsLong()));

        JsonArray gathers = new JsonArray();
        JsonObject page = null;
        JsonObject select = null;
        JsonArray selectVideos = new JsonArray();
        long groupId = groupParam.isEmpty() ? -1 : Long.parseLong(groupParam);
        for (JsonElement e : server.table("videoGroups")) {
            JsonObject group = e.getAsJsonObject();
            JsonArray items = groupItems(server, group);
            int at = indexIn(items, videoId);
            if (at >= 0) {
                int pageIndex = at / GATHER_PAGE_SIZE + 1;
                JsonObject pageOut = new JsonObject();
                JsonArray pageItems = Reply.pageOf(items, pageIndex, GATHER_PAGE_SIZE, pageOut);
                gathers.add(Json.obj("group", groupInfo(server, group), "items", pageItems));
                if (page == null || group.get("id").getAsLong() == groupId) {
                    page = Json.obj("pageIndex", pageIndex, "pageSize", GATHER_PAGE_SIZE, "pageCount", pageOut.get("pageCount"));
                }
            }
            if (group.get("id").getAsLong() == groupId) {
                select = groupInfo(server, group);
                selectVideos = items;
            }
        }
        out.add("gatherGroupVideos", gathers);
        out.add("page", page);
        out.add("selectGroup", select);
        out.add("selectGroupVideos", selectVideos);
        out.add("indexGroupVideos", new JsonArray());

        JsonArray related = new JsonArray();
        for (JsonObject v : newest(server, video.get("typeId").getAsLong())) {
            if (v.get("id").getAsLong() != videoId && related.size() < 4) {
                related.add(simple(v));
            }
        }
        out.add("relaVideos", related);
        return out;
    }

    /** Where a video's files are: one URL per definition; src is the fluent one. */
    private static JsonObject sourceInfo(JsonObject video) {
        long id = video.get("id").getAsLong();
        JsonArray items = new JsonArray();
        for (JsonElement d : video.getAsJsonArray("definitions")) {
            JsonArray urls = new JsonArray();
            urls.add("http://vod.example/media/" + id + "-" + d.getAsString() + ".mp4");
            items.add(Json.obj("definition", d.getAsString(), "urls", urls));
        }
        return Json.obj("vid", video.get("vid"), "src", "http://vod.example/media/" + id + "-350.mp4", "items", items);
    }

    private static boolean hasDefinition(JsonObject video, String definition) {
        for (JsonElement d : video.getAsJsonArray("definitions")) {
            if (d.getAsString().equals(definition)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An MP4 file: its movie header holds the video's length and its track header the picture size
     * of the definition; the media data is filler, more of it for the higher definitions.
     */
    static byte[] mp4(JsonObject video, String definition) throws IOException {
        int level = "350".equals(definition) ? 1 : "1000".equals(definition) ? 2 : "1300".equals(definition) ? 3 : 4;
        int width = new int[] {0, 480, 640, 1280, 1920}[level];
        int height = width * 9 / 16;
        long durationMs = video.get("lengthSec").getAsLong() * 1000;

        ByteArrayOutputStream mvhd = new ByteArrayOutputStream();
        DataOutputStream m = new DataOutputStream(mvhd);
        m.writeInt(0);
        m.writeInt(0);
        m.writeInt(0);
        m.writeInt(1000);
        m.writeInt((int) durationMs);
        m.writeInt(0x00010000);
        m.writeShort(0x0100);
        m.write(new byte[10]);
        writeMatrix(m);
        m.write(new byte[24]);
        m.writeInt(2);

        ByteArrayOutputStream tkhd = new ByteArrayOutputStream();
        DataOutputStream t = new DataOutputStream(tkhd);
        t.writeInt(3);
        t.writeInt(0);
        t.writeInt(0);
        t.writeInt(1);
        t.writeInt(0);
        t.writeInt((int) durationMs);
        t.write(new byte[8]);
        t.writeShort(0);
        t.writeShort(0);
        t.writeShort(0);
        t.writeShort(0);
        writeMatrix(t);
        t.writeInt(width << 16);
        t.writeInt(height << 16);

        byte[] filler = new byte[(int) (level * 12000 + video.get("id").getAsLong() % 7 * 1000)];
        new Random(video.get("id").getAsLong() * 31 + level).nextBytes(filler);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(out);
        o.write(box("ftyp", concat("isom".getBytes("US-ASCII"), new byte[] {0, 0, 2, 0}, "isommp41".getBytes("US-ASCII"))));
        o.write(box("moov", concat(box("mvhd", mvhd.toByteArray()), box("trak", box("tkhd", tkhd.toByteArray())))));
        o.write(box("mdat", filler));
        return out.toByteArray();
    }

    private static void writeMatrix(DataOutputStream d) throws IOException {
        int[] matrix = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};
        for (int v : matrix) {
            d.writeInt(v);
        }
    }

    private static byte[] box(String type, byte[] body) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(8 + body.length);
        d.write(type.getBytes("US-ASCII"));
        d.write(body);
        return out.toByteArray();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }
}
