// Stand-in for Firebase Auth: the settings of a sign-in link. Only the URL goes into the links the local
// sign-in stand-in writes; the in-app and Android package settings only steer a real mail link's opening.
package com.google.firebase.auth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ActionCodeSettings {

    private final String mUrl;

    private ActionCodeSettings(String url) {
        mUrl = url;
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    @NonNull
    public String getUrl() {
        return mUrl;
    }

    public static class Builder {

        private String mUrl;

        @NonNull
        public Builder setUrl(@NonNull String url) {
            mUrl = url;
            return this;
        }

        @NonNull
        public Builder setHandleCodeInApp(boolean status) {
            return this;
        }

        @NonNull
        public Builder setAndroidPackageName(@NonNull String packageName, boolean installIfNotAvailable, @Nullable String minimumVersion) {
            return this;
        }

        @NonNull
        public ActionCodeSettings build() {
            return new ActionCodeSettings(mUrl);
        }
    }
}
