// Stand-in for the JSON library's JsonParser, which no registry serves: it hands on to org.json's JSONTokener.
package json.core;

import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonParser {

    private final String text;

    public JsonParser(String text) {
        this.text = text;
    }

    /** Parses the text; a JSON object comes back as a JsonObject. */
    public Object nextValue() {
        Object value = new JSONTokener(text).nextValue();
        return value instanceof JSONObject ? new JsonObject(value.toString()) : value;
    }
}
