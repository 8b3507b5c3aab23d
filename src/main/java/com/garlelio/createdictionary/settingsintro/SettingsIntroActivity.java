/*
 * Hosts the settings intro as a horizontal pager of IntroAdapter pages, with a tab strip, previous
 * and next buttons and a depth transition. Next moves forward until the last page, where it opens
 * settings or the sign-in rationale, records that the intro was seen, and closes. A page-change
 * callback keeps the next button's label in step with the page, and the back key steps back a page
 * before leaving.
 */
package com.garlelio.createdictionary.settingsintro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayoutMediator;
import com.google.firebase.auth.FirebaseAuth;
import com.garlelio.createdictionary.R;
import com.garlelio.createdictionary.settings.SettingsActivity;
import com.garlelio.createdictionary.utilities.Utilities;

public class SettingsIntroActivity extends AppCompatActivity {

    ViewPager2 mViewPager;
    IntroAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_intro);

        mViewPager = findViewById(R.id.settings_intro_view_pager);
        mViewPager.setPageTransformer(new DepthPageTransformer());
        mViewPager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);

        Button nextButton = findViewById(R.id.next_button);

        mAdapter = new IntroAdapter(this);
        mViewPager.setAdapter(mAdapter);

        // The tab configurator sets nothing, so the tabs carry no text and only mark how many
        // pages there are and which one is current.
        new TabLayoutMediator(findViewById(R.id.tab_layout), mViewPager, (tab, position) -> {

        }).attach();

        findViewById(R.id.previous_button).setOnClickListener(view -> {

            if (mViewPager.getCurrentItem() > 0) mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
        });

        nextButton.setOnClickListener(view -> {

            // The bound 4 is the adapter's last index with five pages; if the page count changes,
            // this check and the label check below must change too.
            if (mViewPager.getCurrentItem() < 4)
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);

            else {

                if (FirebaseAuth.getInstance().getCurrentUser() != null) startActivity(new Intent(this, SettingsActivity.class));
                else startActivity(new Intent(this, SettingsRationaleActivity.class));

                // The flag is written whichever screen opens, so reaching the end of the last page
                // counts as having watched the intro.
                Utilities.getSharedPreferences(this).edit().putBoolean("introWatched", true).apply();
                finish();
            }
        });

        mViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                nextButton.setText(getString((position == 4) ? R.string.finish : R.string.next));
            }
        });
    }

    @Override
    public void onBackPressed() {

        if (mViewPager.getCurrentItem() > 0) mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
        else finish();
    }

    /**
     * Pages left of centre slide normally, while a page coming in from the right is held in place
     * and fades in and grows as it nears centre.
     */
    private static class DepthPageTransformer implements ViewPager2.PageTransformer {

        @Override
        public void transformPage(@NonNull View page, float position) {

            if (position < -1) handleInvisiblePage(page);
            else if (position <= 0) handleLeftPage(page);
            else if (position <= 1) handleRightPage(page, position);
            else handleInvisiblePage(page);
        }

        public void handleInvisiblePage(View view) {

            ViewCompat.setAlpha(view, 0);
        }

        public void handleLeftPage(View view) {

            view.setAlpha(1f);
            view.setTranslationX(0f);
            view.setScaleX(1f);
            view.setScaleY(1f);
        }

        /**
         * For position 0.5, factor is 0.5, so alpha is 0.5, the shift of minus half the width
         * cancels the pager's own offset, and scale is 0.75 + 0.125 = 0.875; at 0 the page is
         * fully opaque at full size.
         */
        public void handleRightPage(View view, float position) {

            float factor = 1 - position;

            view.setAlpha(factor);
            view.setTranslationX(-view.getWidth() * position);
            float scaleFactor = 0.75f + 0.25f * factor;
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);
        }
    }
}
