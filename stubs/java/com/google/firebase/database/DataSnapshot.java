// Stand-in for Firebase Realtime Database: an immutable copy of one node of the local JSON tree.
// Numbers come back as Long (or Double), objects as Map<String, Object>, as the real library gives them;
// getValue(Class) converts between number types and fails like the real one on other mismatches.
package com.google.firebase.database;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String mKey;
    private final Object mJson;

    DataSnapshot(String key, Object json) {
        mKey = key;
        mJson = json == JSONObject.NULL ? null : json;
    }

    public String getKey() {
        return mKey;
    }

    public boolean exists() {
        return mJson != null;
    }

    @NonNull
    public DataSnapshot child(@NonNull String path) {
        String key = mKey;
        Object node = mJson;
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            key = part;
            node = node instanceof JSONObject ? ((JSONObject) node).opt(part) : null;
        }
        return new DataSnapshot(key, node);
    }

    public boolean hasChild(@NonNull String path) {
        return child(path).exists();
    }

    public long getChildrenCount() {
        return mJson instanceof JSONObject ? ((JSONObject) mJson).length() : 0;
    }

    /** Children in the server's key order: integer keys first by value, then the others by name. */
    @NonNull
    public Iterable<DataSnapshot> getChildren() {
        List<String> keys = new ArrayList<>();
        if (mJson instanceof JSONObject)
            for (Iterator<String> it = ((JSONObject) mJson).keys(); it.hasNext(); ) keys.add(it.next());
        keys.sort((a, b) -> {
            Integer x = asInt(a), y = asInt(b);
            if (x != null && y != null) return x.compareTo(y);
            if (x != null || y != null) return x != null ? -1 : 1;
            return a.compareTo(b);
        });
        List<DataSnapshot> children = new ArrayList<>();
        for (String key : keys) children.add(new DataSnapshot(key, ((JSONObject) mJson).opt(key)));
        return children;
    }

    public Object getValue() {
        return plain(mJson);
    }

    public <T> T getValue(@NonNull Class<T> valueType) {
        Object value = plain(mJson);
        if (value == null) return null;
        if (value instanceof Number) {
            Number number = (Number) value;
            // Narrowing here is a plain intValue() with no range check, so a Long above
            // Integer.MAX_VALUE silently wraps. Firebase instead throws DatabaseException when the
            // value is out of 32-bit range.
            if (valueType == Integer.class) return valueType.cast(number.intValue());
            if (valueType == Long.class) return valueType.cast(number.longValue());
            if (valueType == Double.class) return valueType.cast(number.doubleValue());
        }
        // Any other target class must already match the stored value, or this stub throws
        // DatabaseException. A node stored as a map therefore fails when a custom class is asked
        // for, unlike Firebase, which fills that class's public fields or setters from the map's
        // keys.
        if (!valueType.isInstance(value))
            throw new DatabaseException("Failed to convert value of type " + value.getClass().getName() + " to " + valueType.getSimpleName());
        return valueType.cast(value);
    }

    private static Object plain(Object json) {
        if (json == null || json == JSONObject.NULL) return null;
        if (json instanceof Integer || json instanceof Long) return ((Number) json).longValue();
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            JSONObject object = (JSONObject) json;
            for (Iterator<String> it = object.keys(); it.hasNext(); ) {
                String key = it.next();
                map.put(key, plain(object.opt(key)));
            }
            return map;
        }
        return json;
    }

    private static Integer asInt(String key) {
        try {
            return Integer.valueOf(key);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
