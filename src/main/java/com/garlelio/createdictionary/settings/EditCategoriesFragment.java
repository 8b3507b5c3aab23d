/*
 * Lets the user edit the list of word categories. onViewCreated loads every row of
 * _word_categories into mCategories, and the add button appends to that list in memory only. The
 * CategoriesAdapter is given the same list object, so the list that the save handler writes out is
 * the one the screen shows. Saving clears the table, reinserts each trimmed non-empty entry, and
 * then leaves the screen.
 */
package com.garlelio.createdictionary.settings;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.garlelio.createdictionary.R;
import com.garlelio.createdictionary.adapters.CategoriesAdapter;
import com.garlelio.createdictionary.utilities.DatabaseHelper;

import java.util.ArrayList;

public class EditCategoriesFragment extends Fragment{

    DatabaseHelper mDbHelper;
    ArrayList<String> mCategories;
    CategoriesAdapter mAdapter;
    EditText mCategoryEditText;
    Context mContext;
    RecyclerView mRecyclerView;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the save item does not appear.
        setHasOptionsMenu(true);
        getActivity().setTitle(getResources().getString(R.string.word_categories));
        mContext = getContext();
        mCategories = new ArrayList<>();
        mRecyclerView = view.findViewById(R.id.categories_edit_recycler);
        mDbHelper = DatabaseHelper.getInstance(getContext());

        //Fetch current categories from database
        Cursor categoryCursor = mDbHelper.getReadableDatabase()
                .rawQuery("SELECT category FROM _word_categories;", null);
        while(categoryCursor.moveToNext()){
            String category = categoryCursor.getString(0);
            mCategories.add(category);
        }
        categoryCursor.close();

        //Set adapter to recycler view
        mAdapter = new CategoriesAdapter(getContext(), mCategories);
        mRecyclerView.setAdapter(mAdapter);

        //Associate click listener with button to add new category to the set
        mCategoryEditText = view.findViewById(R.id.add_category_edit_text);
        view.findViewById(R.id.add_category_button).setOnClickListener(v -> {
            // Input is trimmed before the checks, so " Noun " becomes "Noun" and is ignored if
            // "Noun" is already listed. The comparison uses equals, so "noun" would still be
            // added.
            String category = mCategoryEditText.getText().toString().trim();
            //If category is not empty and doesn't already exist, add it to the list
            if(!(category.isEmpty() || mCategories.contains(category))){
                mCategories.add(category);
                // The new item is always at the last index, so only that row is announced and
                // scrolled to.
                mAdapter.notifyItemInserted(mCategories.size()-1);
                mRecyclerView.smoothScrollToPosition(mCategories.size()-1);
            }
            // The field is cleared even when the entry was rejected as empty or a duplicate.
            mCategoryEditText.setText("");
            mCategoryEditText.requestFocus();
        });
    }

    // Menu item to save categories to the database.
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.edit_categories_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if(item.getItemId() == R.id.save_button){
            // Text left in the field when saving is appended so it is not lost. Unlike the add
            // button, it is not checked against the list first.
            if(!mCategoryEditText.getText().toString().trim().isEmpty())
                mCategories.add(mCategoryEditText.getText().toString().trim());
            // The table is emptied first so that categories removed from the list disappear. The
            // loop below then rebuilds it from mCategories.
            mDbHelper.getWritableDatabase().execSQL("DELETE FROM '_word_categories'");
            for(String category: mCategories){
                // Blank entries are skipped, and each stored value is trimmed again.
                if(!category.trim().isEmpty()){
                    mDbHelper.getWritableDatabase().execSQL("INSERT OR IGNORE INTO '_word_categories' (category) VALUES(?)",
                            new String[] {category.trim()});
                }
            }
            // The screen closes only after every insert has run.
            getActivity().onBackPressed();
        }
        // The superclass result is returned even when the save item was handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.edit_categories_fragment, container, false);
    }
}
