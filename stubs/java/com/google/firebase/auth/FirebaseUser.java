// Stand-in for Firebase Auth: the signed-in user of the local sign-in stand-in (see FirebaseAuth); the uid
// is the first 28 hex digits of the SHA-1 of the address, so it is the same on every run.
package com.google.firebase.auth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FirebaseUser {

    private final String mEmail;
    private final String mUid;

    FirebaseUser(String email) {
        mEmail = email;
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(email.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            mUid = hex.substring(0, 28);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @NonNull
    public String getUid() {
        return mUid;
    }

    @Nullable
    public String getEmail() {
        return mEmail;
    }
}
