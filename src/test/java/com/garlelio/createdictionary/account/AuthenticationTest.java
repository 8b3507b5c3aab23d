/*
 * Robolectric tests of email-link sign-up and log-in, of the link signing the user in through
 * LoginSuccessDialog, and of the premium state read at start. The static helpers read files under
 * the folder named by the firebase.stub.dir property, where sent links and database.json land, so
 * a test can check the outbox and stored user directly. signUp() drives the screens from
 * MainActivity's login button to the sign-up page. Assertions poll with waitFor because sends and
 * reads finish on the app's own threads.
 */
package com.garlelio.createdictionary.account;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.garlelio.createdictionary.AppTest;
import com.garlelio.createdictionary.R;
import com.garlelio.createdictionary.main.MainActivity;
import com.garlelio.createdictionary.utilities.Utilities;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.ActionCodeSettings;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** Sign up / log in by email link, the link signing in, LoginSuccessDialog; the premium read on start. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationTest extends AppTest
{
    /**
     * Set by signUp(). page() and snackBar() read it, so they need signUp() to run first.
     */
    private AuthenticationActivity mActivity;
    /**
     * The app's shared preferences, where the tests find the stored email, username and synced
     * values.
     */
    private final SharedPreferences mPrefs = Utilities.getSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * Resolves a path under the folder named by the firebase.stub.dir system property, which
     * AppTest points at each test's temporary folder.
     */
    public static File server(String path) { return new File(System.getProperty("firebase.stub.dir"), path); }

    public static String read(String path) throws Exception { return new String(Files.readAllBytes(server(path).toPath())); }

    /**
     * The users entry for the signed-in uid in database.json. It throws a JSONException when there
     * is no such entry.
     */
    public static JSONObject user() throws Exception { return new JSONObject(read("database.json")).getJSONObject("users").getJSONObject(Utilities.getUid()); }

    /** The link the Auth stand-in "mails", sent as AuthenticationActivity sends it. */
    private static DatabaseReference online(String key) { return FirebaseDatabase.getInstance().getReference().child("users/" + Utilities.getUid() + "/" + key); }

    /**
     * Sends a link for the address and returns the text written to its outbox file, which a test
     * then opens as a VIEW intent.
     */
    public static String sendLink(String email) throws Exception
    {
        FirebaseAuth.getInstance().sendSignInLinkToEmail(email, ActionCodeSettings.newBuilder().setUrl("https://dictionary-app.example/").build());
        return read("auth/outbox/" + email + ".txt");
    }

    private String snackBar()
    {
        TextView message = mActivity.findViewById(R.id.snack_bar_message);
        // Null when no snack bar message view is in the activity's layout.
        return message == null ? null : message.getText().toString();
    }

    /**
     * Pages by index, as the tests use them: 0 is sign-up, 1 is log-in, and 2 is the page shown
     * after a link was sent.
     */
    private View page(int index) { return ((AuthenticationActivity.Adapter) mActivity.mViewPager.getAdapter()).fragments[index].getView(); }

    private View signUp(String name, String email)
    {
        // Each call builds a fresh MainActivity. Its login button starts AuthenticationActivity,
        // which is then built from that same intent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.login_button).performClick();
        mActivity = Robolectric.buildActivity(AuthenticationActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((TextView) page(0).findViewById(R.id.name_edit_text)).setText(name);
        ((TextView) page(0).findViewById(R.id.email_edit_text)).setText(email);
        page(0).findViewById(R.id.sign_up_button).performClick();
        // Returns page 0 so callers can read the field errors it shows.
        return page(0);
    }

    @Test
    public void signUp() throws Exception
    {
        // An empty name and an email of one space both fail, so whitespace-only input counts as
        // missing.
        View page = signUp("", " ");
        assertEquals("Please enter your name", ((TextInputLayout) page.findViewById(R.id.text_input_layout_name)).getError());
        assertEquals("Please enter your email", ((TextInputLayout) page.findViewById(R.id.text_input_layout_email)).getError());
        signUp("Ann", "ann@example.com");
        // The send completes off the main thread; the stored email marks it as done.
        assertTrue(waitFor(() -> mPrefs.contains("email")));
        // After a successful send the pager shows page 2.
        assertEquals(2, mActivity.mViewPager.getCurrentItem());
        assertEquals("Ann", mPrefs.getString("username", null));
        assertTrue(server("auth/outbox/ann@example.com.txt").exists());
    }

    @Test
    public void logInResendAndMailApp() throws Exception
    {
        // Empty fields only set errors; the log-in link on page 0 then switches to page 1.
        signUp("", "").findViewById(R.id.login_previous_account).performClick();
        shadowOf(getMainLooper()).idle();
        page(1).findViewById(R.id.login_button).performClick();
        assertEquals("Please enter your email", ((TextInputLayout) page(1).findViewById(R.id.text_input_layout_email)).getError());
        ((TextView) page(1).findViewById(R.id.email_edit_text)).setText("bob@example.com");
        page(1).findViewById(R.id.login_button).performClick();
        assertTrue(waitFor(() -> mPrefs.contains("email")));
        // Log-in never asked for a name, so the placeholder username is stored.
        assertEquals("Your name", mPrefs.getString("username", null));
        String link = read("auth/outbox/bob@example.com.txt");

        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        page(2).findViewById(R.id.resend_link).performClick();
        shadowOf(getMainLooper()).idle();
        // The resent link differs from the first one written to the outbox.
        assertNotEquals(link, read("auth/outbox/bob@example.com.txt"));
        assertEquals("The link has been sent again", snackBar());

        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = mail.activityInfo.name = "org.example.mail";
        // The registered mail app must resolve both the mailto: view intent and its own launcher
        // intent for the open-mail button to find it.
        shadowOf(mActivity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:")), mail);
        shadowOf(mActivity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("org.example.mail"), mail);
        page(2).findViewById(R.id.open_email_app).performClick();
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        // The button starts a chooser whose EXTRA_INTENT targets that package.
        assertEquals("org.example.mail", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getComponent().getPackageName());
    }

    @Test
    public void noInternet() throws Exception
    {
        // Closes the loopback listener, so the connectivity check fails.
        setInternet(false);
        signUp("Ann", "ann@example.com");
        assertTrue(waitFor(() -> snackBar() != null));
        assertEquals("No internet connection", snackBar());
        // No auth folder exists, which shows nothing was sent.
        assertFalse(server("auth").exists());
    }

    @Test
    public void linkSignsInAndSyncs() throws Exception
    {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(sendLink("ann@example.com")));
        // Stores email and username, as a previous sign-up would, before the link is opened.
        mPrefs.edit().putString("email", "ann@example.com").putString("username", "Ann").apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Opening the link makes MainActivity start LoginSuccessDialog for a result.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(LoginSuccessDialog.class.getName(), started.getComponent().getClassName());

        server("storage/profile_pictures").mkdirs();
        // Server data is set before the dialog starts: a one-byte picture, a name and a premium
        // token, each under the signed-in uid.
        Files.write(server("storage/profile_pictures/" + Utilities.getUid()).toPath(), new byte[]{7});
        online("name").setValue("Ann Lee");
        online("premium").setValue("token-1");
        LoginSuccessDialog dialog = Robolectric.buildActivity(LoginSuccessDialog.class, started).setup().get();
        // The test waits on profile_pic_token, then checks the other synced values.
        assertTrue(waitFor(() -> mPrefs.contains("profile_pic_token")));
        assertEquals("Ann Lee", mPrefs.getString("username", null));
        // Yields the token only when isPremium is also true.
        assertEquals("token-1", mPrefs.getBoolean("isPremium", false) ? mPrefs.getString("purchaseToken", null) : null);
        assertArrayEquals(new byte[]{7}, Files.readAllBytes(Utilities.PROFILE_PICTURE.toPath()));
        assertEquals("ann@example.com", user().getString("email"));
        assertEquals(mPrefs.getString("profile_pic_token", null), user().getString("profile_pic_token"));

        dialog.findViewById(R.id.ok_button).performClick(); // the import: none stored here
        assertTrue(waitFor(dialog::isFinishing));
        assertEquals("No backup was found for this account", ShadowToast.getTextOfLatestToast());
        // Result code 0 (RESULT_CANCELED) goes back to MainActivity, whose header then shows the
        // synced name.
        shadowOf(main).receiveResult(started, 0, null);
        assertEquals("Ann Lee", ((TextView) main.findViewById(R.id.user_name)).getText().toString());
    }

    @Test
    public void signUpNameStaysAndGoesOnline() throws Exception
    {
        signUp("Carla Mendes", "carla@example.com");
        assertTrue(waitFor(() -> mPrefs.contains("email")));
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(read("auth/outbox/carla@example.com.txt")));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        Robolectric.buildActivity(LoginSuccessDialog.class, started).setup();
        assertTrue(waitFor(() -> mPrefs.contains("purchaseStatus")));   // read after the name
        shadowOf(main).receiveResult(started, 0, null);
        // The name typed at sign-up is kept, and is also written to the user's online record.
        assertEquals("Carla Mendes", ((TextView) main.findViewById(R.id.user_name)).getText().toString());
        assertEquals("Carla Mendes", user().getString("name"));
    }

    @Test
    public void storedPremiumTokenMakesUserPremium() throws Exception
    {
        // Signs in without the UI through AppTest's helper, and stores the token online before
        // MainActivity starts.
        signIn("ann@example.com");
        online("premium").setValue("token-1");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        // A stored token makes the user premium at start and hides the ad container.
        assertTrue(mPrefs.getBoolean("isPremium", false));
        assertEquals(View.GONE, activity.findViewById(R.id.ad_view_container).getVisibility());
        assertEquals("token-1", user().getString("premium")); // the banner's premium branch saved the local token online
    }
}
