package com.garlelio.createdictionary.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.InputMethodManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.garlelio.createdictionary.R;
import com.garlelio.createdictionary.utilities.Compressor;
import com.garlelio.createdictionary.utilities.Utilities;

/**
 * Hosts a two-page ViewPager2: page 0 is PagerAddWord and page 1 is PagerWebView. The toolbar
 * items, the navigation icon and back handling all change with the current page.
 */
public class AddWordActivity extends AppCompatActivity {

    Toolbar mToolbar;
    ViewPager2 mViewPager;
    ImageSearchFragment mImageSearchFragment;
    /**
     * Index 0 must always be PagerAddWord and index 1 PagerWebView. The casts here and in
     * ImageSearchFragment rely on that order, and the adapter's page count is this array's length.
     */
    public Fragment[] mFragments;

    ActivityResultLauncher<Intent> mLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_word_activity);

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mToolbar.inflateMenu(R.menu.add_word_menu);

        // Initiate the fragments only if it's not been initiated from before
        mFragments = new Fragment[2];
        // The array is new at this point, so both slots are always filled here. onResume later
        // swaps in the instances the fragment manager actually holds.
        if (mFragments[0] == null) {
            mFragments[0] = new PagerAddWord();
            mFragments[1] = new PagerWebView();
        }
        mImageSearchFragment = new ImageSearchFragment();
        // Registered once, before the activity starts: the launcher that launchGalleryIntent uses. A
        // cancelled pick does nothing.
        mLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {

                final Uri source = result.getData().getData();
                Compressor.compressImage(source, this, null);
            }
        });

        mViewPager = findViewById(R.id.add_word_view_pager);

        // Set the view pager's adapter to the one we created to show the fragments in the ViewPager and show it in a TabLayout
        final ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(this);
        mViewPager.setAdapter(viewPagerAdapter);
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        // The empty strategy leaves the tabs without text or icons. The mediator only keeps tab
        // selection and the pager in sync.
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, mViewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {

            }
        });
        tabLayoutMediator.attach();

        mViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                // Show the save button only if the user is on the meaning fragment not the web view fragment
                mToolbar.getMenu().findItem(R.id.save_button).setVisible(position == 0);

                // Only diaply the websites menu if we're showing the WebView page
                mToolbar.getMenu().findItem(R.id.websites).setVisible(position == 1);

                PagerAddWord pagerAddWord = ((PagerAddWord) mFragments[0]);
                PagerWebView pagerWebView = ((PagerWebView) mFragments[1]);

                // If the fragment isn't in the layout, focus on the editext instead of the webview
                if (pagerWebView.mWebView == null) {
                    pagerAddWord.mWord.requestFocus();
                } else {
                    // Go to the meaning fragment, focus the meaning editext and perform an accessibility click on it
                    if (position == 0) {
                        pagerAddWord.mMeaning.requestFocus();
                        pagerAddWord.getView().findFocus().performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, null);
                    }
                }

                // If it's on the webview, hide the keyboard
                if (position == 1) {
                    InputMethodManager manager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
                    manager.hideSoftInputFromWindow(mViewPager.getWindowToken(), 0);
                }

                // Change the back navigation icon to go to the main fragment if the user is currently on the webview
                Drawable backIcon = ResourcesCompat.getDrawable(getResources(), position == 1 ? R.drawable.back_icon : R.drawable.close_icon, null).mutate();
                backIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                mToolbar.setNavigationIcon(backIcon);
            }
        });

        // From page 1 this scrolls back to page 0. From page 0 it goes through onBackPressed,
        // which closes the activity.
        mToolbar.setNavigationOnClickListener(v -> {
            if (mViewPager.getCurrentItem() == 1) {
                mViewPager.setCurrentItem(0, true);
            } else {
                onBackPressed();
            }
        });

        Utilities.reduceSensitivity(mViewPager);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Empty results, as on a cancelled request, leave the gallery closed. Only the first grant
        // counts, whatever the request code.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            launchGalleryIntent();
        }
    }

    @Override
    public void onBackPressed() {
        // Don't close the activity if the user is currently on the webview, instead go to the mean fragment
        if (mViewPager.getCurrentItem() == 1) {

            // If there is a previous page in the webview, go to the previous page, otherwise show the meaning fragment
            if (((PagerWebView) mFragments[1]).mWebView.canGoBack()) {
                ((PagerWebView) mFragments[1]).mWebView.goBack();
            } else {
                mViewPager.setCurrentItem(0, true);
            }
        } else {
            super.onBackPressed();
        }
    }

    // Opens the gallery so the user can pick an image
    void launchGalleryIntent() {
        // Click the add image FAB before opening the gallery
        findViewById(R.id.add_image_fab).performClick();

        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        // mLauncher is assigned in onCreate.
        mLauncher.launch(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_word_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // This switches on the menu item's order, not its id, so reordering items in add_word_menu
        // changes what each one does. Order 0 saves, order 1 does nothing here, and orders 2 and
        // up select a website.
        switch (item.getOrder()) {
            case 0:
                ((PagerAddWord) mFragments[0]).saveWord();
                break;

            case 1:
                break;

            default:
                // Go to the web view of the selected dictionary
                int order = item.getOrder();
                SharedPreferences.Editor editor = Utilities.getSharedPreferences(this).edit();

                // Each site gets its own separator for spaces in the search query. Orders 2, 6 and
                // 7 use "%20", 3 and 4 use "+", and 5 uses "-". Any other order keeps the
                // previously stored value.
                if (order == 2 || order == 6 || order == 7) {
                    editor.putString("queryReplacement", "%20");
                } else if (order == 3 || order == 4) {
                    editor.putString("queryReplacement", "+");
                } else if (order == 5) {
                    editor.putString("queryReplacement", "-");
                }

                // The site index is the order minus 2. For example, order 5 stores index 3 with
                // "-".
                editor.putInt("selectedWebsiteIndex", order - 2);
                // apply() updates the in-memory preferences at once, so initiateWebView below
                // already reads the new values.
                editor.apply();

                ((PagerWebView) mFragments[1]).initiateWebView();
        }
        return super.onOptionsItemSelected(item);
    }

    // Represents the pager for the current view pager
    public class ViewPagerAdapter extends FragmentStateAdapter {

        public ViewPagerAdapter(@NonNull FragmentActivity fragmentActivity) {
            super(fragmentActivity);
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

    @Override
    protected void onResume() {
        super.onResume();
        // Check to see if the fragments are still added in the manager, and if so, re-assign them
        if (!getSupportFragmentManager().getFragments().isEmpty()) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof PagerAddWord) {
                    mFragments[0] = fragment;
                } else if (fragment instanceof PagerWebView) {
                    mFragments[1] = fragment;
                }
            }
        }
    }
}
