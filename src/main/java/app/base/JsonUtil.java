/*
 * Converts between JSON text and Java objects, lists and maps through one shared Gson instance,
 * and reads single JSON elements with null tolerance. Every member is static and the private
 * constructor stops instantiation, so callers use the class name directly. Each Gson-based
 * conversion returns null instead of converting while the shared field is null.
 */
package app.base;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

/**
 * jsontool
 * 解析json字符串
 */
public class JsonUtil {
    private static Gson gson = new Gson();

    private JsonUtil() {
    }

    public static JsonObject parseObject(String strJson) {
        // JsonParser throws on malformed text, and getAsJsonObject throws when the top-level value
        // is an array or primitive rather than an object.
        return JsonParser.parseString(strJson).getAsJsonObject();
    }

    /**
     * T is erased at runtime, so Gson sees only a type variable and decodes map values as plain
     * JSON types, such as numbers as Double, whatever T the caller names.
     */
    public static <T> List<Map<String, T>> fromJsonListOfMap(String gsonString) {
        if (gson != null) {
            //转成list
            return gson.fromJson(gsonString, new TypeToken<List<Map<String, T>>>() {
            }.getType());
        }
        return null;
    }

    public static Integer getAsInteger(JsonElement json) {
        if (json == null) {
            return null;
        }
        // Only a missing element gives null; a JSON null element or a non-numeric value still
        // throws from getAsInt.
        return json.getAsInt();
    }

    /**
     * The raw Map.class token gives the same untyped value decoding, and the result is returned
     * through an unchecked cast to Map<String, T>.
     */
    public static <T> Map<String, T> fromJsonMap(String gsonString) {
        if (gson != null) {
            //转成map的
            return gson.fromJson(gsonString, Map.class);
        }
        return null;
    }



    public static String toJson(Object object) {
        if (gson != null) {
            return gson.toJson(object);
        }
        return null;
    }

    public static String getAsString(JsonElement json) {
        if (json == null) {
            return null;
        }
        return json.getAsString();
    }


    public static <T> T fromJson(String gsonString, Class<T> cls) {
        if (gson != null) {
            return gson.fromJson(gsonString, cls);
        }
        return null;
    }

    public static <T> List<T> fromJsonList(String gsonString, Class<T> cls) {
        if (gson != null) {
            // getParameterized builds the List<cls> type at runtime, so elements are decoded as
            // cls instances rather than as maps.
            return gson.fromJson(gsonString, TypeToken.getParameterized(List.class, cls).getType());
        }
        return null;
    }

}
