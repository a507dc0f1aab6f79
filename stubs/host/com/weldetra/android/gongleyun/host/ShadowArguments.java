// Host stand-in (Robolectric shadow) for React Native's native maps and arrays, which load
// libreactnativejni.so: Arguments hands out Java-backed ones whose toString() gives JSON, as the
// native ones do. JS's values reach the app's methods as these too.
package com.weldetra.android.gongleyun.host;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.Map;

@Implements(Arguments.class)
public class ShadowArguments {
    @Implementation
    protected static WritableMap createMap() {
        return new JsonMap();
    }

    /**
     * createMap and createArray give Java-backed JavaOnlyMap and JavaOnlyArray subclasses in this
     * stub, whereas React Native returns WritableNativeMap and WritableNativeArray backed by its
     * native library.
     */
    @Implementation
    protected static WritableArray createArray() {
        return new JsonArray();
    }

    public static class JsonMap extends JavaOnlyMap {
        @Override
        public String toString() {
            return toJson(this).toString();
        }
    }

    public static class JsonArray extends JavaOnlyArray {
        @Override
        public String toString() {
            return toJson(this).toString();
        }
    }

    /** A JSON text as JS hands it to a native method: maps and arrays of these, numbers as doubles. */
    public static Object fromJson(String json) throws JSONException {
        return fromJson(new org.json.JSONTokener(json).nextValue());
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JsonMap map = new JsonMap();
            JSONObject object = (JSONObject) value;
            for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object item = fromJson(object.get(key));
                if (item == null) map.putNull(key);
                else if (item instanceof Boolean) map.putBoolean(key, (Boolean) item);
                else if (item instanceof Number) map.putDouble(key, ((Number) item).doubleValue());
                else if (item instanceof String) map.putString(key, (String) item);
                else if (item instanceof JsonMap) map.putMap(key, (JsonMap) item);
                else map.putArray(key, (JsonArray) item);
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JsonArray array = new JsonArray();
            JSONArray items = (JSONArray) value;
            for (int i = 0; i < items.length(); i++) {
                Object item = fromJson(items.get(i));
                if (item == null) array.pushNull();
                else if (item instanceof Boolean) array.pushBoolean((Boolean) item);
                else if (item instanceof Number) array.pushDouble(((Number) item).doubleValue());
                else if (item instanceof String) array.pushString((String) item);
                else if (item instanceof JsonMap) array.pushMap((JsonMap) item);
                else array.pushArray((JsonArray) item);
            }
            return array;
        }
        return value == JSONObject.NULL ? null : value;
    }

    static Object toJson(Object value) {
        if (value instanceof ReadableMap) {
            value = ((ReadableMap) value).toHashMap();
        } else if (value instanceof ReadableArray) {
            value = ((ReadableArray) value).toArrayList();
        }
        try {
            if (value instanceof Map) {
                JSONObject object = new JSONObject();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    object.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
                }
                return object;
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) {
                array.put(toJson(item));
            }
            return array;
        }
        return value == null ? JSONObject.NULL : value;
    }
}
