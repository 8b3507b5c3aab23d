/*
 * Shows one word full screen as a dialog with two swipeable pages, the word's details and a web
 * search for it, under a toolbar whose menu edits the word, toggles it as a favourite, opens the
 * search page or picks the search website. The caller supplies the word and the list adapter,
 * which provides the favourite state, the dictionary and the list fragment that opens the editor.
 * onCreateView builds the toolbar before onViewCreated builds the pages. Menu clicks, the toolbar
 * arrow and the back key all act on whichever page is showing.
 */
package com.garlelio.createdictionary.main;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayoutMediator;
import com.garlelio.createdictionary.R;
import com.garlelio.createdictionary.adapters.WordsListAdapter;
import com.garlelio.createdictionary.utilities.Utilities;
import com.garlelio.createdictionary.utilities.Word;

import java.util.Objects;

public class WordDetailsFragment extends DialogFragment implements Toolbar.OnMenuItemClickListener {
    /**
     * The word shown; it is null only after the system recreates the dialog, which makes onCreate
     * close it and onCreateView return no view.
     */
    Word mWord;
    /**
     * List adapter that supplies the favourite state and toggle, the current dictionary, the
     * owning list fragment and the main activity.
     */
    WordsListAdapter mParent;
    ViewPager2 mViewPager;
    /**
     * The two pages by position, 0 details and 1 web search; the pager adapter hands out these
     * exact instances, and onResume points them at the child fragments the fragment manager holds.
     */
    Fragment[] mFragments;
    Toolbar mToolbar;

    /**
     * A no-argument constructor leaves mWord and mParent null: the system uses it to recreate the
     * dialog, which then closes (onCreate).
     */
    public WordDetailsFragment() {
    }

    public WordDetailsFragment(Word word, WordsListAdapter parent) {
        mWord = word;
        mParent = parent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Recreated without its word, its pages are not restored and it closes.
        super.onCreate(mWord == null ? null : savedInstanceState);
        // getTheme() in onCreateDialog returns this full-screen style, because onCreateDialog runs
        // after onCreate.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_FullScreenDialog);
        if (mWord == null)
            dismiss();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A new array on every view creation, so both pages are created afresh here; onResume
        // later swaps in restored children when there are any.
        mFragments = new Fragment[2];
        if (mFragments[0] == null) {
            mFragments[0] = new PagerWordDetails();
            mFragments[1] = new PagerInternetSearch();
        }
        mViewPager = view.findViewById(R.id.word_details_view_pager);
        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(this);
        mViewPager.setAdapter(viewPagerAdapter);
        // Tabs are bound to the pager without titles or icons, so the tab strip only mirrors the
        // current page.
        new TabLayoutMediator(view.findViewById(R.id.tab_layout), mViewPager, (tab, position) -> {
        }).attach();
        // Replaces the dismiss-only listener set in onCreateView, which runs earlier: on page 1
        // the arrow returns to page 0 instead of closing.
        mToolbar.setNavigationOnClickListener(view1 -> {
            if (mViewPager.getCurrentItem() == 0) {
                dismiss();
            } else if (mViewPager.getCurrentItem() == 1) {
                mViewPager.setCurrentItem(0);
            }
        });
        Utilities.reduceSensitivity(mViewPager);
        mViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // The web view item shows only on the details page and the websites menu only on
                // the search page.
                mToolbar.getMenu().findItem(R.id.web_view).setVisible(position == 0);
                mToolbar.getMenu().findItem(R.id.websites).setVisible(position == 1);
            }
        });
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Routes the back key to backClicked, so it follows the page shown instead of always
        // closing.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                backClicked();
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Without a word there is nothing to show, and onCreate has already asked for dismissal.
        if (mWord == null)
            return null;
        View view = inflater.inflate(R.layout.word_details_fragment, container, false);
        mToolbar = view.findViewById(R.id.toolbar);
        mToolbar.setNavigationOnClickListener(view1 -> dismiss());
        mToolbar.inflateMenu(R.menu.word_details_menu);
        // mutate() gives this drawable its own state, so the white filter leaves the back icon
        // unchanged wherever else it is used.
        Drawable backIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.back_icon, null).mutate();
        backIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        mToolbar.setNavigationIcon(backIcon);
        Menu myMenu = mToolbar.getMenu();
        MenuItem myItem = myMenu.findItem(R.id.edit_word);
        Objects.requireNonNull(myItem.getIcon()).setTint(Color.WHITE);
        myItem = myMenu.findItem(R.id.favourite_icon);
        // The favourite icon starts filled or outlined from the adapter's current state for this
        // word.
        myItem.setIcon(mParent.isFavourite(mWord) ? R.drawable.favourite_filled_icon :
                R.drawable.favourite_unfilled_icon);
        Objects.requireNonNull(myMenu.findItem(R.id.favourite_icon).getIcon()).mutate().setTint(Color.WHITE);
        Objects.requireNonNull(myMenu.findItem(R.id.web_view).getIcon()).mutate().setTint(Color.WHITE);
        // All menu clicks go to onMenuItemClick, which tells items apart by their order.
        mToolbar.setOnMenuItemClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // After recreation the pager restores its pages as child fragments; pointing mFragments at
        // them lets backClicked and the website choice act on the instances on screen.
        if (!getChildFragmentManager().getFragments().isEmpty()) {
            for (Fragment fragment : getChildFragmentManager().getFragments()) {
                if (fragment instanceof PagerWordDetails) {
                    mFragments[0] = fragment;
                } else if (fragment instanceof PagerInternetSearch) {
                    mFragments[1] = fragment;
                }
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Objects.requireNonNull(dialog.getWindow()).setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setWindowAnimations(R.style.AppTheme_Fade);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Menu items are identified by their order; orders from 5 on select a search website
        switch (item.getOrder()) {
            case 1:
                dismiss();
                mParent.fragment.startAddWordActivity(mWord);
                break;
            case 2:
                String dictionaryName = mParent.mDictionary.getName();
                boolean isFavourites = dictionaryName.equals("Favourites");
                // The icon flips to the opposite of the state read here, before
                // addOrRemoveFavourite changes it.
                item.setIcon(mParent.isFavourite(mWord) ? R.drawable.favourite_unfilled_icon :
                        R.drawable.favourite_filled_icon);
                Objects.requireNonNull(item.getIcon()).mutate().setTint(Color.WHITE);
                // In the Favourites dictionary the dialog closes right after, so the list
                // fragment's view is passed instead of the dialog's own.
                mParent.addOrRemoveFavourite(mWord, isFavourites ? mParent.fragment.getView() : getView());
                if (isFavourites) {
                    dismiss();
                }
                break;
            case 3:
                // Shows the web search page; nothing happens when it is already showing.
                if (mViewPager.getCurrentItem() == 0) {
                    mViewPager.setCurrentItem(1);
                }
                break;
            case 4:
                break;
            default:
                // Orders 5 to 10 set the space replacement; other orders above 4 keep the
                // previously stored replacement but still store their index.
                int sitesSelection = item.getOrder();
                SharedPreferences sharedPreferences = Utilities.getSharedPreferences(mParent.mMainActivity);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Each website expects its own replacement for spaces in the search query
                switch (sitesSelection) {
                    case 5:
                    case 9:
                    case 10:
                        editor.putString("queryReplacement", "%20");
                        break;
                    case 6:
                    case 7:
                        editor.putString("queryReplacement", "+");
                        break;
                    case 8:
                        editor.putString("queryReplacement", "-");
                        break;
                }
                // The website index counts from order 5: order 7, for example, stores index 2 with
                // "+" as the space replacement.
                editor.putInt("selectedWebsiteIndex", sitesSelection - 5);
                // apply() updates the in-memory preferences at once, so the search page's reload
                // right after sees the new choice.
                editor.apply();
                ((PagerInternetSearch) mFragments[1]).initiateWebView();
                break;
        }

        return true;
    }

    /**
     * On page 0 back closes the dialog; on page 1 it steps back through the web view's history and
     * slides to page 0 only when no history is left.
     */
    private void backClicked() {
        if (mViewPager.getCurrentItem() == 0) {
            dismiss();
        } else if (mViewPager.getCurrentItem() == 1) {
            if (((PagerInternetSearch) mFragments[1]).mWebView.canGoBack()) {
                ((PagerInternetSearch) mFragments[1]).mWebView.goBack();
            } else {
                mViewPager.setCurrentItem(0, true);
            }
        }
    }

    /**
     * Hands out the prebuilt pages from mFragments instead of creating new ones, so mFragments
     * must be filled before the adapter is set.
     */
    public class ViewPagerAdapter extends FragmentStateAdapter {

        public ViewPagerAdapter(Fragment fragment) {
            super(fragment);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            return mFragments[position];
        }

        @Override
        public int getItemCount() {
            return mFragments.length;
        }
    }
}
