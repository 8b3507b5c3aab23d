/*
 * Lets the user change their display name and profile picture in a dialog, and saves both only
 * when Save is pressed. Picking an image asks for storage permission when needed, then opens the
 * gallery, and the result is shown in the preview. The delete button's visibility records whether
 * a picture should be kept. Save either deletes the picture, or renames the temporary file over
 * it, uploads it and stores a new token, then refreshes the screen that opened the dialog.
 */
package com.garlelio.createdictionary.profilepicture;

import static android.app.Activity.RESULT_OK;
import static com.garlelio.createdictionary.utilities.Utilities.PROFILE_PICTURE;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.garlelio.createdictionary.R;
import com.garlelio.createdictionary.main.MainActivity;
import com.garlelio.createdictionary.utilities.Compressor;
import com.garlelio.createdictionary.utilities.Utilities;

import java.io.File;

public class EditProfileDialog extends DialogFragment {

    /**
     * Registered in onCreate; it asks for read access to external storage and opens the gallery
     * once access is granted.
     */
    ActivityResultLauncher<String> mPermissionsLauncher;
    /**
     * Registered in onAttach; it receives the gallery pick started by launchGalleryIntent.
     */
    ActivityResultLauncher<Intent> mLauncher;
    private ImageView mProfilePic;
    /**
     * Its visibility doubles as state: VISIBLE means save keeps a picture, GONE means save deletes
     * it.
     */
    ImageButton mDelete;
    private Activity mActivity;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        // The host is cast to Activity here; the save handler further requires it to be
        // MainActivity or ProfilePictureActivity.
        mActivity = (Activity) getContext();
        Dialog dialog = new Dialog(mActivity, R.style.DialogBackgroundHalfRound);
        dialog.setContentView(R.layout.edit_profile_dialog);
        // Points at users/<uid>/profile_pic_token, which is written each time a picture is saved.
        DatabaseReference databaseReference = Utilities.getFirebaseDatabase().getReference().child("users").child(Utilities.getUid()).child("profile_pic_token");

        EditText name = dialog.findViewById(R.id.name_edit_text);
        mProfilePic = dialog.findViewById(R.id.profile_picture);
        mProfilePic.setOnClickListener(v -> startActivity(new Intent(mActivity, ProfilePictureActivity.class)));
        // Temporary picture location in the images directory; save renames it over PROFILE_PICTURE
        // and cancel deletes it, so the current picture is untouched until save.
        File tempFile = new File(Utilities.getImagesDirectory(mActivity), "image");


        // Caching is turned off because a replaced picture keeps the same file path, so a cached
        // copy would show the old image.
        Glide.with(this)
                .load(PROFILE_PICTURE.exists() ? PROFILE_PICTURE : R.drawable.avatar_icon)
                .transform(new CenterCrop())
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(mProfilePic);

        SharedPreferences sharedPreferences = Utilities.getSharedPreferences(mActivity);
        String username = sharedPreferences.getString("username", "");
        name.setText(username);
        name.requestFocus();

        mDelete = dialog.findViewById(R.id.delete_profile_picture);
        // Example: with no saved picture the button starts hidden, so pressing Save without
        // picking anything takes the delete branch.
        mDelete.setVisibility(PROFILE_PICTURE.exists() ? View.VISIBLE : View.GONE);


        //gallery intent
        View addPicture = dialog.findViewById(R.id.add_picture_image_button);
        addPicture.setOnClickListener(v -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On Android 6.0 and later the read permission is checked at run time; earlier
                // versions grant it at install, so the gallery opens directly.
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) launchGalleryIntent();
                else mPermissionsLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE);

            }else launchGalleryIntent();
        });

        mDelete.setOnClickListener(v -> {

            // Only the preview and the button change here; nothing is removed until save, so
            // cancel leaves the stored picture as it was.
            Glide.with(this).load(R.drawable.avatar_icon).transform(new CenterCrop()).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(mProfilePic);

            mDelete.setVisibility(View.GONE);


        });

        //save changes
        View save = dialog.findViewById(R.id.save_button);

        save.setOnClickListener(v -> {
            // A hidden delete button means no picture is wanted, so the local file, the uploaded
            // copy and both tokens are cleared.
            if (mDelete.getVisibility() == View.GONE) ProfilePictureActivity.delete(mActivity);
            else {
                //rename file
                tempFile.renameTo(PROFILE_PICTURE);
                //upload to firebase storage
                StorageReference storageReference = FirebaseStorage.getInstance().getReference();
                StorageReference profilePicStorageRef = storageReference.child("profile_pictures").child(Utilities.getUid());
                // The upload runs in the background with no listener, and the dialog does not wait
                // for it.
                profilePicStorageRef.putFile(Uri.fromFile(PROFILE_PICTURE));

                //and save token in realtime database
                String token = Long.toString(System.currentTimeMillis());
                // The token is the current time in milliseconds, so it changes on every save; the
                // same value goes to shared preferences under the same key.
                databaseReference.setValue(token);

                //save in shared preferences
                Utilities.getSharedPreferences(mActivity).edit().putString("profile_pic_token", token).apply();
            }

            String finalName = name.getText().toString().trim();
            // The name is trimmed first; blank input or an unchanged name writes nothing, e.g. "
            // Ann " against a stored "Ann" is skipped.
            if (!finalName.isEmpty() && !finalName.equals(username)){
                sharedPreferences.edit().putString("username", finalName).apply();
                DatabaseReference nameReference = Utilities.getFirebaseDatabase().getReference().child("users").child(Utilities.getUid()).child("name");
                nameReference.setValue(finalName);
            }

            // Refreshes whichever screen opened the dialog; any host other than MainActivity is
            // cast to ProfilePictureActivity, so the dialog must only be shown from those two.
            if (mActivity instanceof MainActivity){
                MainActivity mainActivity = (MainActivity) mActivity;
                mainActivity.initializeNavigationDrawer();
            }else{
                Glide.with(mActivity).load(PROFILE_PICTURE.exists() ? PROFILE_PICTURE : R.drawable.avatar_icon).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(((ProfilePictureActivity) mActivity).mProfilePicture);
            }
            //dismiss
            EditProfileDialog.this.dismiss();
        });


        //cancel change
        View cancel = dialog.findViewById(R.id.cancel_button);
        cancel.setOnClickListener(v -> {
            // Removes the temporary picture file if present; the saved picture and name stay as
            // they were.
            if (tempFile.exists()) tempFile.delete();
            this.dismiss();
        });


        return dialog;


    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //set style for dialog fragment
        int style = DialogFragment.STYLE_NORMAL;
        int theme = R.style.AppTheme_PopupOverlay;
        setStyle(style, theme);

        //permission request
        // Registration must happen before the fragment is started, which is why it is in onCreate
        // and not in a click handler.
        mPermissionsLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), result ->{
            // A refusal leaves the dialog unchanged; a grant opens the gallery straight away.
            if (result){
                launchGalleryIntent();
            }
        });
    }

    /**
     * Opens the system picker for any image type; the chosen item comes back to the mLauncher
     * callback registered in onAttach.
     */
    void launchGalleryIntent(){
        //launch gallery to pick an image
        Intent pickImage = new Intent(Intent.ACTION_PICK);
        pickImage.setType("image/*");
        mLauncher.launch(pickImage);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();

        // getDialog returns null when the fragment shows no dialog, so the window is only sized to
        // its content and given the fade animation when one exists.
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.WRAP_CONTENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(width, height);
            dialog.getWindow().setWindowAnimations(R.style.AppTheme_Fade);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        //compress the picked image and show it
        mLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // Only a confirmed pick is used, and cancelling the gallery changes nothing; on
            // success the delete button becomes visible, so a later save keeps the new picture
            // instead of deleting it.
            if (result.getResultCode() == RESULT_OK) {
                Intent data = result.getData();
                Uri fullImageUri = data.getData();
                Compressor.compressImage(fullImageUri, mActivity, mProfilePic);
                mDelete.setVisibility(View.VISIBLE);
            }
        });

    }
}
