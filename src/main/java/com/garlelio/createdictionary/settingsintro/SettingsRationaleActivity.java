/*
 * Explains why settings need a sign-in: the login button opens authentication and closes this
 * screen, and the back button only closes it.
 */
package com.garlelio.createdictionary.settingsintro;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.garlelio.createdictionary.R;
import com.garlelio.createdictionary.account.AuthenticationActivity;

public class SettingsRationaleActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_rationale);

        findViewById(R.id.login_button).setOnClickListener(view -> {

            startActivity(new Intent(SettingsRationaleActivity.this, AuthenticationActivity.class));
            // Finishing here keeps the rationale out of the back stack once authentication starts.
            finish();
        });

        findViewById(R.id.back_button).setOnClickListener(view -> finish());
    }
}
