/*
 * Turns any object into JSON text by recursively mapping it to org.json values. Strings, numbers
 * and booleans stay as they are, collections and arrays become JSONArray, and maps and other
 * objects become JSONObject. toJson then renders the result with String.valueOf.
 */
package core.internal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;

/**
 * Writes an object's public fields as JSON, lists, arrays, maps and nested objects included.
 */
public final class JsonUtils {

    public static String toJson(Object object) {
        // A top-level String comes back without quotes, so toJson("abc") gives abc, while null
        // gives null.
        return String.valueOf(toJsonValue(object));
    }

    private static Object toJsonValue(Object value) {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection) value) {
                array.put(toJsonValue(item));
            }
            return array;
        }
        // java.lang.reflect.Array is used so that primitive arrays such as int[] are handled too.
        if (value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                array.put(toJsonValue(Array.get(value, i)));
            }
            return array;
        }
        JSONObject json = new JSONObject();
        try {
            // Map is not a Collection, so maps reach this point; each key becomes text through
            // String.valueOf.
            if (value instanceof Map) {
                for (Map.Entry entry : ((Map<?, ?>) value).entrySet()) {
                    json.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
                }
                return json;
            }
            // getFields returns only public fields, inherited ones included, so an object with no
            // public instance fields becomes {}.
            for (Field field : value.getClass().getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    json.put(field.getName(), toJsonValue(field.get(value)));
                }
            }
        } catch (JSONException | IllegalAccessException e) {
            LogUtils.logError(e);
        }
        return json;
    }
}
