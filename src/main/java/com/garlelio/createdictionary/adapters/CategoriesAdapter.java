/*
 * Shows a list of category names as editable rows, each with a delete button, and writes every
 * edit straight back into the list passed to the constructor. Each holder owns one TextWatcher
 * whose position is updated on every bind, so typing in a row replaces the entry at that index.
 * Deleting a row removes its entry and rebinds all rows.
 */
package com.garlelio.createdictionary.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.garlelio.createdictionary.R;

import java.util.ArrayList;

public class CategoriesAdapter extends RecyclerView.Adapter<CategoriesAdapter.Holder> {
    ArrayList<String> mCategories;
    Context mContext;

    public CategoriesAdapter(Context context,ArrayList<String> categories) {
        mCategories=categories;
        mContext=context;
    }



    @Override
    public CategoriesAdapter.Holder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // One watcher is made per holder and attached once, so it follows whichever row the holder
        // is bound to.
        Holder holder= new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sample_added_meaning_item,parent,false), new MyCustomEditTextListener());
        holder.itemView.findViewById(R.id.delete_meaning).setOnClickListener(v -> {
            int pos=holder.getAdapterPosition();
            // A second tap before the rows are laid out again finds no position
            if (pos==RecyclerView.NO_POSITION) return;
            // The index comes from the holder at tap time, since holders are reused for other
            // rows.
            mCategories.remove(pos);
            // A full rebind gives every shifted row's watcher its new index; without it, edits to
            // rows below the removed one would go to the wrong entries.
            notifyDataSetChanged();

        });
        return holder;

    }


    @Override
    public void onBindViewHolder(final CategoriesAdapter.Holder holder, int position) {
        // Set before setText, whose onTextChanged call must already target this row's index.
        holder.myCustomEditTextListener.updatePosition(position);
        holder.addedItem.setText(mCategories.get(position));

    }

    @Override
    public int getItemCount() {
        return mCategories.size();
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
            // Equal text is not written again, which keeps the bind-time setText from changing the
            // list.
            if (!mCategories.get(position).equals(s.toString())){
                mCategories.set(position,s.toString());

            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // no op
        }
    }

}
