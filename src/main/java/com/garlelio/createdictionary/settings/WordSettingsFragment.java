/*
 * Lets the user set the text sizes used for a dictionary entry's word, word type, meanings and
 * examples, and previews each size on sample text as it changes. Sizes are stored in shared
 * preferences under word_size, type_size, meaning_size and example_size, with defaults of 17, 13,
 * 15 and 15. Each seek bar's progress is the size minus 10, and the type size is never set
 * directly but derived from the word size. onCreateView loads the stored sizes into the previews
 * and bars, and only afterwards does onViewCreated attach the listeners. Any saved change also
 * sets RESULT_OK on the parent activity.
 */
package com.garlelio.createdictionary.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.garlelio.createdictionary.R;
import com.garlelio.createdictionary.utilities.Utilities;

public class WordSettingsFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {

    private SeekBar mWordBar;
    private SeekBar mMeaningBar;
    private SeekBar mExampleBar;

    View mView;
    SettingsActivity mParent;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mParent.setTitle(getString(R.string.word_settings));
        setHasOptionsMenu(true);

        // Listeners are attached only after onCreateView has set the stored progress, so loading
        // the screen neither rewrites the preferences nor sets the activity result.
        mWordBar.setOnSeekBarChangeListener(this);
        mMeaningBar.setOnSeekBarChangeListener(this);
        mExampleBar.setOnSeekBarChangeListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.word_settings_fragment, container, false);
        // The fragment assumes it is hosted by SettingsActivity; the cast fails with any other
        // host.
        mParent = (SettingsActivity) getContext();

        mWordBar = mView.findViewById(R.id.word_seekbar);
        mMeaningBar = mView.findViewById(R.id.meaning_seekbar);
        mExampleBar = mView.findViewById(R.id.example_seekbar);

        SharedPreferences sp = Utilities.getSharedPreferences(mParent);

        initialize(sp.getInt("word_size", 17), sp.getInt("type_size", 13),
                sp.getInt("meaning_size", 15), sp.getInt("example_size", 15));

        return mView;
    }

    private void setWord(int value, int typeValue){

        String appName = getString(R.string.app_name);
        SpannableString spannableWord = new SpannableString(appName);
        spannableWord.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.word_color)), 0, appName.length(), 0);
        spannableWord.setSpan(new StyleSpan(Typeface.BOLD), 0, appName.length(), 0);
        spannableWord.setSpan(new AbsoluteSizeSpan(getPixels(value)), 0, appName.length(), 0);

        String type = "(Noun)";
        SpannableString spannableType = new SpannableString(type);
        // "(Noun)" has 6 characters, so each span covers the whole label.
        spannableType.setSpan(new StyleSpan(Typeface.ITALIC), 0, 6, 0);
        spannableType.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.types_color)), 0, 6, 0);
        spannableType.setSpan(new AbsoluteSizeSpan(getPixels(typeValue)), 0, 6, 0);

        TextView wordText = mView.findViewById(R.id.word_text_view);
        wordText.setText(TextUtils.concat(spannableWord, "    ", spannableType));
        // Line height becomes 0.3 times the font's normal height plus the chosen size in pixels.
        wordText.setLineSpacing(getPixels(value), 0.3f);

        TextView wordSeekBarValue = mView.findViewById(R.id.word_seekbar_value);
        wordSeekBarValue.setText(String.valueOf(value));
    }

    private void setMeaning(int value){

        String meaning = "I love Create Dictionary\nIt has great features";
        SpannableString spannableMeaning = new SpannableString(meaning);
        // 46 is the length of meaning, with "\n" counted as one character.
        spannableMeaning.setSpan(new AbsoluteSizeSpan(getPixels(value)), 0, 46, 0);

        TextView meaningText = mView.findViewById(R.id.meanings_text_view);
        meaningText.setText(spannableMeaning);
        meaningText.setLineSpacing(getPixels(value), 0.3f);

        TextView meaningSeekBarValue = mView.findViewById(R.id.meaning_seekbar_value);
        meaningSeekBarValue.setText(String.valueOf(value));
    }

    private void setExample(int value){

        String example = "I can use it for collecting words";
        SpannableString spannableExample = new SpannableString(example);
        // 33 is the length of example.
        spannableExample.setSpan(new AbsoluteSizeSpan(getPixels(value)), 0, 33, 0);

        TextView exampleText = mView.findViewById(R.id.examples_text_view);
        exampleText.setText(spannableExample);
        exampleText.setLineSpacing(getPixels(value), 0.3f);

        TextView exampleSeekBarValue = mView.findViewById(R.id.example_seekbar_value);
        exampleSeekBarValue.setText(String.valueOf(value));
    }

    private int getPixels(int value) {

        // Sizes are treated as sp, so they follow the user's font scale, and the pixel value is
        // truncated to an int.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        final int id = seekBar.getId();
        // Seek bars start at 0, text sizes start at 10
        final int p = progress + 10;
        SharedPreferences.Editor editor = Utilities.getSharedPreferences(mParent).edit();
        // Set on every change, including changes made by code, so the parent finishes with
        // RESULT_OK once anything has been adjusted.
        mParent.setResult(Activity.RESULT_OK, new Intent());

        if (id == R.id.word_seekbar) {

            int r = p / 2;
            // Both divisions are integer ones, so ceil changes nothing; for example p = 17 gives 8
            // + 4 + 1 = 13, matching the stored default, and p = 10 gives 5 + 2 + 1 = 8.
            int typeSize = (int) Math.ceil((float) r + (p / 4)) + 1;
            setWord(p, typeSize);

            editor.putInt("word_size", p);
            editor.putInt("type_size", typeSize);
        }
        else if (id == R.id.meaning_seekbar) {

            setMeaning(p);
            editor.putInt("meaning_size", p);
        }
        else if (id == R.id.example_seekbar) {

            setExample(p);
            editor.putInt("example_size", p);
        }
        // apply writes asynchronously; all keys changed by this event are saved together.
        editor.apply();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.word_settings_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        if (item.getItemId() == R.id.reset_settings) {

            Utilities.getSharedPreferences(mParent).edit()
                      .putInt("word_size", 17)
                      .putInt("type_size", 13)
                      .putInt("meaning_size", 15)
                      .putInt("example_size", 15)
                      .apply();

            // The listeners are attached by now, so any bar whose progress moves also fires
            // onProgressChanged, which writes the same defaults again and sets the result.
            initialize(17, 13,15, 15);
        }
        // The reset item is not reported as handled here; the call falls through to the
        // superclass.
        return super.onOptionsItemSelected(item);
    }

    private void initialize(int word, int type, int meaning, int example){

        setWord(word, type);
        setMeaning(meaning);
        setExample(example);

        // Seek bar progress is stored size minus 10, the inverse of the offset added in
        // onProgressChanged.
        mWordBar.setProgress(word -10);
        mMeaningBar.setProgress(meaning - 10);
        mExampleBar.setProgress(example - 10);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
