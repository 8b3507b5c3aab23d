/*
 * Builds and shows custom-styled Material snackbars anchored to a given view. Each public show
 * method picks a type constant, a message, an optional action label and a start icon, then hands
 * them to createSnackBar. That method inflates the custom layout into the snackbar, styles it,
 * pins it to the bottom and shows it. Only the latest snackbar is kept in mSnackBar, which the
 * returning methods hand back and onClick dismisses. The context must be an Activity because
 * inflation casts it, and setView changes the anchor for later snackbars.
 */
package com.garlelio.createdictionary.utilities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.snackbar.Snackbar;
import com.garlelio.createdictionary.R;

public class SnackBarCreator implements View.OnClickListener
{
    /**
     * DELETE_SNACK_BAR is the only type that gets a long duration, a visible action button and no
     * tap-to-dismiss. MESSAGE and COLORED are treated the same inside createSnackBar and differ
     * only in what their callers pass.
     */
    final int DELETE_SNACK_BAR = 1,MESSAGE_SNACK_BAR = 2,COLORED_SNACK_BAR = 3;
    /**
     * Each createSnackBar call replaces this field, so onClick and the returned references always
     * act on the most recently built snackbar.
     */
    public Snackbar mSnackBar;
    private View mView;
    private final Context mContext;
    public SnackBarCreator(View view, Context context)
    {
        mView = view;
        mContext = context;
    }


    public void showMessageSnackBar(int id,int icon)
    {
        createSnackBar(MESSAGE_SNACK_BAR,mContext.getString(id),null,icon);
    }

    private Snackbar.SnackbarLayout createSnackBar(int type,String text,String actionName,int icon)
    {
        // The built-in text is left empty because the message is shown by the inflated custom view
        // instead.
        mSnackBar = Snackbar.make(mView,"",type == DELETE_SNACK_BAR ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT);
        //layout which has default snack bar and custom view
        Snackbar.SnackbarLayout snackBarLayout = (Snackbar.SnackbarLayout) mSnackBar.getView();
        //for inflating custom view
        View customView = ((Activity)mContext).getLayoutInflater().inflate(R.layout.snackbar_layout,null);
        //hiding default background color of snack bar
        mSnackBar.getView().setBackgroundColor(Color.alpha(0));
        //adding custom view to index 0 of snack bar layout
        snackBarLayout.addView(customView,0);
        //choosing a proper background for the android version
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
        {
            // Above Lollipop the container gets the shaped background drawable; older versions
            // fall back to a flat colour on the next branch.
            customView.findViewById(R.id.snack_bar_container).setBackground(ResourcesCompat.getDrawable(mContext.getResources(),R.drawable.snackbar_background,null)) ;
        }
        else
        {
            customView.findViewById(R.id.snack_bar_container).setBackgroundColor(mContext.getResources().getColor(R.color.snack_bar_background_color));
        }
        //setting up the textView
        TextView textView = customView.findViewById(R.id.snack_bar_message);
        //icon
        textView.setCompoundDrawablesWithIntrinsicBounds(icon,0,0,0);
        //colored icons
        if(!(icon == R.drawable.success_icon || icon == R.drawable.premium_snack_bar_icon ||
                icon == R.drawable.heart_icon || icon == R.drawable.favourite_unfilled_icon))
            textView.getCompoundDrawables()[0].setTint(mContext.getResources().getColor(R.color.types_color));
        //snack bar message
        textView.setText(text);
        //setting up the action button, shown only for snack bars with an action
        Button actionButton = snackBarLayout.findViewById(R.id.snack_bar_action_button);
        // The lookup goes through snackBarLayout, which now holds the custom view at index 0, so
        // it finds that view's action button. actionName is null for non-action types, but the
        // next line hides the button for them anyway.
        actionButton.setText(actionName);
        snackBarLayout.findViewById(R.id.snack_bar_action_button).setVisibility(type == DELETE_SNACK_BAR ? View.VISIBLE : View.GONE);
        //Setting the layout parameters for snack bar to appear on bottom with a margin from bottom
        View snackBar = mSnackBar.getView();
        // The snackbar's layout params type depends on the parent it is attached to. FrameLayout
        // params are tried first, with CoordinatorLayout params used on a ClassCastException; both
        // branches set bottom gravity and a 150 px bottom margin.
        try
        {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackBar.getLayoutParams();
            params.gravity = Gravity.BOTTOM;
            params.setMargins(0, 0, 0, 150);
            snackBar.setLayoutParams(params);
        }
        catch (ClassCastException e)
        {
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) snackBar.getLayoutParams();
            params.gravity = Gravity.BOTTOM;
            params.setMargins(0, 0, 0, 150);
            snackBar.setLayoutParams(params);
        }
        //non-action Snack Bars are dismissed when clicked
        if(type != DELETE_SNACK_BAR)
            mSnackBar.getView().setOnClickListener(this);
        mSnackBar.show();
        return snackBarLayout;
    }

    public void setView(View view)
    {
        mView = view;
    }

    public Snackbar showCopiedSnackBar()
    {
        // The action type is used to get the "show" button and the long duration, and the snackbar
        // is returned so the caller can keep working with it.
        createSnackBar(DELETE_SNACK_BAR,mContext.getString(R.string.copied),mContext.getString(R.string.show),R.drawable.copy_icon);
        return mSnackBar;
    }

    public void showSuccessSnackBar(int resourceString)
    {
        createSnackBar(COLORED_SNACK_BAR,mContext.getString(resourceString),null,R.drawable.success_icon);
    }

    public void showPDFSnackBar(View.OnClickListener listener)
    {
        // createSnackBar has already shown the snackbar, so the listener is attached to the action
        // button of the live view right afterwards.
        createSnackBar(DELETE_SNACK_BAR,mContext.getString(R.string.pdf_created),mContext.getString(R.string.open),R.drawable.success_icon);
        mSnackBar.getView().findViewById(R.id.snack_bar_action_button).setOnClickListener(listener);
    }

    public void showPremiumSnackBar()
    {
        createSnackBar(COLORED_SNACK_BAR,mContext.getString(R.string.this_is_premium),null,R.drawable.premium_snack_bar_icon);
    }

    public void showFavouritesSnackBar(boolean remove)
    {
        // For example, remove = true gives the removed message with the unfilled icon. Both icons
        // are in the untinted set, so they keep their own colours.
        createSnackBar(COLORED_SNACK_BAR,mContext.getString(remove ? R.string.removed_from_favourites : R.string.added_to_favourites),null,remove ? R.drawable.favourite_unfilled_icon : R.drawable.heart_icon);
    }

    public Snackbar showDeleteSnackBar(String word)
    {
        // The word is passed as a format argument into the deleted_word string.
        createSnackBar(DELETE_SNACK_BAR,mContext.getString(R.string.deleted_word,word),mContext.getString(R.string.undo),R.drawable.delete_icon);
        return mSnackBar;
    }

    @Override
    public void onClick(View v)
    {
        // This listener is registered only on the root view of non-action snackbars, so a tap
        // anywhere on it dismisses the current snackbar. A view carrying the action button's id is
        // excluded.
        if(v.getId() != R.id.snack_bar_action_button)
            mSnackBar.dismiss();
    }
}
