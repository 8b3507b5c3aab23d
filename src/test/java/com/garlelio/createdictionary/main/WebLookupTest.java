/*
 * Tests loading the typed word into dictionary websites, from AddWordActivity's web page and from
 * WordDetailsFragment's search page. Each test checks the first URL loaded, switches sites through
 * the toolbar's websites submenu and checks how the words are joined. Both tests pass fake errors
 * to the WebViewClient through hostLookupFails. addWordWebsites also covers the one-time tip
 * dialog and going back to the word page; detailsSearchPage covers back walking the web view's
 * history before it leaves the page.
 */
package com.garlelio.createdictionary.main;

import android.app.AlertDialog;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.recyclerview.widget.RecyclerView;

import com.garlelio.createdictionary.AppTest;
import com.garlelio.createdictionary.R;
import com.garlelio.createdictionary.utilities.DatabaseHelper;
import com.garlelio.createdictionary.utilities.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.HashMap;
import java.util.Map;

import static com.garlelio.createdictionary.main.ImageSearchTest.addWord;
import static com.garlelio.createdictionary.main.ImageSearchTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The word looked up on the dictionary websites, from AddWordActivity and from the details dialog's search page. */
@RunWith(RobolectricTestRunner.class)
public class WebLookupTest extends AppTest
{
    /** A failed host lookup of one of the page's images leaves the page shown; of the page itself, it shows the cover. */
    private static void hostLookupFails(WebView webView, View page)
    {
        // The image request runs first, then the main frame: the cover must stay hidden after the
        // image error and appear only after the page's own error.
        for(boolean mainFrame : new boolean[]{false, true})
        {
            WebResourceRequest request = new WebResourceRequest()
            {
                // The main-frame request reuses the web view's current URL, so the error concerns
                // the page that was loaded.
                public Uri getUrl() { return Uri.parse(mainFrame ? webView.getUrl() : "https://images.example/fox.png"); }
                public boolean isForMainFrame() { return mainFrame; }
                public boolean isRedirect() { return false; }
                public boolean hasGesture() { return false; }
                public String getMethod() { return "GET"; }
                public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
            };
            // The client is called directly, because Robolectric's WebView loads no network
            // content.
            shadowOf(webView).getWebViewClient().onReceivedError(webView, request, new WebResourceError()
            {
                public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
                public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
            });
            assertEquals(mainFrame ? View.VISIBLE : View.GONE, page.findViewById(R.id.secondary_swipe_refresh).getVisibility());
        }
    }

    @Test
    public void addWordWebsites()
    {
        AddWordActivity activity = addWord("Red Fox");
        ((PagerAddWord) activity.mFragments[0]).getView().findViewById(R.id.search_google_image_button).performClick();
        idle(500);
        WebView webView = ((PagerWebView) activity.mFragments[1]).mWebView;
        // "Red Fox" is lowercased and its space is percent-encoded.
        assertEquals("https://www.merriam-webster.com/dictionary/red%20fox", shadowOf(webView).getLastLoadedUrl());
        hostLookupFails(webView, activity.mFragments[1].getView());

        // The tip appears on the first visit to the web page, and its positive button stores
        // shouldDisplayTip as false.
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.tip_text), shadowOf(tip).getMessage().toString());
        tip.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertFalse(Utilities.getSharedPreferences(activity).getBoolean("shouldDisplayTip", true));

        // Cambridge Dictionary (order 5) joins the words with "-"
        Menu sites = activity.mToolbar.getMenu().findItem(R.id.websites).getSubMenu();
        // Submenu item 3; "Red Fox" becomes "red-fox" in the path.
        activity.onOptionsItemSelected(sites.getItem(3));
        assertEquals("https://dictionary.cambridge.org/dictionary/english/red-fox", shadowOf(webView).getLastLoadedUrl());

        // back to the word page and again to the web page: the tip does not come back
        int shown = ShadowDialog.getShownDialogs().size();
        // Back from the web page returns to page 0 instead of finishing the activity.
        activity.onBackPressed();
        idle(500);
        assertEquals(0, activity.mViewPager.getCurrentItem());
        activity.mViewPager.setCurrentItem(1);
        idle(500);
        // No new dialog has been shown, so the tip stays hidden on the second visit.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void detailsSearchPage()
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The word is inserted through the first activity's helper, and a second MainActivity is
        // built so that its list loads the row now in _1.
        DatabaseHelper.getInstance(main).getWritableDatabase().execSQL("INSERT INTO words (word, updated) VALUES ('red fox', 1)");
        DatabaseHelper.getInstance(main).getWritableDatabase().execSQL("INSERT INTO _1 (id) SELECT oid FROM words");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1500);
        ((RecyclerView) main.findViewById(R.id.words_list_recycler)).getChildAt(0).performClick();
        idle(500);
        // The details fragment is found among the activity's fragments, since it is not kept in a
        // field.
        WordDetailsFragment details = (WordDetailsFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof WordDetailsFragment).findFirst().get();
        // The web_view action moves the pager to page 1 and loads the first site.
        details.mToolbar.getMenu().performIdentifierAction(R.id.web_view, 0);
        idle(500);
        assertEquals(1, details.mViewPager.getCurrentItem());
        WebView webView = ((PagerInternetSearch) details.mFragments[1]).mWebView;
        ShadowWebView shadow = shadowOf(webView);
        assertEquals("https://www.merriam-webster.com/dictionary/red%20fox", shadow.getLastLoadedUrl());
        hostLookupFails(webView, details.mFragments[1].getView());

        // Oxford Learner's Dictionaries (order 7) joins the words with "+"
        details.onMenuItemClick(details.mToolbar.getMenu().findItem(R.id.websites).getSubMenu().getItem(2));
        String oxford = "https://www.oxfordlearnersdictionaries.com/search/english/?q=red+fox";
        assertEquals(oxford, shadow.getLastLoadedUrl());

        // the user followed a link there: back returns to the search, then to the details page
        shadow.pushEntryToHistory(oxford);
        shadow.pushEntryToHistory("https://www.oxfordlearnersdictionaries.com/definition/english/fox");
        details.getDialog().onBackPressed();
        assertEquals(oxford, webView.getUrl());
        details.getDialog().onBackPressed();
        idle(500);
        assertEquals(0, details.mViewPager.getCurrentItem());
    }
}
