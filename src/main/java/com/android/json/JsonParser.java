/*
 * Converts between JSON text and maps of strings. Both parse methods turn each object into a
 * HashMap through toMap, and parseMapList writes a list of maps back as a JSON array.
 */
package com.android.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Flat String views of JSON: every value is text, nested objects and arrays are their JSON text,
 * JSON null is "null". Null or malformed input gives an empty result.
 */
public class JsonParser {

    public static Map<String, String> parseJSONObject(String json) {
        if (json == null) return new HashMap<>();
        try {
            return toMap(new JSONObject(json));
        } catch (JSONException e) {
            return new HashMap<>();
        }
    }

    public static List<Map<String, String>> parseJSONArray(String json) {
        List<Map<String, String>> list = new ArrayList<>();
        if (json == null) return list;
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                // Array elements that are not objects become empty maps, so positions stay aligned
                // with the source: [{"a":1},5] gives two maps, and the second is empty.
                JSONObject object = array.optJSONObject(i);
                list.add(object == null ? new HashMap<>() : toMap(object));
            }
        } catch (JSONException e) {
            list.clear();
        }
        return list;
    }

    public static String parseMapList(List<Map<String, String>> list) {
        JSONArray array = new JSONArray();
        if (list != null) {
            // Each map becomes one object, kept in list order; a null list gives "[]".
            for (Map<String, String> map : list) array.put(new JSONObject(map));
        }
        return array.toString();
    }

    private static HashMap<String, String> toMap(JSONObject object) {
        HashMap<String, String> map = new HashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = object.opt(key);
            // Numbers and booleans become their text: {"n":2,"ok":true} maps n to "2" and ok to
            // "true".
            map.put(key, value == null || value == JSONObject.NULL ? "null" : value.toString());
        }
        return map;
    }
}
