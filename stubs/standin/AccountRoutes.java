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
            return loginAs(server, account, "yy", account.get("account").getAsString());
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
            user = Json.obj("userId", userId, "selbezoId", 9000000 + userId, "nickName", "", "avatarUrl", "",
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
