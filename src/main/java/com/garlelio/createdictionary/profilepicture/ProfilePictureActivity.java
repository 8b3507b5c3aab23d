/*
 * Shows the profile picture full screen with the username as its title, and offers delete and edit
 * from the action bar. Its static delete clears the picture everywhere and is also used by both
 * profile dialogs. Edit returns RESULT_OK to the caller and closes.
 */
package com.garlelio.createdictionary.profilepicture;

import static com.garlelio.createdictionary.utilities.Utilities.PROFILE_PICTURE;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.storage.FirebaseStorage;
import com.garlelio.createdictionary.R;
import com.garlelio.createdictionary.utilities.Utilities;

public class ProfilePictureActivity extends AppCompatActivity {

    ImageView mProfilePicture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile_picture);

        // The action bar may be absent depending on the theme, so the up button and title are set
        // only when it exists.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(Utilities.getSharedPreferences(this).getString("username", ""));
        }

        mProfilePicture = findViewById(R.id.profile_picture);
        // Falls back to the default avatar when no local file exists; caching is off so a replaced
        // file is read again.
        Glide.with(this)
                .load(PROFILE_PICTURE.exists() ? PROFILE_PICTURE : R.drawable.avatar_icon)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(mProfilePicture);

    }

    /**
     * Clears the local file, the storage object at profile_pictures/<uid>, the saved token and the
     * database token, in that order. The remote calls are started without listeners, so the method
     * returns before they finish.
     */
    static void delete(Context context){
        //delete pic locally, from storage, realtime database and sharedpreferences

        DatabaseReference profilePicTokenReference = Utilities.getFirebaseDatabase().getReference().child("users").child(Utilities.getUid()).child("profile_pic_token");

        //delete locally
        PROFILE_PICTURE.delete();
        //delete from storage
        FirebaseStorage.getInstance().getReference().child("profile_pictures").child(Utilities.getUid()).delete();
        //remove profile token from shared preferences
        Utilities.getSharedPreferences(context).edit().remove("profile_pic_token").apply();
        //reset profile token in realtime database
        profilePicTokenReference.setValue(null);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.full_profile_picture_menu, menu);

        // The delete icon is mutated before tinting so the white tint does not spread to other
        // users of the same drawable.
        Drawable delete = menu.findItem(R.id.delete_profile_picture).getIcon().mutate();
        delete.setTint(Color.WHITE);
        Drawable edit = menu.findItem(R.id.edit_profile).getIcon();
        edit.setTint(Color.WHITE);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        // Items are told apart by the order value from the menu resource, not by id. Order 1
        // deletes and shows the default avatar while the activity stays open. Order 2 finishes
        // with RESULT_OK for the caller to act on. Any other order just finishes.
        switch (item.getOrder()){
            case 1:
                delete(this);
                Glide.with(this)
                        .load(R.drawable.avatar_icon)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(mProfilePicture);
                break;
            case 2:
                setResult(RESULT_OK, new Intent());
                finish();
                break;

            default:
                finish();
        }

        return super.onOptionsItemSelected(item);
    }




}
