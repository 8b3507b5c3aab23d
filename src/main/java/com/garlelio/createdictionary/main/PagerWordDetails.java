/*
 * Renders one word from the parent WordDetailsFragment: its text, its types, lists of meanings and
 * examples, its saved image and a delete button. onCreateView runs first. It takes the parent and
 * word, and chooses left or right alignment from the word's text direction. For right-to-left
 * words it also mirrors the word row. onViewCreated then fills the views, showing each optional
 * section only when it has content. Text sizes come from shared preferences, and sp values are
 * turned into pixels for line spacing by getPixels.
 */
package com.garlelio.createdictionary.main;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.Target;
import com.garlelio.createdictionary.R;
import com.garlelio.createdictionary.utilities.Utilities;
import com.garlelio.createdictionary.utilities.Word;

import java.io.File;
import java.text.Bidi;
import java.util.ArrayList;

public class PagerWordDetails extends Fragment {

    WordDetailsFragment mParent;
    Word mWord;
    /**
     * Set in onCreateView and read by onViewCreated and by every Adapter.Holder, so both depend on
     * onCreateView having run.
     */
    int mGravity;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView word = view.findViewById(R.id.word);
        word.setText(mWord.getWord());
        word.setGravity(mGravity);
        // Extra spacing is the word size plus 2, in sp, turned into pixels: the default 17 gives
        // 19 sp, which is 38 px at a scaled density of 2.
        word.setLineSpacing(getPixels(Utilities.getSharedPreferences(mParent.mParent.mMainActivity).getInt("word_size", 17) + 2), 0.3f);
        word.setTextSize(Utilities.getSharedPreferences(getContext()).getInt("word_size", 17) + 2);
        ((TextView) view.findViewById(R.id.meanings_title)).setGravity(mGravity);
        ((TextView) view.findViewById(R.id.examples_title)).setGravity(mGravity);
        // Each optional section is made visible only when it has content; empty ones keep the
        // layout's own visibility.
        if (!mWord.getTypes().isEmpty()) {
            TextView types = view.findViewById(R.id.types);
            types.setText(mWord.getTypes());
            types.setGravity(mGravity);
            types.setTextSize(Utilities.getSharedPreferences(getContext()).getInt("type_size", 13) + 2);
            types.setLineSpacing(getPixels(Utilities.getSharedPreferences(getContext()).getInt("type_size", 13) + 2), 0.3f);
            view.findViewById(R.id.types).setVisibility(View.VISIBLE);
        }
        if (!mWord.getMeanings().isEmpty()) {
            RecyclerView meaningsRecycler = view.findViewById(R.id.meanings_recycler);
            // The meanings list is colored with word_color, and its true flag makes rows use the
            // "meaning_size" preference.
            meaningsRecycler.setAdapter(new Adapter(mWord.getMeanings(), getResources().getColor(R.color.word_color), true));
            view.findViewById(R.id.meanings_container).setVisibility(View.VISIBLE);
        }
        if (!mWord.getExamples().isEmpty()) {
            RecyclerView examplesRecycler = view.findViewById(R.id.examples_recycler);
            examplesRecycler.setAdapter(new Adapter(mWord.getExamples(), getResources().getColor(R.color.chip_un_selected_text), false));
            view.findViewById(R.id.examples_container).setVisibility(View.VISIBLE);
        }
        if (!mWord.getImageStamp().isEmpty()) {
            ImageView imageView = view.findViewById(R.id.image);
            // The image file is named by the word's image stamp inside the images directory;
            // caches are skipped so a replaced file is not shown stale.
            Glide.with(this)
                    .load(new File(Utilities.getImagesDirectory(mParent.mParent.mMainActivity), mWord.getImageStamp()))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .override(Target.SIZE_ORIGINAL)
                    .into(imageView);
            imageView.setVisibility(View.VISIBLE);
        }

        // The dialog is dismissed before the deletion starts, which goes through the parent's own
        // parent.
        view.findViewById(R.id.delete_word).setOnClickListener(v -> {
            mParent.dismiss();
            mParent.mParent.startDeletion(mWord);
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.view_pager_word_details, container, false);
        ((TextView) v.findViewById(R.id.meanings_title)).setTextSize(Utilities.getSharedPreferences(getContext()).getInt("meaning_size", 13) - 1);
        ((TextView) v.findViewById(R.id.examples_title)).setTextSize(Utilities.getSharedPreferences(getContext()).getInt("example_size", 13) - 1);
        ((TextView) v.findViewById(R.id.examples_title)).setLineSpacing(getPixels(Utilities.getSharedPreferences(getContext()).getInt("example_size", 13) - 1), 0.3f);
        mParent = (WordDetailsFragment) getParentFragment();
        mWord = mParent.mWord;

        // With a left-to-right default, isLeftToRight is true only when the whole word is
        // left-to-right; any right-to-left character makes it false.
        Bidi bidi = new Bidi(mWord.getWord(), Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
        boolean isLeftToRight = bidi.isLeftToRight();
        mGravity = isLeftToRight ? Gravity.LEFT : Gravity.RIGHT;

        // right-to-left words: swap the two children of the word row
        if (!isLeftToRight) {
            // Only the first two children survive: all are removed and these two are re-added in
            // reverse order. secondChild must carry MarginLayoutParams, and its margin of 20 is in
            // pixels.
            LinearLayout wordRow = v.findViewById(R.id.word_linear_layout);
            View firstChild = wordRow.getChildAt(0);
            View secondChild = wordRow.getChildAt(1);
            wordRow.removeAllViews();
            ViewGroup.MarginLayoutParams secondChildParams = (ViewGroup.MarginLayoutParams) secondChild.getLayoutParams();
            secondChildParams.leftMargin = 0;
            secondChildParams.rightMargin = 20;
            secondChild.setLayoutParams(secondChildParams);
            wordRow.addView(secondChild);
            wordRow.addView(firstChild);
        }
        return v;
    }

    /**
     * Converts sp to pixels with the display's scaled density and truncates: 15 sp at a scaled
     * density of 1.5 gives 22.
     */
    private int getPixels(int sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
    }

    /**
     * Shows the meanings or the examples of the word, one row per string, with the color and size
     * chosen by the constructor arguments.
     */
    private class Adapter extends RecyclerView.Adapter<Adapter.Holder> {

        ArrayList<String> items;
        int color;
        /**
         * Picks the size preference: "meaning_size" when true, "example_size" when false.
         */
        boolean meaning;

        Adapter(ArrayList<String> items, int color, boolean meaning) {
            this.items = items;
            this.color = color;
            this.meaning = meaning;
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sample_detail_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            holder.text.setText(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * All styling is applied once, when the row is created, because gravity, color and size
         * are the same for every row; binding only changes the text.
         */
        public class Holder extends RecyclerView.ViewHolder {
            TextView text;

            public Holder(@NonNull View itemView) {
                super(itemView);
                text = itemView.findViewById(R.id.text_view);
                text.setGravity(mGravity);
                text.setTextColor(color);
                // Rows use the chosen size plus 2, so the default 13 gives 15 sp, with matching
                // line spacing below.
                text.setTextSize(Utilities.getSharedPreferences(getContext()).getInt(meaning ? "meaning_size" : "example_size", 13) + 2);
                text.setLineSpacing(getPixels(Utilities.getSharedPreferences(getContext()).getInt(meaning ? "meaning_size" : "example_size", 13) + 2), 0.3f);
            }
        }
    }
}
