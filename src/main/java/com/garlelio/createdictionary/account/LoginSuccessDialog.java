/*
 * After sign-in, reconciles the user's record in Firebase Realtime Database with local shared
 * preferences, from a worker thread. The name and premium status are read once: the name flows in
 * whichever direction has a value, and premium state is copied down from the server. The email is
 * written from preferences without a read. The OK button starts importing the backup. A successful
 * profile-picture download runs checkProfilePicUpdate, which is public and static and takes a
 * Notifier that runs after it downloads a picture.
 */
package com.garlelio.createdictionary.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.garlelio.createdictionary.R;
import com.garlelio.createdictionary.utilities.BackgroundServices;
import com.garlelio.createdictionary.utilities.DatabaseHelper;
import com.garlelio.createdictionary.utilities.Notifier;
import com.garlelio.createdictionary.utilities.Utilities;

public class LoginSuccessDialog extends AppCompatActivity {
    DatabaseHelper mDbHelper;
    /**
     * Created in onCreate on the main thread, so work posted to it, such as starting the backup
     * import, runs there.
     */
    public Handler mHandler;
    StorageReference mStorageReference;
    SharedPreferences mPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_successful);
        // Backups are kept under backups/<uid> in Firebase Storage.
        mStorageReference = FirebaseStorage.getInstance().getReference().child("backups").child(Utilities.getUid());
        mDbHelper = DatabaseHelper.getInstance(this);
        mPreferences = Utilities.getSharedPreferences(this);
        mHandler = new Handler();
        // The Firebase calls in this thread only start requests; their listeners report the
        // results later.
        new Thread(() -> {
            final DatabaseReference reference = Utilities.getFirebaseDatabase().getReference().child("users").child(Utilities.getUid());
            // The username is read before the lookup so the local value can be pushed when the
            // server read fails or finds no name.
            final String username = mPreferences.getString("username", "");
            reference.child("name").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // A name stored on the server wins and replaces the local username. With none,
                    // the local name, or your_name when it is empty, is written to
                    // users/<uid>/name.
                    if (dataSnapshot.getValue(String.class) != null)
                        mPreferences.edit().putString("username", dataSnapshot.getValue(String.class)).apply();
                    else
                        reference.child("name").setValue(username.isEmpty() ? getString(R.string.your_name) : username);
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    // An empty local name becomes your_name.
                    reference.child("name").setValue(username.isEmpty() ? getString(R.string.your_name) : username);
                }
            });
            // The email is written without checking the server. The default applies only when
            // preferences hold no saved email.
            reference.child("email").setValue(mPreferences.getString("email", "abc@example.com"));
            reference.child("premium").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // Any token string under premium marks the user premium, with purchaseStatus 1
                    // and that token saved. No value resets the user to not premium with status 0
                    // and removes the token, even if preferences said premium before.
                    if (dataSnapshot.getValue(String.class) != null) {
                        mPreferences.edit().putBoolean("isPremium", true).putInt("purchaseStatus", 1).putString("purchaseToken", dataSnapshot.getValue(String.class)).apply();
                    } else {
                        mPreferences.edit().putBoolean("isPremium", false).putInt("purchaseStatus", 0).remove("purchaseToken").apply();
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });

            // The import starts only when the user taps OK, and it is posted to the main-thread
            // handler.
            findViewById(R.id.ok_button).setOnClickListener(view -> mHandler.post(() -> BackgroundServices.startImportingBackup(this)));
            // The picture is downloaded to Utilities.PROFILE_PICTURE. Only on success is
            // checkProfilePicUpdate run, with a notifier that does nothing.
            FirebaseStorage.getInstance().getReference().child("profile_pictures").child(Utilities.getUid()).getFile(Utilities.PROFILE_PICTURE)
                    .addOnSuccessListener(taskSnapshot -> checkProfilePicUpdate(this, () -> {
                    }));
        }).start();
    }

    // Syncs the local profile picture token with the one stored online, downloading the picture when they differ
    public static void checkProfilePicUpdate(final Context context, final Notifier notifier) {
        // Without a signed-in uid, nothing is read or written.
        if (Utilities.getUid() != null) {
            final DatabaseReference dpReference = Utilities.getFirebaseDatabase().getReference().child("users").child(Utilities.getUid()).child("profile_pic_token");
            // keepSynced keeps this node cached and updated locally, so the single read below sees
            // a current copy.
            dpReference.keepSynced(true);
            dpReference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    final String value = dataSnapshot.getValue(String.class);
                    if (value == null) {
                        // With no token on the server and a local picture present, a new token
                        // from the current time in milliseconds is stored on both sides, which
                        // marks the local file as current. No upload happens here.
                        if (Utilities.PROFILE_PICTURE.exists()) {
                            final String token = Long.toString(System.currentTimeMillis());
                            dpReference.setValue(token);
                            Utilities.getSharedPreferences(context).edit().putString("profile_pic_token", token).apply();
                        }
                    } else {
                        // With a server token but none locally, the picture is downloaded. A fresh
                        // token is then written to both sides rather than the server's being
                        // adopted, and the notifier runs.
                        if (Utilities.getSharedPreferences(context).getString("profile_pic_token", null) == null) {
                            FirebaseStorage.getInstance().getReference().child("profile_pictures").child(Utilities.getUid()).getFile(Utilities.PROFILE_PICTURE)
                                    .addOnSuccessListener(taskSnapshot -> {
                                        final String token = Long.toString(System.currentTimeMillis());
                                        Utilities.getSharedPreferences(context).edit().putString("profile_pic_token", token).apply();
                                        dpReference.setValue(token);
                                        notifier.done();
                                    });
                        } else {
                            // When both tokens exist, the picture is downloaded only if they
                            // differ, and then the server token is adopted. For example, local
                            // "100" and server "250" downloads and stores "250". Equal tokens do
                            // nothing, and the notifier does not run.
                            if (!Utilities.getSharedPreferences(context).getString("profile_pic_token", null).equals(value))
                                FirebaseStorage.getInstance().getReference().child("profile_pictures").child(Utilities.getUid()).getFile(Utilities.PROFILE_PICTURE)
                                        .addOnSuccessListener(taskSnapshot -> {
                                            Utilities.getSharedPreferences(context).edit().putString("profile_pic_token", value).apply();
                                            notifier.done();
                                        });
                        }
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        }
    }
}
