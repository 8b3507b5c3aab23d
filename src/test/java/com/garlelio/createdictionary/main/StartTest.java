/*
 * Tests MainActivity's first start on an empty install, signed out and then signed in, and the
 * dialog that appears when the app_version/version_code value in Firebase is higher. start()
 * builds the activity and runs one second of main-looper time so the startup reads can finish. The
 * tests read views through WordListTest.text and check stored preferences through Utilities.
 */
package com.garlelio.createdictionary.main;

import static android.os.Looper.getMainLooper;
import static com.garlelio.createdictionary.main.WordListTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.garlelio.createdictionary.AppTest;
import com.garlelio.createdictionary.R;
import com.garlelio.createdictionary.utilities.Utilities;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The start on a fresh install, signed out and then signed in; the new-version dialog. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest
{
    private MainActivity start()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        return activity;
    }

    @Test
    public void freshInstall() throws Exception
    {
        MainActivity activity = start();
        // A fresh database gets a single dictionary, Default, which is open and empty, so the
        // empty state shows.
        assertEquals("Default", DatabaseUtils.stringForQuery(activity.mDbHelper.getReadableDatabase(), "SELECT group_concat(dictionary) FROM dictionaries", null));
        assertEquals("Default", text(activity.mDrawer, R.id.toolbar_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dictionary_empty_state).getVisibility());
        assertEquals("Default", text(((RecyclerView) activity.findViewById(R.id.nav_dictionaries_recycler_view)).getChildAt(0), R.id.navigation_dictionary_text_view));
        // While signed out, the profile block is hidden and the ad container is shown.
        assertEquals(View.GONE, activity.findViewById(R.id.logged_in_profile_data_container).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_view_container).getVisibility());
        assertNull(ShadowDialog.getLatestDialog()); // the online version_code is 13: no new-version dialog

        signIn("ann@example.com");
        Utilities.getSharedPreferences(activity).edit().putString("username", "Ann").apply();
        // After the sign-in and the stored username, a new activity is started so that the drawer
        // reads this state afresh.
        activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.logged_in_profile_data_container).getVisibility());
        assertEquals("Ann", text(activity.mDrawer, R.id.user_name));
    }

    @Test
    public void newVersionDialog()
    {
        // Raising the value above 13 makes the next start show the new-version dialog.
        FirebaseDatabase.getInstance().getReference().child("app_version/version_code").setValue(14);
        MainActivity activity = start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView points = dialog.findViewById(R.id.updates_list_view);
        // The dialog lists three points, the first about signing in with an email link.
        assertEquals(3, points.getAdapter().getCount());
        assertEquals("Sign in with a link sent to your email", points.getAdapter().getItem(0));
        dialog.findViewById(R.id.later_button).performClick();
        // Pressing Later stores a positive click time and closes the dialog.
        assertTrue(Utilities.getSharedPreferences(activity).getLong("laterClickTime", 0) > 0);
        assertFalse(dialog.isShowing());
    }
}
