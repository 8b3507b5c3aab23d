/*
 * Robolectric tests of the settings screen as it is reached from the main screen. Each test first
 * calls openSettings. It signs in, stores the intro and premium flags, builds MainActivity, puts
 * one word into dictionary table _1, and builds SettingsActivity from the intent the settings
 * button started. mMain, mIntent and mSettings keep that state for the rest of the test.
 * returnToList hands SettingsActivity's result to MainActivity as its launcher would receive it,
 * then returns the reloaded list's row. The helpers click, idle, sql and prefs advance the main
 * looper and reach the shared preferences and the database directly.
 */
package com.garlelio.createdictionary.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garlelio.createdictionary.AppTest;
import com.garlelio.createdictionary.R;
import com.garlelio.createdictionary.main.AddWordActivity;
import com.garlelio.createdictionary.main.MainActivity;
import com.garlelio.createdictionary.utilities.DatabaseHelper;
import com.garlelio.createdictionary.utilities.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTest
{
    /**
     * Set by openSettings; each test must call it before using these fields.
     */
    MainActivity mMain;
    Intent mIntent;
    SettingsActivity mSettings;

    /** Taps the drawer's settings button; answers the intent it starts. */
    public static Intent clickSettings(MainActivity main)
    {
        main.findViewById(R.id.settings_image_button).performClick();
        // Zero time still runs the work already posted, so the started intent is recorded before
        // it is read; null comes back if nothing was started.
        idle(0);
        return shadowOf(main).getNextStartedActivity();
    }

    /** Signed in, intro watched, "apple" in "Default": MainActivity's settings button → SettingsActivity. */
    private void openSettings(boolean premium) throws Exception
    {
        signIn("ann@example.com");
        // With introWatched true the settings button skips the intro, which it otherwise opens
        // first, as SettingsIntroTest shows.
        prefs().edit().putBoolean("introWatched", true).putBoolean("isPremium", premium).commit();
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        sql("INSERT INTO words (word, meanings, examples, updated, type) VALUES ('apple', 'a fruit', 'an apple a day', 1, 'Noun')");
        // Copies the OID of every words row into _1; here that is only apple, so the list has
        // exactly one row.
        sql("INSERT INTO _1 (id) SELECT OID FROM words");
        // Two seconds let the main screen finish loading before the settings button is tapped.
        idle(2000);
        mIntent = clickSettings(mMain);
        assertEquals(SettingsActivity.class.getName(), mIntent.getComponent().getClassName());
        mSettings = Robolectric.buildActivity(SettingsActivity.class, mIntent).setup().get();
        idle(500);
    }

    /** SettingsActivity's result back to mSettingsLauncher; answers the reloaded list's word row. */
    private View returnToList()
    {
        assertEquals(Activity.RESULT_OK, shadowOf(mSettings).getResultCode());
        // Delivers the result intent as the answer to mIntent, so MainActivity reloads its list as
        // after a real return.
        shadowOf(mMain).receiveResult(mIntent, Activity.RESULT_OK, shadowOf(mSettings).getResultIntent());
        idle(1000);
        // Child 0 is the only row, apple.
        return ((RecyclerView) mMain.findViewById(R.id.words_list_recycler)).getChildAt(0);
    }

    /** The display switches are stored and the word list shows only what they leave on. */
    @Test
    public void displaySwitches() throws Exception
    {
        openSettings(false);
        click(R.id.settings_category_switch);
        click(R.id.settings_meaning_switch);
        // A missing key reads true and fails the check, so both switches must have stored false.
        assertFalse(prefs().getBoolean("Category", true) || prefs().getBoolean("Meaning", true));
        View row = returnToList();
        // The title keeps the word and its four trailing spaces, with nothing after them.
        assertEquals("apple    ", text(row, R.id.word_title));
        assertEquals(View.GONE, row.findViewById(R.id.meanings_text_view).getVisibility());
        assertEquals("an apple a day", text(row, R.id.examples_text_view));
    }

    /** Entries not covered elsewhere (the cloud ones: CloudTest); premium-only ones give the premium snack bar; up leads back. */
    @Test
    public void entries() throws Exception
    {
        openSettings(false);
        View root = mSettings.getWindow().getDecorView();
        // The state is fresh, so no backup has been made and the entry shows the no-backup text.
        assertEquals(mSettings.getString(R.string.settings_entry_no_backup_yet), text(root, R.id.settings_last_backup));
        // Both entries are premium-only; with isPremium false each one shows the snack bar and the
        // screen stays on SettingsFragment.
        for(int entry : new int[]{R.id.settings_word_categories, R.id.settings_auto_backup})
        {
            click(entry);
            assertTrue(shown(root, mSettings.getString(R.string.this_is_premium)));
            assertTrue(shown() instanceof SettingsFragment);
        }
        click(R.id.settings_premium);
        assertEquals(PurchaseActivity.class.getName(), shadowOf(mSettings).getNextStartedActivity().getComponent().getClassName());
        click(R.id.settings_word_settings);
        assertTrue(shown() instanceof WordSettingsFragment);
        mSettings.onSupportNavigateUp();
        idle(100);
        assertTrue(shown() instanceof SettingsFragment);
    }

    /** The seek bars preview and store the sizes, reset restores them, the list takes the new sizes. */
    @Test
    public void wordTextSizes() throws Exception
    {
        openSettings(false);
        click(R.id.settings_word_settings);
        // The asserts expect size = progress + 10 and the type size to follow the word size minus
        // 4: progress 10, 9 and 3 give word 20, type 16, meaning 19 and example 13.
        int[] bars = {R.id.word_seekbar, R.id.meaning_seekbar, R.id.example_seekbar}, progress = {10, 9, 3};
        for(int i = 0; i < 3; i++) ((SeekBar) mSettings.findViewById(bars[i])).setProgress(progress[i]);
        assertEquals("20", text(mSettings.getWindow().getDecorView(), R.id.word_seekbar_value));
        assertSizes(20, 16, 19, 13);
        shadowOf(mSettings).clickMenuItem(R.id.reset_settings);
        // Reset stores word 17, type 13 (again word minus 4), meaning 15 and example 15, and the
        // word bar's label follows.
        assertSizes(17, 13, 15, 15);
        assertEquals("17", text(mSettings.getWindow().getDecorView(), R.id.word_seekbar_value));
        ((SeekBar) mSettings.findViewById(R.id.word_seekbar)).setProgress(10);

        // The word bar was set back to 10 (size 20) after the reset, so the list must show 20, not
        // the reset 17.
        Spanned title = (Spanned) ((TextView) returnToList().findViewById(R.id.word_title)).getText();
        // AbsoluteSizeSpan here holds pixels, so 20 sp is converted with the main screen's display
        // metrics before the comparison.
        int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, mMain.getResources().getDisplayMetrics());
        assertEquals(pixels, title.getSpans(0, 5, AbsoluteSizeSpan.class)[0].getSize());
    }

    /** Add (empty or existing: nothing), edit, delete, save; AddWordActivity's chips are the saved ones. */
    @Test
    public void wordCategories() throws Exception
    {
        openSettings(true);
        // Leaves only Verb, Noun and Idiom, so the list's starting contents are known.
        sql("DELETE FROM _word_categories WHERE category NOT IN ('Verb', 'Noun', 'Idiom')");
        click(R.id.settings_word_categories);
        // " " is blank and "Noun" already exists, so only "Slang" is added: 3 + 1 = 4 items.
        for(String category : new String[]{" ", "Noun", "Slang"})
        {
            ((EditText) mSettings.findViewById(R.id.add_category_edit_text)).setText(category);
            click(R.id.add_category_button);
        }
        RecyclerView list = mSettings.findViewById(R.id.categories_edit_recycler);
        assertEquals(4, list.getAdapter().getItemCount());
        ((EditText) list.getChildAt(1).findViewById(R.id.sample_meaning_edit_text)).setText("Nouns");
        // a second tap before the list is laid out again does nothing
        list.getChildAt(0).findViewById(R.id.delete_meaning).performClick();
        list.getChildAt(0).findViewById(R.id.delete_meaning).performClick();
        // Saving returns from the categories editor to SettingsFragment.
        shadowOf(mSettings).clickMenuItem(R.id.save_button);
        idle(100);
        assertTrue(shown() instanceof SettingsFragment);

        mMain.findViewById(R.id.add_word_fab).performClick();
        // The intent the add button started builds AddWordActivity, whose chips come from the
        // saved categories.
        AddWordActivity add = Robolectric.buildActivity(AddWordActivity.class, shadowOf(mMain).getNextStartedActivity()).setup().get();
        idle(500);
        RecyclerView chips = add.findViewById(R.id.chips_recycler_view);
        List<String> names = new ArrayList<>();
        for(int i = 0; i < chips.getChildCount(); i++) names.add(text(chips.getChildAt(i), R.id.sample_chip_text_view));
        // Row 0 was Verb (deleted once) and row 1 was Noun (renamed), which leaves Nouns, Idiom
        // and Slang in that order.
        assertEquals(Arrays.asList("Nouns", "Idiom", "Slang"), names);
    }

    /** The automatic backup interval (premium) stores the chosen index. */
    @Test
    public void autoBackupInterval() throws Exception
    {
        openSettings(true);
        click(R.id.settings_auto_backup);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks list item 6; the default of 4 in the read below makes a missed write fail.
        shadowOf(dialog.getListView()).performItemClick(6);
        assertEquals(6, prefs().getInt("auto_backup_index", 4));
        assertFalse(dialog.isShowing());
    }

    /** The history lists the codes of _shared_dictionaries; the copy button copies one. */
    @Test
    public void sharedCodesHistory() throws Exception
    {
        openSettings(false);
        // Inserted after openSettings and before the history dialog reads the table.
        sql("INSERT INTO _shared_dictionaries (otp, date) VALUES ('AB12CD', 1000)");
        click(R.id.settings_shared_history);
        RecyclerView codes = ShadowDialog.getLatestDialog().findViewById(R.id.sharing_history_recycler);
        assertEquals(1, codes.getAdapter().getItemCount());
        assertEquals("AB12CD", text(codes.getChildAt(0), R.id.otp_text_view));
        codes.getChildAt(0).findViewById(R.id.copy_otp).performClick();
        ClipboardManager clipboard = mSettings.getSystemService(ClipboardManager.class);
        // The copy button puts the code as the first item of the primary clip.
        assertEquals("AB12CD", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /**
     * Sizes run in the order word, type, meaning, example; a missing key reads 0 and fails.
     */
    private void assertSizes(int... sizes)
    {
        String[] keys = {"word_size", "type_size", "meaning_size", "example_size"};
        for(int i = 0; i < 4; i++) assertEquals(sizes[i], prefs().getInt(keys[i], 0));
    }

    private void click(int id)
    {
        // Each tap is followed by 300 ms of looper time, so fragment changes and snack bars have
        // appeared before the checks.
        mSettings.findViewById(id).performClick();
        idle(300);
    }

    /**
     * The fragment currently in the settings container; the tests check its class.
     */
    private Object shown()
    {
        return mSettings.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    /**
     * Depth-first search for a TextView whose text equals the given text. A matching view answers
     * with its own isShown, so a hidden match fails only its own branch and the search goes on
     * through the sibling views.
     */
    private static boolean shown(View view, String text)
    {
        if(view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view.isShown();
        for(int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if(shown(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    private static String text(View parent, int id)
    {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static SharedPreferences prefs()
    {
        return Utilities.getSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static void sql(String sql)
    {
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL(sql);
    }

    /**
     * Advances the main looper's clock and runs all work that falls due within it.
     */
    private static void idle(long millis)
    {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
