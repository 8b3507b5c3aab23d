// Stand-in for Google Mobile Ads (plain): the global ad request settings (none are set by the app).
package com.google.android.gms.ads;

import androidx.annotation.NonNull;

public class RequestConfiguration {

    private RequestConfiguration() {
    }

    public static class Builder {

        @NonNull
        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}
