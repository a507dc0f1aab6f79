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
