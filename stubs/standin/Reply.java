package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A reply of the stand-in backend: by default the envelope {code, msg, result[, page]},
 * encrypted as the app expects.
 */
public class Reply {
    int status = 200;
    Object json;
    boolean plain;
    byte[] bytes;
    String contentType;
    final List<String> cookies = new ArrayList<String>();

    public static Reply ok(Object result) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("code", 200);
        envelope.addProperty("msg", "success");
        Reply reply = new Reply();
        reply.json = envelope;
        reply.result(result);
        return reply;
    }

    public static Reply error(int code, String msg) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("code", code);
        envelope.addProperty("msg", msg);
        Reply reply = new Reply();
        reply.json = envelope;
        return reply;
    }

    /**
     * A body that is not an envelope: an object as JSON, or a text as it is; still encrypted.
     */
    public static Reply bare(Object body) {
        Reply reply = new Reply();
        reply.json = body;
        return reply;
    }

    public static Reply bytes(byte[] bytes, String contentType) {
        Reply reply = new Reply();
        reply.bytes = bytes;
        reply.contentType = contentType;
        return reply;
    }

    public static Reply status(int status) {
        Reply reply = new Reply();
        reply.status = status;
        return reply;
    }

    public Reply result(Object result) {
        ((JsonObject) json).add("result", Json.tree(result));
        return this;
    }

    public Reply page(JsonObject page) {
        ((JsonObject) json).add("page", page);
        return this;
    }

    /**
     * Sent as it is, not encrypted (the app reads these hosts' replies in clear).
     */
    public Reply plain() {
        plain = true;
        return this;
    }

    public Reply cookie(String name, String value) {
        cookies.add(name + "=" + value + "; Path=/");
        return this;
    }

    /**
     * One page of a list: the items of page pageIndex (from 1) and the page object
     * {pageIndex, pageCount, count}.
     */
    public static JsonArray pageOf(JsonArray all, int pageIndex, int pageSize, JsonObject pageOut) {
        JsonArray items = new JsonArray();
        int from = Math.max(0, (pageIndex - 1) * pageSize);
        for (int i = from; i < all.size() && i < from + pageSize; i++) {
            items.add(all.get(i));
        }
        pageOut.addProperty("pageIndex", pageIndex);
        pageOut.addProperty("pageCount", pageSize <= 0 ? 1 : (all.size() + pageSize - 1) / pageSize);
        pageOut.addProperty("count", all.size());
        pageOut.addProperty("next", from + pageSize < all.size() ? pageIndex + 1 : -1);
        return items;
    }
}
