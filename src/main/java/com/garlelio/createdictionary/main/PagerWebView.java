/*
 * Lets the user browse a search site for the word being typed in AddWordActivity and take an image
 * from it for that word. onViewCreated finds the add-word page, sets up the WebView, and wires
 * pull-to-refresh and an error cover as the word-details search page does. It also adds a
 * long-press handler on images. A chosen image is downloaded, saved as a JPEG into the images
 * directory and shown in PagerAddWord's image view. Each onResume rebuilds the search address from
 * the typed word and the site chosen in preferences. Until dismissed with OK, it also shows a
 * one-time tip dialog.
 */
package com.garlelio.createdictionary.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.garlelio.createdictionary.R;
import com.garlelio.createdictionary.utilities.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PagerWebView extends Fragment {

    /**
     * Taken from getContext, so this fragment must be hosted directly by AddWordActivity.
     */
    AddWordActivity mParent;
    /**
     * The add-word page must sit at index 0 of the activity's fragment array; its word field and
     * image view are read and written here.
     */
    PagerAddWord mPagerAddWord;
    WebView mWebView;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mParent = (AddWordActivity) getContext();
        mPagerAddWord = (PagerAddWord) mParent.mFragments[0];
        mWebView = view.findViewById(R.id.web_view);
        SwipeRefreshLayout whiteCoverage = view.findViewById(R.id.secondary_swipe_refresh);
        SwipeRefreshLayout internetSearchSwipe = view.findViewById(R.id.search_swipe_refresh);
        // Both layouts reload the current page when pulled.
        internetSearchSwipe.setOnRefreshListener(() -> mWebView.reload());
        whiteCoverage.setOnRefreshListener(() -> mWebView.reload());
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
                internetSearchSwipe.setRefreshing(true);
                whiteCoverage.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                internetSearchSwipe.setRefreshing(false);
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                // host lookup failed, show the cover
                if (errorCode == WebViewClient.ERROR_HOST_LOOKUP)
                    whiteCoverage.setVisibility(View.VISIBLE);
                internetSearchSwipe.setRefreshing(false);
                whiteCoverage.setRefreshing(false);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Newer platforms call this overload, also for subresources. Only the page's own
                // error is forwarded, so both paths share the handling above.
                if (request.isForMainFrame())
                    onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }
        });
        // long press on an image offers to use it as the word's image
        mWebView.setOnLongClickListener(v -> {
            // The hit test describes what lies under the last touch, which is what the long press
            // landed on.
            WebView.HitTestResult hitTestResult = ((WebView) v).getHitTestResult();
            int type = hitTestResult.getType();
            // Only plain images and images wrapped in links open the dialog; for these types
            // getExtra holds the image's source address.
            if (type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                String url = hitTestResult.getExtra();
                // Above Lollipop a plain dialog gets a rounded background drawable on its window;
                // Lollipop and older use a dialog style instead.
                Dialog dialog = Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP ? new Dialog(mParent) : new Dialog(mParent, R.style.DialogBackgroundFullRound);
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
                    dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_background_full_rounded);
                dialog.setContentView(R.layout.image_dialog);
                // The preview loads at the image's original size, and the downloaded source data
                // is cached on disk for reuse.
                Glide.with(this)
                        .load(url)
                        .override(Target.SIZE_ORIGINAL)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .skipMemoryCache(false)
                        .placeholder(ContextCompat.getDrawable(mParent, R.drawable.image_placeholder))
                        .into((ImageView) dialog.findViewById(R.id.image_dialog_image_view));
                // Selecting shows the image view and its delete button at once, then fetches the
                // full bitmap in the background.
                dialog.findViewById(R.id.select_image).setOnClickListener(v2 -> {
                    // Created inside the click listener, this Handler is bound to the main
                    // thread's Looper; the save and display are posted to that thread.
                    Handler handler = new Handler();
                    mPagerAddWord.mImageView.setVisibility(View.VISIBLE);
                    mPagerAddWord.getView().findViewById(R.id.delete_image).setVisibility(View.VISIBLE);
                    Glide.with(this)
                            .asBitmap()
                            .load(url)
                            .into(new CustomTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                    handler.post(() -> {
                                        // The file is always named "image", so each selection
                                        // overwrites the one before.
                                        File imageFile = new File(Utilities.getImagesDirectory(mParent), "image");
                                        try (FileOutputStream fos = new FileOutputStream(imageFile)) {
                                            // Saved as JPEG at quality 45; an IOException is only
                                            // printed, and the display below still reads whatever
                                            // file is there.
                                            resource.compress(Bitmap.CompressFormat.JPEG, 45, fos);
                                            fos.flush();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        // Memory and disk caches are skipped because the path
                                        // never changes; a cached copy would show the previous
                                        // image.
                                        Glide.with(PagerWebView.this)
                                                .load(new File(Utilities.getImagesDirectory(mParent), "image"))
                                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                                .placeholder(ContextCompat.getDrawable(mParent, R.drawable.image_placeholder))
                                                .skipMemoryCache(true)
                                                .into(mPagerAddWord.mImageView);
                                    });
                                }

                                // Nothing is released here: the bitmap is used only inside
                                // onResourceReady.
                                @Override
                                public void onLoadCleared(@Nullable Drawable placeholder) {
                                }
                            });
                    // The dialog closes right away, while the download goes on and fills the image
                    // view when it arrives.
                    dialog.dismiss();
                });
                dialog.findViewById(R.id.un_select_image).setOnClickListener(v2 -> dialog.dismiss());
                // Closing the dialog by any route hides the soft keyboard.
                dialog.setOnDismissListener(dialogInterface ->
                        ((InputMethodManager) mParent.getSystemService(mParent.INPUT_METHOD_SERVICE))
                                .hideSoftInputFromWindow(mWebView.getWindowToken(), 0));
                dialog.show();
                // Returning true consumes the long press; false lets the WebView handle presses on
                // anything other than an image.
                return true;
            }
            return false;
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_pager_web_view, container, false);
    }

    void initiateWebView() {
        // Trimmed and lowercased, so "  Red Fox " becomes "red fox" before it is encoded and spaces are replaced.
        String word = mPagerAddWord.mWord.getText().toString().trim().toLowerCase();
        // The stored index must be within the array's bounds. Each entry holds DUMMY where the
        // encoded word goes.
        String url = getResources().getStringArray(R.array.search_websites_addresses)[Utilities.getSharedPreferences(mParent)
                .getInt("selectedWebsiteIndex", 0)];
        String queryReplacement = Utilities.getSharedPreferences(mParent).getString("queryReplacement", "%20");
        // with no word, open the site's root address
        url = word.isEmpty() ?
                url.substring(0, url.indexOf("/", 10) + 1) :
                url.replace("DUMMY", Uri.encode(word).replace("%20", queryReplacement));
        // An unchanged address is not loaded again, so resuming keeps the user's current page.
        if (!url.equals(mWebView.getUrl()))
            mWebView.loadUrl(url);
    }

    @Override
    public void onResume() {
        super.onResume();
        initiateWebView();
        // The dialog cannot be cancelled, so only OK closes it; it reappears on every resume until
        // OK is pressed.
        if (Utilities.getSharedPreferences(mParent).getBoolean("shouldDisplayTip", true))
            new AlertDialog.Builder(mParent)
                    .setCancelable(false)
                    .setTitle(R.string.tip)
                    .setMessage(R.string.tip_text)
                    .setPositiveButton(getString(R.string.ok), ((dialog, which) -> {
                        // Besides turning the tip off, OK also removes the stored
                        // "lastOpenedDictionary" key.
                        Utilities.getSharedPreferences(mParent).edit()
                                .putBoolean("shouldDisplayTip", false)
                                .remove("lastOpenedDictionary")
                                .apply();
                    }))
                    .show();
    }
}
