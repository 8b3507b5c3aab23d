/*
 * Robolectric tests of AddWordActivity as opened from the word list. They use WordListTest's
 * shared helpers to seed data, start MainActivity and read rows and counts. open() builds the
 * activity from the intent MainActivity last started and keeps that intent in mIntent. save() taps
 * save, requires the activity to finish and hands its result back to MainActivity for that intent,
 * so the list and database can be checked afterwards.
 */
package com.garlelio.createdictionary.main;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.garlelio.createdictionary.AppTest;
import com.garlelio.createdictionary.R;
import com.garlelio.createdictionary.utilities.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import static com.garlelio.createdictionary.main.WordListTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** AddWordActivity, opened from the word list: add, edit, suggestions, gallery picture. */
@RunWith(RobolectricTestRunner.class)
public class AddWordTest extends AppTest
{
    /**
     * The intent that started the current AddWordActivity. save() returns the result against it,
     * so open() must run before save().
     */
    private Intent mIntent;

    /** Opens AddWordActivity as the word list started it (mIntent). */
    private AddWordActivity open(MainActivity main)
    {
        mIntent = shadowOf(main).getNextStartedActivity();
        // Also reports window focus to the activity after setup.
        AddWordActivity add = Robolectric.buildActivity(AddWordActivity.class, mIntent).setup().windowFocusChanged(true).get();
        idle();
        return add;
    }

    /** Taps save and hands the result back to the word list. */
    private void save(MainActivity main, AddWordActivity add)
    {
        shadowOf(add).clickMenuItem(R.id.save_button);
        idle();
        assertTrue(add.isFinishing());
        // The activity's recorded result code and data go back to MainActivity as if the system
        // delivered them.
        shadowOf(main).receiveResult(mIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        idle();
    }

    /**
     * The first fragment is the page holding the word, meaning, example and type fields the tests
     * use.
     */
    private static PagerAddWord page(AddWordActivity add) { return (PagerAddWord) add.mFragments[0]; }

    @Test
    public void addWordButNotAnEmptyOne()
    {
        MainActivity main = start();
        main.findViewById(R.id.add_word_fab).performClick();
        AddWordActivity add = open(main);
        PagerAddWord page = page(add);
        page.mMeaning.requestFocus();
        // Saving with no word keeps the activity open and moves focus to the word field.
        shadowOf(add).clickMenuItem(R.id.save_button);
        assertFalse(add.isFinishing());
        assertTrue(page.mWord.hasFocus());
        page.mWord.setText("Apple");
        // The done action on the word moves focus to the meaning field.
        page.mWord.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(page.mMeaning.hasFocus());
        page.mMeaning.setText("a fruit");
        add.findViewById(R.id.add_meaning_button).performClick();
        idle();
        page.mMeaning.setText("a company");
        // The done action adds the second meaning, as the add button added the first.
        page.mMeaning.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        add.findViewById(R.id.switch_meaning_example).performClick();
        // After the switch this text counts as an example, and it is saved without tapping add.
        page.mMeaning.setText("an apple a day");
        RecyclerView chips = add.findViewById(R.id.chips_recycler_view);
        chips.getChildAt(0).performClick();
        idle();
        chips.getChildAt(1).performClick();
        save(main, add);

        View row = rows(main).getChildAt(0);
        // The row shows the word, four spaces and the tapped types in parentheses; meanings are
        // joined with line breaks.
        assertEquals("Apple    (Verb, Noun)", text(row, R.id.word_title));
        assertEquals("a fruit\na company", text(row, R.id.meanings_text_view));
        assertEquals("an apple a day", text(row, R.id.examples_text_view));
    }

    @Test
    public void editRenamesTheSameRow()
    {
        // Keeps the seeded row's oid, so the check below proves the rename updated that row
        // instead of adding one.
        long apple = word(dictionary("Default"), "Apple", "a fruit", "an apple a day", "Noun");
        MainActivity main = start();
        menu(main, 0, 0);
        // menu(main, 0, 0) must have started AddWordActivity for the first row, which open() then
        // picks up.
        AddWordActivity add = open(main);
        PagerAddWord page = page(add);
        assertEquals("Apple", page.mWord.getText().toString());
        assertEquals(Arrays.asList("a fruit"), page.mMeaningsList);
        page.mWord.setText("Apples");
        save(main, add);
        assertEquals(Arrays.asList("Apples"), words(main));
        assertEquals(1, count("SELECT * FROM words WHERE word='Apples' AND oid=" + apple));
    }

    @Test
    public void pickedSuggestionFillsTheFields()
    {
        // Seeded in a different dictionary from the one opened, with two meanings in one string
        // and two types in one string.
        word(dictionary("Other"), "Pineapple", "tropical__,__ananas", "pineapple juice", "Noun, Fruity");
        dictionary("Default");
        MainActivity main = start();
        main.findViewById(R.id.add_word_fab).performClick();
        AddWordActivity add = open(main);
        PagerAddWord page = page(add);
        page.mWord.requestFocus();
        page.mWord.setText("pinea");
        // Robolectric leaves the window "gone", so the filter's result does not open the list by itself
        page.mWord.showDropDown();
        idle();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().performItemClick(0);
        idle();
        assertEquals("Pineapple", page.mWord.getText().toString());
        // The meanings string is split at __,__ and the types at ", ".
        assertEquals(Arrays.asList("tropical", "ananas"), page.mMeaningsList);
        assertEquals(Arrays.asList("pineapple juice"), page.mExamplesList);
        assertEquals(Arrays.asList("Noun", "Fruity"), page.mChipsList);
        save(main, add);
        assertEquals(Arrays.asList("Pineapple"), words(main));
    }

    @Test
    public void galleryPictureSavedShownAndDeleted() throws Exception
    {
        MainActivity main = start();
        main.findViewById(R.id.add_word_fab).performClick();
        AddWordActivity add = open(main);
        page(add).mWord.setText("Cat");
        // Granting read access lets the upload button go straight to the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        add.findViewById(R.id.add_image_fab).performClick();
        idle();
        add.findViewById(R.id.upload_fab_container).performClick();
        Intent pick = shadowOf(add).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // a picture that cannot be read changes nothing
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(mServer.getRoot(), "gone.jpg"))));
        idle();
        assertEquals(View.GONE, add.findViewById(R.id.image_view).getVisibility());
        File jpeg = new File(mServer.getRoot(), "cat.jpg");
        // A 1000×800 JPEG that the picker returns next; its stored copy is expected to be 612
        // pixels wide.
        ImageIO.write(new BufferedImage(1000, 800, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
        idle();
        File images = Utilities.getImagesDirectory(add);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        // Bounds-only decoding reads the size without loading the pixels.
        BitmapFactory.decodeFile(new File(images, "image").getPath(), size);
        assertEquals(612, size.outWidth);
        assertEquals(View.VISIBLE, add.findViewById(R.id.image_view).getVisibility());
        save(main, add);

        // The image file is named after the word's updated value, and the row is flagged image=1.
        assertEquals(1, count("SELECT * FROM words WHERE image=1 AND updated=" + images.list()[0]));
        assertEquals(View.VISIBLE, rows(main).getChildAt(0).findViewById(R.id.word_image_view).getVisibility());
        WordDetailsFragment details = details(main, 0);
        assertEquals(View.VISIBLE, details.getView().findViewById(R.id.image).getVisibility());
        // Edit in the details toolbar reopens AddWordActivity for the same word.
        details.mToolbar.getMenu().performIdentifierAction(R.id.edit_word, 0);
        idle();
        add = open(main);
        add.findViewById(R.id.delete_image).performClick();
        save(main, add);
        // Deleting the picture and saving removes the file and clears the flag.
        assertEquals(0, images.list().length);
        assertEquals(0, count("SELECT * FROM words WHERE image=1"));
    }

    /** A second tap before the rows are laid out again finds no position and does nothing. */
    @Test
    public void secondTapBeforeTheLayoutIsIgnored()
    {
        MainActivity main = start();
        main.findViewById(R.id.add_word_fab).performClick();
        AddWordActivity add = open(main);
        for(String meaning : new String[]{"a fruit", "a company"})
        {
            page(add).mMeaning.setText(meaning);
            add.findViewById(R.id.add_meaning_button).performClick();
            idle();
        }
        View delete = add.findViewById(R.id.delete_meaning);
        delete.performClick();
        delete.performClick();
        // Two meanings were added and only one deletion took effect, so one remains.
        assertEquals(1, page(add).mMeaningsList.size());
        View chip = ((RecyclerView) add.findViewById(R.id.chips_recycler_view)).getChildAt(0);
        chip.performClick();
        chip.performClick();
        // Two taps on the same chip still leave one type selected.
        assertEquals(1, page(add).mChipsList.size());
    }

    /** The toolbar's white close X is a copy of its own: the row's delete X and the image search's close X keep their colour. */
    @Test
    public void toolbarWhiteStaysOffTheOtherCloseButtons()
    {
        MainActivity main = start();
        main.findViewById(R.id.add_word_fab).performClick();
        AddWordActivity add = open(main);
        page(add).mMeaning.setText("a fruit");
        add.findViewById(R.id.add_meaning_button).performClick();
        // Opening image search shows its fragment, which has its own close button.
        add.findViewById(R.id.search_fab_container).performClick();
        idle();
        assertNotNull(add.mToolbar.getNavigationIcon().getColorFilter());
        assertNull(((ImageView) add.findViewById(R.id.delete_meaning)).getDrawable().getColorFilter());
        assertNull(((ImageView) add.mImageSearchFragment.getView().findViewById(R.id.close_images_fragment)).getDrawable().getColorFilter());
    }
}
