// Stand-in for the JSON library's JsonException, which no registry serves: org.json's JSONException under this name.
package json.core;

import org.json.JSONException;

public class JsonException extends JSONException {

    public JsonException(String message) {
        super(message);
    }
}
