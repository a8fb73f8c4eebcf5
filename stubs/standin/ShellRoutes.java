/*
 * Serves pictures and two user actions from the server's shared tables. The captcha route stores a
 * new session with a four-digit code and returns it in a cookie. A report must then find that
 * session and match the code, ignoring case. The captcha is removed as soon as the code matches,
 * even if the report is then refused. Any picture path not in server.stored is drawn by png, which
 * writes an 8-bit RGB PNG: each row starts with a zero filter byte, and the image is one deflated
 * IDAT chunk.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * The stand-in backend's requests of the start and the main screen's shared parts: the captcha
 * and the report of a comment, the mute of a user by a forum's moderator; and the pictures that
 * any screen shows (an uploaded one as it was stored, any other path a plain one of one colour).
 */
class ShellRoutes {
    private static final String V6 = "/api/m/mc/v6";

    static void register(BackendServer server) {
        // A picture the app uploaded comes back as it was stored; a seed picture without bytes is drawn.
        server.route("GET", ".*\\.(png|jpg|jpeg|gif|webp)", request -> server.stored.containsKey(request.path)
                ? Reply.bytes(server.stored.get(request.path), "image/" + request.group(1).replace("jpg", "jpeg"))
                : Reply.bytes(picture(request.path), "image/png"));

        // A captcha picture; its session comes back in the UDBSESSIONID cookie of the form that uses it.
        server.route("GET", V6 + "/img_validate/code", r -> {
            String session = UUID.randomUUID().toString();
            String code = String.format("%04d", new Random().nextInt(10000));
            server.table("captchas").add(Json.obj("session", session, "code", code));
            return Reply.bytes(captchaPicture(code), "image/png").cookie("UDBSESSIONID", session);
        });

        // A report of a comment (replyId < 0) or of one of its replies, with the captcha typed in.
        server.route("POST", V6 + "/comments/(informComment|informReply)", r -> {
            if (r.userId == 0) {
                return Reply.error(401, "请先登录");
            }
            JsonObject captcha = null;
            for (JsonElement e : server.table("captchas")) {
                if (e.getAsJsonObject().get("session").getAsString().equals(r.cookies.get("UDBSESSIONID"))) {
                    captcha = e.getAsJsonObject();
                }
            }
            if (captcha == null || !captcha.get("code").getAsString().equalsIgnoreCase(r.param("validateCode"))) {
                return Reply.error(400, "验证码错误");
            }
            server.table("captchas").remove(captcha);
            if (r.param("informTypes") == null || r.param("informTypes").isEmpty()) {
                return Reply.error(400, "请选择举报类型");
            }
            if (MessageRoutes.liveComment(server, r.longParam("commentId", 0)) == null) {
                return Reply.error(404, "评论已被删除");
            }
            server.table("commentReports").add(Json.obj("userId", r.userId, "commentId", r.longParam("commentId", -1),
                    "replyId", "informReply".equals(r.group(1)) ? r.longParam("replyId", -1) : -1,
                    "informTypes", r.param("informTypes"), "time", System.currentTimeMillis()));
            return Reply.ok(null);
        });

        // A forum's moderator mutes the author of a post there for some days.
        server.route("POST", V6 + "/tieba/group/doForbid/", r -> {
            if (r.userId == 0) {
                return Reply.error(401, "请先登录");
            }
            JsonObject post = server.find("posts", "id", r.longParam("tieId", 0));
            if (post == null) {
                return Reply.error(404, "帖子不存在");
            }
            long forumId = post.get("tiebaId").getAsLong();
            if (!isModerator(server, forumId, r.userId, "forbid_tie")) {
                return Reply.error(403, "没有权限");
            }
            long userId = r.longParam("userId", 0);
            int days = (int) r.longParam("dates", 1);
            server.table("forbids").add(Json.obj("tiebaId", forumId, "userId", userId, "days", days,
                    "reason", r.param("reason"), "byUserId", r.userId,
                    "until", System.currentTimeMillis() + days * 24L * 3600 * 1000));
            for (JsonElement e : Json.filter(server.table("posts"), "userId", userId)) {
                if (e.getAsJsonObject().get("tiebaId").getAsLong() == forumId) {
                    e.getAsJsonObject().addProperty("forbid", 1);
                }
            }
            for (JsonElement e : Json.filter(server.table("postReplies"), "userId", userId)) {
                JsonObject replied = server.find("posts", "id", e.getAsJsonObject().get("tieId").getAsLong());
                if (replied != null && replied.get("tiebaId").getAsLong() == forumId) {
                    e.getAsJsonObject().addProperty("forbid", 1);
                }
            }
            return Reply.ok(null);
        });
    }

    private static boolean isModerator(BackendServer server, long forumId, long userId, String code) {
        for (JsonElement e : Json.filter(server.table("forumRoles"), "tiebaId", forumId)) {
            JsonObject role = e.getAsJsonObject();
            if (role.get("userId").getAsLong() == userId) {
                for (JsonElement c : role.getAsJsonArray("codes")) {
                    if (code.equals(c.getAsString())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    static byte[] picture(String path) throws IOException {
        final int rgb = path.hashCode() & 0x7f7f7f | 0x404040;
        return png(32, 32, (x, y) -> rgb);
    }

    private static final String[] DIGITS = {
            "01110100011001110101110011000101110", "00100011000010000100001000010001110",
            "01110100010000100010001000100011111", "11111000100010000010000011000101110",
            "00010001100101010010111110001000010", "11111100001111000001000011000101110",
            "00110010001000011110100011000101110", "11111000010001000100010000100001000",
            "01110100011000101110100011000101110", "01110100011000101111000010001001100"};

    /**
     * The code drawn in dark digits (5x7 cells, three pixels each) on a light ground.
     */
    static byte[] captchaPicture(final String code) throws IOException {
        final int scale = 3;
        return png((code.length() * 6 + 1) * scale, 9 * scale, (x, y) -> {
            int cx = x / scale - 1;
            int cy = y / scale - 1;
            boolean ink = cx >= 0 && cy >= 0 && cy < 7 && cx % 6 < 5 && cx / 6 < code.length()
                    && DIGITS[code.charAt(cx / 6) - '0'].charAt(cy * 5 + cx % 6) == '1';
            return ink ? 0x303030 : 0xf0ead6;
        });
    }

    interface Pixels {
        int rgb(int x, int y);
    }

    static byte[] png(int width, int height, Pixels pixels) throws IOException {
        byte[] raw = new byte[height * (1 + width * 3)];
        for (int y = 0, i = 0; y < height; y++) {
            raw[i++] = 0;
            for (int x = 0; x < width; x++) {
                int rgb = pixels.rgb(x, y);
                raw[i++] = (byte) (rgb >> 16);
                raw[i++] = (byte) (rgb >> 8);
                raw[i++] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            idat.write(buffer, 0, deflater.deflate(buffer));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(width);
        h.writeInt(height);
        h.write(new byte[] {8, 2, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] name = type.getBytes("US-ASCII");
        d.write(name);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }
}
