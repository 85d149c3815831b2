package dev.velrilor.plugin.net;

import dev.velrilor.libs.gson.Gson;
import dev.velrilor.libs.gson.JsonElement;
import dev.velrilor.libs.gson.JsonParser;
import dev.velrilor.libs.json.JSONException;
import dev.velrilor.libs.json.JSONObject;

/**
 * Umwandlung zwischen Gson-Elementen und den org.json-Objekten, die
 * socket.io-java für die Verbindung erwartet.
 */
public final class JsonBridge {

    private static final Gson GSON = new Gson();

    private JsonBridge() {
    }

    public static JSONObject toOrg(JsonElement element) {
        try {
            // Gson element to JSON text, then parsed again into org.json; a parse error becomes an
            // unchecked exception.
            return new JSONObject(GSON.toJson(element));
        } catch (JSONException e) {
            throw new IllegalStateException("Invalid JSON", e);
        }
    }

    /**
     * Legt {@code bytes} unverändert als Feld {@code field} in das Unterobjekt
     * {@code child}.
     */
    public static void putBinary(JSONObject object, String child, String field, byte[] bytes) {
        try {
            object.getJSONObject(child).put(field, bytes);
        } catch (JSONException e) {
            throw new IllegalStateException("Invalid JSON", e);
        }
    }

    public static JsonElement fromOrg(Object value) {
        // Goes via the value's string form; null becomes the text "null" and parses as JSON null.
        return JsonParser.parseString(String.valueOf(value));
    }
}
