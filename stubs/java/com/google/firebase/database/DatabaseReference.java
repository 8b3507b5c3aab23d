// Stand-in for Firebase Realtime Database: a path into the local JSON tree kept by FirebaseDatabase.
// Writes are done at once and their Task completes after the write; single-value listeners are answered
// on the main thread with the value read when they were added.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference {

    private final FirebaseDatabase mDatabase;
    private final List<String> mPath;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        mDatabase = database;
        mPath = path;
    }

    public DatabaseReference child(@NonNull String pathString) {
        List<String> path = new ArrayList<>(mPath);
        for (String key : pathString.split("/"))
            if (!key.isEmpty()) path.add(key);
        return new DatabaseReference(mDatabase, path);
    }

    public String getKey() {
        return mPath.isEmpty() ? null : mPath.get(mPath.size() - 1);
    }

    public Task<Void> setValue(Object value) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        try {
            mDatabase.write(mPath, value);
            source.setResult(null);
        } catch (Exception e) {
            source.setException(DatabaseError.fromException(e).toException());
        }
        return source.getTask();
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public void addListenerForSingleValueEvent(@NonNull ValueEventListener listener) {
        Handler handler = new Handler(Looper.getMainLooper());
        try {
            DataSnapshot snapshot = new DataSnapshot(getKey(), mDatabase.read(mPath));
            handler.post(() -> listener.onDataChange(snapshot));
        } catch (Exception e) {
            handler.post(() -> listener.onCancelled(DatabaseError.fromException(e)));
        }
    }

    public void keepSynced(boolean keepSynced) {
    }
}
