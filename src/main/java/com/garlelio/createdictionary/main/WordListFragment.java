/*
 * Lists the words of one dictionary from the SQLite database, filters them as the user types into
 * the toolbar search, and lets the user change the stored sort order or open the editor for a new
 * or existing word. loadWordsList fills mWordsList, the list the adapter shows, in two steps on
 * one cursor. onQueryTextChange replaces that list with search matches and sets mSearchText, which
 * tells a pending second step to stop. Sort choices go to the dictionaries table and are read back
 * through DatabaseHelper.getSortOrder for both the icon and the query. A result from the editor
 * reloads the list and moves this dictionary to the front of the main activity's list.
 */
package com.garlelio.createdictionary.main;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.behavior.HideBottomViewOnScrollBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.garlelio.createdictionary.R;
import com.garlelio.createdictionary.adapters.WordsListAdapter;
import com.garlelio.createdictionary.utilities.DatabaseHelper;
import com.garlelio.createdictionary.utilities.Dictionary;
import com.garlelio.createdictionary.utilities.Utilities;
import com.garlelio.createdictionary.utilities.Word;

import java.util.ArrayList;
import java.util.Collections;

public class WordListFragment extends Fragment implements View.OnClickListener, SearchView.OnQueryTextListener,
        View.OnLayoutChangeListener {
    /**
     * Sort clauses as stored in the dictionaries table and appended after ORDER BY; setSortIcon
     * and onOptionsItemSelected compare the stored value against them.
     */
    private final String ALPHABET_ASC = "word COLLATE UNICODE ASC";
    private final String ALPHABET_DESC = "word COLLATE UNICODE DESC";
    private final String UPDATED_ASC = "updated ASC";
    private final String UPDATED_DESC = "updated DESC";
    private final String RANDOM = "RANDOM()";

    /**
     * Launcher for the word editor, registered in onAttach; a result carrying data triggers a
     * reload.
     */
    ActivityResultLauncher<Intent> mLauncher;
    /**
     * Words the adapter shows: the dictionary's words after a load, or search matches, where words
     * from other dictionaries are marked importable.
     */
    public ArrayList<Word> mWordsList;
    private WordsListAdapter mWordsListAdapter;
    MenuItem mSearchAction;
    public DatabaseHelper mDbHelper;
    public MainActivity mMainActivity;
    /**
     * The trimmed query while a search is shown, null otherwise; loads and onResume clear it, and
     * it seeds the text of a new word.
     */
    private String mSearchText;
    /** The cursor of the latest load, whose rest the delayed second batch appends. */
    private Cursor mLoadingCursor;

    RecyclerView mWordsRecycler;
    FloatingActionButton mFab;
    /**
     * Created in onViewCreated; database loads and delayed UI steps are posted through it, so they
     * run one after another on the main thread.
     */
    Handler mHandler;
    public Dictionary mDictionary;
    /**
     * Set by a non-empty query, so that emptying the search box reloads the full list once rather
     * than on every empty change.
     */
    private boolean mListFiltered;
    public RelativeLayout mEmptyContainer;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
            savedInstanceState) {
        return inflater.inflate(R.layout.wordlist_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);
        mHandler = new Handler();
        // The host must be MainActivity, whose database helper, toolbar, drawer and dictionary
        // list this fragment uses.
        mMainActivity = ((MainActivity) getContext());
        mWordsRecycler = view.findViewById(R.id.words_list_recycler);
        mDbHelper = mMainActivity.mDbHelper;
        mWordsList = new ArrayList<>();
        // The dictionary comes from the "dictionary" argument and names the table joined with
        // words in every query.
        mDictionary = (Dictionary) getArguments().getSerializable("dictionary");
        mWordsRecycler.setHasFixedSize(false);
        mWordsListAdapter = new WordsListAdapter(this);
        mWordsRecycler.setAdapter(mWordsListAdapter);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mMainActivity, DividerItemDecoration
                .VERTICAL);
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(mMainActivity, R.drawable.recycler_item_divider));
        mWordsRecycler.addItemDecoration(dividerItemDecoration);
        mFab = view.findViewById(R.id.add_word_fab);
        mEmptyContainer = view.findViewById(R.id.dictionary_empty_state);
        // The load is posted through mHandler and uses the adapter and empty-state view, so all
        // three are set up above first.
        loadWordsList();
        // Tapping the activity's toolbar title scrolls the list back to the top (see onClick).
        mMainActivity.findViewById(R.id.toolbar_title).setOnClickListener(this);
        mFab.setOnClickListener(this);
        view.findViewById(R.id.add_not_found_word_button).setOnClickListener(this);
        mWordsRecycler.addOnLayoutChangeListener(this);
    }

    /**
     * Reloads in two steps on the same cursor: up to 15 rows at once, then the rest 500 ms later,
     * unless a newer load or a search has replaced the list by then. The cursor is closed only in
     * the second step.
     */
    public void loadWordsList() {
        // Joining the dictionary's table with words gives one row per word of this dictionary, in
        // the stored sort order.
        mHandler.post(() -> {
            Cursor cursor = mDbHelper.getReadableDatabase()
                    .rawQuery("SELECT id, word, meanings, examples, type, image, updated FROM " +
                            mDictionary.getTable() + " INNER JOIN words ON words.oid = " + mDictionary.getTable() +
                            ".id ORDER BY " + DatabaseHelper.getSortOrder(mDictionary), null);
            mWordsList.clear();
            mLoadingCursor = cursor;
            // Load the first words right away, the rest after a short delay
            for (int i = 0; i < 15 && cursor.moveToNext(); i++) {
                Word word = new Word();
                word.setId(cursor.getLong(0));
                word.setWord(cursor.getString(1));
                Collections.addAll(word.getMeanings(), Utilities.stringToList(cursor.getString(2)));
                Collections.addAll(word.getExamples(), Utilities.stringToList(cursor.getString(3)));
                // The type column holds the types joined by ", "; null gives an empty list.
                Collections.addAll(word.types, cursor.getString(4) == null ? new String[0] : cursor.getString(4)
                        .split(", "));
                // The image column and the updated time go together into setImageStamp.
                word.setImageStamp(cursor.getInt(5), cursor.getLong(6));
                mWordsList.add(word);
            }
            mWordsListAdapter.notifyDataSetChanged();
            // The first batch is enough to decide the empty state: later rows exist only if this
            // batch was full.
            mEmptyContainer.setVisibility(mWordsList.isEmpty() ? View.VISIBLE : View.GONE);
            getView().findViewById(R.id.word_search_empty_container).setVisibility(View.GONE);
            mHandler.postDelayed(() -> mMainActivity.findViewById(R.id.splash_screen).setVisibility(View
                    .GONE), 80);
            // Cleared so that the second step runs unless a search starts within the next 500 ms.
            mSearchText = null;
            mHandler.postDelayed(() -> {
                // A newer load has replaced mLoadingCursor, or a search now owns the list;
                // appending would mix rows, so this step only closes its cursor.
                if (cursor != mLoadingCursor || mSearchText != null) {
                    cursor.close();
                    return;
                }
                int oldSize = mWordsList.size();
                while (cursor.moveToNext()) {
                    Word word = new Word();
                    word.setId(cursor.getLong(0));
                    word.setWord(cursor.getString(1));
                    Collections.addAll(word.getMeanings(), Utilities.stringToList(cursor.getString(2)));
                    Collections.addAll(word.getExamples(), Utilities.stringToList(cursor.getString(3)));
                    Collections.addAll(word.types, cursor.getString(4) == null ? new String[0] : cursor.getString(4)
                            .split(", "));
                    word.setImageStamp(cursor.getInt(5), cursor.getLong(6));
                    mWordsList.add(word);
                }
                // Only the appended rows are announced: with 40 words, 15 are already shown and
                // the range starts at 15 with 25 items.
                mWordsListAdapter.notifyItemRangeInserted(oldSize, mWordsList.size() - oldSize);
                cursor.close();
            }, 500);
        });
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.main_toolbar, menu);
        mSearchAction = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) mSearchAction.getActionView();
        searchView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // Each change of the search text goes to onQueryTextChange.
        searchView.setOnQueryTextListener(this);
        setSortIcon();
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Picks the sort icon for the stored order; an order matching none of the constants shows the
     * ascending alphabet icon.
     */
    private void setSortIcon() {
        String order = DatabaseHelper.getSortOrder(mDictionary);
        int icon;
        switch (order) {
            case ALPHABET_DESC:
                icon = R.drawable.alphabet_descending_icon;
                break;
            case UPDATED_ASC:
                icon = R.drawable.updated_ascending_icon;
                break;
            case UPDATED_DESC:
                icon = R.drawable.updated_descending_icon;
                break;
            case RANDOM:
                icon = R.drawable.random_icon;
                break;
            case ALPHABET_ASC:
            default:
                icon = R.drawable.alphabet_ascending_icon;
        }
        Drawable sortIcon = ResourcesCompat.getDrawable(getResources(), icon, null).mutate();
        sortIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        mMainActivity.mToolbar.getMenu().findItem(R.id.sort_words).setIcon(sortIcon);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        String sortOrder = DatabaseHelper.getSortOrder(mDictionary);
        if (item.getOrder() == 1) {
            // Order 1 opens the sort submenu; its first two entries show the direction a tap would
            // switch to, such as the descending alphabet icon while the list is alphabetical
            // ascending.
            item.getSubMenu().getItem(0).setIcon(sortOrder.equals(ALPHABET_ASC) ? R.drawable.alphabet_descending_icon :
                    R.drawable.alphabet_ascending_icon);
            item.getSubMenu().getItem(1).setIcon(sortOrder.equals(UPDATED_DESC) ? R.drawable.updated_ascending_icon
                    : R.drawable.updated_descending_icon);
        } else if (item.getOrder() > 1) {
            // Sorting is ignored while a search is shown, because the search list has its own
            // query.
            if (getSearchText() == null) {
                String order = null;
                switch (item.getOrder()) {
                    case 2:
                        // Alphabetical toggles between ascending and descending; from any other
                        // order it becomes ascending.
                        order = sortOrder.equals(ALPHABET_ASC) ? ALPHABET_DESC : ALPHABET_ASC;
                        break;
                    case 3:
                        // Updated becomes ascending only from descending, otherwise descending:
                        // from "RANDOM()" a tap gives "updated DESC".
                        order = sortOrder.equals(UPDATED_DESC) ? UPDATED_ASC : UPDATED_DESC;
                        break;
                    case 4:
                        order = RANDOM;
                }
                // Stored per dictionary name; setSortIcon and loadWordsList then read it back
                // through DatabaseHelper.getSortOrder.
                mDbHelper.getWritableDatabase().execSQL("UPDATE dictionaries SET sort_order=? WHERE " +
                        "dictionary=?", new String[]{order, mDictionary.getName()});
                setSortIcon();
                loadWordsList();
            }

        }
        return true;
    }

    public void startAddWordActivity(Word word) {
        Intent intent = new Intent(mMainActivity, AddWordActivity.class);
        // The editor gets the word, which may be a new one seeded with the search text, and the
        // dictionary's id.
        intent.putExtra("passedWord", word);
        intent.putExtra("oid", mDictionary.getId());
        mLauncher.launch(intent);
        // The search view collapses 1.5 s after the editor is launched.
        mHandler.postDelayed(() -> mSearchAction.collapseActionView(), 1500);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Results without a data intent change nothing; with data the list reloads and, 650 ms
        // later, this dictionary moves to the front of the main list.
        mLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            Intent data = result.getData();
            if (data != null) {
                loadWordsList();
                mHandler.postDelayed(() -> swapDictionaries(mDictionary), 650);
            }
        });
    }

    @Override
    public boolean onQueryTextSubmit(String newText) {
        // Returning false leaves submit to the SearchView's default action; the list already
        // follows each change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // A query of only whitespace counts as empty.
        if (!query.trim().isEmpty()) {
            mWordsList.clear();
            mListFiltered = true;
            mEmptyContainer.setVisibility(View.GONE);
            mSearchText = query.trim();
            // The normalized query wrapped in % wildcards; it is bound six times, three for each
            // half of the UNION, against the normalized word, meanings and examples.
            String text = "%" + Utilities.normalize(query.trim()) + "%";
            // Matches from this dictionary first, then words from other dictionaries that can be imported
            Cursor cursor = mDbHelper.getReadableDatabase()
                    .rawQuery("SELECT * FROM (SELECT id, word, meanings, examples, type, image, updated, 1 " +
                            "AS importable FROM " + mDictionary.getTable() +
                            " LEFT OUTER JOIN words ON words.oid = " +
                            mDictionary.getTable() + ".id WHERE " +
                            "normalized_word LIKE ? OR normalized_meanings LIKE ? OR normalized_examples LIKE ? " +
                            " UNION All " +
                            "SELECT " +
                            "words.OID, " +
                            "word, meanings, examples, type, image, updated, 0 AS importable FROM " +
                            "words WHERE (OID NOT IN (SELECT id FROM " + mDictionary.getTable() + " LEFT OUTER JOIN " +
                            "words on " + mDictionary.getTable() + ".id = words.oid)) AND (normalized_word LIKE ?" +
                            " OR normalized_meanings LIKE ? OR normalized_examples LIKE ?)) ORDER BY importable DESC, " +
                            getSearchOrder(), new String[]{text, text, text, text, text, text});

            while (cursor.moveToNext()) {
                Word word = new Word();
                word.setId(cursor.getLong(0));
                word.setWord(cursor.getString(1));
                Collections.addAll(word.getMeanings(), Utilities.stringToList(cursor.getString(2)));
                Collections.addAll(word.getExamples(), Utilities.stringToList(cursor.getString(3)));
                Collections.addAll(word.types, cursor.getString(4) == null ? new String[0] : cursor.getString(4)
                        .split(", "));
                word.setImageStamp(cursor.getInt(5), cursor.getLong(6));
                // Column 7 is 1 for rows from this dictionary and 0 for the rest, so only words
                // from elsewhere are marked importable, and ordering by it DESC lists own words
                // first.
                word.setImportable(cursor.getInt(7) == 0);
                mWordsList.add(word);
            }
            mWordsListAdapter.notifyDataSetChanged();
            cursor.close();
            if (mWordsList.isEmpty()) {
                TextView noItemTextView = getView().findViewById(R.id.no_search_item_text_view);
                noItemTextView.setText(getString(R.string.cannot_find, query));
            }
            getView().findViewById(R.id.word_search_empty_container).setVisibility(mWordsList.isEmpty() ? View
                    .VISIBLE : View.GONE);
        } else if (mListFiltered) {
            // Emptying the search after a filter restores the full list and its empty state.
            loadWordsList();
            mListFiltered = false;
        }
        return true;
    }

    private String getSearchOrder() {
        String sortOrder = DatabaseHelper.getSortOrder(mDictionary);
        // Example: "word COLLATE UNICODE ASC" splits into 4 parts and becomes "word ASC"; "updated
        // DESC" and "RANDOM()" pass unchanged.
        String[] splitOrder = DatabaseHelper.getSortOrder(mDictionary).split(" ");
        // Drops the COLLATE clause, which the UNION query doesn't accept
        if (splitOrder.length == 4)
            return splitOrder[0] + " " + splitOrder[3];
        return sortOrder;
    }

    public String getSearchText() {
        // Non-null means a search is shown, which blocks sort changes in onOptionsItemSelected.
        return mSearchText == null ? null : Utilities.normalize(mSearchText).toLowerCase();
    }

    public void swapDictionaries(Dictionary dictionary) {
        // Swapping with position 0 puts this dictionary first and moves the former first entry to
        // its old place; rows 0 to toPosition are refreshed, e.g. from index 3 that is 4 rows from
        // 0.
        int toPosition = mMainActivity.mDictionariesList.indexOf(dictionary);
        Collections.swap(mMainActivity.mDictionariesList, 0, toPosition);
        mMainActivity.mAdapter.notifyItemRangeChanged(0, toPosition + 1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_word_fab:
            case R.id.add_not_found_word_button:
                // During a search the new word starts with the search text, otherwise with null.
                startAddWordActivity(new Word(mSearchText));
                break;
            case R.id.toolbar_title:
                // With fewer than five rows scrolled past, a smooth scroll alone stays short.
                if (((LinearLayoutManager) mWordsRecycler.getLayoutManager()).findFirstVisibleItemPosition() < 5) {
                    mWordsRecycler.smoothScrollToPosition(-10);
                    slideUpFab();
                } else {
                    // Jump close to the top first; the smooth scroll follows in onLayoutChange
                    mWordsRecycler.setTag("scroll");
                    mWordsRecycler.getLayoutManager().scrollToPosition(5);
                }
                break;
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // This fires on every layout pass; the "scroll" tag marks the pass that follows the jump
        // in onClick.
        if (v.getId() == R.id.words_list_recycler) {
            if (mWordsRecycler.getTag().equals("scroll")) {
                // SNAP_TO_START lines the target up with the top of the list.
                RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(mMainActivity) {
                    @Override
                    protected int getVerticalSnapPreference() {
                        return LinearSmoothScroller.SNAP_TO_START;
                    }
                };
                smoothScroller.setTargetPosition(-10);
                mWordsRecycler.getLayoutManager().startSmoothScroll(smoothScroller);
                // Resetting the tag keeps later layout passes from scrolling again.
                mWordsRecycler.setTag("dummy");
                slideUpFab();
            }
        }
    }

    /**
     * Brings the add button back into view if scrolling hid it, but only when it sits in a
     * CoordinatorLayout with the hide-on-scroll behavior.
     */
    private void slideUpFab() {
        ViewGroup.LayoutParams params = mFab.getLayoutParams();
        if (params instanceof CoordinatorLayout.LayoutParams) {
            CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) params)
                    .getBehavior();
            if (behavior instanceof HideBottomViewOnScrollBehavior) {
                HideBottomViewOnScrollBehavior hideBehavior = (HideBottomViewOnScrollBehavior) behavior;
                hideBehavior.slideUp(mFab);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fragment comes back without a search, so sorting works again and new words start
        // without search text.
        mSearchText = null;
        // The main activity's drawer closes shortly after the fragment resumes.
        mHandler.postDelayed(() -> mMainActivity.mDrawer.closeDrawer(Gravity.START), 10);
    }
}
