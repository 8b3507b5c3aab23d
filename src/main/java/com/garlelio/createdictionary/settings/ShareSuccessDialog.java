/*
 * Shows a one-time code taken from the launching intent's "otp" extra, and lets the user close the
 * screen, copy the code to the clipboard, or send it to another app through a share chooser.
 */
package com.garlelio.createdictionary.settings;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garlelio.createdictionary.R;

public class ShareSuccessDialog extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_successful_dialog);
        Intent receivedIntent = getIntent();
        // Read once here and captured by both click handlers below, so copy and share always use
        // the value the activity was started with.
        final String otpString = receivedIntent.getStringExtra("otp");

        TextView otpText = findViewById(R.id.otp_text_view);
        otpText.setText(otpString);

        findViewById(R.id.ok_button).setOnClickListener(view -> finish());

        findViewById(R.id.copy_otp).setOnClickListener(view -> {

            ClipboardManager scb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData cd = ClipData.newPlainText("OTP", otpString);
            scb.setPrimaryClip(cd);
            Toast.makeText(this, getString(R.string.otp_copied), Toast.LENGTH_SHORT).show();
        });

        findViewById(R.id.share_otp).setOnClickListener(view -> {

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, otpString);
            sendIntent.setType("text/plain");

            // The chooser makes the system list the target apps each time instead of going
            // straight to a default handler.
            Intent shareIntent = Intent.createChooser(sendIntent, "Send to: ");
            startActivity(shareIntent);
        });
    }
}
