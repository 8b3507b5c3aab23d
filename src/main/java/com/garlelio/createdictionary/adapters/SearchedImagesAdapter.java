/*
 * Supplies a grid of square images from a list of image sources, loaded with Glide. Each cell is a
 * third of the screen wide, less a few pixels. getView builds a new ImageView on every call
 * instead of reusing convertView, and Glide loads the image into it using the fragment's lifecycle
 * and the same placeholder for loading and error.
 */
package com.garlelio.createdictionary.adapters;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.garlelio.createdictionary.R;

import java.util.ArrayList;

public class SearchedImagesAdapter extends BaseAdapter {

    private final Context context;
    private final Fragment mFragment;
    private final ArrayList<String> mImages;
    int width;

    public SearchedImagesAdapter(Context context, Fragment fragment, ArrayList<String> images) {
        this.context = context;
        mFragment = fragment;
        mImages = images;

        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displaymetrics);
        // On a screen 1080 pixels wide this gives 1080/3 - 3 = 357 pixels, used as both width and
        // height of each cell.
        width = displaymetrics.widthPixels/3 - 3;
    }

    public int getCount() {
        return mImages.size();
    }

    public Object getItem(int position) {
        return mImages.get(position);
    }

    public long getItemId(int position) {
        // The position serves as the ID, since the items are plain strings.
        return position;
    }

    // create a new ImageView for each item referenced by the Adapter
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = new ImageView(context);

        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setLayoutParams(new AbsListView.LayoutParams(width, width));

        // Loading through the fragment ties each request to its lifecycle, and the placeholder
        // shows both while the image loads and when loading fails.
        Glide.with(mFragment).load(mImages.get(position))
                .placeholder(ContextCompat.getDrawable(context, R.drawable.image_placeholder))
                .error(ContextCompat.getDrawable(context, R.drawable.image_placeholder))
                .into(imageView);
        return imageView;
    }


}
