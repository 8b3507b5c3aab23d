// Stand-in for Firebase Realtime Database: the "server" is one JSON tree in <firebase.stub.dir>/database.json
// (system property firebase.stub.dir, default <java.io.tmpdir>/firebase-stub), read fresh on each read and
// written on each write, so two app runs (or two Robolectric "devices" in one JVM) share it. When the file
// does not exist yet, the tree starts from the class-path seed /firebase-seed.json. Everything is local, so
// persistence and keepSynced have nothing to add.
package com.google.firebase.database;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {

    private static FirebaseDatabase mInstance;

    public static synchronized FirebaseDatabase getInstance() {
        if (mInstance == null) mInstance = new FirebaseDatabase();
        return mInstance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }

    public void setPersistenceEnabled(boolean enabled) {
    }

    private static File treeFile() {
        String dir = System.getProperty("firebase.stub.dir", new File(System.getProperty("java.io.tmpdir"), "firebase-stub").getPath());
        return new File(dir, "database.json");
    }

    private static JSONObject readTree() throws IOException, JSONException {
        File file = treeFile();
        if (file.exists()) return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        try (InputStream seed = FirebaseDatabase.class.getResourceAsStream("/firebase-seed.json")) {
            if (seed == null) return new JSONObject();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = seed.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            return new JSONObject(bytes.toString("UTF-8"));
        }
    }

    /** The raw JSON value at path (JSONObject, String, Number, Boolean) or null. */
    synchronized Object read(List<String> path) throws IOException, JSONException {
        Object node = readTree();
        for (String key : path) {
            if (!(node instanceof JSONObject)) return null;
            node = ((JSONObject) node).opt(key);
        }
        return node;
    }

    /** Writes value at path (null removes it, and parents left empty go with it, as on the server). */
    synchronized void write(List<String> path, Object value) throws IOException, JSONException {
        Object json = toJson(value);
        JSONObject root = readTree();
        if (path.isEmpty()) {
            root = json instanceof JSONObject ? (JSONObject) json : new JSONObject();
        } else {
            List<JSONObject> parents = new ArrayList<>();
            JSONObject node = root;
            for (String key : path.subList(0, path.size() - 1)) {
                parents.add(node);
                Object next = node.opt(key);
                if (!(next instanceof JSONObject)) {
                    if (json == null) return;
                    next = new JSONObject();
                    node.put(key, next);
                }
                node = (JSONObject) next;
            }
            String last = path.get(path.size() - 1);
            if (json != null) node.put(last, json);
            else {
                node.remove(last);
                for (int i = parents.size() - 1; i >= 0 && node.length() == 0; i--) {
                    parents.get(i).remove(path.get(i));
                    node = parents.get(i);
                }
            }
        }
        File file = treeFile();
        file.getParentFile().mkdirs();
        File temp = new File(file.getPath() + ".tmp");
        Files.write(temp.toPath(), root.toString(2).getBytes(StandardCharsets.UTF_8));
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** String, Boolean, numbers and Map<String, Object> (nulls and empty maps dropped) as JSON. */
    private static Object toJson(Object value) throws JSONException {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Number) {
            Number number = (Number) value;
            return value instanceof Double || value instanceof Float ? (Object) number.doubleValue() : (Object) number.longValue();
        }
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = toJson(entry.getValue());
                if (child != null) object.put(String.valueOf(entry.getKey()), child);
            }
            return object.length() == 0 ? null : object;
        }
        throw new DatabaseException("Failed to parse node with class " + value.getClass());
    }
}
