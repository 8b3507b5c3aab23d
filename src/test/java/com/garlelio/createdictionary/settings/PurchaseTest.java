/*
 * Robolectric tests of the purchase screen and of the payment-result dialog. The screen is driven
 * through the stored purchaseStatus preference, and the dialog through its index and token intent
 * extras. Each test builds the activity, runs the main looper, then checks the visible layouts,
 * the preferences, the word-category table and the premium value read back from the Firebase
 * database. onlinePremium reads that value with a single-value listener and idles the main looper
 * before it returns what the listener captured.
 */
package com.garlelio.createdictionary.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.garlelio.createdictionary.AppTest;
import com.garlelio.createdictionary.R;
import com.garlelio.createdictionary.main.MainActivity;
import com.garlelio.createdictionary.utilities.DatabaseHelper;
import com.garlelio.createdictionary.utilities.Utilities;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest extends AppTest
{
    /** Each stored purchase status shows its layout; the buttons start the real billing client, which buys nothing. */
    @Test
    public void purchaseScreen()
    {
        // Statuses 0, 1 and 2 map by position onto the normal, purchased and pending layouts, so
        // the status itself indexes this array.
        SharedPreferences prefs = Utilities.getSharedPreferences(RuntimeEnvironment.getApplication());
        int[] layouts = {R.id.normal_layout, R.id.purchased_layout, R.id.pending_layout};
        for(int status = 0; status < 3; status++)
        {
            // commit writes synchronously, so the status is stored before the activity below reads
            // it during setup.
            prefs.edit().putInt("purchaseStatus", status).commit();
            PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
            // Exactly one layout may be visible; for status 2 only layouts[2] passes with VISIBLE
            // and the other two must not.
            for(int i = 0; i < 3; i++)
                assertEquals(i == status, purchase.findViewById(layouts[i]).getVisibility() == View.VISIBLE);
            // The purchased status gets only the layout check.
            if(status == 1) continue;
            // Status 0 uses the normal layout's purchase button, status 2 the pending layout's
            // button.
            purchase.findViewById(status == 0 ? R.id.purchase_button : R.id.purchase_pending_button).performClick();
            // One second of looper time lets the work queued by the click run before the checks.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Nothing is bought: the client is not ready, no activity was started, premium stays
            // off and the stored status is unchanged.
            assertFalse(purchase.mBillingClient.isReady());
            assertNull(shadowOf(purchase).getNextStartedActivity());
            assertFalse(Utilities.appIsPremium());
            assertEquals(status, prefs.getInt("purchaseStatus", -1));
        }
    }

    /**
     * The payment results: 0 premium on here and online, 1 (pending) changes nothing, 2 (failed) and
     * 3 (cancelled) premium off here and online and the default categories back; OK leads from 0 and 3 to the main screen.
     */
    @Test
    public void paymentResults() throws Exception
    {
        // Signing in gives Utilities.getUid() a user, under whose node onlinePremium reads the
        // premium value.
        signIn("ann@example.com");
        for(int index = 0; index < 4; index++)
        {
            // Emptying the categories before each pass lets the count below show whether this
            // index restored the defaults.
            DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL("DELETE FROM _word_categories");
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), PurchaseActivity.PaymentDialogActivity.class)
                    .putExtra("index", index).putExtra("token", "token1");
            PurchaseActivity.PaymentDialogActivity dialog = Robolectric.buildActivity(PurchaseActivity.PaymentDialogActivity.class, intent).setup().get();
            // Runs the work the dialog queued during setup, which the checks below read.
            shadowOf(getMainLooper()).idle();
            int[] headers = {R.string.congratulations, R.string.payment_pending, R.string.purchase_failed, R.string.purchase_cancelled};
            assertEquals(dialog.getString(headers[index]), ((TextView) dialog.findViewById(R.id.header)).getText().toString());
            // Preferences and the database carry over between passes, so for index 1 (pending)
            // premium and token1 are still those set by index 0, and index 2 is the first to turn
            // them off.
            boolean premium = index < 2;
            assertEquals(premium, Utilities.appIsPremium());
            SharedPreferences prefs = Utilities.getSharedPreferences(dialog);
            assertEquals(premium ? 1 : 0, prefs.getInt("purchaseStatus", -1));
            assertEquals(premium ? "token1" : null, prefs.getString("purchaseToken", null));
            assertEquals(premium ? "token1" : null, onlinePremium());
            assertTrue(prefs.getBoolean("online_premium_saved", false));
            Cursor categories = DatabaseHelper.getInstance(dialog).getReadableDatabase().rawQuery("SELECT category FROM _word_categories", null);
            // With premium the emptied table stays at 0 rows; without it, the 12 default
            // categories are back.
            assertEquals(premium ? 0 : 12, categories.getCount());
            categories.close();

            // The dialog's button: indexes 0 and 3 start MainActivity, indexes 1 and 2 only finish
            // the dialog.
            dialog.findViewById(R.id.watch_button).performClick();
            Intent next = shadowOf(dialog).getNextStartedActivity();
            // A null intent maps to null, which is what indexes 1 and 2 expect.
            assertEquals(index == 0 || index == 3 ? MainActivity.class.getName() : null, next == null ? null : next.getComponent().getClassName());
            assertEquals(index == 1 || index == 2, dialog.isFinishing());
        }
    }

    /**
     * Reads users/<uid>/premium once; the one-element array lets the anonymous listener hand the
     * value back, and "unread" is returned if no callback has come.
     */
    private static String onlinePremium()
    {
        String[] value = {"unread"};
        Utilities.getFirebaseDatabase().getReference().child("users").child(Utilities.getUid()).child("premium")
                .addListenerForSingleValueEvent(new ValueEventListener()
                {
                    @Override public void onDataChange(DataSnapshot snapshot) { value[0] = snapshot.getValue(String.class); }
                    @Override public void onCancelled(DatabaseError error) { }
                });
        // Runs the queued main-thread work so a callback delivered there has run before value[0]
        // is read.
        shadowOf(getMainLooper()).idle();
        return value[0];
    }
}
