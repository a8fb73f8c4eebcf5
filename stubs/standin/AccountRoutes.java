package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

/**
 * The stand-in backend's requests of the account screens: the YY sign-in service the udb
 * stand-in asks (/udb/...), the app's login and profile requests, relations, settings, medals,
 * grades, and the picture store (OSS) the upload client writes to.
 */
class AccountRoutes {
    private static final String V6 = "/api/m/mc/v6";
    private static final String V7 = "/api/m/mc/v7";

    static void register(BackendServer server) {
        server.load("seed-account.json");
        registerUdb(server);
        registerLogin(server);
        registerProfile(server);
        registerRelations(server);
        registerSettings(server);
        registerMedalsAndGrades(server);
        registerThirdParty(server);
        registerOss(server);
    }

    // ---- the YY sign-in service (udb stand-in), clear JSON ----

    private static void registerUdb(BackendServer server) {
        server.route("POST", "/udb/login", request -> {
            JsonObject account = udbAccount(server, request.param("account"));
            if (account == null || !account.get("password").getAsString().equals(request.param("password"))) {
                return udbReply(3, "账号或密码错误");
            }
            return udbSignedIn(server, account);
        });
        server.route("POST", "/udb/sms", request -> {
            String phone = request.param("phone");
            if (udbAccount(server, phone) != null) {
                return udbReply(14, "该手机号已注册");
            }
            JsonObject sms = Json.obj("phone", phone, "code", String.format("%06d", Math.abs(UUID.randomUUID().hashCode()) % 1000000));
            remove(server.table("udbSms"), "phone", phone);
            server.table("udbSms").add(sms);
            return udbReply(0, "success");
        });
        server.route("POST", "/udb/register", request -> {
            String phone = request.param("phone");
            if (udbAccount(server, phone) != null) {
                return udbReply(7, "该手机号已注册");
            }
            JsonObject sms = first(server.table("udbSms"), "phone", phone);
            if (sms == null || !sms.get("code").getAsString().equals(request.param("smsCode"))) {
                return udbReply(11, "验证码错误");
            }
            remove(server.table("udbSms"), "phone", phone);
            long yyuid = Json.nextId(server.table("udbAccounts"), "yyuid");
            JsonObject account = Json.obj("account", phone, "password", request.param("password"), "yyuid", yyuid,
                    "yyid", Json.nextId(server.table("udbAccounts"), "yyid"), "userId", 0, "registered", true);
            server.table("udbAccounts").add(account);
            return udbSignedIn(server, account);
        });
    }

    private static JsonObject udbAccount(BackendServer server, String name) {
        return name == null ? null : first(server.table("udbAccounts"), "account", name);
    }

    private static Reply udbReply(int resCode, String reason) {
        return Reply.bare(Json.obj("resCode", resCode, "reason", reason)).plain();
    }

    private static Reply udbSignedIn(BackendServer server, JsonObject account) {
        String ticket = UUID.randomUUID().toString();
        server.table("udbTickets").add(Json.obj("ticket", ticket, "yyuid", account.get("yyuid").getAsLong()));
        JsonObject reply = Json.obj("resCode", 0, "reason", "success", "yyuid", account.get("yyuid"),
                "yyid", account.get("yyid"), "passport", account.get("account"), "ticket", ticket);
        return Reply.bare(reply).plain();
    }

    // ---- login and the signed-in user's profile ----

    private static void registerLogin(BackendServer server) {
        server.route("POST", V7 + "/user/login", request -> {
            JsonObject account = null;
            String ms1 = request.param("ms1");
            if (ms1 != null && !ms1.isEmpty()) {
                String ticket = new String(Base64.getDecoder().decode(ms1), StandardCharsets.UTF_8);
                JsonObject issued = first(server.table("udbTickets"), "ticket", ticket);
                if (issued != null && String.valueOf(issued.get("yyuid").getAsLong()).equals(request.param("yyuid"))) {
                    account = server.find("udbAccounts", "yyuid", issued.get("yyuid").getAsLong());
                }
            } else if (request.param("yyuid") != null && request.param("yyid") != null) {
                // the first login right after a phone registration carries the new YY ids only
                JsonObject registered = server.find("udbAccounts", "yyuid", request.longParam("yyuid", 0));
                if (registered != null && registered.has("registered") && registered.get("userId").getAsLong() == 0
                        && request.param("yyid").equals(registered.get("yyid").getAsString())) {
                    account = registered;
                }
            }
            if (account == null) {
                return Reply.error(403, "YY登录验证失败，请重新登录");
            }
            return loginAs(server, account, "yy", account.get("yyid").getAsString());
        });
        server.route("GET", V7 + "/user/loginedInfo", request -> {
            JsonObject user = server.currentUser(request);
            if (user == null) {
                return Reply.error(401, "请先登录");
            }
            return Reply.ok(Json.obj("userSimple", user));
        });
    }

    /**
     * Signs the app in as the user bound to a third-party account (creating the user on the first
     * login: code 201), with a session cookie.
     */
    static Reply loginAs(BackendServer server, JsonObject account, String bindKey, String bindName) {
        long userId = account.has("userId") ? account.get("userId").getAsLong() : 0;
        JsonObject user = userId == 0 ? null : server.find("users", "userId", userId);
        int code = 200;
        if (user == null) {
            userId = Json.nextId(server.table("users"), "userId");
            user = Json.obj("userId", userId, "selbezoId", 9000000 + userId,
                    "nickName", "yy".equals(bindKey) || bindName == null ? "" : bindName, "avatarUrl", "",
                    "signature", "", "permItemCodeStr", "", "authTypeName", "", "authTypeImgUrl", "", "userAuthStatus", 0,
                    "gradeScore", Json.obj("userId", userId, "grade", 1, "score", 0, "icon", "http://img.example/grade/1.png"),
                    "sex", 0, "birthday", 0, "yy", "", "qq", "", "qqId", "", "miniId", 0, "miniName", "", "medals", new JsonArray());
            server.table("users").add(user);
            account.addProperty("userId", userId);
            code = 201;
        }
        if ("yy".equals(bindKey)) {
            user.addProperty("yy", bindName);
        }
        JsonObject envelope = Json.obj("code", code, "msg", "success", "result", Json.obj("userSimple", user));
        return Reply.bare(envelope).cookie(BackendServer.SESSION_COOKIE, server.newSession(userId));
    }

    // ---- profile changes, bound accounts ----

    private static void registerProfile(BackendServer server) {
        server.route("GET", V6 + "/user/info/(\\d+)", request -> {
            JsonObject user = server.find("users", "userId", request.longGroup(1));
            return user == null ? Reply.error(404, "用户不存在") : Reply.ok(Json.obj("userSimple", user));
        });
        server.route("GET", V6 + "/vip/getUserVipInfoList", request -> {
            JsonArray list = new JsonArray();
            for (String id : String.valueOf(request.param("userIds")).split(",")) {
                JsonObject user = id.matches("\\d+") ? server.find("users", "userId", Long.parseLong(id)) : null;
                if (user != null) {
                    list.add(user);
                }
            }
            return Reply.ok(Json.obj("userSimpleList", list));
        });
        server.route("POST", V7 + "/user/updateNickName(WithProp)?", request -> {
            JsonObject user = server.currentUser(request);
            if (user == null) {
                return Reply.error(401, "请先登录");
            }
            String nickName = request.param("nickName");
            if (nickName == null || nickName.trim().isEmpty()) {
                return Reply.error(400, "昵称不能为空");
            }
            for (JsonElement e : server.table("users")) {
                JsonObject other = e.getAsJsonObject();
                if (other != user && nickName.equals(other.get("nickName").getAsString())) {
                    return Reply.error(409, "该昵称已被使用");
                }
            }
            user.addProperty("nickName", nickName);
            return Reply.ok(Json.obj("userSimple", user));
        });
        server.route("POST", V7 + "/user/updateSignature", request -> {
            JsonObject user = server.currentUser(request);
            if (user == null) {
                return Reply.error(401, "请先登录");
            }
            user.addProperty("signature", String.valueOf(request.param("signature")));
            return Reply.ok(Json.obj("userSimple", user));
        });
        server.route("POST", V7 + "/user/updateExtInfo", request -> {
            JsonObject user = server.currentUser(request);
            if (user == null) {
                return Reply.error(401, "请先登录");
            }
            for (String key : new String[] {"adress", "school", "grade"}) {
                if (request.param(key) != null) {
                    user.addProperty(key, request.param(key));
                }
            }
            return Reply.ok(Json.obj("userSimple", user));
        });
        server.route("POST", V7 + "/user/updateFace", request -> {
            JsonObject user = server.currentUser(request);
            if (user == null) {
                return Reply.error(401, "请先登录");
            }
            java.util.Map<String, String> form = multipartFields(request);
            String avatarUrl = form.get("avatarUrl");
            if (avatarUrl == null || avatarUrl.isEmpty()) {
                return Reply.error(400, "头像上传失败");
            }
            if (!avatarUrl.contains("://")) {
                avatarUrl = "http://" + OSS_BUCKET + "." + OSS_HOST + "/" + avatarUrl;
            }
            user.addProperty("avatarUrl", avatarUrl);
            return Reply.ok(Json.obj("userSimple", user));
        });
        server.route("POST", V7 + "/user/bindMini", request -> {
            JsonObject user = server.currentUser(request);
            if (user == null) {
                return Reply.error(401, "请先登录");
            }
            long miniId = request.longParam("miniId", 0);
            if (miniId <= 0) {
                return Reply.error(400, "迷你号无效");
            }
            for (JsonElement e : server.table("users")) {
                JsonObject other = e.getAsJsonObject();
                if (other != user && other.has("miniId") && other.get("miniId").getAsLong() == miniId) {
                    return Reply.error(409, "该迷你号已绑定其他账号");
                }
            }
            user.addProperty("miniId", miniId);
            user.addProperty("miniName", String.valueOf(request.param("miniName")));
            return Reply.ok(Json.obj("userSimple", user));
        });
        server.route("POST", V7 + "/user/bindQQ", request -> {
            JsonObject user = server.currentUser(request);
            if (user == null) {
                return Reply.error(401, "请先登录");
            }
            JsonObject qq = first(server.table("qqAccounts"), "openid", String.valueOf(request.param("qqId")));
            if (qq == null || !qq.get("accessToken").getAsString().equals(request.param("accessToken"))) {
                return Reply.error(403, "QQ授权已失效，请重新授权");
            }
            if (qq.get("userId").getAsLong() != 0 && qq.get("userId").getAsLong() != user.get("userId").getAsLong()) {
                return Reply.error(409, "该QQ号已绑定其他账号");
            }
            qq.addProperty("userId", user.get("userId").getAsLong());
            user.addProperty("qq", String.valueOf(request.param("qq")));
            user.addProperty("qqId", qq.get("openid").getAsString());
            return Reply.ok(Json.obj("userSimple", user));
        });
        server.route("POST", V7 + "/user/bindYY", request -> {
            JsonObject user = server.currentUser(request);
            if (user == null) {
                return Reply.error(401, "请先登录");
            }
            JsonObject account = server.find("udbAccounts", "yyuid", request.longParam("yyuid", 0));
            if (account == null || !account.get("yyid").getAsString().equals(request.param("yy"))
                    || server.find("udbTickets", "yyuid", account.get("yyuid").getAsLong()) == null) {
                return Reply.error(403, "YY账号验证失败");
            }
            if (account.get("userId").getAsLong() != 0 && account.get("userId").getAsLong() != user.get("userId").getAsLong()) {
                return Reply.error(409, "该YY号已绑定其他账号");
            }
            account.addProperty("userId", user.get("userId").getAsLong());
            user.addProperty("yy", account.get("yyid").getAsString());
            return Reply.ok(Json.obj("userSimple", user));
        });
        server.route("GET", V6 + "/user/report/validate", request -> {
            JsonObject user = server.currentUser(request);
            if (user == null) {
                return Reply.error(401, "请先登录");
            }
            String token = UUID.randomUUID().toString();
            remove(server.table("selbezoTokens"), "userId", user.get("userId").getAsString());
            server.table("selbezoTokens").add(Json.obj("userId", user.get("userId"), "token", token));
            return Reply.ok(Json.obj("selbezoToken", token));
        });
        server.route("POST", V6 + "/user/report/app", request -> {
            JsonObject user = server.currentUser(request);
            if (user == null) {
                return Reply.error(401, "请先登录");
            }
            JsonObject issued = server.find("selbezoTokens", "userId", user.get("userId").getAsLong());
            String sent = request.param("selbezoToken");
            String token = sent == null ? null : com.sylavio.util.CipherUtil.decrypt(sent, com.sylavio.util.SecretHolder.getSecret());
            if (issued == null || token == null || !token.equals(issued.get("token").getAsString())) {
                return Reply.error(403, "校验失败");
            }
            server.table("selbezoTokens").remove(issued);
            String apps = String.valueOf(request.param("apps"));
            server.table("appReports").add(Json.obj("userId", user.get("userId"), "appCounts", request.param("appCounts"),
                    "apps", apps));
            // the partner-apps medal: both partner apps installed
            if (request.longParam("appCounts", 0) >= 2 && apps.contains("com.kk.kkyuwen") && apps.contains("com.kk.yingyu100k")) {
                awardMedal(server, user, PARTNER_APPS_MEDAL);
            }
            return Reply.ok(null);
        });
        server.route("GET", V6 + "/userDl/list", request -> {
            long uid = request.longParam("uid", 0);
            long type = request.longParam("sot", 0);
            long cursor = request.longParam("qId", 0);
            JsonArray items = new JsonArray();
            long lastId = 0;
            JsonArray all = server.table("userDownloads");
            for (int i = all.size() - 1; i >= 0; i--) {
                JsonObject dl = all.get(i).getAsJsonObject();
                if (dl.get("userId").getAsLong() != uid || dl.get("baseTypeId").getAsLong() != type
                        || (cursor > 0 && dl.get("id").getAsLong() >= cursor) || items.size() == 20) {
                    continue;
                }
                items.add(Json.obj("userDl", Json.obj("createTime", dl.get("createTime")), "dlObject", dl.get("dlObject")));
                lastId = dl.get("id").getAsLong();
            }
            return Reply.ok(Json.obj("items", items, "lastId", lastId));
        });
        server.route("GET", V6 + "/common/customerService/faq_cache.html", request ->
                Reply.bare(server.gson.toJson(Json.obj("code", 200, "msg", "success", "result", server.data.get("helpConfig")))));
    }

    // ---- relations: follow, fans, friends, blacklist, user search ----

    private static final int FOLLOW = 1;
    private static final int BLACK = 5;

    private static void registerRelations(BackendServer server) {
        server.route("GET", V6 + "/userRelaCount/1/(\\d+)", request -> {
            long uid = request.longGroup(1);
            int fans = 0;
            int follows = 0;
            long lastAttended = 0;
            for (JsonElement e : server.table("userRelas")) {
                JsonObject r = e.getAsJsonObject();
                if (r.get("rela").getAsInt() != FOLLOW) {
                    continue;
                }
                if (r.get("targetId").getAsLong() == uid) {
                    fans++;
                    lastAttended = Math.max(lastAttended, r.get("time").getAsLong());
                }
                if (r.get("userId").getAsLong() == uid) {
                    follows++;
                }
            }
            return Reply.ok(Json.obj("fansCount", fans, "followsCount", follows, "lastAttendedTime", lastAttended));
        });
        server.route("GET", V6 + "/userReleBetween/1/(\\d+)", request -> {
            if (request.userId == 0) {
                return Reply.error(401, "请先登录");
            }
            return Reply.ok(Json.obj("userRelaWrap", Json.obj("userRela", relation(server, request.userId, request.longGroup(1)))));
        });
        server.route("GET", V6 + "/checkCanAttend/1/(\\d+)", request -> {
            if (request.userId == 0) {
                return Reply.error(401, "请先登录");
            }
            return has(server, request.longGroup(1), request.userId, BLACK) ? Reply.error(403, "对方已将你加入黑名单") : Reply.ok(null);
        });
        server.route("GET", V6 + "/checkCanMsg/1/(\\d+)", request -> {
            if (request.userId == 0) {
                return Reply.error(401, "请先登录");
            }
            return has(server, request.longGroup(1), request.userId, BLACK) ? Reply.error(403, "对方已将你加入黑名单") : Reply.ok(null);
        });
        server.route("POST", V6 + "/addUserRela/1/(\\d+)-(\\d+)", request -> {
            if (request.userId == 0) {
                return Reply.error(401, "请先登录");
            }
            int rela = request.intGroup(1);
            long target = request.longGroup(2);
            if (target == request.userId) {
                return Reply.error(400, "不能对自己操作");
            }
            if (server.find("users", "userId", target) == null) {
                return Reply.error(404, "用户不存在");
            }
            if (rela == FOLLOW && has(server, target, request.userId, BLACK)) {
                return Reply.error(403, "对方已将你加入黑名单，无法关注");
            }
            if (!has(server, request.userId, target, rela)) {
                if (rela == BLACK) {
                    removeRela(server, request.userId, target, FOLLOW);
                    removeRela(server, target, request.userId, FOLLOW);
                }
                server.table("userRelas").add(Json.obj("userId", request.userId, "targetId", target, "rela", rela,
                        "time", System.currentTimeMillis()));
            }
            return Reply.ok(null);
        });
        server.route("POST", V6 + "/cancelUserRela/1/(\\d+)-(\\d+)", request -> {
            if (request.userId == 0) {
                return Reply.error(401, "请先登录");
            }
            removeRela(server, request.userId, request.longGroup(2), request.intGroup(1));
            return Reply.ok(null);
        });
        server.route("GET", V6 + "/userRela/1/(\\d+)", request -> {
            if (request.userId == 0) {
                return Reply.error(401, "请先登录");
            }
            int type = request.intGroup(1);
            long of = request.longParam("queryUserId", request.userId);
            if (type == BLACK && of != request.userId) {
                return Reply.error(403, "无权查看");
            }
            JsonArray users = new JsonArray();
            for (int i = server.table("userRelas").size() - 1; i >= 0; i--) {
                JsonObject r = server.table("userRelas").get(i).getAsJsonObject();
                long other;
                if (type == 2 || type == 7) {
                    other = r.get("targetId").getAsLong() == of && r.get("rela").getAsInt() == FOLLOW ? r.get("userId").getAsLong() : 0;
                    if (type == 7 && other != 0 && !has(server, of, other, FOLLOW)) {
                        other = 0;
                    }
                } else {
                    other = r.get("userId").getAsLong() == of && r.get("rela").getAsInt() == type ? r.get("targetId").getAsLong() : 0;
                }
                JsonObject user = other == 0 ? null : server.find("users", "userId", other);
                if (user != null) {
                    users.add(userItem(server, request.userId, user));
                }
            }
            return userPage(users, (int) request.longParam("pageIndex", 1));
        });
        server.route("GET", V6 + "/searchUser/1/(\\d+)", request -> {
            long category = request.longGroup(1);
            String key = request.param("searchkey") == null ? "" : request.param("searchkey").trim();
            JsonArray users = new JsonArray();
            for (JsonElement e : server.table("users")) {
                JsonObject user = e.getAsJsonObject();
                boolean match = category == 999999
                        ? !key.isEmpty() && (user.get("nickName").getAsString().toLowerCase().contains(key.toLowerCase())
                                || String.valueOf(user.get("selbezoId").getAsLong()).equals(key))
                        : inStarCategory(server, user.get("userId").getAsLong(), category)
                                && (key.isEmpty() || user.get("nickName").getAsString().contains(key));
                if (match) {
                    users.add(userItem(server, request.userId, user));
                }
            }
            return userPage(users, (int) request.longParam("pageIndex", 1));
        });
        server.route("GET", V6 + "/userRela/recom/global.html", request -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : server.table("users")) {
                JsonObject user = e.getAsJsonObject();
                long id = user.get("userId").getAsLong();
                if (id != request.userId && user.get("userAuthStatus").getAsInt() > 0 && !has(server, request.userId, id, FOLLOW)) {
                    list.add(userItem(server, request.userId, user));
                }
            }
            return Reply.ok(Json.obj("recommendList", list));
        });
    }

    /**
     * Whether the user is a star user of the category (0: of any category).
     */
    private static boolean inStarCategory(BackendServer server, long userId, long category) {
        for (JsonElement e : server.table("starUsers")) {
            JsonObject star = e.getAsJsonObject();
            if (star.get("userId").getAsLong() == userId && (category == 0 || star.get("category").getAsLong() == category)) {
                return true;
            }
        }
        return false;
    }

    private static final int USERS_PER_PAGE = 10;

    private static Reply userPage(JsonArray users, int pageIndex) {
        JsonObject page = new JsonObject();
        JsonArray items = Reply.pageOf(users, pageIndex, USERS_PER_PAGE, page);
        return Reply.ok(Json.obj("items", items, "page", page));
    }

    private static JsonObject userItem(BackendServer server, long viewer, JsonObject user) {
        return Json.obj("user", user, "userRela", relation(server, viewer, user.get("userId").getAsLong()));
    }

    static JsonObject relation(BackendServer server, long me, long other) {
        boolean attend = me != 0 && has(server, me, other, FOLLOW);
        boolean attended = me != 0 && has(server, other, me, FOLLOW);
        return Json.obj("attend", attend ? 1 : 0, "attended", attended ? 1 : 0, "friend", attend && attended ? 1 : 0,
                "black", me != 0 && has(server, me, other, BLACK) ? 1 : 0);
    }

    static boolean has(BackendServer server, long from, long to, int rela) {
        for (JsonElement e : server.table("userRelas")) {
            JsonObject r = e.getAsJsonObject();
            if (r.get("userId").getAsLong() == from && r.get("targetId").getAsLong() == to && r.get("rela").getAsInt() == rela) {
                return true;
            }
        }
        return false;
    }

    private static void removeRela(BackendServer server, long from, long to, int rela) {
        JsonArray table = server.table("userRelas");
        for (int i = table.size() - 1; i >= 0; i--) {
            JsonObject r = table.get(i).getAsJsonObject();
            if (r.get("userId").getAsLong() == from && r.get("targetId").getAsLong() == to && r.get("rela").getAsInt() == rela) {
                table.remove(i);
            }
        }
    }

    // ---- message and privacy settings ----

    private static void registerSettings(BackendServer server) {
        server.route("GET", V6 + "/user/setting/view", request -> {
            long uid = request.longParam("userId", request.userId);
            return Reply.ok(Json.obj("userSetting", settingsOf(server, uid)));
        });
        server.route("POST", V6 + "/user/setting/update", request -> {
            if (request.userId == 0) {
                return Reply.error(401, "请先登录");
            }
            if (request.longParam("userId", request.userId) != request.userId) {
                return Reply.error(403, "无权修改");
            }
            JsonObject settings = settingsOf(server, request.userId);
            for (String key : new String[] {"msgNotifyToast", "msgSysToast", "msgPrivateToast", "msgBizToast", "msgUnknown", "msgBoard"}) {
                if (request.param(key) != null) {
                    settings.addProperty(key, Integer.parseInt(request.param(key)));
                }
            }
            return Reply.ok(Json.obj("userSetting", settings));
        });
    }

    private static JsonObject settingsOf(BackendServer server, long userId) {
        JsonObject settings = server.find("userSettings", "userId", userId);
        if (settings == null) {
            settings = Json.obj("userId", userId, "msgNotifyToast", 1, "msgSysToast", 1, "msgPrivateToast", 1,
                    "msgBizToast", 1, "msgUnknown", 1, "msgBoard", 1);
            server.table("userSettings").add(settings);
        }
        return settings;
    }

    // ---- medals and grades ----

    private static final long PARTNER_APPS_MEDAL = 40;

    private static void awardMedal(BackendServer server, JsonObject user, long medalId) {
        JsonArray got = user.getAsJsonArray("medals");
        for (JsonElement m : got) {
            if (m.getAsJsonObject().get("id").getAsLong() == medalId) {
                return;
            }
        }
        JsonObject medal = server.find("medals", "id", medalId).deepCopy();
        medal.addProperty("got", true);
        got.add(medal);
    }

    private static void registerMedalsAndGrades(BackendServer server) {
        server.route("GET", V6 + "/user/medal/reachAndUnreachList-(\\d+)_cache.html", request -> {
            JsonObject user = server.find("users", "userId", request.longGroup(1));
            if (user == null) {
                return Reply.error(404, "用户不存在");
            }
            java.util.Set<Long> got = new java.util.HashSet<>();
            for (JsonElement m : user.getAsJsonArray("medals")) {
                got.add(m.getAsJsonObject().get("id").getAsLong());
            }
            JsonArray reach = new JsonArray();
            JsonArray unreach = new JsonArray();
            for (JsonElement e : server.table("medals")) {
                JsonObject medal = e.getAsJsonObject().deepCopy();
                boolean has = got.contains(medal.get("id").getAsLong());
                medal.addProperty("got", has);
                (has ? reach : unreach).add(medal);
            }
            return Reply.ok(Json.obj("reachItems", reach, "unreachItems", unreach));
        });
        server.route("GET", V6 + "/user/grade_score/(\\d+)_cache.html", request -> {
            JsonObject user = server.find("users", "userId", request.longGroup(1));
            if (user == null) {
                return Reply.error(404, "用户不存在");
            }
            int grade = user.getAsJsonObject("gradeScore").get("grade").getAsInt();
            JsonObject next = null;
            for (JsonElement e : server.table("grades")) {
                if (e.getAsJsonObject().get("grade").getAsInt() == grade + 1) {
                    next = e.getAsJsonObject();
                }
            }
            return Reply.ok(Json.obj("user", user, "nextGrade", next == null ? grade : grade + 1,
                    "nextGradeScore", next == null ? user.getAsJsonObject("gradeScore").get("score") : next.get("score"),
                    "nextGradeIcon", next == null ? user.getAsJsonObject("gradeScore").get("icon") : next.get("icon")));
        });
    }

    // ---- WeChat and QQ open platforms (clear JSON) ----

    private static void registerThirdParty(BackendServer server) {
        // Answers for any known code and reads neither the appid, the secret nor the grant_type
        // that WeChat's OAuth access_token endpoint requires. The code is removed once used, so a
        // second exchange with it gets the invalid-code reply, as a WeChat code is single-use.
        server.route("GET", "/sns/oauth2/access_token", request -> {
            JsonObject account = first(server.table("wxAccounts"), "authCode", String.valueOf(request.param("code")));
            if (account == null) {
                return Reply.bare(Json.obj("errcode", 40029, "errmsg", "invalid code")).plain();
            }
            account.remove("authCode");
            String token = UUID.randomUUID().toString().replace("-", "");
            account.addProperty("accessToken", token);
            // The refresh token is random and kept nowhere. The access token has no clock: it
            // stays valid until the account's next code exchange replaces it, although the reply
            // claims 7200 seconds as WeChat does.
            return Reply.bare(Json.obj("access_token", token, "expires_in", 7200, "refresh_token", UUID.randomUUID().toString(),
                    "openid", account.get("openid"), "scope", "snsapi_userinfo", "unionid", account.get("unionid"))).plain();
        });
        server.route("GET", "/sns/userinfo", request -> {
            JsonObject account = first(server.table("wxAccounts"), "openid", String.valueOf(request.param("openid")));
            if (account == null || !account.has("accessToken") || !account.get("accessToken").getAsString().equals(request.param("access_token"))) {
                return Reply.bare(Json.obj("errcode", 40001, "errmsg", "invalid credential")).plain();
            }
            // sex is always 1 here, where WeChat gives the account's own value. Fields that
            // WeChat's userinfo carries, such as province, city, country and privilege, are left
            // out.
            return Reply.bare(Json.obj("openid", account.get("openid"), "nickname", account.get("nickname"), "sex", 1,
                    "headimgurl", account.get("headimgurl"), "unionid", account.get("unionid"))).plain();
        });
        server.route("POST", V7 + "/user/login_weixin", request -> {
            JsonObject account = first(server.table("wxAccounts"), "openid", String.valueOf(request.param("weixinId")));
            if (account == null || !account.has("accessToken") || !account.get("accessToken").getAsString().equals(request.param("accessToken"))) {
                return Reply.error(403, "微信授权已失效，请重新登录");
            }
            return loginAs(server, account, "wx", request.param("weixin"));
        });
        server.route("POST", V7 + "/user/login_qq", request -> {
            JsonObject account = first(server.table("qqAccounts"), "openid", String.valueOf(request.param("qqId")));
            if (account == null || !account.get("accessToken").getAsString().equals(request.param("accessToken"))) {
                return Reply.error(403, "QQ授权已失效，请重新登录");
            }
            return loginAs(server, account, "qq", request.param("qq"));
        });
        // Reads neither the oauth_consumer_key that QQ's get_user_info requires nor checks it
        // against an app. The gender is fixed, and only figureurl_qq_2 of QQ's picture fields is
        // returned.
        server.route("GET", "/user/get_user_info", request -> {
            JsonObject account = first(server.table("qqAccounts"), "openid", String.valueOf(request.param("openid")));
            if (account == null || !account.get("accessToken").getAsString().equals(request.param("access_token"))) {
                return Reply.bare(Json.obj("ret", 100030, "msg", "access token invalid")).plain();
            }
            return Reply.bare(Json.obj("ret", 0, "msg", "", "nickname", account.get("nickname"), "gender", "男",
                    "figureurl_qq_2", account.get("figureurl"))).plain();
        });
    }

    // ---- the picture store (Aliyun OSS) ----

    static final String OSS_HOST = "oss.example";
    static final String OSS_BUCKET = "sylavio";

    private static void registerOss(BackendServer server) {
        // The credentials come from this table, not from Aliyun STS. The key id is STS. followed
        // by the user id, and the secret is random and never checked by the PUT route below. The
        // expiration is fixed, so a token issued here never times out.
        server.route("GET", "/oss/stsToken", request -> {
            if (request.userId == 0) {
                return Reply.error(401, "请先登录").plain();
            }
            String token = UUID.randomUUID().toString();
            server.table("ossTokens").add(Json.obj("securityToken", token, "userId", request.userId));
            return Reply.ok(Json.obj("accessKeyId", "STS." + request.userId, "accessKeySecret", UUID.randomUUID().toString(),
                    "securityToken", token, "expiration", "2099-01-01T00:00:00Z")).plain();
        });
        // Takes any PUT path as an object key in the one bucket and overwrites an earlier object
        // with that key. The only check is that the security token, from the query or the
        // x-oss-security-token header, was issued by /oss/stsToken. There is no request signature
        // check as OSS makes, and a rejection is a bare 403 without OSS's XML error body.
        server.route("PUT", "/(.+)", request -> {
            String securityToken = request.param("security-token") != null ? request.param("security-token")
                    : request.header("x-oss-security-token");
            JsonObject token = first(server.table("ossTokens"), "securityToken", String.valueOf(securityToken));
            if (token == null) {
                return Reply.status(403);
            }
            remove(server.table("ossObjects"), "key", request.group(1));
            server.table("ossObjects").add(Json.obj("key", request.group(1), "userId", token.get("userId"), "size", request.rawBody.length));
            server.stored.put("/" + request.group(1), request.rawBody);
            return Reply.status(200);
        });
    }

    /**
     * The text fields of a multipart/form-data body.
     */
    static java.util.Map<String, String> multipartFields(BackendServer.Request request) {
        java.util.Map<String, String> fields = new java.util.HashMap<>();
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("Content-Disposition: form-data; name=\"([^\"]+)\"\r\n(?:Content-Length: \\d+\r\n)?\r\n([^\r]*)\r\n")
                .matcher(request.body);
        while (m.find()) {
            fields.put(m.group(1), m.group(2));
        }
        return fields;
    }

    // ---- small helpers over the tables ----

    static JsonObject first(JsonArray table, String key, String value) {
        for (JsonElement e : table) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsString().equals(value)) {
                return o;
            }
        }
        return null;
    }

    static void remove(JsonArray table, String key, String value) {
        for (int i = table.size() - 1; i >= 0; i--) {
            JsonObject o = table.get(i).getAsJsonObject();
            if (o.has(key) && o.get(key).getAsString().equals(value)) {
                table.remove(i);
            }
        }
    }
}
