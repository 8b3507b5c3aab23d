/*
 * Shows a web search for the word held by the parent WordDetailsFragment, in a WebView with
 * pull-to-refresh. onViewCreated sets up the WebView and two SwipeRefreshLayouts. It installs a
 * client that drives the spinner and shows a cover layout when the host cannot be reached, then
 * loads a Google "meaning of" search. Each onResume calls initiateWebView, which builds the
 * address of the site chosen in shared preferences. That address is loaded only when it differs
 * from the page already shown. Pulling either layout calls onRefresh, which reloads the current
 * page.
 */
package com.garlelio.createdictionary.main;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garlelio.createdictionary.R;
import com.garlelio.createdictionary.utilities.Utilities;

public class PagerInternetSearch extends Fragment implements SwipeRefreshLayout.OnRefreshListener{

    /**
     * Filled from getParentFragment in onViewCreated, so this fragment must be nested in a
     * WordDetailsFragment or the cast fails.
     */
    WordDetailsFragment mParent;
    WebView mWebView;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mParent = (WordDetailsFragment) getParentFragment();
        mWebView = view.findViewById(R.id.web_view);
        // Second refresh layout that covers the page after a failed host lookup; pulling it also
        // reloads, so it acts as a retry screen.
        SwipeRefreshLayout whiteCoverage = view.findViewById(R.id.secondary_swipe_refresh);
        SwipeRefreshLayout internetSearchSwipe = view.findViewById(R.id.search_swipe_refresh);
        internetSearchSwipe.setOnRefreshListener(this);
        whiteCoverage.setOnRefreshListener(this);
        internetSearchSwipe.setColorSchemeColors(mParent.getResources().getColor(R.color.colorAccent));
        whiteCoverage.setColorSchemeColors(mParent.getResources().getColor(R.color.colorAccent));
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                super.onPageStarted(webView, url, bitmap);
                // A new load hides the cover again, so a retry that reaches the network removes
                // it.
                internetSearchSwipe.setRefreshing(true);
                whiteCoverage.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                // Only the main spinner is stopped here; the cover's spinner is stopped in the
                // error handler.
                internetSearchSwipe.setRefreshing(false);
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                // host lookup failed, show the cover
                if (errorCode == WebViewClient.ERROR_HOST_LOOKUP)
                    whiteCoverage.setVisibility(View.VISIBLE);
                // Both spinners are stopped for every error code, not just host lookup failures.
                internetSearchSwipe.setRefreshing(false);
                whiteCoverage.setRefreshing(false);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Newer platforms call this overload, also for subresources, not just the main
                // page. Only the page's own error is forwarded, so both paths share one handler.
                if (request.isForMainFrame())
                    onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }
        });

        // The word is percent-encoded and its spaces turned into "+", so "red fox" becomes
        // "red%20fox" and then "...q=meaning+of+red+fox".
        mWebView.loadUrl("https://www.google.com/search?q=meaning+of+"+Uri.encode(mParent.mWord.getWord()).replace("%20", "+"));
    }

    @Override
    public void onRefresh() {
        // Reloads whatever page is current, whichever of the two layouts was pulled.
        mWebView.reload();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_pager_web_view, container, false);
    }

    void initiateWebView() {
        // selectedWebsiteIndex must be within the array's bounds. Entries hold DUMMY where the
        // word goes, encoded, so "red fox" with the default "%20" becomes "red%20fox" and "R&D" "R%26D".
        String url = getResources().getStringArray(R.array.search_websites_addresses)[Utilities.getSharedPreferences(getContext())
                .getInt("selectedWebsiteIndex", 0)];
        String queryReplacement = Utilities.getSharedPreferences(getContext()).getString("queryReplacement", "%20");
        url = url.replace("DUMMY", Uri.encode(mParent.mWord.getWord()).replace("%20", queryReplacement));
        // Skipping an identical address keeps each resume from reloading a page already on screen.
        if (!url.equals(mWebView.getUrl()))
            mWebView.loadUrl(url);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The address is rebuilt on every resume, so a site or replacement changed in preferences
        // takes effect on return.
        initiateWebView();
    }
}
