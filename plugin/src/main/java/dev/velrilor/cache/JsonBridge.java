package dev.velrilor.cache;

import dev.velrilor.libs.gson.Gson;
import dev.velrilor.libs.gson.JsonElement;
import dev.velrilor.libs.gson.JsonParser;
import dev.velrilor.libs.json.JSONException;
import dev.velrilor.libs.json.JSONObject;

/**
 * Builds the socket.io wire objects from Gson trees; the result is handed to socket.io as
 * {@link JSONObject}.
 */
public final class JsonBridge
{

    private static final Gson GSON = new Gson();

    private JsonBridge() {}

    /** Converts a Gson object tree into a socket.io JSON payload. */
    public static JSONObject toJSONObject(JsonElement element)
    {
        try {
            // The tree goes through JSON text because Gson trees and JSONObject have no direct
            // conversion. Non-object roots fail here, since JSONObject accepts only an object.
            return new JSONObject(GSON.toJson(element));
        } catch (final JSONException e) {
            throw new IllegalStateException("Invalid JSON", e);
        }
    }

    public static void putBytes(JSONObject object, String parentKey, String key, byte[] bytes)
    {
        try {
            // parentKey must name a nested object, or the JSONException comes back as
            // IllegalStateException. The byte[] is stored as the value itself, not encoded.
            object.getJSONObject(parentKey).put(key, bytes);
        } catch (final JSONException e) {
            throw new IllegalStateException("Invalid JSON", e);
        }
    }

    /** Parses an argument handed over by socket.io to the Gson object tree. */
    public static JsonElement parseJson(Object arg)
    {
        // String.valueOf turns null into "null", which parses to JsonNull. Callers then throw in
        // getAsJsonObject and take their catch path.
        return JsonParser.parseString(String.valueOf(arg));
    }

}
