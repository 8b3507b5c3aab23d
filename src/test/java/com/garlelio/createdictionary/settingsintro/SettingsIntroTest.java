/*
 * Robolectric tests of the settings intro pager, its premium page and the rationale screen that
 * signed-out users get. The tests tap views and read the next started intent through started,
 * which maps no intent to null. openIntro reaches the intro through SettingsTest.clickSettings and
 * asserts that the intro is what it opened, so it only works while introWatched is unset.
 * clickPurchase opens the intro that way, binds page 4 and taps the purchase button there.
 */
package com.garlelio.createdictionary.settingsintro;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.garlelio.createdictionary.AppTest;
import com.garlelio.createdictionary.R;
import com.garlelio.createdictionary.account.AuthenticationActivity;
import com.garlelio.createdictionary.main.MainActivity;
import com.garlelio.createdictionary.settings.PurchaseActivity;
import com.garlelio.createdictionary.settings.SettingsActivity;
import com.garlelio.createdictionary.settings.SettingsTest;
import com.garlelio.createdictionary.utilities.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsIntroTest extends AppTest
{
    /** The settings button opens the intro the first time; previous/next walk the five pages; finish leads on. */
    @Test
    public void introPagesThenFinish() throws Exception
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsIntroActivity intro = openIntro(main);
        ViewPager2 pager = intro.findViewById(R.id.settings_intro_view_pager);
        Button next = intro.findViewById(R.id.next_button);
        // Previous on the first page has no page to go to, so the pager stays at 0.
        intro.findViewById(R.id.previous_button).performClick();
        assertEquals(0, pager.getCurrentItem());
        // Four taps move from page 0 to page 4, the last of the five.
        for(int i = 0; i < 4; i++) click(next);
        assertEquals(4, pager.getCurrentItem());
        // On the last page the next button's label becomes finish, and it returns to next on page
        // 3.
        assertEquals(intro.getString(R.string.finish), next.getText().toString());
        click(intro.findViewById(R.id.previous_button));
        assertEquals(3, pager.getCurrentItem());
        assertEquals(intro.getString(R.string.next), next.getText().toString());
        // Back on page 4, so the following click is the finish.
        click(next);

        // Finish signed out: the rationale, and the intro is not shown again.
        next.performClick();
        // Signed out, finish starts the rationale and closes the intro.
        assertEquals(SettingsRationaleActivity.class.getName(), started(intro));
        assertTrue(intro.isFinishing());
        assertTrue(Utilities.getSharedPreferences(main).getBoolean("introWatched", false));
        // introWatched is now stored, so the settings button leads straight to the rationale while
        // signed out.
        assertEquals(SettingsRationaleActivity.class.getName(), SettingsTest.clickSettings(main).getComponent().getClassName());

        // Finish signed in: the settings.
        signIn("ann@example.com");
        // Built directly, because the settings button no longer opens the intro.
        intro = Robolectric.buildActivity(SettingsIntroActivity.class).setup().get();
        ((ViewPager2) intro.findViewById(R.id.settings_intro_view_pager)).setCurrentItem(4, false);
        intro.findViewById(R.id.next_button).performClick();
        assertEquals(SettingsActivity.class.getName(), started(intro));
    }

    /** The premium page's purchase button: the rationale when signed out, the purchase screen when signed in. */
    @Test
    public void premiumPagePurchaseButton() throws Exception
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tapping purchase leaves introWatched unset, so the second clickPurchase below still
        // reaches the intro.
        assertEquals(SettingsRationaleActivity.class.getName(), started(clickPurchase(main)));
        signIn("ann@example.com");
        Activity intro = clickPurchase(main);
        assertEquals(PurchaseActivity.class.getName(), started(intro));
        // Signed in, the intro starts the purchase screen and closes itself.
        assertTrue(intro.isFinishing());
    }

    /** The rationale's login button opens the sign-in, its back button just closes it. */
    @Test
    public void rationaleButtons()
    {
        // A fresh rationale for each button, because each click finishes the one it was made on.
        for(int button : new int[]{R.id.login_button, R.id.back_button})
        {
            SettingsRationaleActivity rationale = Robolectric.buildActivity(SettingsRationaleActivity.class).setup().get();
            rationale.findViewById(button).performClick();
            assertEquals(button == R.id.login_button ? AuthenticationActivity.class.getName() : null, started(rationale));
            assertTrue(rationale.isFinishing());
        }
    }

    private static SettingsIntroActivity openIntro(MainActivity main)
    {
        Intent intent = SettingsTest.clickSettings(main);
        assertEquals(SettingsIntroActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsIntroActivity.class, intent).setup().get();
    }

    private static Activity clickPurchase(MainActivity main)
    {
        SettingsIntroActivity intro = openIntro(main);
        ViewPager2 pager = intro.findViewById(R.id.settings_intro_view_pager);
        pager.setCurrentItem(4, false);
        // Half a second lets ViewPager2 bind page 4, so its view holder can be found through the
        // pager's inner RecyclerView.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.purchase_button).performClick();
        return intro;
    }

    private static String started(Activity activity)
    {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // A null intent means nothing was started and maps to null.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static void click(android.view.View view)
    {
        view.performClick();
        // Each tap gets 500 ms of looper time, so page changes and label updates have happened
        // before the asserts.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
