package com.garlelio.createdictionary.settings;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.garlelio.createdictionary.R;
import com.garlelio.createdictionary.utilities.Advertisement;
import com.garlelio.createdictionary.utilities.Notifier;
import com.garlelio.createdictionary.utilities.Utilities;

/**
 * Hosts SettingsFragment and the screens it opens. A result with an Intent makes MainActivity
 * reload the open dictionary.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, new SettingsFragment()).commit();
    }

    // Back, or the up arrow, brings the settings list back.
    public void openFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings_container, fragment).addToBackStack(null).commit();
    }

    /**
     * Premium users go straight on; the others see an ad first.
     * @param from 0 backup, 1 import, 2 sharing, 3 receiving, 4 saving changes (see Advertisement).
     */
    public void startProcess(int from, Notifier process) {
        if (Utilities.appIsPremium())
            process.done();
        else
            new Advertisement(process, this, from);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
