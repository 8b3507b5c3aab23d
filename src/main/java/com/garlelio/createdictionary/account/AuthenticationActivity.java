/*
 * Runs a three-page sign-in flow: a sign-up page, a login page and a page shown after a sign-in
 * link is emailed. The page fragments call back into sendVerificationEmail. It checks
 * connectivity, asks Firebase Auth to email a link built by getActionCodeSettings, and on success
 * saves the email and name to shared preferences and moves to page 2. onPageSelected keeps the
 * back and skip buttons in step with the current page. The fragments read mViewPager and mAuth
 * directly, so onCreate must have set them before any fragment acts.
 */
package com.garlelio.createdictionary.account;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.ActionCodeSettings;
import com.google.firebase.auth.FirebaseAuth;
import com.garlelio.createdictionary.R;
import com.garlelio.createdictionary.utilities.StaticPager;
import com.garlelio.createdictionary.utilities.Utilities;

public class AuthenticationActivity extends AppCompatActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

    /**
     * Package-visible so SignUpFragment can switch pages; index 0 is sign-up, 1 is login and 2 is
     * verification, matching the order of the Adapter's array.
     */
    StaticPager mViewPager;
    private ImageButton mBackButton;
    /**
     * VerificationFragment also uses this instance to resend the link.
     */
    FirebaseAuth mAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authentication);
        mAuth = FirebaseAuth.getInstance();
        mViewPager = findViewById(R.id.authentication_view_pager);
        mBackButton = findViewById(R.id.login_back_button);

        mViewPager.setAdapter(new Adapter(getSupportFragmentManager()));

        mBackButton.setOnClickListener(this);
        findViewById(R.id.skip_login_button).setOnClickListener(this);
        Glide.with(this).load(R.drawable.ic_launcher).into((ImageView) findViewById(R.id.image));
        // Page changes from swipes, from the back button and from the fragments all pass through
        // onPageSelected below.
        mViewPager.addOnPageChangeListener(this);
    }

    @Override
    public void onBackPressed() {
        // Only the login page (1) scrolls back to sign-up; on the sign-up or verification page the
        // default back handling runs and the activity closes.
        if (mViewPager.getCurrentItem() == 1)
            mViewPager.setCurrentItem(0, true);
        else
            super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login_back_button:
                onBackPressed();
                break;
            case R.id.skip_login_button:
                // Skipping closes the activity without signing in, except on the verification
                // page, where onPageSelected also hides this button.
                if (mViewPager.getCurrentItem() != 2)
                    finish();
                break;
        }
    }

    /**
     * The name is null when LoginFragment calls this, and the stored username then falls back to
     * the your_name string; the request is sent only when Utilities.internetIsConnected runs the
     * callback.
     */
    void sendVerificationEmail(final String name, final String email) {
        Utilities.internetIsConnected(new Handler(), findViewById(R.id.container), this, () -> {
            final ProgressDialog progressDialog = new ProgressDialog(AuthenticationActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.sending_email));
            progressDialog.setIndeterminate(true);
            // The spinner can't be dismissed by tapping outside it, so it stays up until the
            // request completes with either result.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            mAuth.sendSignInLinkToEmail(email, getActionCodeSettings())
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            // Success moves to the verification page. The email saved below is
                            // what VerificationFragment's resend option reads back.
                            mViewPager.setCurrentItem(2, true);
                            progressDialog.dismiss();
                            // For example, signing up as "Ana" stores username "Ana", while a
                            // login (name null) stores the your_name string.
                            Utilities.getSharedPreferences(AuthenticationActivity.this).edit().putString("email", email).putString("username", (name == null) ? getString(R.string.your_name) : name).apply();
                        } else {
                            // On failure the user stays on the current page and sees the
                            // exception's message.
                            Toast.makeText(AuthenticationActivity.this, task.getException().getMessage(), Toast.LENGTH_LONG).show();
                            progressDialog.dismiss();
                        }
                    });
        });
    }

    /**
     * The first send and the resend both use these settings, so both links are built the same way.
     * The link is handled in this app, and the package is given with no install request and no
     * minimum version.
     */
    ActionCodeSettings getActionCodeSettings() {
        return ActionCodeSettings.newBuilder()
                .setUrl("https://dictionary-app.example/")
                .setHandleCodeInApp(true)
                .setAndroidPackageName(getPackageName(), false, null)
                .build();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The back button shows only on the login page. The skip button becomes INVISIBLE rather
        // than GONE on the verification page, so it keeps its space in the layout.
        mBackButton.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
        findViewById(R.id.skip_login_button).setVisibility(position == 2 ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }


    /**
     * The three fragments are created once, with the adapter. getItem returns the same instance
     * for a position each time rather than a new one, and the count is fixed at three.
     */
    public static class Adapter extends FragmentStatePagerAdapter {
        Fragment[] fragments = {new SignUpFragment(), new LoginFragment(), new VerificationFragment()};

        public Adapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments[position];
        }

        @Override
        public int getCount() {
            return fragments.length;
        }
    }
}
