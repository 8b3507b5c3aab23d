/*
 * Shows the current profile picture in a rounded dialog hosted by MainActivity, with three
 * actions: delete the picture at once, open EditProfileDialog, or open ProfilePictureActivity full
 * screen through MainActivity's result launcher. Unlike the edit dialog, deletion here takes
 * effect immediately and also resets the navigation drawer image.
 */
package com.garlelio.createdictionary.profilepicture;

import static com.garlelio.createdictionary.utilities.Utilities.PROFILE_PICTURE;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.garlelio.createdictionary.R;
import com.garlelio.createdictionary.main.MainActivity;

public class ProfileDialog extends DialogFragment {

    private MainActivity mMainActivity;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        // The host must be MainActivity, because its launcher and drawer view are used below.
        mMainActivity = (MainActivity) getContext();
        Dialog dialog;
        // Above Lollipop the rounded look comes from a window background drawable; on Lollipop and
        // earlier it comes from a dialog style instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) dialog = new Dialog(mMainActivity);
        else dialog = new Dialog(mMainActivity, R.style.DialogBackgroundFullRound);

        //set rounded dialog background
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP){
            Window window = dialog.getWindow();
            window.setBackgroundDrawableResource(R.drawable.dialog_background_full_rounded);
        }

        dialog.setContentView(R.layout.profile_picture_dialog);

        ImageView profilePic = dialog.findViewById(R.id.profile_picture);
        // Caching is off, so a picture replaced at the same path is read again.
        Glide.with(this)
                .load(PROFILE_PICTURE.exists() ? PROFILE_PICTURE : R.drawable.avatar_icon)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(profilePic);

        View delete = dialog.findViewById(R.id.delete_profile_picture);
        delete.setOnClickListener(v -> {

            //delete pic from storage, and realtime database, sharedpreferences
            ProfilePictureActivity.delete(mMainActivity);

            // After the stored picture is removed, this preview and the drawer avatar in
            // MainActivity are both set to the default icon, since the drawer is not rebuilt here.
            Glide.with(this)
                    .load(R.drawable.avatar_icon)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(profilePic);

            //set default picture to profile pic container in nav drawer
            Glide.with(mMainActivity)
                    .load(R.drawable.avatar_icon)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into((ImageView) mMainActivity.findViewById(R.id.profile_picture));

        });

        View editProfile = dialog.findViewById(R.id.edit_profile);
        editProfile.setOnClickListener(v -> {
            // Shown through the activity's fragment manager so it does not depend on this dialog,
            // which is dismissed right after.
            new EditProfileDialog().show(mMainActivity.getSupportFragmentManager(), null);

            dialog.dismiss();

        });

        profilePic.setOnClickListener(v -> {
            // Launching through MainActivity's registered launcher lets MainActivity receive
            // ProfilePictureActivity's result, such as RESULT_OK from the edit menu item.
            mMainActivity.mProfilePictureLauncher.launch(new Intent(getContext(), ProfilePictureActivity.class));

            dialog.dismiss();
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
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();

        // Sizes the window to its content and applies the fade animation; getDialog can return
        // null, hence the check.
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.WRAP_CONTENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(width, height);
            dialog.getWindow().setWindowAnimations(R.style.AppTheme_Fade);
        }
    }

}
