// Stand-in for Firebase Storage: a path of an object in the local bucket folder (see FirebaseStorage).
// The work is done at once; the returned Tasks answer their listeners on the main thread, as the real ones.
// putFile reads file Uris by Uri.getPath(); content Uris are not supported (there is no app Context here):
// their upload fails.
package com.google.firebase.storage;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StorageReference {

    private static final String NOT_FOUND = "Object does not exist at location.";

    private final String mPath;

    StorageReference(String path) {
        mPath = path;
    }

    @NonNull
    public StorageReference child(@NonNull String pathString) {
        StringBuilder path = new StringBuilder(mPath);
        for (String part : pathString.split("/"))
            if (!part.isEmpty()) path.append(path.length() == 0 ? "" : "/").append(part);
        return new StorageReference(path.toString());
    }

    @NonNull
    public String getName() {
        return mPath.substring(mPath.lastIndexOf('/') + 1);
    }

    @NonNull
    public String getPath() {
        return "/" + mPath;
    }

    private File file() {
        return new File(FirebaseStorage.bucket(), mPath);
    }

    @NonNull
    public UploadTask putFile(@NonNull Uri uri) {
        TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        try {
            if (uri.getScheme() != null && !uri.getScheme().equals("file"))
                throw new IOException("Only file Uris can be uploaded here: " + uri);
            File file = file();
            file.getParentFile().mkdirs();
            Files.copy(new File(uri.getPath()).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            source.setResult(new UploadTask.TaskSnapshot(this, file.length()));
        } catch (IOException e) {
            source.setException(e);
        }
        return new UploadTask(source.getTask());
    }

    @NonNull
    public FileDownloadTask getFile(@NonNull File destinationFile) {
        TaskCompletionSource<FileDownloadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        try {
            File file = file();
            if (!file.isFile()) throw new FileNotFoundException(NOT_FOUND);
            Files.copy(file.toPath(), destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            source.setResult(new FileDownloadTask.TaskSnapshot(file.length()));
        } catch (IOException e) {
            source.setException(e);
        }
        return new FileDownloadTask(source.getTask());
    }

    /** A file Uri of the object with a token that changes with each upload, as the real download URL's. */
    @NonNull
    public Task<Uri> getDownloadUrl() {
        File file = file();
        if (!file.isFile()) return failure();
        return forResult(Uri.fromFile(file).buildUpon().appendQueryParameter("alt", "media")
                .appendQueryParameter("token", Long.toString(file.lastModified())).build());
    }

    @NonNull
    public Task<Void> delete() {
        File file = file();
        if (!file.isFile() || !file.delete()) return failure();
        // Storage has no folders: drop the ones left empty so listAll does not see them.
        for (File dir = file.getParentFile(); !dir.equals(FirebaseStorage.bucket()) && dir.delete(); )
            dir = dir.getParentFile();
        return forResult(null);
    }

    @NonNull
    public Task<ListResult> listAll() {
        List<StorageReference> items = new ArrayList<>();
        File[] files = file().listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files)
                if (file.isFile()) items.add(child(file.getName()));
        }
        return forResult(new ListResult(items));
    }

    private static <T> Task<T> forResult(T result) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        source.setResult(result);
        return source.getTask();
    }

    private static <T> Task<T> failure() {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        source.setException(new FileNotFoundException(NOT_FOUND));
        return source.getTask();
    }
}
