/*
 * Drives MainActivity's word list under Robolectric against the app's own database. Static helpers
 * write dictionaries and words straight into SQLite and start the activity. Tests then act on the
 * RecyclerView rows, the long-press popup, the details dialog, the toolbar search and the sort
 * submenu. Each helper that acts ends with idle(), so posted work has run before a test reads the
 * rows, the snack bar or the tables. Rows are the recycler's visible children, so row indexes
 * follow the current sort, which by default puts the word stored last on top.
 */
package com.garlelio.createdictionary.main;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.garlelio.createdictionary.AppTest;
import com.garlelio.createdictionary.R;
import com.garlelio.createdictionary.utilities.DatabaseHelper;
import com.garlelio.createdictionary.utilities.Utilities;
import com.garlelio.createdictionary.utilities.Word;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The word list of MainActivity: long-press menu, details dialog, search and sort. */
@RunWith(RobolectricTestRunner.class)
public class WordListTest extends AppTest
{
    /**
     * Counter for the updated column: each insert takes the current value and then raises it by
     * one. A row written later therefore has a higher stamp and is listed first under the default
     * newest-first order.
     */
    static long mStamp = 1000;

    /**
     * Every helper goes through the app's DatabaseHelper instance, so the rows written here are
     * the ones MainActivity reads.
     */
    static SQLiteDatabase db() { return DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase(); }

    /** A dictionary as MainActivity makes one; the last made opens on start. */
    static long dictionary(String name)
    {
        // Every dictionary made here gets "0" as its created value; insert adds the updated stamp.
        long id = insert("dictionaries", "dictionary", name, "created", "0");
        // Each dictionary lists its words in its own table, named by an underscore and the
        // dictionary's row id (for example _2 for id 2). Only word ids go there; the words
        // themselves stay in words.
        db().execSQL("CREATE TABLE _" + id + " (id INTEGER UNIQUE)");
        return id;
    }

    /** A word as AddWordActivity stores it, listed in the dictionary. */
    static long word(long dictionary, String word, String meanings, String examples, String types)
    {
        // Only the word is normalized. Meanings and examples are copied unchanged into their
        // normalized columns.
        long id = insert("words", "word", word, "normalized_word", Utilities.normalize(word), "meanings", meanings,
                "normalized_meanings", meanings, "examples", examples, "normalized_examples", examples, "type", types);
        // Links the new word to the dictionary by its row id.
        db().execSQL("INSERT INTO _" + dictionary + " (id) VALUES (" + id + ")");
        return id;
    }

    /**
     * Takes column names and values in alternating order, as in insert("dictionaries",
     * "dictionary", "Other", "created", "0"); an odd count throws on the missing value.
     * insertOrThrow returns the new row id, and it fails the test with an exception rather than
     * returning -1.
     */
    static long insert(String table, String... pairs)
    {
        ContentValues values = new ContentValues();
        for(int i = 0; i < pairs.length; i += 2) values.put(pairs[i], pairs[i + 1]);
        // The stamp is put last, so a pair naming updated would be overwritten by it.
        values.put("updated", mStamp++);
        return db().insertOrThrow(table, null, values);
    }

    /**
     * Counts the rows the query returns, so callers pass SELECT *; a count(*) query would always
     * give one row.
     */
    static int count(String sql) { Cursor c = db().rawQuery(sql, null); int n = c.getCount(); c.close(); return n; }

    /**
     * Runs the main looper's tasks that fall due within the next two seconds of clock time,
     * delayed ones included.
     */
    static void idle() { shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2)); }

    static MainActivity start()
    {
        // setup() takes the activity through create, start and resume before idle() runs its
        // posted work.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    static RecyclerView rows(MainActivity main) { return main.findViewById(R.id.words_list_recycler); }

    static String text(View view, int id) { return ((TextView) view.findViewById(id)).getText().toString(); }

    /** The words on screen, top to bottom. */
    static List<String> words(MainActivity main)
    {
        List<String> words = new ArrayList<>();
        for(int i = 0; i < rows(main).getChildCount(); i++)
            words.add(text(rows(main).getChildAt(i), R.id.word_title).split(" {4}")[0]);
        return words;
    }

    /** Long-presses the row and taps the entry of word_menu at the index. */
    static void menu(MainActivity main, int row, int index)
    {
        // The long press opens a popup window; the first ListView in its content holds the menu
        // entries.
        rows(main).getChildAt(row).performLongClick();
        idle();
        ListView list = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class, 0).get(0);
        // As the tests below use it, index 1 copies to another dictionary, 2 deletes and 3 toggles
        // the favourite.
        list.performItemClick(null, index, 0);
        idle();
    }

    static WordDetailsFragment details(MainActivity main, int row)
    {
        // A plain click shows the word in a WordDetailsFragment. The first such fragment in the
        // manager is returned, or null when none was added.
        rows(main).getChildAt(row).performClick();
        idle();
        for(Fragment fragment : main.getSupportFragmentManager().getFragments())
            if(fragment instanceof WordDetailsFragment) return (WordDetailsFragment) fragment;
        return null;
    }

    /** Views of the type (and id, unless 0) under the view. */
    static <T extends View> List<T> find(View view, Class<T> type, int id)
    {
        List<T> found = new ArrayList<>();
        // The root is checked before its children, so matches come in depth-first, top-down order
        // of the view tree.
        if(type.isInstance(view) && (id == 0 || view.getId() == id)) found.add(type.cast(view));
        if(view instanceof ViewGroup)
            for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(find(((ViewGroup) view).getChildAt(i), type, id));
        return found;
    }

    static String snackBar(MainActivity main)
    {
        List<TextView> texts = find(main.getWindow().getDecorView(), TextView.class, R.id.snack_bar_message);
        // Several snack bars may sit in the tree. The last one in traversal order is taken as the
        // newest, and null means none is shown.
        return texts.isEmpty() ? null : texts.get(texts.size() - 1).getText().toString();
    }

    @Test
    public void deleteWithUndoThenForGood() throws Exception
    {
        long def = dictionary("Default");
        long apple = word(def, "Apple", "a fruit", null, null);
        word(def, "Banana", "yellow", null, null);
        MainActivity main = start();
        // Row 1 is Apple: it was stored first, so it is listed below Banana. Menu entry 2 deletes
        // it.
        menu(main, 1, 2);
        assertEquals(Arrays.asList("Banana"), words(main));
        assertEquals("\"Apple\" deleted", snackBar(main));
        // The undo action puts Apple back in its old place below Banana.
        main.findViewById(R.id.snack_bar_action_button).performClick();
        idle();
        assertEquals(Arrays.asList("Banana", "Apple"), words(main));

        // Deleting from the details dialog has no undo and removes the row from words. The
        // deletion is not done by the time the click returns, hence the wait.
        details(main, 1).getView().findViewById(R.id.delete_word).performClick();
        waitFor(() -> count("SELECT * FROM words WHERE oid=" + apple) == 0);
        assertEquals(Arrays.asList("Banana"), words(main));
        assertEquals(0, count("SELECT * FROM words WHERE oid=" + apple));
        // Only Banana remains linked in the dictionary's table.
        assertEquals(1, count("SELECT * FROM _" + def));
    }

    @Test
    public void copyToAnotherDictionary()
    {
        long other = dictionary("Other");
        long apple = word(dictionary("Default"), "Apple", null, null, null);
        MainActivity main = start();
        // The same copy is done twice: the first adds the link, and the second finds it already
        // there.
        for(int i = 0; i < 2; i++)
        {
            // Entry 1 opens a bottom sheet of target dictionaries, and its first entry is tapped.
            menu(main, 0, 1);
            ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_list_view)).performItemClick(null, 0, 0);
            idle();
        }
        // The table holds one link, not two, and the second try reports the word as already
        // present.
        assertEquals(1, count("SELECT * FROM _" + other + " WHERE id=" + apple));
        assertEquals(main.getString(R.string.word_already_exists), snackBar(main));
    }

    /** A search result of another dictionary is not in the open one, and is still copied. */
    @Test
    public void importableSearchResultToFavourites()
    {
        long pineapple = word(dictionary("Other"), "Pineapple", "tropical", null, null);
        dictionary("Default");
        MainActivity main = start();
        // Pineapple belongs to Other, not to the open Default, yet the favourite entry still
        // copies it. With two dictionaries made first, the favourites table is _3, one past them,
        // just as it is _2 in favouriteOnAndOff where one dictionary is made.
        search(main, "pine");
        menu(main, 0, 3);
        assertEquals(1, count("SELECT * FROM _3 WHERE id=" + pineapple));
    }

    @Test
    public void favouriteOnAndOff()
    {
        // With a single dictionary made here, the favourites list uses table _2, the next id.
        word(dictionary("Default"), "Apple", null, null, null);
        MainActivity main = start();
        menu(main, 0, 3);
        assertEquals(main.getString(R.string.added_to_favourites), snackBar(main));
        assertEquals(1, count("SELECT * FROM _2"));
        menu(main, 0, 3);
        assertEquals(main.getString(R.string.removed_from_favourites), snackBar(main));
        assertEquals(0, count("SELECT * FROM _2"));

        // The star in the details toolbar toggles the same state, adding the word back.
        WordDetailsFragment details = details(main, 0);
        details.mToolbar.getMenu().performIdentifierAction(R.id.favourite_icon, 0);
        idle();
        assertEquals(1, count("SELECT * FROM _2"));
        // The first entry of the navigation drawer opens the favourites list, as the toolbar title
        // then shows.
        details.dismiss();
        ((RecyclerView) main.findViewById(R.id.nav_dictionaries_recycler_view)).getChildAt(0).performClick();
        idle();
        assertEquals("Favourites", text(main.mToolbar, R.id.toolbar_title));
        details = details(main, 0);
        // Removing the favourite while the favourites list is open closes the dialog and drops the
        // row at once.
        details.mToolbar.getMenu().performIdentifierAction(R.id.favourite_icon, 0);
        idle();
        assertFalse(details.isAdded());
        assertEquals(0, rows(main).getChildCount());
        assertEquals(0, count("SELECT * FROM _2"));
    }

    /** Recreated by the system (a rotation), the details dialog has no word and closes. */
    @Test
    public void detailsCloseWhenRecreated()
    {
        word(dictionary("Default"), "Apple", null, null, null);
        // The controller is kept so that the same activity can be recreated as a configuration
        // change would do.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        details(controller.get(), 0);
        controller.recreate();
        idle();
        // No details fragment survives the recreation, while the list shows the same word as
        // before.
        assertTrue(controller.get().getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof WordDetailsFragment));
        assertEquals(Arrays.asList("Apple"), words(controller.get()));
    }

    @Test
    public void detailsShowEverythingAndRightToLeft() throws Exception
    {
        long def = dictionary("Default");
        // The escaped word is stored first, so it sits in row 1, below Apple.
        word(def, "\u0643\u062a\u0627\u0628", "book", null, null);
        // Meanings joined by __,__ are shown one per text_view, followed by the example; the types
        // string is shown whole.
        word(def, "Apple", "a fruit__,__a company", "an apple a day", "Noun, Verb");
        db().execSQL("UPDATE words SET image=1 WHERE word='Apple'");
        // The image flag alone is not enough: a file must also exist in the images directory. Its
        // name is the word's updated stamp, which for Apple, the last insert, is mStamp - 1.
        Files.write(new File(Utilities.getImagesDirectory(RuntimeEnvironment.getApplication()), Long.toString(mStamp - 1)).toPath(), new byte[]{1});
        MainActivity main = start();
        WordDetailsFragment details = details(main, 0);
        View page = details.getView();
        assertEquals("Noun, Verb", text(page, R.id.types));
        List<String> texts = new ArrayList<>();
        for(TextView view : find(page, TextView.class, R.id.text_view)) texts.add(view.getText().toString());
        assertEquals(Arrays.asList("a fruit", "a company", "an apple a day"), texts);
        assertEquals(View.VISIBLE, page.findViewById(R.id.image).getVisibility());
        details.dismiss();
        idle();

        page = details(main, 1).getView();
        // For the escaped word the title is right-aligned, and the delete button moves to the
        // first position of the row layout.
        assertEquals(Gravity.RIGHT, ((TextView) page.findViewById(R.id.word)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(R.id.delete_word, ((ViewGroup) page.findViewById(R.id.word_linear_layout)).getChildAt(0).getId());
    }

    static SearchView search(MainActivity main, String query)
    {
        // Expands the toolbar search action, then types the query without submitting it; idle()
        // lets the filtered list settle.
        Menu menu = main.mToolbar.getMenu();
        menu.performIdentifierAction(R.id.action_search, 0);
        SearchView view = (SearchView) menu.findItem(R.id.action_search).getActionView();
        view.setQuery(query, false);
        idle();
        return view;
    }

    @Test
    public void searchThenImportAddOrClear()
    {
        // The search spans every dictionary, so Pineapple from Other matches "apple" alongside
        // Apple.
        long other = dictionary("Other"), def = dictionary("Default");
        word(def, "Apple", "a fruit", null, null);
        word(def, "Banana", "yellow", null, null);
        word(other, "Pineapple", "tropical", null, null);
        MainActivity main = start();
        SearchView view = search(main, "apple");
        assertEquals(Arrays.asList("Apple", "Pineapple"), words(main));
        // A word already in the open dictionary has no import button. Pineapple's button links it
        // to Default, taking that table from two ids to three.
        assertEquals(View.GONE, rows(main).getChildAt(0).findViewById(R.id.import_to_this_dictionary).getVisibility());
        rows(main).getChildAt(1).findViewById(R.id.import_to_this_dictionary).performClick();
        idle();
        assertEquals(3, count("SELECT * FROM _" + def));

        // When nothing matches, the add button starts another activity, passing a Word for the
        // query under the extra passedWord.
        view = search(main, "zzz");
        assertEquals("Cannot find \"zzz\"", text(main.getWindow().getDecorView(), R.id.no_search_item_text_view));
        main.findViewById(R.id.add_not_found_word_button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("zzz", ((Word) intent.getSerializableExtra("passedWord")).getWord());
        // Clearing the query brings back the whole open list: Apple, Banana and the imported
        // Pineapple.
        view.setQuery("", false);
        idle();
        assertEquals(3, words(main).size());
    }

    /**
     * Calls the activity's menu handler directly, first with the sort item and then with the
     * chosen submenu entry. As the steps below show, entry 0 sorts alphabetically, 1 by update
     * time and 2 randomly, and picking the same entry again flips its direction.
     */
    static void sort(MainActivity main, int index)
    {
        MenuItem sort = main.mToolbar.getMenu().findItem(R.id.sort_words);
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, sort);
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, sort.getSubMenu().getItem(index));
        idle();
    }

    /**
     * Reads which drawable resource the sort icon was created from, so it can be compared with
     * R.drawable ids.
     */
    static int icon(MainActivity main) { return shadowOf(main.mToolbar.getMenu().findItem(R.id.sort_words).getIcon()).getCreatedFromResId(); }

    @Test
    public void sortOrdersIconsAndPerDictionary()
    {
        dictionary("Other");
        long def = dictionary("Default");
        // Stored in this order, so newest first gives cherry, Apple, banana.
        for(String word : new String[]{"banana", "Apple", "cherry"}) word(def, word, null, null, null);
        MainActivity main = start();
        assertEquals(R.drawable.updated_descending_icon, icon(main));
        // Each step is {submenu index, expected words or null, expected icon}. The alphabetical
        // order ignores case, putting Apple before banana, and the random order is checked only by
        // its icon.
        Object[][] steps = {{0, "Apple banana cherry", R.drawable.alphabet_ascending_icon},
                {0, "cherry banana Apple", R.drawable.alphabet_descending_icon},
                {1, "cherry Apple banana", R.drawable.updated_descending_icon},
                {1, "banana Apple cherry", R.drawable.updated_ascending_icon},
                {2, null, R.drawable.random_icon}};
        for(Object[] step : steps)
        {
            sort(main, (int) step[0]);
            if(step[1] != null) assertEquals(step[1], String.join(" ", words(main)));
            assertEquals(step[2], icon(main));
        }
        // Only banana contains "an".
        search(main, "an");
        assertEquals(Arrays.asList("banana"), words(main));

        // A fresh start keeps the random choice for Default, while entry 1 of the dictionaries
        // list still holds updated DESC.
        main = start();
        assertEquals(R.drawable.random_icon, icon(main));
        assertEquals("updated DESC", DatabaseHelper.getSortOrder(main.mDictionariesList.get(1)));
    }

    /** The rest of a reload, read 500 ms after its first 15 words, is dropped once a search has replaced the list. */
    @Test
    public void searchRightAfterAReload()
    {
        long def = dictionary("Default");
        // Twenty words, word0 to word19. The search for "word1" below matches word1 and word10 to
        // word19, eleven in all.
        for(int i = 0; i < 20; i++) word(def, "word" + i, null, null, null);
        MainActivity main = start();
        // frames no longer move the clock on, so the 100 ms below stay 100 ms
        ShadowChoreographer.setPaused(true);
        // The alphabetical sort starts a reload, and only 100 ms pass before the search replaces
        // the list.
        MenuItem sort = main.mToolbar.getMenu().findItem(R.id.sort_words);
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, sort);
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, sort.getSubMenu().getItem(0));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        search(main, "word1");
        // Exactly the eleven search results remain, with none of the reload's other words added to
        // them.
        assertEquals(11, ((WordListFragment) main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)).mWordsList.size());
    }
}
