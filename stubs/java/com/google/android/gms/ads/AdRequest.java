// Stand-in for Google Mobile Ads (plain): an ad request (it carries nothing here) and the load error codes.
package com.google.android.gms.ads;

import androidx.annotation.NonNull;

public class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {

        @NonNull
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
