/*
 * Shows a list of strings as editable rows, each with a delete button, and writes every edit
 * straight back into the list passed to the constructor. Each holder owns one TextWatcher, and
 * every bind updates that watcher's position, so typing in a row replaces the entry at that row's
 * index. Deleting a row removes its entry and rebinds all rows. When the list becomes empty, the
 * given heading TextView is hidden and focus moves to the fragment's mMeaning field.
 */
package com.garlelio.createdictionary.adapters;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garlelio.createdictionary.R;
import com.garlelio.createdictionary.main.PagerAddWord;

import java.util.ArrayList;

public class AddedMeaningsExamplesAdapter extends RecyclerView.Adapter<AddedMeaningsExamplesAdapter.Holder> {
    /**
     * The list is held by reference, so edits and deletions made here change the caller's list
     * directly.
     */
    ArrayList<String> mList;
    PagerAddWord mAddWordFragment;
    TextView mAddedTextView;

    public AddedMeaningsExamplesAdapter(PagerAddWord addWordFragment, ArrayList<String> list, TextView addedTextView) {
        mAddWordFragment=addWordFragment;
        mAddedTextView=addedTextView;
        mList=list;
    }



    @Override
    public Holder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // One watcher is made per holder and attached once in the Holder constructor, so it is
        // reused for every row the holder later shows; binding changes only its position.
        Holder holder= new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sample_added_meaning_item,parent,false), new MyCustomEditTextListener());
        holder.itemView.findViewById(R.id.delete_meaning).setOnClickListener(v -> {
            // The position is read at tap time, not at creation, because the holder may show a
            // different row by then.
            int pos=holder.getAdapterPosition();
            // A second tap before the rows are laid out again finds no position
            if (pos==RecyclerView.NO_POSITION) return;
            mList.remove(pos);

            // The focus change happens only when the entry just removed was the last one.
            if (mList.isEmpty()){
                mAddWordFragment.mMeaning.requestFocus();
            }


            // Every row is rebound so each watcher gets its new index; after removing index 1 of
            // three entries, the row that held index 2 must now write to index 1, or its edits
            // would land on the wrong entry or past the end.
            notifyDataSetChanged();
            mAddedTextView.setVisibility(mList.isEmpty()?View.GONE:View.VISIBLE);

        });
        return holder;

    }




    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        // The position must be set before setText, because setText fires onTextChanged, and the
        // watcher has to point at this row's index by then.
        holder.myCustomEditTextListener.updatePosition(holder.getAdapterPosition());
        holder.addedItem.setText(mList.get(holder.getAdapterPosition()));

    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    class Holder extends RecyclerView.ViewHolder{

        EditText addedItem;
        MyCustomEditTextListener myCustomEditTextListener;

        Holder(View itemView,MyCustomEditTextListener customEditTextListener){
            super(itemView);

            addedItem=itemView.findViewById(R.id.sample_meaning_edit_text);
            myCustomEditTextListener=customEditTextListener;

            addedItem.addTextChangedListener(myCustomEditTextListener);

        }
    }

    private class MyCustomEditTextListener implements TextWatcher {

        /**
         * Index into mList that this watcher writes to; it changes whenever the holder is rebound.
         */
        @SuppressWarnings("FieldCanBeLocal")
        private int position;

        void updatePosition(int position){
            this.position=position;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // no op
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The text is written back only when it differs from the stored entry, so the setText
            // call made during binding does not write the same value back.
            if (!mList.get(position).equals(s.toString())){
                mList.set(position,s.toString());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // no op
        }
    }

}
