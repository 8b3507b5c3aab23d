/*
 * Robolectric tests that drive MainActivity's navigation drawer and check both the drawer rows and
 * the SQLite tables behind them. Each test calls start() first, which sets up the activity, runs
 * two seconds of main-looper time and opens the drawer; the helpers then share mController and
 * mActivity. rowMenu and click work the popup menu and the dialogs, while addWord and words read
 * and write the database through the activity's own helper, so the assertions see the same data
 * the app does. Deletions are checked only after waitForCleanup, because the word and table
 * cleanup finishes asynchronously.
 */
package com.garlelio.createdictionary.main;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.garlelio.createdictionary.AppTest;
import com.garlelio.createdictionary.R;
import com.garlelio.createdictionary.utilities.Dictionary;
import com.garlelio.createdictionary.utilities.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's dictionaries, their "+" button and each row's menu. */
@RunWith(RobolectricTestRunner.class)
public class DictionariesTest extends AppTest
{
    /**
     * Kept so that openedDictionaryComesBackOnNextStart can take the first activity through pause,
     * stop and destroy before it starts a second one.
     */
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    private void start()
    {
        // setup() runs the whole create-to-resume sequence, so the views exist before any helper
        // looks them up.
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        // Two seconds of main-looper time let the tasks posted at startup finish before the drawer
        // is touched.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Passing false opens the drawer without animation, so the idle that follows leaves it
        // fully laid out.
        mActivity.mDrawer.openDrawer(GravityCompat.START, false);
        shadowOf(getMainLooper()).idle();
    }

    private View row(int position)
    {
        // Idling first flushes pending adapter updates; without it, a row that was just added may
        // have no view holder, and the itemView access would throw.
        shadowOf(getMainLooper()).idle();
        return ((RecyclerView) mActivity.findViewById(R.id.nav_dictionaries_recycler_view)).findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Position 0 is the top row of the drawer's list.
     */
    private String rowText(int position) { return ((TextView) row(position).findViewById(R.id.navigation_dictionary_text_view)).getText().toString(); }

    private String title() { return ((TextView) mActivity.findViewById(R.id.toolbar_title)).getText().toString(); }

    /** Taps the row's dots and then the menu item with this id in the popup. */
    private Dialog rowMenu(int position, int id)
    {
        // The dots button shows a popup menu, which Robolectric records as the application's
        // latest popup window; that window's content is a ListView of MenuItems.
        row(position).findViewById(R.id.dots_button).performClick();
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Every entry is checked and the one with a matching id is clicked; if no id matches,
        // nothing is clicked and the earlier latest dialog is returned.
        for(int i = 0; i < list.getCount(); i++)
            if(((MenuItem) list.getItemAtPosition(i)).getItemId() == id)
                list.performItemClick(null, i, 0);
        shadowOf(getMainLooper()).idle();
        // The dialog or bottom sheet that the chosen menu action opened.
        return ShadowDialog.getLatestDialog();
    }

    private void click(Dialog dialog, int id)
    {
        dialog.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Uses the activity's own helper, so rows written by the test are the ones the app reads.
     */
    private SQLiteDatabase db() { return mActivity.mDbHelper.getWritableDatabase(); }

    /** Stores a word the way AddWordActivity does and lists it in each dictionary given. */
    private long addWord(String word, Dictionary... dictionaries)
    {
        ContentValues values = new ContentValues();
        values.put("word", word);
        values.put("normalized_word", word);
        // nanoTime gives each inserted word a fresh updated stamp.
        values.put("updated", System.nanoTime());
        // insertOrThrow returns the new rowid, which each dictionary table stores in its id
        // column; a constraint failure throws instead of returning -1.
        long oid = db().insertOrThrow("words", null, values);
        for(Dictionary dictionary : dictionaries)
            db().execSQL("INSERT INTO " + dictionary.getTable() + " (id) VALUES (" + oid + ")");
        return oid;
    }

    private String words(String from)
    {
        // from is appended right after "words": "" reads every word, and a JOIN clause limits the
        // result to one dictionary. The inner ORDER BY makes group_concat give, for example,
        // "a,b,c". With no rows group_concat is NULL, so the method returns null, which the delete
        // test asserts.
        return DatabaseUtils.stringForQuery(db(), "SELECT group_concat(word) FROM (SELECT word FROM words" + from + " ORDER BY word)", null);
    }

    /**
     * Joins on words.oid = id, the rowid that addWord stored.
     */
    private String words(Dictionary dictionary) { return words(" JOIN " + dictionary.getTable() + " ON words.oid = id"); }

    /** The deleted dictionary's table, renamed "deleted_<oid>", is dropped once its words are cleaned up. */
    private void waitForCleanup() throws InterruptedException
    {
        // The count is polled through waitFor rather than checked once, because the table is
        // dropped asynchronously.
        assertTrue(waitFor(() -> DatabaseUtils.queryNumEntries(db(), "sqlite_master", "name LIKE 'deleted%'") == 0));
    }

    @Test
    public void addDictionaryFromDrawer()
    {
        start();
        mActivity.findViewById(R.id.add_dictionary_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.dictionary_name_edit_text);
        // A blank name is refused: the dialog stays open and dictionaries still holds only the
        // Default row from the first start.
        name.setText("  ");
        click(dialog, R.id.add_dictionary_button);
        assertTrue(dialog.isShowing());
        assertEquals(1, DatabaseUtils.queryNumEntries(db(), "dictionaries"));

        // The surrounding spaces are trimmed to "Verbs", and the new dictionary is listed above
        // Default.
        name.setText(" Verbs ");
        click(dialog, R.id.add_dictionary_button);
        assertFalse(dialog.isShowing());
        assertEquals("Verbs", rowText(0));
        assertEquals("Default", rowText(1));
        // The new dictionary's word table exists, since queryNumEntries needs it, and it starts
        // with zero rows.
        assertEquals(0, DatabaseUtils.queryNumEntries(db(), mActivity.mDictionariesList.get(0).getTable()));

        mActivity.findViewById(R.id.add_dictionary_button).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dictionary_name_edit_text)).setText("Verbs");
        // A duplicate name keeps the dialog open, shows the already-exists toast and adds no
        // dictionary.
        click(dialog, R.id.add_dictionary_button);
        assertTrue(dialog.isShowing());
        assertEquals(mActivity.getString(R.string.dictionary_already_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(2, mActivity.mDictionariesList.size());
    }

    @Test
    public void openedDictionaryComesBackOnNextStart() throws Exception
    {
        start();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));   // distinct "updated" stamps keep the drawer's order
        mActivity.addDictionaryToDatabase("Birds");
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
        mActivity.addDictionaryToDatabase("Trees");
        // A word added to the open Default swaps it to the drawer's top: [Default, Birds, Trees], updated: Default, Trees, Birds
        mActivity.findViewById(R.id.add_word_fab).performClick();
        // The FAB starts AddWordActivity for a result; the recorded intent is used to build a real
        // AddWordActivity, so the real save path runs.
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        AddWordActivity add = Robolectric.buildActivity(AddWordActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        ((PagerAddWord) add.mFragments[0]).mWord.setText("oak");
        shadowOf(add).clickMenuItem(R.id.save_button);
        // Hands the result of the save back to MainActivity, as the system would through
        // onActivityResult.
        shadowOf(mActivity).receiveResult(intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Default Birds", rowText(0) + " " + rowText(1));
        // Tapping Birds opens it, so the toolbar title changes to Birds.
        row(1).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("Birds", title());

        // The second start has to find Birds from stored state, after the first activity has been
        // destroyed and resetStatics has run.
        mController.pause().stop().destroy();
        resetStatics();
        start();
        assertEquals("Birds", title());
    }

    @Test
    public void renameKeepsNamesUnique()
    {
        start();
        // Second is listed at row 0, so row 1 is Default, the dictionary with oid 1.
        mActivity.addDictionaryToDatabase("Second");
        Dialog dialog = rowMenu(1, R.id.rename_menu_button);
        EditText name = dialog.findViewById(R.id.dictionary_new_name_edit_text);
        // The rename dialog is prefilled with the current name.
        assertEquals("Default", name.getText().toString());
        // Renaming to a name that is already taken keeps the dialog open and shows the toast.
        name.setText("Second");
        click(dialog, R.id.rename_dictionary_button);
        assertTrue(dialog.isShowing());
        assertEquals(mActivity.getString(R.string.dictionary_already_exists), ShadowToast.getTextOfLatestToast());

        name.setText("Renamed");
        click(dialog, R.id.rename_dictionary_button);
        assertFalse(dialog.isShowing());
        // The new name shows in the database, in the drawer row and in the toolbar, because the
        // renamed dictionary is the one that is open.
        assertEquals("Renamed", DatabaseUtils.stringForQuery(db(), "SELECT dictionary FROM dictionaries WHERE oid = 1", null));
        assertEquals("Renamed", rowText(1));
        assertEquals("Renamed", title());
    }

    @Test
    public void mergeBringsTheOtherWordsAndGoesFirst() throws Exception
    {
        start();
        Dictionary first = mActivity.mDictionariesList.get(0);
        // Other is listed at row 0 and Default at row 1. Default holds a and b; Other holds b and
        // c.
        Dictionary other = mActivity.addDictionaryToDatabase("Other");
        addWord("a", first);
        addWord("b", first, other);
        addWord("c", other);
        // Merging from Default's row opens a bottom sheet of the other dictionaries, whose item 0
        // is Other.
        Dialog sheet = rowMenu(1, R.id.merge_with_menu_button);
        ListView list = sheet.findViewById(R.id.bottom_sheet_list_view);
        list.performItemClick(null, 0, 0);
        // The merge finishes asynchronously, and the sheet closes when it is done.
        assertTrue(waitFor(() -> !sheet.isShowing()));

        // Default gains c without a second copy of b, giving "a,b,c", and Other stays "b,c".
        // Default then moves to row 0 and holds the newest updated stamp.
        assertEquals("a,b,c", words(first));
        assertEquals("b,c", words(other));
        assertEquals("Default", rowText(0));
        assertEquals("Other", rowText(1));
        assertEquals("Default", title());
        assertEquals("Default", DatabaseUtils.stringForQuery(db(), "SELECT dictionary FROM dictionaries ORDER BY updated DESC", null));
    }

    @Test
    public void deleteCleansWordsOpensNeighbourAndKeepsOneDictionary() throws Exception
    {
        start();
        Dictionary first = mActivity.mDictionariesList.get(0);
        Dictionary other = mActivity.addDictionaryToDatabase("Other");
        // The file is named "77" to match the updated value given to word a below, together with
        // image = 1, so deleting a has to remove this file.
        File image = new File(Utilities.getImagesDirectory(mActivity), "77");
        assertTrue(image.createNewFile());
        long a = addWord("a", first);
        db().execSQL("UPDATE words SET image = 1, updated = 77 WHERE oid = " + a);
        // b is also in Other, so it survives the deletion of Default.
        addWord("b", first, other);

        // Row 1 is Default. Deleting it removes a and its image, keeps b, and opens the remaining
        // dictionary, Other.
        Dialog dialog = rowMenu(1, R.id.delete_menu_button);
        click(dialog, R.id.delete_button);
        waitForCleanup();
        assertEquals("b", words(""));
        assertFalse(image.exists());
        assertEquals("Other", title());

        // Deleting the only dictionary left empties words, yet the list still holds a dictionary,
        // which the next step writes into.
        click(rowMenu(0, R.id.delete_menu_button), R.id.delete_button);
        waitForCleanup();
        assertNull(words(""));

        // a second deletion while the first one's clean-up waits for the database, which the test holds
        addWord("c", mActivity.mDictionariesList.get(0));
        mActivity.addDictionaryToDatabase("Third");
        // Row 1 holds c and row 0 is Third. After both deletions, a single Default remains, listed
        // and open.
        db().beginTransaction();
        click(rowMenu(1, R.id.delete_menu_button), R.id.delete_button);
        click(rowMenu(0, R.id.delete_menu_button), R.id.delete_button);
        db().setTransactionSuccessful();
        db().endTransaction();
        waitForCleanup();
        assertNull(words(""));
        assertEquals("Default", DatabaseUtils.stringForQuery(db(), "SELECT group_concat(dictionary) FROM dictionaries", null));
        assertEquals("Default", rowText(0));
        assertEquals("Default", title());
        assertEquals("Default", DatabaseUtils.stringForQuery(db(), "SELECT group_concat(dictionary) FROM dictionaries", null));
    }

    @Test
    public void aboutShowsCountAndDates()
    {
        start();
        addWord("a", mActivity.mDictionariesList.get(0));
        addWord("b", mActivity.mDictionariesList.get(0));
        // created is written as text and updated as a number; the sheet must format both with
        // stampToString.
        db().execSQL("UPDATE dictionaries SET created = '86400000', updated = 172800000");
        Dialog sheet = rowMenu(0, R.id.about);
        // The count is 2, from the two words added to row 0's table.
        assertEquals("2", ((TextView) sheet.findViewById(R.id.total_words)).getText().toString());
        assertEquals(Utilities.stampToString(86400000), ((TextView) sheet.findViewById(R.id.date_created)).getText().toString());
        assertEquals(Utilities.stampToString(172800000), ((TextView) sheet.findViewById(R.id.last_modified)).getText().toString());
    }
}
