// Stand-in for Firebase Storage: the Task of an upload into the local bucket folder.
package com.google.firebase.storage;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {

    UploadTask(Task<TaskSnapshot> task) {
        super(task);
    }

    public static class TaskSnapshot {

        private final StorageReference mStorage;
        private final long mBytes;

        TaskSnapshot(StorageReference storage, long bytes) {
            mStorage = storage;
            mBytes = bytes;
        }

        @NonNull
        public StorageReference getStorage() {
            return mStorage;
        }

        public long getBytesTransferred() {
            return mBytes;
        }

        public long getTotalByteCount() {
            return mBytes;
        }
    }
}
