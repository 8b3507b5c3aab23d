/*
 * Shows one checkable row per dictionary and keeps the selection in a boolean array that shares
 * its indices with the dictionary list. A tap on a row or on its checkbox flips that row's entry.
 * The fragment's own checkbox is then set to show whether every entry is selected. The array is
 * sized once, in the constructor, so the list must keep its size while this adapter is in use.
 */
package com.garlelio.createdictionary.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.garlelio.createdictionary.R;
import com.garlelio.createdictionary.settings.ShareDictionariesFragment;
import com.garlelio.createdictionary.utilities.Dictionary;

import java.util.ArrayList;

public class ShareListAdapter extends RecyclerView.Adapter<ShareListAdapter.Holder> {
    ShareDictionariesFragment mFragment;
    ArrayList<Dictionary> mDictionaries;

    /**
     * Holds one flag per dictionary, at the same index as in mDictionaries, and starts all false.
     * It is public so that code outside the adapter can read which dictionaries were picked.
     */
    public boolean[] mSelectedList;

    public ShareListAdapter(ShareDictionariesFragment fragment, ArrayList<Dictionary> dictionaries) {
        mDictionaries = dictionaries;
        mFragment = fragment;
        mSelectedList = new boolean[dictionaries.size()];
    }

    @NonNull
    @Override
    public ShareListAdapter.Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ShareListAdapter.Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sample_sharable_dictionary_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ShareListAdapter.Holder holder, int position) {
        holder.bind();
    }

    @Override
    public int getItemCount() {
        return mDictionaries.size();
    }

    class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
        MaterialCheckBox mCheckBox;

        TextView mTextView;

        Holder(@NonNull View itemView) {
            super(itemView);

            // Recycling is turned off for these holders, so a holder is never reused for another
            // position.
            setIsRecyclable(false);
            mCheckBox = itemView.findViewById(R.id.checkbox);
            mTextView = itemView.findViewById(R.id.dictionary_name);

            // The row and its checkbox share one listener, and onClick works out which of the two
            // was tapped.
            itemView.setOnClickListener(this);
            mCheckBox.setOnClickListener(this);
        }

        public void bind() {
            mTextView.setText(mDictionaries.get(getAdapterPosition()).getName());
            mCheckBox.setChecked(mSelectedList[getAdapterPosition()]);
        }

        @Override
        public void onClick(View v) {
            // Clicks count only when they come from the view with id container or from the
            // checkbox.
            if (v.getId() == R.id.container || v.getId() ==  R.id.checkbox) {
                mSelectedList[getAdapterPosition()] = !mSelectedList[getAdapterPosition()];
                // A tapped checkbox has already toggled its own checked state, so only a tap on
                // the row needs to push the new value to the checkbox.
                if (v.getId() != R.id.checkbox) {
                    mCheckBox.setChecked(mSelectedList[getAdapterPosition()]);
                }
                // For example, with three dictionaries of which two are checked, checking the
                // third makes allChecked true and checks the fragment's checkbox; unchecking any
                // one clears it again.
                mFragment.mCheckbox.setChecked(allChecked());
            }}

        /**
         * Returns true for an empty array, because no entry is false.
         */
        private boolean allChecked() {
            for (boolean selected: mSelectedList) {
                if (!selected) {
                    return false;
                }
            }
            return true;
        }
    }
}
