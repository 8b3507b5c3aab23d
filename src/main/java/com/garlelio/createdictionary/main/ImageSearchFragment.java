/*
 * Runs a full-screen image search dialog for the add-word screen. It queries Flickr's photo
 * search, lists the returned image links in a grid and shows a chosen image in a preview dialog.
 * Picking one writes it as a JPEG file named "image" in the app's images directory and shows it in
 * PagerAddWord's image view. onResume fills the search field with the word typed in PagerAddWord,
 * and a submit or a tap on the search text calls fetchImageLinks. The network callbacks run off
 * the main thread and hand every view change to a Handler created on the calling thread, while
 * mImages is the list shared with the grid's adapter.
 */
package com.garlelio.createdictionary.main;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.snackbar.Snackbar;
import com.garlelio.createdictionary.R;
import com.garlelio.createdictionary.adapters.SearchedImagesAdapter;
import com.garlelio.createdictionary.utilities.Notifier;
import com.garlelio.createdictionary.utilities.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageSearchFragment extends DialogFragment implements View.OnClickListener, androidx.appcompat.widget.SearchView.OnQueryTextListener {

    /**
     * Set in onViewCreated from the fragment's context, so the host must be an AddWordActivity;
     * its mFragments[0] supplies the word and receives the chosen image.
     */
    AddWordActivity mParent;
    GridView mGridView;
    /**
     * Backs SearchedImagesAdapter directly; it is cleared and refilled on each search that finds
     * images and is read again when a grid cell is tapped.
     */
    ArrayList<String> mImages;
    SearchedImagesAdapter mAdapter;
    /**
     * Called unconditionally in onDismiss, so whoever shows this dialog must assign it first.
     */
    Notifier mDismissListener;
    SearchView mSearchView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window is also stretched to MATCH_PARENT in onStart.
        setStyle(STYLE_NORMAL, R.style.AppTheme_FullScreenDialog);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mParent = ((AddWordActivity) getContext());
        Drawable internetIcon = DrawableCompat.wrap(AppCompatResources.getDrawable(mParent, R.drawable.internet_icon));
        DrawableCompat.setTint(internetIcon, getResources().getColor(R.color.empty_state_subtext));
        ((ImageView) view.findViewById(R.id.image_view)).setImageDrawable(internetIcon);
        view.findViewById(R.id.search_image_text_view).setOnClickListener(this);
        view.findViewById(R.id.close_images_fragment).setOnClickListener(this);
        // getView() is already set here because onViewCreated runs after onCreateView has returned
        // the inflated view.
        mGridView = getView().findViewById(R.id.images_grid_view_view);
        mImages = new ArrayList<>();
        mAdapter = new SearchedImagesAdapter(mParent, this, mImages);
        mGridView.setAdapter(mAdapter);

        mSearchView = view.findViewById(R.id.image_search_view);
        // Expands the search view so the text field is open without a tap on its icon.
        mSearchView.onActionViewExpanded();
        mSearchView.setOnQueryTextListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.image_search_fragment, container, false);
    }

    /**
     * An empty query does nothing at all, not even installing the grid's click listener. Every
     * non-empty search replaces that listener, which reads mImages when a cell is tapped, not when
     * the listener is set.
     */
    private void fetchImageLinks(String query) {
        // Fetch the flickr view only if the user has input something
        if (!query.isEmpty()) {

            // Clear the searchview's focus
            getView().findViewById(R.id.image_search_view).clearFocus();

            // Show the progress dialog to indicate to the user that the app is fetching the images from the internet
            final ProgressDialog progressDialog = new ProgressDialog(mParent);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setTitle(getString(R.string.please_wait));
            progressDialog.setMessage(getString(R.string.loading_images));
            progressDialog.setIndeterminate(true);
            // The spinner can't be dismissed by touching outside it; both network callbacks
            // dismiss it.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            // Create the url using the query, encoded but for the "+" that stands for a space
            final String url = "https://www.flickr.com/services/rest/?method=flickr.photos.search" +
                    "&api_key=YOUR_FLICKR_API_KEY&text=" +
                    Uri.encode(query.replace(" ", "+"), "+") + "&tags=" + Uri.encode(query.replace(" ", "+"), "+") + "&content_type=1&sort=relevance" +
                    "&format=json&nojsoncallback=1";
            // Spaces become "+", and Uri.encode leaves "+" unescaped, so "red apple" becomes
            // "red+apple" while "c&d" becomes "c%26d". The same text is sent as both the free-text
            // and the tag filter.
            Request request = new Request.Builder().url(url).build();
            // A Handler built with no looper binds to the current thread's looper, here the main
            // thread that handled the click or submit, so posted work may touch views.
            final Handler handler = new Handler();

            // enqueue returns at once; OkHttp calls onFailure or onResponse later on one of its
            // own threads.
            new OkHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    call.cancel();

                    // The no-internet state appears 600 ms after the failure, and the spinner is
                    // dismissed in the same posted task.
                    handler.postDelayed(() -> {
                        progressDialog.dismiss();
                        // The search dialog may have been closed in the meantime.
                        if (getView() == null)
                            return;

                        // If the exception occurs, it means that the user might not be connected to the internet.
                        ((ImageView) getView().findViewById(R.id.image_view)).setImageDrawable(AppCompatResources.getDrawable(mParent, R.drawable.no_internet_icon));
                        TextView textView = getView().findViewById(R.id.heading);
                        TextView subTextView = getView().findViewById(R.id.sub_text);
                        textView.setText(getString(R.string.no_internet));
                        subTextView.setText(getString(R.string.please_check_your_internet));
                        getView().findViewById(R.id.image_fragment_empty_state).setVisibility(View.VISIBLE);
                    }, 600);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read here, off the main thread, once into a string, and both
                    // parses below use that string.
                    final String responseString;
                    try {
                        // A failure while reading the body is routed to onFailure, so the user
                        // sees the same no-internet state as for a failed connection.
                        responseString = response.body().string();
                    } catch (IOException e) {
                        onFailure(call, e);
                        return;
                    }

                    handler.post(() -> {
                        progressDialog.dismiss();
                        // The search dialog may have been closed in the meantime.
                        if (getView() == null)
                            return;
                        try {
                            // Check the total count to know whether any images were found
                            boolean noImages = new JSONObject(responseString).getJSONObject("photos").getString("total").equals("0");
                            if (noImages) {
                                Snackbar.make(getView(), getString(R.string.no_images_found, query), Snackbar.LENGTH_LONG).show();
                            } else {

                                // Put the returned image links in the arraylist
                                mImages.clear();
                                JSONArray jsonArray = new JSONObject(responseString).getJSONObject("photos").getJSONArray("photo");
                                for (int i = 0; i < jsonArray.length(); i++) {

                                    JSONObject imageObject = jsonArray.getJSONObject(i);
                                    String imageLink = "https://" + "farm" + imageObject.getInt("farm") + ".staticflickr.com/" +
                                            imageObject.getString("server") + "/" + imageObject.getString("id") + "_" +
                                            imageObject.getString("secret") + ".jpg";
                                    mImages.add(imageLink);

                                    // The adapter is told after every single link, so the grid can
                                    // redraw while the loop is still adding.
                                    mAdapter.notifyDataSetChanged();
                                }

                                // Make sure to hide the empty state if it exists
                                getView().findViewById(R.id.image_fragment_empty_state).setVisibility(View.GONE);
                            }
                        } catch (JSONException e) {
                            // An error reply, such as {"stat":"fail",...}, has no photos
                            Log.e("TAGS", e.getMessage());
                            // If parsing fails partway through the array, the links already added
                            // stay in mImages and in the grid.
                            Snackbar.make(getView(), getString(R.string.an_error_has_occurred), Snackbar.LENGTH_LONG).show();
                        }
                    });
                }
            });

            mGridView.setOnItemClickListener((parent, view, position, id) -> {

                Dialog dialog;
                // Above Lollipop the rounded background is set on the window itself; at Lollipop
                // or below a dialog theme style is used instead.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                    dialog = new Dialog(mParent);
                } else {
                    dialog = new Dialog(mParent, R.style.DialogBackgroundFullRound);
                }

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                    dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_background_full_rounded);
                }

                dialog.setContentView(R.layout.image_dialog);

                // The preview loads at the image's original size and keeps the source data in
                // Glide's disk cache, showing the placeholder until it arrives.
                Glide.with(this)
                        .load(mImages.get(position))
                        .override(Target.SIZE_ORIGINAL)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .skipMemoryCache(false)
                        .placeholder(ContextCompat.getDrawable(mParent, R.drawable.image_placeholder))
                        .into((ImageView) dialog.findViewById(R.id.image_dialog_image_view));

                // Created on the main thread, so the file write and reload below run there.
                Handler handler1 = new Handler();
                final Dialog finalDialog = dialog;

                // Both dialogs close immediately. The file is written later, when Glide delivers
                // the bitmap to this request, which is held by the activity so that it outlives them.
                dialog.findViewById(R.id.select_image).setOnClickListener(v -> {
                    // Assumes the host's first page is a PagerAddWord whose view exists, since its
                    // image view and delete button are shown before the image has loaded.
                    PagerAddWord pagerAddWord = ((PagerAddWord) mParent.mFragments[0]);
                    pagerAddWord.mImageView.setVisibility(View.VISIBLE);
                    pagerAddWord.getView().findViewById(R.id.delete_image).setVisibility(View.VISIBLE);

                    // asBitmap makes Glide deliver a decoded Bitmap, which is needed to re-encode
                    // it as a JPEG.
                    Glide.with(mParent).asBitmap()
                            .load(mImages.get(position))
                            .into(new CustomTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {

                                    // The file is reloaded with both caches skipped because every
                                    // pick overwrites the same path, and a cached copy would show
                                    // the earlier image.
                                    handler1.post(() -> {

                                        // The fixed name "image" means each selection replaces the
                                        // previous file.
                                        File imageFile =
                                                new File(Utilities.getImagesDirectory(mParent), "image");
                                        // Compress the image and store it to be used in the PagerAddWord fragment
                                        try (FileOutputStream os = new FileOutputStream(imageFile)) {
                                            // JPEG quality is 45 on the 0–100 scale; an
                                            // IOException is only logged, and the reload below
                                            // still runs.
                                            resource.compress(Bitmap.CompressFormat.JPEG, 45, os);
                                            os.flush();
                                        } catch (IOException e) {
                                            Log.e("IOException", e.getLocalizedMessage());
                                        }

                                        // Show the returned image on the image view instead of the bitmap to eliminate Glide's internal caching
                                        Glide.with(pagerAddWord)
                                                .load(new File(Utilities.getImagesDirectory(mParent), "image"))
                                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                                .placeholder(ContextCompat.getDrawable(mParent, R.drawable.image_placeholder))
                                                .skipMemoryCache(true)
                                                .into(pagerAddWord.mImageView);
                                    });
                                }

                                // Nothing to release: the bitmap is used only inside
                                // onResourceReady.
                                @Override
                                public void onLoadCleared(@Nullable Drawable placeholder) {

                                }
                            });

                    // The preview closes first, then the search dialog, whose dismissal reaches
                    // onDismiss and the listener.
                    finalDialog.dismiss();
                    dismiss();
                });

                // Un-selecting closes only the preview, so the grid stays open for another pick.
                dialog.findViewById(R.id.un_select_image).setOnClickListener(v -> {
                    finalDialog.dismiss();
                });

                dialog.show();
            });
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // The listener runs before the framework finishes the dismissal.
        mDismissListener.done();
        super.onDismiss(dialog);
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.search_image_text_view) {
            // Passes the raw query; fetchImageLinks turns its spaces into "+".
            fetchImageLinks(mSearchView.getQuery().toString());
        } else if (id == R.id.close_images_fragment) {
            dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();

        // getDialog() is null when the fragment is shown as an ordinary embedded fragment rather
        // than as a dialog.
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
            dialog.getWindow().setWindowAnimations(R.style.AppTheme_Fade);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {

        // Fetch image links for the submitted query
        fetchImageLinks(mSearchView.getQuery().toString().replace(" ", "+"));
        // Returning true tells SearchView the listener has handled the submit, so it skips its
        // default action.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves typing to SearchView; nothing is fetched until a submit.
        return false;
    }

    @Override
    public void onResume() {
        // Every resume resets the field to PagerAddWord's current word and drops whatever was
        // typed; passing false sets the text without submitting a search.
        super.onResume();

        // Set the SearchView's text to be the word that was input in the PagerAddWord fragment
        mSearchView.setQuery(((PagerAddWord) mParent.mFragments[0]).mWord.getText().toString(), false);
    }
}
