// Stand-in for Google Mobile Ads (plain): there is no ad server here, so starting the SDK and setting the
// request configuration are accepted and change nothing.
package com.google.android.gms.ads;

import android.content.Context;

import androidx.annotation.NonNull;

public class MobileAds {

    public static void initialize(@NonNull Context context) {
    }

    public static void setRequestConfiguration(@NonNull RequestConfiguration requestConfiguration) {
    }
}
