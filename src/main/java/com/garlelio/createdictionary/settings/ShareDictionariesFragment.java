/*
 * Loads every dictionary, the most recently updated first, and lists them through
 * ShareListAdapter, whose mSelectedList holds one flag per row at the same index as mDictionaries.
 * The select-all box overwrites every flag at once, while the rows update the box. The share
 * button collects the flagged dictionaries in list order and hands them to
 * BackgroundServices.startSharing through the host's startProcess with process code 2, so the host
 * must be a SettingsActivity.
 */
package com.garlelio.createdictionary.settings;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.garlelio.createdictionary.R;
import com.garlelio.createdictionary.adapters.ShareListAdapter;
import com.garlelio.createdictionary.utilities.BackgroundServices;
import com.garlelio.createdictionary.utilities.DatabaseHelper;
import com.garlelio.createdictionary.utilities.Dictionary;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the dictionaries to pick for sharing. The selection is kept in the adapter's mSelectedList.
 */
public class ShareDictionariesFragment extends Fragment {

    // The select-all box. ShareListAdapter sets it whenever a row changes.
    public MaterialCheckBox mCheckbox;
    ShareListAdapter mAdapter;
    /**
     * Index i here is row i in the adapter and flag i in mSelectedList.
     */
    ArrayList<Dictionary> mDictionaries;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle(getString(R.string.share_dictionaries_title));

        mDictionaries = new ArrayList<>();
        Cursor cursor = DatabaseHelper.getInstance(getContext()).getReadableDatabase()
                .rawQuery("SELECT OID, dictionary FROM dictionaries ORDER BY updated DESC", null);
        while (cursor.moveToNext())
            mDictionaries.add(new Dictionary(cursor.getString(1), cursor.getLong(0)));
        cursor.close();

        mAdapter = new ShareListAdapter(this, mDictionaries);
        ((RecyclerView) view.findViewById(R.id.share_list_recycler)).setAdapter(mAdapter);

        mCheckbox = view.findViewById(R.id.select_all_checkbox);
        // A click (not a checked change) so that the rows setting the box do not select them all.
        mCheckbox.setOnClickListener(v -> {
            // The box has already toggled when the click arrives, so its new state is copied into
            // every flag.
            Arrays.fill(mAdapter.mSelectedList, mCheckbox.isChecked());
            // Every row is rebound so its check box shows the new flag.
            mAdapter.notifyDataSetChanged();
        });

        view.findViewById(R.id.share_button).setOnClickListener(v -> {
            ArrayList<Dictionary> selected = new ArrayList<>();
            // Relies on mSelectedList having at least one entry per dictionary.
            for (int i = 0; i < mDictionaries.size(); i++)
                if (mAdapter.mSelectedList[i])
                    selected.add(mDictionaries.get(i));

            // Nothing selected, nothing is sent.
            if (!selected.isEmpty()) {
                SettingsActivity parent = (SettingsActivity) getActivity();
                // Code 2 is sharing; the list is a new one, so later changes to the selection do
                // not reach it.
                parent.startProcess(2, () -> BackgroundServices.startSharing(parent, selected));
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.share_dictionaries_fragment, container, false);
    }
}
