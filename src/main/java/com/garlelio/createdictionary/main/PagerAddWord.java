/*
 * Runs one page of the add-word screen, where the user enters or edits a word with its meanings,
 * examples, type chips and an optional image, with autocomplete suggestions drawn from the words
 * table. onCreateView reads the Word passed in the host activity's intent, and onViewCreated wires
 * the listeners and fills the form from it. A single input field collects both meanings and
 * examples, and its hint decides which list receives the text. A newly picked image is staged as a
 * file named "image" in the images directory. saveWord writes the row and links it to the
 * dictionary table, and the staged file is then renamed to the row's timestamp.
 */
package com.garlelio.createdictionary.main;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.garlelio.createdictionary.R;
import com.garlelio.createdictionary.adapters.AddedMeaningsExamplesAdapter;
import com.garlelio.createdictionary.adapters.ChipsAdapter;
import com.garlelio.createdictionary.utilities.DatabaseHelper;
import com.garlelio.createdictionary.utilities.Dictionary;
import com.garlelio.createdictionary.utilities.Utilities;
import com.garlelio.createdictionary.utilities.Word;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Implements several listener interfaces so that one instance handles button clicks, IME actions,
 * typing in the word field, suggestion picks and the FAB menu animation callbacks.
 */
public class PagerAddWord extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener,
        TextWatcher, AdapterView.OnItemClickListener,  Animator.AnimatorListener {

    /**
     * Host activity, cast from getContext(). It supplies the intent, the view pager, the image
     * search dialog and the gallery launch, and it is finished after a save.
     */
    public AddWordActivity mParent;
    AutoCompleteTextView mWord;
    /**
     * Shared input for meanings and examples; when its hint equals the meaning string, text goes
     * to the meanings list, otherwise to the examples list.
     */
    public EditText mMeaning;

    private AddedMeaningsExamplesAdapter mMeaningsAdapter;
    private AddedMeaningsExamplesAdapter mExamplesAdapter;
    /**
     * Assigned the passed word's own types list, not a copy, so clearing and refilling it in
     * onItemClick also changes mPassedWord.types.
     */
    public ArrayList<String> mChipsList;
    ImageView mImageView;
    private NestedScrollView mScrollView;
    RecyclerView mChipsRecycler;
    /**
     * Word from the "passedWord" extra; a non-null getWord() means an existing entry is being
     * edited, and that original text is used to find its row on save.
     */
    public Word mPassedWord;
    DatabaseHelper mDbHelper;
    /**
     * Lists backing the two adapters; onItemClick mutates them in place so the adapters keep
     * seeing the same objects.
     */
    public ArrayList<String> mMeaningsList, mExamplesList;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Works only when hosted by AddWordActivity; any other host fails this cast.
        mParent = (AddWordActivity) getContext();
        View view = inflater.inflate(R.layout.view_pager_add_word, container, false);

        // mPassedWord is dereferenced without a null check, so the intent must always carry this
        // extra.
        mPassedWord = (Word) mParent.getIntent().getSerializableExtra("passedWord");
        mDbHelper = DatabaseHelper.getInstance(mParent);

        mChipsList = mPassedWord.types;
        mChipsRecycler = view.findViewById(R.id.chips_recycler_view);
        ChipsAdapter adapter = new ChipsAdapter(this);
        mChipsRecycler.setAdapter(adapter);
        // The chips row is hidden when the adapter's mAll is empty.
        view.findViewById(R.id.chips_recycler_view).setVisibility(adapter.mAll.isEmpty()? View.GONE : View.VISIBLE);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mWord = view.findViewById(R.id.word_edit_text);
        mMeaning = view.findViewById(R.id.meaning_edit_text);
        mScrollView = view.findViewById(R.id.add_word_page_scroll_view);
        mImageView = view.findViewById(R.id.image_view);
        TextView
                addedMeanings = view.findViewById(R.id.added_meanings_text_view),
                addedExamples = view.findViewById(R.id.added_examples_text_view);
        RecyclerView
                meaningsRecycler = view.findViewById(R.id.added_meanings_recycler),
                examplesRecycler = view.findViewById(R.id.added_examples_recycler);

        // Empty lists for a new word; when editing they are replaced by copies, so the passed
        // word's own lists stay untouched until the row is saved.
        mMeaningsList = new ArrayList<>();
        mExamplesList = new ArrayList<>();

        view.findViewById(R.id.add_example_button).setOnClickListener(this);
        view.findViewById(R.id.add_meaning_button).setOnClickListener(this);
        view.findViewById(R.id.switch_meaning_example).setOnClickListener(this);
        view.findViewById(R.id.delete_image).setOnClickListener(this);
        view.findViewById(R.id.search_fab_container).setOnClickListener(this);
        view.findViewById(R.id.upload_fab_container).setOnClickListener(this);
        view.findViewById(R.id.search_google_image_button).setOnClickListener(this);
        mWord.setOnItemClickListener(this);
        mWord.setOnEditorActionListener(this);
        mMeaning.setOnEditorActionListener(this);

        // A long press on the image opens the image search, the same action as the search FAB.
        mImageView.setOnLongClickListener(v -> {
            startImageSearchFragment();
            return true;
        });

        // a passed word with text is being edited, so fill in its data
        if (mPassedWord.getWord() != null) {
            mWord.append(mPassedWord.getWord());
            mMeaningsList = new ArrayList<>(mPassedWord.getMeanings());
            mExamplesList = new ArrayList<>(mPassedWord.getExamples());

            addedMeanings.setVisibility(!mMeaningsList.isEmpty() ? View.VISIBLE : View.GONE);
            addedExamples.setVisibility(!mExamplesList.isEmpty() ? View.VISIBLE : View.GONE);

            // An empty image stamp means no image; otherwise it names the file in the images
            // directory. Caching is disabled so that a file replaced under the same name is not
            // shown stale.
            if (!mPassedWord.getImageStamp().isEmpty()) {
                File file = new File(Utilities.getImagesDirectory(mParent), mPassedWord.getImageStamp());
                Glide.with(this)
                        .load(file)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .placeholder(ContextCompat.getDrawable(mParent, R.drawable.image_placeholder))
                        .into(mImageView);
                mImageView.setVisibility(View.VISIBLE);
                view.findViewById(R.id.delete_image).setVisibility(View.VISIBLE);
            }
        }

        // Adapters are created only after the lists may have been replaced above, so they hold the
        // final list objects; building them earlier would bind them to discarded lists.
        mMeaningsAdapter = new AddedMeaningsExamplesAdapter(this, mMeaningsList, addedMeanings);
        meaningsRecycler.setNestedScrollingEnabled(false);
        meaningsRecycler.setAdapter(mMeaningsAdapter);
        mExamplesAdapter = new AddedMeaningsExamplesAdapter(this, mExamplesList, addedExamples);
        examplesRecycler.setNestedScrollingEnabled(false);
        examplesRecycler.setAdapter(mExamplesAdapter);

        // The watcher is added after the prefilled word is appended, so filling the form does not
        // trigger a suggestion query.
        mWord.addTextChangedListener(this);
        // Needs getView(), which is only non-null once onCreateView has returned, so this call
        // cannot move into onCreateView.
        initializeFabIcons();
    }

    /**
     * Tints the three FABs white and makes the main image FAB toggle the menu. Menu state is read
     * from the add meaning button: if it is visible the menu is closed and gets opened, otherwise
     * it is closed.
     */
    private void initializeFabIcons() {
        FloatingActionButton fabImage = getView().findViewById(R.id.add_image_fab);
        fabImage.setColorFilter(Color.WHITE);
        getView().<FloatingActionButton>findViewById(R.id.upload_fab).setColorFilter(Color.WHITE);
        getView().<FloatingActionButton>findViewById(R.id.search_fab).setColorFilter(Color.WHITE);

        fabImage.setOnClickListener(view -> {
            if (getView().findViewById(R.id.add_meaning_button).getVisibility() != View.VISIBLE)
                closeFabMenu();
            else
                showFabMenu(fabImage);
        });
    }

    /**
     * Shows both containers, then over 300 ms slides the upload one left and the search one right
     * by one FAB width while fading them in. The listener is set on the search container's
     * animator, which View.animate() reuses for later animations, so the callbacks also fire when
     * the menu closes.
     */
    private void showFabMenu(FloatingActionButton fabImage) {
        getView().findViewById(R.id.upload_fab_container).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.search_fab_container).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.upload_fab_container)
                .animate()
                .translationX(-fabImage.getWidth())
                .alpha(1.0f)
                .setDuration(300);
        getView().findViewById(R.id.search_fab_container)
                .animate()
                .translationX(fabImage.getWidth())
                .alpha(1.0f)
                .setDuration(300)
                .setListener(this);
    }

    /**
     * Slides both containers back and fades them out, and restores the add buttons' alpha. Their
     * visibility is flipped back by onAnimationStart, reached through the listener still attached
     * to the search container's animator.
     */
    private void closeFabMenu() {
        getView().findViewById(R.id.upload_fab_container)
                .animate()
                .translationX(0)
                .alpha(0.0f)
                .setDuration(300);
        getView().findViewById(R.id.search_fab_container)
                .animate()
                .translationX(0)
                .alpha(0.0f)
                .setDuration(300);
        getView().findViewById(R.id.add_example_button)
                .animate()
                .alpha(1.0f)
                .setDuration(350);
        getView().findViewById(R.id.add_meaning_button)
                .animate()
                .alpha(1.0f)
                .setDuration(350);
    }

    /**
     * The current mode is worked out from the hint, so every branch below agrees with the label
     * the user sees.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        boolean isMeaningMode = mMeaning.getHint().equals(getString(R.string.meaning));
        if (id == R.id.search_google_image_button) {
            // Moves the parent's pager to page index 1.
            mParent.mViewPager.setCurrentItem(1);
        } else if (id == R.id.add_meaning_button) {
            // In example mode this button first stores the pending text as an example and then
            // switches to meaning mode. For instance, with the hint set to example and the text "a
            // cat sat", the text lands in examples and the field becomes a meaning field. The
            // posted task writes to the examples list whatever the hint is by then, so changing
            // the hint right away does not redirect it.
            if (isMeaningMode) {
                addTheMeaningToTheList();
            } else {
                addTheExampleToTheList();
                mMeaning.setHint(R.string.meaning);
                ((TextView) getView().findViewById(R.id.write_the_meaning_text_view)).setText(R.string.write_the_meaning);
            }
        } else if (id == R.id.add_example_button) {
            if (!isMeaningMode) {
                addTheExampleToTheList();
            } else {
                addTheMeaningToTheList();
                mMeaning.setHint(R.string.example);
                ((TextView) getView().findViewById(R.id.write_the_meaning_text_view)).setText(R.string.write_the_example);
            }
        } else if (id == R.id.switch_meaning_example) {
            // Only toggles the mode; any text already typed stays in the field.
            mMeaning.setHint(isMeaningMode ? R.string.example : R.string.meaning);
            ((TextView) getView().findViewById(R.id.write_the_meaning_text_view))
                    .setText(isMeaningMode ? R.string.write_the_example : R.string.write_the_meaning);
        } else if (id == R.id.upload_fab_container) {
            // From API 23 the storage permission is requested at runtime, with a rationale dialog
            // first when the system asks for one; the result comes back to the activity under
            // READ_GALLERY_REQUEST_CODE. Below API 23 the permission was granted at install, so
            // the gallery opens directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActivityCompat.checkSelfPermission(mParent, Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    mParent.launchGalleryIntent();
                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(mParent, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        Utilities.showRationaleDialog(mParent, R.string.gallery_permission_rationale,
                                () -> ActivityCompat.requestPermissions(mParent,
                                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, Utilities.READ_GALLERY_REQUEST_CODE));
                    } else {
                        ActivityCompat.requestPermissions(mParent,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, Utilities.READ_GALLERY_REQUEST_CODE);
                    }
                }
            } else {
                mParent.launchGalleryIntent();
            }
        } else if (id == R.id.search_fab_container) {
            startImageSearchFragment();
        } else if (id == R.id.delete_image) {
            mImageView.setVisibility(View.GONE);
            getView().findViewById(R.id.delete_image).setVisibility(View.GONE);
            // Removes only the staged "image" file. An existing word's saved image is dealt with
            // at save time, because the image view is now hidden.
            File file = new File(Utilities.getImagesDirectory(mParent), "image");
            if (file.exists()) file.delete();
        }
    }

    /**
     * Posted through a Handler on the current looper, so it runs after the current click or IME
     * event has finished. Blank or whitespace-only text is ignored, but the field is still cleared
     * and refocused; stored text is trimmed.
     */
    private void addTheMeaningToTheList() {
        new Handler().post(() -> {
            if (!mMeaning.getText().toString().trim().equals("")) {
                mMeaningsList.add(mMeaning.getText().toString().trim());
                mMeaningsAdapter.notifyItemInserted(mMeaningsList.size() - 1);
                getView().findViewById(R.id.added_meanings_text_view).setVisibility(View.VISIBLE);
            }
            // Scrolls to the scroll view's height minus the image height, which keeps the input
            // near the bottom of the visible area.
            mScrollView.scrollTo(0, mScrollView.getHeight() - mImageView.getHeight());
            mMeaning.setText("");
            mMeaning.requestFocus();
        });
    }

    /**
     * Mirror of addTheMeaningToTheList for the examples list and its header.
     */
    private void addTheExampleToTheList() {
        new Handler().post(() -> {
            if (!mMeaning.getText().toString().trim().equals("")) {
                mExamplesList.add(mMeaning.getText().toString().trim());
                mExamplesAdapter.notifyItemInserted(mExamplesList.size() - 1);
                getView().findViewById(R.id.added_examples_text_view).setVisibility(View.VISIBLE);
            }
            mScrollView.scrollTo(0, mScrollView.getHeight() - mImageView.getHeight());
            mMeaning.setText("");
            mMeaning.requestFocus();
        });
    }

    /**
     * Done on the word field moves focus to the meaning field only when a word has been typed.
     * Done on the meaning field adds the text to whichever list the hint selects.
     */
    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        if (i == EditorInfo.IME_ACTION_DONE) {
            switch (textView.getId()) {
                case R.id.word_edit_text:
                    if (!mWord.getText().toString().isEmpty()) mMeaning.requestFocus();
                    break;
                case R.id.meaning_edit_text:
                    if (mMeaning.getHint().equals(getString(R.string.meaning)))
                        addTheMeaningToTheList();
                    else addTheExampleToTheList();
                    break;
            }
        }
        // Returns true for every action ID, not only Done, so the default IME handling is consumed
        // for both fields.
        return true;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

    /**
     * Runs a query on every keystroke. The normalized input is wrapped in % wildcards for a
     * substring match against normalized_word, so an empty field gives "%%", which matches every
     * non-null normalized_word.
     */
    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT word FROM words WHERE normalized_word LIKE ?",
                new String[]{"%" + Utilities.normalize(charSequence.toString()) + "%"});
        // The array is sized from getCount and filled by getPosition, so slot i holds row i.
        String[] words = new String[cursor.getCount()];
        while (cursor.moveToNext()) {
            words[cursor.getPosition()] = cursor.getString(0);
        }
        cursor.close();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mParent, android.R.layout.simple_list_item_1, words);
        mWord.setAdapter(adapter);
    }

    @Override
    public void afterTextChanged(Editable editable) {}

    /**
     * Loads the picked suggestion's stored data into the form by an exact match on word.
     * mPassedWord is not changed, so when adding a new word the save still looks up the typed
     * text, finds this row and updates it instead of inserting a duplicate.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT meanings, examples, type, updated, image FROM words WHERE word=?",
                new String[]{(String) adapterView.getAdapter().getItem(i)});
        if (cursor.moveToFirst()) {
            mMeaningsList.clear();
            mExamplesList.clear();
            mChipsList.clear();
            // Lists are cleared and refilled in place, so notifyDataSetChanged reaches adapters
            // that still hold these same objects.
            mMeaningsList.addAll(Arrays.asList(Utilities.stringToList(cursor.getString(0))));
            mExamplesList.addAll(Arrays.asList(Utilities.stringToList(cursor.getString(1))));
            // The type column is split on ", ", the separator passed to listToString when types
            // are saved; a NULL type gives no chips.
            mChipsList.addAll(Arrays.asList(cursor.getString(2) == null? new String[0] : cursor.getString(2).split(", ")));
            mMeaningsAdapter.notifyDataSetChanged();
            mExamplesAdapter.notifyDataSetChanged();
            // Chips are refreshed by installing a new ChipsAdapter rather than by notifying the
            // old one.
            mChipsRecycler.setAdapter(new ChipsAdapter(this));
            // Column 4 is the image flag, and the image file is named after the updated timestamp
            // in column 3, the same name given to it on save.
            if (cursor.getInt(4) == 1){
                File file = new File(Utilities.getImagesDirectory(mParent), String.valueOf(cursor.getLong(3)));
                Glide.with(this)
                        .load(file)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .into(mImageView);
                mImageView.setVisibility(View.VISIBLE);
                getView().findViewById(R.id.delete_image).setVisibility(View.VISIBLE);
            }
        }

        cursor.close();
        // Header visibility is recomputed even when no row matched, from whatever the lists now
        // hold.
        getView().findViewById(R.id.added_meanings_text_view).setVisibility(mMeaningsList.isEmpty()? View.GONE : View.VISIBLE);
        getView().findViewById(R.id.added_examples_text_view).setVisibility(mExamplesList.isEmpty()? View.GONE : View.VISIBLE);
    }

    /**
     * Fires both when the menu opens and when it closes, since the listener stays on the search
     * container's animator. Opening: the add buttons are visible, so they become GONE and fade to
     * 0 over 100 ms. Closing: they are GONE, so they return to VISIBLE at full alpha.
     */
    @Override
    public void onAnimationStart(Animator animation) {
        boolean isVisible = getView().findViewById(R.id.add_meaning_button).getVisibility() == View.VISIBLE;
        getView().findViewById(R.id.add_meaning_button).setVisibility(isVisible?View.GONE:View.VISIBLE);
        getView().findViewById(R.id.add_example_button).setVisibility(isVisible?View.GONE:View.VISIBLE);
        getView().findViewById(R.id.add_example_button)
                .animate()
                .alpha(isVisible?0:1.0f)
                .setDuration(100);
        getView().findViewById(R.id.add_meaning_button)
                .animate()
                .alpha(isVisible?0:1.0f)
                .setDuration(100);
    }

    /**
     * After a close, when the add buttons are visible again, the containers are set to GONE so the
     * hidden FABs stop taking clicks. After an open the buttons are GONE, so the containers stay.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        if (getView().findViewById(R.id.add_meaning_button).getVisibility() == View.VISIBLE) {
            getView().findViewById(R.id.upload_fab_container).setVisibility(View.GONE);
            getView().findViewById(R.id.search_fab_container).setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {}

    @Override
    public void onAnimationRepeat(Animator animation) {}

    /**
     * Shows the given file at its original size with caching off, reveals the delete button and
     * dismisses any open suggestion list. The scroll to the bottom is delayed by one second to
     * give the image time to load and lay out.
     */
    public void updateImageView(File file) {
        mWord.dismissDropDown();
        ImageView imageView = getView().findViewById(R.id.image_view);
        Glide.with(this)
                .load(file)
                .override(Target.SIZE_ORIGINAL)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .placeholder(ContextCompat.getDrawable(mParent, R.drawable.image_placeholder))
                .into(imageView);
        imageView.setVisibility(View.VISIBLE);
        getView().findViewById(R.id.delete_image).setVisibility(View.VISIBLE);
        new Handler().postDelayed(() -> mScrollView.fullScroll(NestedScrollView.FOCUS_DOWN), 1000);
    }

    /**
     * With an empty word, saving is refused: the field is tinted red and focused, the page scrolls
     * to the top and the activity stays open. Otherwise any text left in the input is added as
     * typed, without the trim used by the add buttons, to the list its hint selects, and the row
     * is written before the activity finishes.
     */
    void saveWord() {
        String word = mWord.getText().toString().trim();
        if (word.isEmpty()){
            mWord.getBackground().mutate().setTint(getResources().getColor(android.R.color.holo_red_light));
            mWord.requestFocus();
            mScrollView.smoothScrollTo(0, 0);
        } else {
            if (!mMeaning.getText().toString().isEmpty()){
                if(mMeaning.getHint().equals(getString(R.string.meaning))) mMeaningsList.add(mMeaning.getText().toString());
                else mExamplesList.add(mMeaning.getText().toString());
            }

            addOrUpdateWord(word);
            mParent.finish();
        }
    }

    /**
     * Sets RESULT_OK, updates the last-modified time of the dictionary whose OID comes from the
     * "oid" extra (default 0), and stores 0 under lastDictionary in the shared preferences.
     */
    private void addOrUpdateWord(String word) {
        mParent.setResult(Activity.RESULT_OK, new Intent());

        Dictionary dictionary = new Dictionary(null, mParent.getIntent().getLongExtra("oid", 0));
        DatabaseHelper.updateLastModified(dictionary);
        Utilities.getSharedPreferences(mParent).edit().putInt("lastDictionary", 0).apply();

        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        // When editing, the row is found by the original word text, so renaming updates that same
        // row. For a new word it is found by the typed text, so saving an existing word updates
        // it.
        Cursor cursor = db.rawQuery("SELECT OID, image, updated FROM words WHERE word=?",
                new String[]{mPassedWord.getWord() == null? word : mPassedWord.getWord()});

        boolean exist = cursor.moveToFirst();

        ContentValues cv = new ContentValues();
        cv.put("word", word);
        cv.put("normalized_word", Utilities.normalize(word));
        // Empty lists are stored as NULL, and each normalized column is NULL exactly when its
        // source column is.
        cv.put("meanings", mMeaningsList.isEmpty()? null: Utilities.listToString(mMeaningsList));
        cv.put("normalized_meanings", cv.getAsString("meanings") == null? null : Utilities.normalize(cv.getAsString("meanings")));
        cv.put("examples", mExamplesList.isEmpty()? null: Utilities.listToString(mExamplesList));
        cv.put("normalized_examples", cv.getAsString("examples") == null? null : Utilities.normalize(cv.getAsString("examples")));
        cv.put("type", mChipsList.isEmpty()?null : Utilities.listToString(mChipsList,", "));

        long time = System.currentTimeMillis();
        // An update leaves the updated column untouched, so the image file name, which equals that
        // value, stays valid.
        if (exist) {
            mDbHelper.getWritableDatabase().update("words", cv, "oid="+cursor.getLong(0), null);
            // A word that so far belongs only to other dictionaries joins this one as well.
            mDbHelper.getWritableDatabase().execSQL("INSERT OR IGNORE INTO " + dictionary.getTable() + " (id) VALUES (?)", new Object[]{cursor.getLong(0)});
        } else {
            // A new row gets updated set to this time, and the staged image below is renamed to
            // the same value; for example a time of 1234 gives updated=1234 and a file named
            // "1234".
            cv.put("updated", time);
            // insertOrThrow throws an SQLException instead of returning -1 when the insert fails,
            // so no dictionary link is written for a failed insert.
            long oid = mDbHelper.getWritableDatabase().insertOrThrow("words", null, cv);
            mDbHelper.getWritableDatabase().execSQL("INSERT INTO " + dictionary.getTable() + " (id) VALUES ("+oid+")");
        }

        // A staged image replaces the old file named by the passed word's image stamp, takes the
        // row's timestamp as its name and sets image=1 for the saved word.
        File file = new File(Utilities.getImagesDirectory(mParent), "image");
        if (file.exists()) {
            Utilities.deleteTheFile(mPassedWord.getImageStamp());
            file.renameTo(new File(Utilities.getImagesDirectory(mParent),
                    Long.toString(exist? cursor.getLong(2) : time)));
            mDbHelper.getWritableDatabase().execSQL("UPDATE words SET image=1 WHERE word=?", new String[]{word});
        } else {
            // Without a staged image, an existing row that had an image (image=1) while the image
            // view is now hidden has its file deleted and its flag cleared.
            if (cursor.moveToFirst() && mImageView.getVisibility() != View.VISIBLE
                    && cursor.getInt(1) == 1) {
                Utilities.deleteTheFile(mPassedWord.getImageStamp());
                mDbHelper.getWritableDatabase().execSQL("UPDATE words SET image=0 WHERE oid=" + cursor.getLong(0));
            }
        }

        cursor.close();
    }

    /**
     * Shows the image search dialog and sets what happens when it is dismissed: the main FAB is
     * clicked to toggle the menu, after 200 ms the input is focused and the focused view gets an
     * accessibility click, and after one second the page scrolls to the bottom.
     */
    private void startImageSearchFragment() {
        mParent.mImageSearchFragment.show(mParent.getSupportFragmentManager(), "ImageSearch");
        mParent.mImageSearchFragment.mDismissListener = () -> {
            getView().findViewById(R.id.add_image_fab).performClick();
            new Handler().postDelayed(() -> {
                mMeaning.requestFocus();
                getView().findFocus().performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, null);
            }, 200);
            new Handler().postDelayed(() -> mScrollView.fullScroll(NestedScrollView.FOCUS_DOWN), 1000);
        };
    }

    /**
     * Closes the database helper obtained in onCreateView.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mDbHelper.close();
    }
}
