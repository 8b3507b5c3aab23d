/*
 * Binds a fragment's word list to rows that show the word, its types, meanings, examples and
 * picture, with search matches highlighted. Each row also carries the word actions: open details,
 * edit, delete with undo, copy to another dictionary, toggle favourite, and import into the
 * current dictionary. The list, the database helper and the dictionary come from the fragment and
 * are shared with it; this class changes the list in place and keeps the RecyclerView in step
 * through notify calls. Database rows are written straight into per-dictionary tables. A word is
 * removed from the words table, and its image file is deleted, only once no dictionary table still
 * refers to it.
 */
package com.garlelio.createdictionary.adapters;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteException;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.garlelio.createdictionary.R;
import com.garlelio.createdictionary.main.MainActivity;
import com.garlelio.createdictionary.main.WordDetailsFragment;
import com.garlelio.createdictionary.main.WordListFragment;
import com.garlelio.createdictionary.utilities.DatabaseHelper;
import com.garlelio.createdictionary.utilities.Dictionary;
import com.garlelio.createdictionary.utilities.SnackBarCreator;
import com.garlelio.createdictionary.utilities.Utilities;
import com.garlelio.createdictionary.utilities.Word;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.Bidi;
import java.util.ArrayList;

public class WordsListAdapter extends RecyclerView.Adapter<com.garlelio.createdictionary.adapters.WordsListAdapter.Holder> {
    public final WordListFragment fragment;
    public final MainActivity mMainActivity;
    public final Dictionary mDictionary;
    private final DatabaseHelper mDbHelper;
    private final ArrayList<Word> mWordsList;
    /**
     * Visibility switches read from preferences, each defaulting to true: index 0 is the type, 1
     * the meanings, 2 the examples and 3 the picture.
     */
    private final boolean[] toBeDisplayed;
    private final int mWordPixels;
    private final int mTypePixels;
    private final int mMeaningPixels;
    private final int mExamplePixels;
    private final SnackBarCreator mSnackBarCreator;

    public WordsListAdapter(WordListFragment fragment) {
        mWordsList = fragment.mWordsList;
        this.fragment = fragment;
        mMainActivity = fragment.mMainActivity;
        mDictionary = fragment.mDictionary;
        mDbHelper = fragment.mDbHelper;
        mSnackBarCreator = new SnackBarCreator(fragment.getView(), mMainActivity);

        SharedPreferences sharedPreferences = Utilities.getSharedPreferences(mMainActivity);
        toBeDisplayed = new boolean[] {
                sharedPreferences.getBoolean("Category", true),
                sharedPreferences.getBoolean("Meaning", true),
                sharedPreferences.getBoolean("Example", true),
                sharedPreferences.getBoolean("Picture", true)
        };

        // Stable ids come from getItemId, which returns the word id, so two entries in the list
        // must not share an id.
        setHasStableIds(true);

        // The preference values are sp sizes. For example, the default 17 for the word becomes 34
        // px on a screen whose sp scale is 2.
        mWordPixels = getPixels(sharedPreferences.getInt("word_size", 17));
        mTypePixels = getPixels(sharedPreferences.getInt("type_size", 13));
        mMeaningPixels = getPixels(sharedPreferences.getInt("meaning_size", 15));
        mExamplePixels = getPixels(sharedPreferences.getInt("example_size", 15));
    }

    private int getPixels(int textSize) {
        // Converts sp to pixels using the fragment's display metrics, so the result follows both
        // screen density and the user's font scale.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                textSize,
                fragment.getResources().getDisplayMetrics()
        );
    }

    /**
     * Finds the first match of the search text in the lower-cased, normalized string and returns
     * its start and its end, which is exclusive.
     */
    private int[] getSpanIndices(String string) {
        String text = Utilities.normalize(string);
        int start = text.toLowerCase().indexOf(fragment.getSearchText());
        // The substring of length start has length start, so stop is start plus the search length.
        // For example, "Apple" searched for "pp" gives start 1 and stop 3.
        int stop = text.substring(0, start).length() + fragment.getSearchText().length();

        return new int[]{start, stop};
    }

    @Override
    public int getItemViewType(int position) {
        // Bidi takes its base direction from the first strong character and falls back to
        // left-to-right when there is none.
        Bidi bidi = new Bidi(mWordsList.get(position).getWord(), Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);

        // isLeftToRight is true only when the whole word is left-to-right, so any right-to-left
        // run picks the rtl layout.
        return bidi.isLeftToRight() ? 1 : 0; // 1 for ltr 0 for rtl
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The view type from getItemViewType picks the layout: 1 inflates the ltr row and 0 the
        // rtl row.
        Holder holder = new Holder(LayoutInflater.from(parent.getContext()).inflate(viewType == 1 ? R.layout.sample_word_item_ltr : R.layout.sample_word_item_rtl, parent, false));

        holder.itemView.setOnLongClickListener(v -> {
            // The position is read when the long press happens, not when the holder is built, so a
            // holder later bound to another word acts on that word.
            Word word = mWordsList.get(holder.getAdapterPosition());

            PopupMenu menu = new PopupMenu(mMainActivity, holder.wordTextView);
            // Force the popup menu to show its icons
            try {
                // Reflection finds the menu's private field mPopup and calls
                // setForceShowIcon(true) on it. If this fails, the error is printed and the menu
                // still opens, only without icons.
                for (Field field : menu.getClass().getDeclaredFields()) {
                    if ("mPopup".equals(field.getName())) {
                        field.setAccessible(true);
                        Object menuPopupHelper = field.get(menu);
                        Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                        Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                        setForceIcons.invoke(menuPopupHelper, true);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            menu.getMenuInflater().inflate(R.menu.word_menu, menu.getMenu());
            boolean alreadyAdded = isFavourite(word);
            // Index 3 is the favourite entry; its title and icon show whether the word is already
            // in Favourites.
            menu.getMenu().getItem(3).setTitle(alreadyAdded ? R.string.remove_from_favourites : R.string.add_to_favourites);
            menu.getMenu().getItem(3).setIcon(alreadyAdded ? R.drawable.favourite_filled_icon : R.drawable.favourite_unfilled_icon);

            int color = mMainActivity.getResources().getColor(R.color.icon_color);
            // The tint is applied to the first four items, so each of them needs an icon,
            // otherwise getIcon would return null here.
            menu.getMenu().getItem(0).getIcon().setTint(color);
            menu.getMenu().getItem(1).getIcon().setTint(color);
            menu.getMenu().getItem(2).getIcon().setTint(color);
            menu.getMenu().getItem(3).getIcon().setTint(color);

            menu.setOnMenuItemClickListener(item -> {
                int id = item.getItemId();
                if (id == R.id.edit_word) {
                    fragment.startAddWordActivity(word);
                } else if (id == R.id.delete_word) {
                    startDeletion(word);
                } else if (id == R.id.copy_to) {
                    BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(mMainActivity, R.style.BottomSheetDialog);
                    bottomSheetDialog.setContentView(fragment.getLayoutInflater().inflate(R.layout.bottom_sheet_merge_copy, null));

                    ((TextView) bottomSheetDialog.findViewById(R.id.bottom_sheet_header)).setText(R.string.copy_to);
                    ((TextView) bottomSheetDialog.findViewById(R.id.bottom_sheet_header)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.copy_icon, 0, 0, 0);
                    ListView listView = bottomSheetDialog.findViewById(R.id.bottom_sheet_list_view);


                    // Copies the main activity's dictionary list and removes the open dictionary
                    // from the copy, which keeps the shared list unchanged and leaves the current
                    // dictionary out of the choices.
                    ArrayList<Dictionary> dictionariesCopy = new ArrayList<>(mMainActivity.mDictionariesList);
                    dictionariesCopy.remove(mDictionary);

                    listView.setAdapter(new ArrayAdapter<>(mMainActivity, R.layout.sample_bottom_sheet_item, dictionariesCopy));

                    listView.setOnItemClickListener((parent1, view, position, id1) -> {
                        // The row position indexes dictionariesCopy, because that list backs the
                        // ArrayAdapter.
                        copyWord(mDictionary, dictionariesCopy.get(position), word.getId());
                        bottomSheetDialog.dismiss();
                    });

                    bottomSheetDialog.show();
                } else if (id == R.id.add_or_remove_favourite) {
                    addOrRemoveFavourite(word, fragment.getView());
                }

                return true;
            });

            menu.show();

            return true;
        });


        // A tap opens the details dialog for the word at the current position and hands it this
        // adapter.
        holder.itemView.setOnClickListener(v -> new WordDetailsFragment(mWordsList.get(holder.getAdapterPosition()), this)
                .show(mMainActivity.getSupportFragmentManager(), null));

        holder.importToThisDictionary.setOnClickListener(v -> {
            // Collapses the toolbar's action view first, then adds the word id to the open
            // dictionary's table and reloads the list from the fragment.
            mMainActivity.mToolbar.collapseActionView();

            mDbHelper.getWritableDatabase().execSQL("INSERT INTO " + mDictionary.getTable() +
                    " (id) VALUES (" + mWordsList.get(holder.getAdapterPosition()).getId() + ')');

            fragment.loadWordsList();
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        holder.bind(mWordsList.get(position));
    }

    public void startDeletion(Word word) {
        // Removes the word from the list only; the database row stays until the snackbar closes
        // without undo.
        int location = mWordsList.indexOf(word); //detect location
        mWordsList.remove(location); //remove the word from the list
        notifyItemRemoved(location);
        // Refreshes the rows from the removed spot onward, so they are re-bound at their new
        // positions.
        notifyItemRangeChanged(location, mWordsList.size());

        // Shows the empty placeholder once the last word is gone.
        fragment.mEmptyContainer.setVisibility(mWordsList.isEmpty() ? View.VISIBLE : View.GONE);

        // Points the snackbar at the fragment's current view before showing it.
        mSnackBarCreator.setView(fragment.getView());
        showDeleteSnackBar(word, location);

        fragment.swapDictionaries(mDictionary);
    }

    private void showDeleteSnackBar(Word deletedWord, int location) {
        Snackbar snackbar = mSnackBarCreator.showDeleteSnackBar(deletedWord.getWord());
        // The word is only deleted from the database once the snackbar is dismissed without undo
        Snackbar.Callback callback = new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                super.onDismissed(snackbar, event);

                // The delete runs on a new thread so the database work does not block the UI
                // thread.
                new Thread(() -> deleteWord(deletedWord, mDictionary)).start();
            }
        };
        snackbar.addCallback(callback);

        // Undo puts the word back at its old index. The callback is removed before dismiss, so
        // dismissing does not start the delete.
        snackbar.getView().findViewById(R.id.snack_bar_action_button).setOnClickListener(view -> {
            mWordsList.add(location, deletedWord);
            notifyItemInserted(location);
            fragment.mEmptyContainer.setVisibility(View.GONE);
            snackbar.removeCallback(callback);
            snackbar.dismiss();
        });

        snackbar.show();
    }

    public void addOrRemoveFavourite(Word word, View view) {
        boolean alreadyAdded = isFavourite(word);
        Dictionary dictionary;
        // Looks up the oid of the dictionary named Favourites. The cursor is read in both branches
        // below.
        Cursor cursor = mDbHelper.getReadableDatabase().rawQuery("SELECT oid FROM dictionaries WHERE dictionary= ?", new String[]{"Favourites"});

        if (alreadyAdded) {
            cursor.moveToFirst();
            // In this branch isFavourite found a Favourites row, so moveToFirst lands on it.
            dictionary = new Dictionary("Favourites", cursor.getLong(0));

            // Joins the Favourites table with words to check that the word is still listed there
            // before deleting it.
            Cursor cursor1 = mDbHelper.getReadableDatabase().rawQuery("SELECT id, image, updated FROM " + dictionary.getTable()
                    + " INNER JOIN words ON words.oid = " + dictionary.getTable() + ".id WHERE words.oid = " + word.getId(), null);

            if (cursor1.moveToFirst()) {
                Word oldWord = new Word();
                oldWord.setId(cursor1.getLong(0));
                oldWord.setImageStamp(cursor1.getInt(1), cursor1.getLong(2));
                Dictionary favourites = dictionary;
                // Copies the dictionary into a local so that the lambda can capture it.
                new Thread(() -> deleteWord(word, favourites)).start();

                // If the current opened dictionary is Favourites
                if (mDictionary.equals(dictionary)) {
                    // When Favourites itself is open, the word also leaves the visible list, using
                    // the same remove and notify steps as startDeletion but with no undo.
                    int location = mWordsList.indexOf(word);
                    mWordsList.remove(location);
                    fragment.mEmptyContainer.setVisibility(mWordsList.isEmpty() ? View.VISIBLE : View.GONE);
                    notifyItemRemoved(location);
                    notifyItemRangeChanged(location, mWordsList.size());
                }
            }
            cursor1.close();
        } else {
            try {
                // Tries to create the Favourites dictionary and its table, whose id column is
                // unique. A constraint error means the dictionary already exists, and its oid is
                // then taken from the cursor.
                dictionary = mMainActivity.addDictionaryToDatabase("Favourites");
                String query = "CREATE TABLE IF NOT EXISTS DUMMY (id INTEGER UNIQUE);";
                query = query.replace("DUMMY", dictionary.getTable());
                mDbHelper.getWritableDatabase().execSQL(query);
            } catch (SQLiteConstraintException ignored) {
                cursor.moveToFirst();
                dictionary = new Dictionary("Favourites", cursor.getLong(0));
            }

            // Either way, the word is then copied into Favourites through copyWord.
            copyWord(mDictionary, dictionary, word.getId());
        }
        cursor.close();

        mSnackBarCreator.setView(view);
        mSnackBarCreator.showFavouritesSnackBar(alreadyAdded);

        // Marks whichever Favourites dictionary was changed as modified and lets the fragment swap
        // it in.
        DatabaseHelper.updateLastModified(dictionary);

        fragment.swapDictionaries(dictionary);
    }

    /**
     * Returns true only when a Favourites dictionary exists and its table, named underscore plus
     * that oid, holds the word id.
     */
    public boolean isFavourite(Word word) {
        boolean alreadyAdded;
        try {
            Cursor cursor = mDbHelper.getReadableDatabase().rawQuery("SELECT oid FROM dictionaries WHERE dictionary=?", new String[]{"Favourites"});

            if (cursor.moveToFirst()) {
                Cursor cursor1 = mDbHelper.getReadableDatabase().rawQuery("SELECT id FROM _" + cursor.getLong(0) + " WHERE id=" + word.getId(), null);

                alreadyAdded = cursor1.moveToFirst();

                cursor1.close();
            } else {
                alreadyAdded = false;
            }
            cursor.close();
        } catch (SQLiteException e) {
            // Any SQLite error, for example a missing table, counts as not favourite.
            alreadyAdded = false;
        }

        return alreadyAdded;
    }

    /**
     * Stamps the dictionary as modified, removes the word id from its table, and then lets
     * cleanupWord decide whether the word itself goes. Callers run this off the UI thread.
     */
    void deleteWord(Word word, Dictionary dictionary) {
        DatabaseHelper.updateLastModified(dictionary);
        mDbHelper.getWritableDatabase().execSQL("DELETE FROM " + dictionary.getTable() + " WHERE id=" + word.getId());

        cleanupWord(word, mDbHelper);
    }

    static void cleanupWord(Word word, DatabaseHelper dbHelper) {
        // Checking if the word is in any of the dictionaries
        Cursor nameCursor = dbHelper.getReadableDatabase().rawQuery("SELECT oid FROM dictionaries", null);
        boolean cleanNeeded = true;
        while (nameCursor.moveToNext()) {
            Cursor wordsCursor = dbHelper.getReadableDatabase().rawQuery("SELECT id FROM _" + nameCursor.getLong(0) + " WHERE id=" + word.getId(), null);
            if (wordsCursor.moveToFirst()) {
                cleanNeeded = false;
                wordsCursor.close();
                break;
            }
            wordsCursor.close();
        }
        nameCursor.close();

        // Delete the word from words
        if (cleanNeeded) {
            // With no table left holding the id, the words row and the image file named by the
            // word's image stamp are both deleted.
            dbHelper.getWritableDatabase().execSQL("DELETE FROM words WHERE oid = " + word.getId());
            Utilities.deleteTheFile(word.getImageStamp());
        }
    }

    @Override
    public long getItemId(int position) {
        return mWordsList.get(position).getId();
    }

    @Override
    public int getItemCount() {
        return mWordsList.size();
    }

    /**
     * Row views are looked up once when the holder is built. The line spacing adds the chosen
     * pixel size to 0.3 times the normal line height.
     */
    class Holder extends RecyclerView.ViewHolder {
        TextView wordTextView;
        ImageButton importToThisDictionary;

        Holder(@NonNull View itemView) {
            super(itemView);

            wordTextView = itemView.findViewById(R.id.word_title);
            wordTextView.setLineSpacing(mWordPixels, 0.3f);

            TextView meaningsTextView = itemView.findViewById(R.id.meanings_text_view);
            meaningsTextView.setLineSpacing(mMeaningPixels, 0.3f);

            TextView examplesTextView = itemView.findViewById(R.id.examples_text_view);
            examplesTextView.setLineSpacing(mExamplePixels, 0.3f);

            importToThisDictionary = itemView.findViewById(R.id.import_to_this_dictionary);
        }

        void bind(Word word) {
            String wordText = word.getWord();
            SpannableString spannableWord = new SpannableString(wordText);
            String fullType = "";
            SpannableString spannableType = new SpannableString("");

            // Adding the type
            if (toBeDisplayed[0]) {
                if (!word.getTypes().isEmpty()) {
                    // The types are wrapped in parentheses and styled italic, in the types color
                    // and at the type size. When there are no types, this stays empty with no
                    // spans.
                    fullType = '(' + word.getTypes() + ')';
                }

                spannableType = new SpannableString(fullType);
                if (!fullType.isEmpty()) {
                    spannableType.setSpan(new StyleSpan(Typeface.ITALIC), 0, fullType.length(), 0);
                    spannableType.setSpan(new ForegroundColorSpan(mMainActivity.getResources().getColor(R.color.types_color)), 0, fullType.length(), 0);
                    spannableType.setSpan(new AbsoluteSizeSpan(mTypePixels), 0, fullType.length(), 0);
                }
            }

            spannableWord.setSpan(new ForegroundColorSpan(mMainActivity.getResources().getColor(R.color.word_color)), 0, wordText.length(), 0);

            // Highlights the first search match in the accent color. This span is added before
            // bold and size, which cover the whole word.
            if (fragment.getSearchText() != null && word.getWord().toLowerCase().contains(fragment.getSearchText())) {
                int[] indices = getSpanIndices(word.getWord());
                spannableWord.setSpan(new ForegroundColorSpan(mMainActivity.getResources().getColor(R.color.colorAccent)), indices[0], indices[1], 0);
            }
            spannableWord.setSpan(new StyleSpan(Typeface.BOLD), 0, wordText.length(), 0);
            spannableWord.setSpan(new AbsoluteSizeSpan(mWordPixels), 0, wordText.length(), 0);

            // The word and its type are joined by four spaces into one styled text.
            wordTextView.setText(TextUtils.concat(spannableWord, "    ", spannableType));


            // Adding in the Meanings and Examples
            if (toBeDisplayed[1]) {
                // Each section is filled only when its preference is on.
                loadMeaningsExamples(word.getMeanings(), itemView.findViewById(R.id.meanings_text_view));
            }
            if (toBeDisplayed[2]) {
                loadMeaningsExamples(word.getExamples(), itemView.findViewById(R.id.examples_text_view));
            }

            // The import button shows only for words marked importable.
            importToThisDictionary.setVisibility(word.isImportable() ? View.VISIBLE : View.GONE);

            // Loading the image
            if (toBeDisplayed[3]) {
                if (!word.getImageStamp().isEmpty()) {
                    ImageView wordImageView = itemView.findViewById(R.id.word_image_view);
                    // Loads the image file from the images directory with both disk and memory
                    // caches skipped, so the file is read again on every bind, at its original
                    // size.
                    Glide.with(fragment).load(new File(Utilities.getImagesDirectory(mMainActivity), word.getImageStamp())).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).override(Target.SIZE_ORIGINAL).into(wordImageView);
                    wordImageView.setVisibility(View.VISIBLE);
                } else {
                    itemView.findViewById(R.id.word_image_view).setVisibility(View.GONE);
                }
            }
        }

        /**
         * Hides the view for an empty list. Otherwise it joins the entries with newlines,
         * normalizes them, highlights the first search match and sizes the text by whether the
         * view is the meanings view or the examples view.
         */
        private void loadMeaningsExamples(ArrayList<String> all, TextView textView) {
            if (all.isEmpty()) {
                textView.setVisibility(View.GONE);
            } else {
                String text = Utilities.normalize(Utilities.listToString(all, "\n"));
                SpannableString spannableMeaning = new SpannableString(text);

                if (fragment.getSearchText() != null && text.toLowerCase().contains(fragment.getSearchText())) {
                    int[] indices = getSpanIndices(text);
                    spannableMeaning.setSpan(new ForegroundColorSpan(mMainActivity.getResources().getColor(R.color.colorAccent)), indices[0], indices[1], 0);
                }
                int pixels = textView.getId() == R.id.meanings_text_view ? mMeaningPixels : mExamplePixels;
                spannableMeaning.setSpan(new AbsoluteSizeSpan(pixels), 0, text.length(), 0);

                textView.setVisibility(View.VISIBLE);
                textView.setText(spannableMeaning);
            }
        }
    }

    public void copyWord(Dictionary from, Dictionary to, long wordId) {
        try {
            // INSERT ... SELECT adds the id only if the word exists. It is read from words, as an
            // importable search result is not in the source table.
            mDbHelper.getWritableDatabase().execSQL("INSERT INTO " + to.getTable() +
                    " (id) SELECT oid FROM words WHERE oid=" + wordId);
            // These steps run only when the insert succeeds: the target is stamped as modified,
            // the fragment swaps it in, and the snackbar action opens that dictionary.
            DatabaseHelper.updateLastModified(to);

            fragment.swapDictionaries(to);

            mSnackBarCreator.showCopiedSnackBar()
                    .getView().findViewById(R.id.snack_bar_action_button).setOnClickListener(view -> mMainActivity.startFragment(to));
        } catch (SQLiteConstraintException ignored) {
            // A constraint error from the unique id column means the word is already in the
            // target, so only a message is shown.
            mSnackBarCreator.showMessageSnackBar(R.string.word_already_exists, R.drawable.about_icon);
        }
    }
}
