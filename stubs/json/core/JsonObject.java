// Stand-in for the JSON library's JsonObject, which no registry serves: org.json's JSONObject under this name.
package json.core;

import org.json.JSONObject;

public class JsonObject extends JSONObject {

    public JsonObject() {
    }

    JsonObject(String source) {
        super(source);
    }

    public JsonObject getObject(String key) {
        return new JsonObject(getJSONObject(key).toString());
    }
}
