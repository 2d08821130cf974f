// Stand-in for the bundled JSON library's object, not served under this name (the platform's own
// org.json shadows the real one): an XML element's children keyed by qualified tag name.
package app.xml;

import app.json.JsonException;

import java.util.LinkedHashMap;
import java.util.Map;

public class JsonObject {
    public final Map<String, Object> values = new LinkedHashMap<>();

    /** A String for a text-only element, a JsonObject otherwise. */
    public Object get(String key) {
        Object value = values.get(key);
        if (value == null) {
            throw new JsonException("JSONObject[" + quote(key) + "] not found.");
        }
        return value;
    }

    public JsonObject getJsonObject(String key) {
        Object value = get(key);
        if (value instanceof JsonObject) {
            return (JsonObject) value;
        }
        throw new JsonException("JSONObject[" + quote(key) + "] is not a JSONObject.");
    }

    public int getInt(String key) {
        Object value = get(key);
        try {
            // Values stay text here, while the library's XML reader turns numeric text into
            // numbers.
            return Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            throw new JsonException("JSONObject[" + quote(key) + "] is not an int.");
        }
    }

    public static String quote(String string) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : string.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.append('"').toString();
    }
}
