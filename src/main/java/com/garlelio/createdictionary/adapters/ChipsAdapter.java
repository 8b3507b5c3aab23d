/*
 * Builds a list of toggleable category chips: every category row read from _word_categories, plus
 * any of the passed word's types not already among them. Selection state lives in the fragment's
 * mChipsList, which this adapter shares by reference. Tapping a chip adds its text to that list or
 * removes it, then rebinds all chips. Binding colours each chip by whether its text is in the
 * list.
 */
package com.garlelio.createdictionary.adapters;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garlelio.createdictionary.R;
import com.garlelio.createdictionary.main.PagerAddWord;
import com.garlelio.createdictionary.utilities.DatabaseHelper;

import java.util.ArrayList;

public class ChipsAdapter extends RecyclerView.Adapter<ChipsAdapter.Holder> {
        PagerAddWord mFragment;
        /**
         * Every chip label, in display order; a chip's position indexes into this list.
         */
        public ArrayList<String> mAll;
        final ArrayList<String> mChipsList;

    public ChipsAdapter(PagerAddWord fragment) {
        mFragment =fragment;
        mAll=new ArrayList<>();
        // This is the fragment's own list object, so each toggle here is seen by the fragment
        // without any callback.
        mChipsList=fragment.mChipsList;
        SQLiteDatabase db=DatabaseHelper.getInstance(fragment.getContext()).getReadableDatabase();
            Cursor cursor=db.rawQuery("SELECT category FROM _word_categories;",null);
        while (cursor.moveToNext()){
            mAll.add(cursor.getString(0));
        }



        // Each of the word's types missing from the table is inserted at index 0, so later ones
        // end up first; missing types a then b give [b, a, ...table rows].
        ArrayList<String> wordCats=fragment.mPassedWord.types;

        for (String wordCate: wordCats) {
            if (!mAll.contains(wordCate)){
                mAll.add(0,wordCate);
            }
        }

        cursor.close();
        }



    @Override
    public Holder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            Holder holder= new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sample_chip,parent,false));
        holder.itemView.setOnClickListener(v -> {
                int pos=holder.getAdapterPosition();
            // A second tap before the chips are laid out again finds no position
            if (pos==RecyclerView.NO_POSITION) return;
            // Chips are matched by text, so two chips with the same text would toggle together.
            if (mChipsList.contains(mAll.get(pos))){
                mChipsList.remove(mAll.get(pos));
            }else {
                mChipsList.add(mAll.get(pos));
            }
            if (mFragment !=null){
                // Focus leaves the meaning field on every chip tap.
                mFragment.mMeaning.clearFocus();
            }
            // A full rebind recolours the tapped chip to match its new state.
            notifyDataSetChanged();


        });
        return holder;

        }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        holder.chip.setText(mAll.get(position));
        // Selected chips get the selected background and text colour, all others the unselected
        // ones; both branches are needed because holders are reused.
        if (mChipsList.contains(mAll.get(position))){
            select(holder.chip);
        }else {
            deSelect(holder.chip);
        }

    }

    void select(TextView chip){
        chip.setBackgroundResource(R.drawable.chip_selected_background);
        chip.setTextColor(mFragment.getResources().getColor(R.color.chip_selected_text));

    }

    void deSelect(TextView chip){
        chip.setBackgroundResource(R.drawable.chip_un_selected_background);
        chip.setTextColor(mFragment.getResources().getColor(R.color.chip_un_selected_text));
    }

    @Override
    public int getItemCount() {
        return mAll.size();
    }

    @SuppressWarnings("WeakerAccess")
    static class Holder extends RecyclerView.ViewHolder{
        TextView chip;
        Holder(View itemView){
            super(itemView);
            chip=itemView.findViewById(R.id.sample_chip_text_view);

        }
    }



}
