/*
 * Robolectric tests of choosing a word's picture in AddWordActivity. The static addWord opens
 * MainActivity, follows its add button into AddWordActivity and types the word; search opens the
 * image-search dialog from the word page; select presses the preview's select button and waits for
 * the image file. Tests that expect results start a local HTTPS server from the stubs directory,
 * and stopFlickr shuts it after each test. The other tests run with no server, or with a
 * hand-built server that answers every path with a failure body. addWord, idle and find are
 * package-level statics that WebLookupTest also uses.
 */
package com.garlelio.createdictionary.main;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.garlelio.createdictionary.AppTest;
import com.garlelio.createdictionary.R;
import com.garlelio.createdictionary.utilities.DatabaseHelper;
import com.garlelio.createdictionary.utilities.Utilities;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import flickrstub.FlickrServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A word's picture from the image search dialog (Flickr stand-in) and from a web page. */
@RunWith(RobolectricTestRunner.class)
public class ImageSearchTest extends AppTest
{
    /**
     * Stays null in tests that never call startFlickr, hence the null check in stopFlickr.
     */
    private FlickrServer mFlickr;

    @After
    public void stopFlickr() { if(mFlickr != null) mFlickr.stop(); }

    private void startFlickr() throws Exception
    {
        // Serves replies from the files under stubs/resources/flickr over TLS, with the key store
        // under target.
        mFlickr = FlickrServer.start(new File("stubs/resources/flickr"), new File("target/flickr-stub.jks"), "changeit".toCharArray());
    }

    /** MainActivity's add button opens AddWordActivity, where the word is typed. */
    static AddWordActivity addWord(String word)
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Gives MainActivity's startup work time to settle before the FAB is used.
        idle(1500);
        main.findViewById(R.id.add_word_fab).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Robolectric only records the started intent, so the AddWordActivity is built from it by
        // hand.
        AddWordActivity activity = Robolectric.buildActivity(AddWordActivity.class, intent).setup().get();
        idle(100);
        ((PagerAddWord) activity.mFragments[0]).mWord.setText(word);
        return activity;
    }

    /**
     * Advances the main looper's clock and runs every posted task that falls due within millis.
     */
    static void idle(long millis) { shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    /** The dialog opens from the image menu with the word as its query and searches it. */
    private ImageSearchFragment search(AddWordActivity activity)
    {
        ((PagerAddWord) activity.mFragments[0]).getView().findViewById(R.id.search_fab_container).performClick();
        idle(100);
        ImageSearchFragment search = activity.mImageSearchFragment;
        // Starts the search. The query is filled in from the word, as searchSelectAndSave checks.
        search.getView().findViewById(R.id.search_image_text_view).performClick();
        return search;
    }

    /** The preview's "select" writes the picture as the word's image file. */
    private static File select(AddWordActivity activity) throws InterruptedException
    {
        // The chosen picture is written to a file named "image"; the download is asynchronous, so
        // the test polls until the file has bytes.
        File image = new File(Utilities.getImagesDirectory(activity), "image");
        ShadowDialog.getLatestDialog().findViewById(R.id.select_image).performClick();
        assertTrue(waitFor(() -> image.length() > 0));
        assertEquals(View.VISIBLE, ((PagerAddWord) activity.mFragments[0]).mImageView.getVisibility());
        return image;
    }

    @Test
    public void searchSelectAndSave() throws Exception
    {
        startFlickr();
        AddWordActivity activity = addWord("red apple");
        ImageSearchFragment search = search(activity);
        assertEquals("red apple", search.mSearchView.getQuery().toString());
        // "red" and "apple" are tags of one sample picture, "red" of no other
        assertTrue(waitFor(() -> search.mGridView.getCount() > 0));
        assertEquals(1, search.mGridView.getCount());
        // mImages keeps the URL behind each grid cell; webPageImage later reuses the first one.
        assertTrue(search.mImages.get(0).matches("https://farm\\d\\.staticflickr\\.com/\\d+/\\d+_[0-9a-f]+\\.jpg"));

        // Clicking a cell opens the preview dialog.
        search.mGridView.performItemClick(null, 0, 0);
        idle(100);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        select(activity);
        // Selecting a picture also closes the search fragment.
        assertFalse(search.isAdded());

        // Saving sets image to 1 and names the file after the word's updated value, which is why
        // that column is read as a file name.
        activity.mToolbar.getMenu().performIdentifierAction(R.id.save_button, 0);
        Cursor cursor = DatabaseHelper.getInstance(activity).getReadableDatabase()
                .rawQuery("SELECT image, updated FROM words WHERE word = 'red apple'", null);
        assertTrue(cursor.moveToFirst());
        assertEquals(1, cursor.getInt(0));
        assertTrue(new File(Utilities.getImagesDirectory(activity), cursor.getString(1)).length() > 0);
        cursor.close();
    }

    @Test
    public void noMatchShowsSnackBar() throws Exception
    {
        startFlickr();
        ImageSearchFragment search = search(addWord("zebra"));
        // find searches every TextView under the dialog's window, so a message shown in a snackbar
        // is found too.
        assertTrue(waitFor(() -> find(search.getDialog().getWindow().getDecorView(), "No images found for \"zebra\"")));
        assertEquals(0, search.mGridView.getCount());
    }

    @Test
    public void noServerShowsNoInternet() throws Exception
    {
        // No server is started, so the request fails and the empty state shows with the "No
        // internet" heading.
        ImageSearchFragment search = search(addWord("apple"));
        assertTrue(waitFor(() -> ((TextView) search.getView().findViewById(R.id.heading)).getText().toString().equals("No internet")));
        assertEquals(View.VISIBLE, search.getView().findViewById(R.id.image_fragment_empty_state).getVisibility());
    }

    /** An error reply, with no photos, ends the progress with a message. */
    @Test
    public void errorReplyShowsAMessage() throws Exception
    {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(FlickrServer.sslContext(new File("target/flickr-stub.jks"), "changeit".toCharArray())));
        // Every path gets HTTP 200 with a failure status and no photos.
        server.createContext("/", exchange ->
        {
            byte[] body = "{\"stat\":\"fail\",\"code\":100,\"message\":\"Invalid API Key (Key has invalid format)\"}".getBytes();
            // The exact body length is sent before the body is written, and close ends the
            // exchange.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try
        {
            ImageSearchFragment search = search(addWord("apple"));
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(waitFor(() -> find(search.getDialog().getWindow().getDecorView(), "An error has occurred")));
            assertFalse(progress.isShowing());
        }
        finally { server.stop(0); }
    }

    /** Closed while its request is pending, the dialog is gone when the failure comes in. */
    @Test
    public void closedWhileSearching() throws Exception
    {
        ImageSearchFragment search = search(addWord("apple"));
        // Right after the search starts, the latest dialog is the progress dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        // The dialog is dismissed before any reply, since no server is running; the progress
        // dialog must still close once the request fails.
        search.dismiss();
        assertTrue(waitFor(() -> !progress.isShowing()));
    }

    /** A long press on a web page's image offers the preview; "select" stores that picture. */
    @Test
    public void webPageImage() throws Exception
    {
        startFlickr();
        AddWordActivity activity = addWord("banana");
        ImageSearchFragment search = search(activity);
        assertTrue(waitFor(() -> search.mGridView.getCount() > 0));
        // Dismissed only after results arrive, so mImages holds a real picture URL for the
        // web-page step.
        search.dismiss();
        ((PagerAddWord) activity.mFragments[0]).getView().findViewById(R.id.search_google_image_button).performClick();
        idle(500);
        // Page 1 of the pager is the web page.
        WebView webView = ((PagerWebView) activity.mFragments[1]).mWebView;
        ShadowWebView shadow = shadowOf(webView);
        // The hit test reports an image at the first search result's URL, so the long-press
        // listener offers that picture.
        shadow.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, search.mImages.get(0)));
        // WebView's performLongClick goes to its engine, which Robolectric lacks: the app's listener is called
        assertTrue(shadow.getOnLongClickListener().onLongClick(webView));
        idle(100);
        select(activity);
    }

    static boolean find(View view, String text)
    {
        // Depth-first search for a TextView whose text matches exactly; a view that is not a
        // ViewGroup ends that branch.
        if(view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        for(int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if(find(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }
}
