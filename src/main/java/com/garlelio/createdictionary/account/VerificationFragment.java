/*
 * Shown after the sign-in link is sent. One button opens a chooser of installed mail apps so the
 * user can find the email. Ten seconds after each resume, a resend option appears that emails the
 * link again to the address saved in preferences. It uses the activity's auth instance and action
 * code settings.
 */
package com.garlelio.createdictionary.account;

import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.garlelio.createdictionary.R;
import com.garlelio.createdictionary.utilities.SnackBarCreator;
import com.garlelio.createdictionary.utilities.Utilities;

import java.util.ArrayList;
import java.util.List;

public class VerificationFragment extends Fragment {
    AuthenticationActivity mParent;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host must be an AuthenticationActivity; its package manager, auth instance and
        // settings are used below.
        mParent = (AuthenticationActivity) getContext();
        view.findViewById(R.id.open_email_app).setOnClickListener(clickedView -> openEmailClientsList());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.authentication_verification_fragment, container, false);
    }

    private void openEmailClientsList() {
        try {
            // A mailto: VIEW intent finds the apps that handle mail. The chooser then offers their
            // launch intents, not this intent, so each app opens at its own start screen rather
            // than a compose screen.
            final Intent emailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:"));
            final PackageManager packageManager = mParent.getPackageManager();
            final List<ResolveInfo> resInfo = packageManager.queryIntentActivities(emailIntent, 0);
            // When no app handles mail, nothing opens and no message is shown; the toast below
            // appears only if a NullPointerException is thrown.
            if (resInfo.size() > 0) {
                // The first app with a launcher screen is the chooser's main target. The others
                // start after it so it is not listed twice.
                int first = 0;
                // The scan stops at the last entry, so first always stays a valid index even when
                // no earlier app can be launched.
                while (first < resInfo.size() - 1 && packageManager.getLaunchIntentForPackage(resInfo.get(first).activityInfo.packageName) == null)
                    first++;
                final Intent chooserIntent = Intent.createChooser(packageManager.getLaunchIntentForPackage(resInfo.get(first).activityInfo.packageName), getString(R.string.choose_email_app));
                final List<LabeledIntent> intentList = new ArrayList<>();
                // For example, entries A (no launcher screen), B and C give first = 1: the chooser
                // targets B, and C is added as an extra choice with its own label and icon.
                for (int i = first + 1; i < resInfo.size(); i++) {
                    final ResolveInfo ri = resInfo.get(i);
                    final String packageName = ri.activityInfo.packageName;
                    final Intent intent = packageManager.getLaunchIntentForPackage(packageName);
                    // A mail handler without a launcher screen is left out of the list.
                    if (intent == null)
                        continue;
                    intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(packageManager), ri.icon));
                }
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new LabeledIntent[intentList.size()]));
                startActivity(chooserIntent);
            }
        } catch (NullPointerException npe) {
            Toast.makeText(mParent, getString(R.string.no_email_app_found), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume schedules another delayed post. The getView check skips the work when the
        // view was destroyed during the 10000 ms wait.
        new Handler().postDelayed(() -> {
            if (getView() != null) {
                getView().findViewById(R.id.resend_link_layout).setVisibility(View.VISIBLE);
                // The address comes from preferences, with "-" when none was saved, and the link
                // reuses the activity's settings so it matches the first email.
                getView().findViewById(R.id.resend_link).setOnClickListener(view -> mParent.mAuth.sendSignInLinkToEmail(Utilities.getSharedPreferences(mParent).getString("email", "-"), mParent.getActionCodeSettings()).addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        // Success shows a snackbar on this page; failure shows the exception's
                        // message in a toast.
                        new SnackBarCreator(getView(), mParent).showSuccessSnackBar(R.string.link_resent);
                    } else
                        Toast.makeText(mParent, task.getException().getMessage(), Toast.LENGTH_LONG).show();
                }));
            }
        }, 10000);
    }
}
