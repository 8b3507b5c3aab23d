// Stand-in for Firebase Auth: the result of a sign-in by the local sign-in stand-in.
package com.google.firebase.auth;

import androidx.annotation.Nullable;

public interface AuthResult {

    @Nullable
    FirebaseUser getUser();
}
