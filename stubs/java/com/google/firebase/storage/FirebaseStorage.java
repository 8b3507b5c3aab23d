// Stand-in for Firebase Storage: the "bucket" is the folder <firebase.stub.dir>/storage on this machine
// (system property firebase.stub.dir, default <java.io.tmpdir>/firebase-stub), shared by every app run.
package com.google.firebase.storage;

import androidx.annotation.NonNull;

import java.io.File;

public class FirebaseStorage {

    private static FirebaseStorage mInstance;

    @NonNull
    public static synchronized FirebaseStorage getInstance() {
        if (mInstance == null) mInstance = new FirebaseStorage();
        return mInstance;
    }

    @NonNull
    public StorageReference getReference() {
        return new StorageReference("");
    }

    static File bucket() {
        String dir = System.getProperty("firebase.stub.dir", new File(System.getProperty("java.io.tmpdir"), "firebase-stub").getPath());
        return new File(dir, "storage");
    }
}
