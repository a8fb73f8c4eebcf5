package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * Small helpers over Gson's tree for the stand-in backend's handlers.
 */
public class Json {
    private static final Gson GSON = new Gson();

    public static JsonElement tree(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        return value instanceof JsonElement ? (JsonElement) value : GSON.toJsonTree(value);
    }

    public static JsonObject obj(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            o.add((String) keyValues[i], tree(keyValues[i + 1]));
        }
        return o;
    }

    public static JsonArray filter(JsonArray all, String key, long value) {
        JsonArray out = new JsonArray();
        for (JsonElement e : all) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsLong() == value) {
                out.add(o);
            }
        }
        return out;
    }

    /**
     * The items whose given text fields contain the keyword, in any case.
     */
    public static JsonArray search(JsonArray all, String keyword, String... keys) {
        JsonArray out = new JsonArray();
        for (JsonElement e : all) {
            JsonObject o = e.getAsJsonObject();
            for (String key : keys) {
                if (o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsString().toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT))) {
                    out.add(o);
                    break;
                }
            }
        }
        return out;
    }

    public static long nextId(JsonArray all, String key) {
        long max = 0;
        for (JsonElement e : all) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(key)) {
                max = Math.max(max, o.get(key).getAsLong());
            }
        }
        return max + 1;
    }
}
