// Stand-in for Google Mobile Ads (plain): a banner view that shows nothing, since no ad server answers
// here: its unit id, size and requests are accepted and change nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

public class AdView extends FrameLayout {

    public AdView(@NonNull Context context) {
        super(context);
    }

    public void setAdUnitId(@NonNull String adUnitId) {
    }

    public void setAdSize(@NonNull AdSize adSize) {
    }

    public void loadAd(@NonNull AdRequest adRequest) {
    }
}
