package json;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Gson wrapper for the app's stored and received JSON. Empty input (the stored login after a
 * sign-out) and text Gson cannot parse both give null, which callers check to tell a bad reply.
 */
public class JsonParser {
    private final Gson gson = new Gson();

    public <T> T fromJson(String json, Class<T> type) {
        try {
            return gson.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }

    public String toJson(Object object) {
        return gson.toJson(object);
    }
}
