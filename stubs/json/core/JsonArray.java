// Stand-in for the JSON library's JsonArray, which no registry serves: org.json's JSONArray under this name.
package json.core;

import org.json.JSONArray;

public class JsonArray extends JSONArray {
}
