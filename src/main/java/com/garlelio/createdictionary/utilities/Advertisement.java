/*
 * Shows an interstitial ad behind a blocking progress dialog before a settings action runs, then
 * reports back through the notifier. Everything starts in the constructor: the dialog appears, the
 * ad loads, and done is called when the ad shows, fails to show, or no ad fills the request. For
 * any other load error, the dialog closes and a toast appears, but done is not called.
 */
package com.garlelio.createdictionary.utilities;

import android.app.ProgressDialog;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.garlelio.createdictionary.R;
import com.garlelio.createdictionary.settings.SettingsActivity;

public class Advertisement {

    private final SettingsActivity mParent;
    ProgressDialog mDialog;

    private InterstitialAd mInterstitial;

    private final Notifier mCallback;

    /**
     * from picks the dialog message: 4 means saving changes, and 0 to 3 pick backup, import,
     * sharing or receiving; any other value throws an index error.
     */
    public Advertisement(Notifier callback, SettingsActivity parent, int from) {

        mParent = parent;
        mCallback = callback;

        startAdLoadingProcess(from);
    }

    private void startAdLoadingProcess(int from) {

        mDialog = new ProgressDialog(mParent);
        mDialog.setMessage(mParent.getString(from == 4 ? R.string.saving_changes : new int[]{R.string.preparing_for_backup,
                R.string.preparing_for_import, R.string.preparing_for_sharing, R.string.preparing_for_receiving}[from]));
        // The dialog can't be cancelled, so it stays up until one of the load or show outcomes
        // dismisses it.
        mDialog.setCancelable(false);
        mDialog.show();

        initializeAd();
    }

    void initializeAd() {

        AdRequest request = new AdRequest.Builder().build();
        InterstitialAd.load(mParent,
                "ca-app-pub-0000000000000000/0000000000", request,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {

                        mInterstitial = interstitialAd;
                        mInterstitial.show(mParent);

                        mInterstitial.setFullScreenContentCallback(new FullScreenContentCallback() {

                            @Override
                            public void onAdDismissedFullScreenContent() {}

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {

                                mDialog.dismiss();
                                mCallback.done();
                                mInterstitial = null;
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {

                                // The action continues as soon as the ad is on screen, not when it
                                // is dismissed, which is why the dismiss handler does nothing.
                                mDialog.dismiss();
                                mCallback.done();
                                mInterstitial = null;
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {

                        mDialog.dismiss();

                        // A no-fill result means no ad is available, so the action goes ahead; any
                        // other code is reported to the user as an error.
                        if (loadAdError.getCode() != AdRequest.ERROR_CODE_NO_FILL)
                            Toast.makeText(mParent, mParent.getString(R.string.an_error_has_occurred), Toast.LENGTH_SHORT).show();
                        else mCallback.done();
                        mInterstitial = null;
                    }
                });
    }
}
