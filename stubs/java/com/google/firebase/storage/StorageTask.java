// Stand-in for Firebase Storage: the base of UploadTask and FileDownloadTask, a Task that hands every
// call to a real play-services Task (made by a TaskCompletionSource), so listeners run on the main thread.
package com.google.firebase.storage;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

public abstract class StorageTask<T> extends Task<T> {

    private final Task<T> mTask;

    StorageTask(Task<T> task) {
        mTask = task;
    }

    @Override
    public boolean isComplete() {
        return mTask.isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return mTask.isSuccessful();
    }

    @Override
    public boolean isCanceled() {
        return mTask.isCanceled();
    }

    @Override
    public T getResult() {
        return mTask.getResult();
    }

    @Override
    public <X extends Throwable> T getResult(@NonNull Class<X> exceptionType) throws X {
        return mTask.getResult(exceptionType);
    }

    @Override
    public Exception getException() {
        return mTask.getException();
    }

    @NonNull
    @Override
    public StorageTask<T> addOnSuccessListener(@NonNull OnSuccessListener<? super T> listener) {
        mTask.addOnSuccessListener(listener);
        return this;
    }

    @NonNull
    @Override
    public StorageTask<T> addOnSuccessListener(@NonNull Activity activity, @NonNull OnSuccessListener<? super T> listener) {
        mTask.addOnSuccessListener(activity, listener);
        return this;
    }

    @NonNull
    @Override
    public StorageTask<T> addOnSuccessListener(@NonNull Executor executor, @NonNull OnSuccessListener<? super T> listener) {
        mTask.addOnSuccessListener(executor, listener);
        return this;
    }

    @NonNull
    @Override
    public StorageTask<T> addOnFailureListener(@NonNull OnFailureListener listener) {
        mTask.addOnFailureListener(listener);
        return this;
    }

    @NonNull
    @Override
    public StorageTask<T> addOnFailureListener(@NonNull Activity activity, @NonNull OnFailureListener listener) {
        mTask.addOnFailureListener(activity, listener);
        return this;
    }

    @NonNull
    @Override
    public StorageTask<T> addOnFailureListener(@NonNull Executor executor, @NonNull OnFailureListener listener) {
        mTask.addOnFailureListener(executor, listener);
        return this;
    }

    @NonNull
    @Override
    public StorageTask<T> addOnCompleteListener(@NonNull OnCompleteListener<T> listener) {
        mTask.addOnCompleteListener(task -> listener.onComplete(this));
        return this;
    }

    @NonNull
    @Override
    public StorageTask<T> addOnCompleteListener(@NonNull Activity activity, @NonNull OnCompleteListener<T> listener) {
        mTask.addOnCompleteListener(activity, task -> listener.onComplete(this));
        return this;
    }

    @NonNull
    @Override
    public StorageTask<T> addOnCompleteListener(@NonNull Executor executor, @NonNull OnCompleteListener<T> listener) {
        mTask.addOnCompleteListener(executor, task -> listener.onComplete(this));
        return this;
    }

    @NonNull
    @Override
    public StorageTask<T> addOnCanceledListener(@NonNull OnCanceledListener listener) {
        mTask.addOnCanceledListener(listener);
        return this;
    }

    @NonNull
    @Override
    public StorageTask<T> addOnCanceledListener(@NonNull Activity activity, @NonNull OnCanceledListener listener) {
        mTask.addOnCanceledListener(activity, listener);
        return this;
    }

    @NonNull
    @Override
    public StorageTask<T> addOnCanceledListener(@NonNull Executor executor, @NonNull OnCanceledListener listener) {
        mTask.addOnCanceledListener(executor, listener);
        return this;
    }

    @NonNull
    @Override
    public <R> Task<R> continueWith(@NonNull Continuation<T, R> continuation) {
        return mTask.continueWith(task -> continuation.then(this));
    }

    @NonNull
    @Override
    public <R> Task<R> continueWith(@NonNull Executor executor, @NonNull Continuation<T, R> continuation) {
        return mTask.continueWith(executor, task -> continuation.then(this));
    }

    @NonNull
    @Override
    public <R> Task<R> continueWithTask(@NonNull Continuation<T, Task<R>> continuation) {
        return mTask.continueWithTask(task -> continuation.then(this));
    }

    @NonNull
    @Override
    public <R> Task<R> continueWithTask(@NonNull Executor executor, @NonNull Continuation<T, Task<R>> continuation) {
        return mTask.continueWithTask(executor, task -> continuation.then(this));
    }

    @NonNull
    @Override
    public <R> Task<R> onSuccessTask(@NonNull SuccessContinuation<T, R> continuation) {
        return mTask.onSuccessTask(continuation);
    }

    @NonNull
    @Override
    public <R> Task<R> onSuccessTask(@NonNull Executor executor, @NonNull SuccessContinuation<T, R> continuation) {
        return mTask.onSuccessTask(executor, continuation);
    }
}
