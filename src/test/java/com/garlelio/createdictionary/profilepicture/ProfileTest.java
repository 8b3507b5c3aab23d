/*
 * Tests the signed-in user's profile screens from MainActivity under Robolectric, with native
 * graphics so pictures are really encoded and decoded. start() signs in, builds the activity and
 * stores a username. shown() finds the dialog of a given DialogFragment type once the looper has
 * run, and tap() clicks action bar buttons. Results are checked on the local picture file, in
 * shared preferences, and in server storage and the user record read through AuthenticationTest's
 * helpers.
 */
package com.garlelio.createdictionary.profilepicture;

import static android.os.Looper.getMainLooper;
import static com.garlelio.createdictionary.account.AuthenticationTest.server;
import static com.garlelio.createdictionary.account.AuthenticationTest.user;
import static com.garlelio.createdictionary.utilities.Utilities.PROFILE_PICTURE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.garlelio.createdictionary.AppTest;
import com.garlelio.createdictionary.R;
import com.garlelio.createdictionary.main.MainActivity;
import com.garlelio.createdictionary.utilities.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** The profile of a signed-in user: EditProfileDialog, ProfileDialog and ProfilePictureActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends AppTest
{
    private MainActivity mMain;

    /**
     * The username is written only after the activity is set up, and ProfilePictureActivity later
     * shows it as its title.
     */
    private void start() throws Exception
    {
        signIn("ann@example.com");
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        Utilities.getSharedPreferences(mMain).edit().putString("username", "Ann").apply();
    }

    private Dialog shown(Class<? extends DialogFragment> type)
    {
        // Idling first lets pending fragment transactions commit, so a dialog opened by the last
        // click can be found. Null means no fragment of that type is present.
        shadowOf(getMainLooper()).idle();
        for(Fragment fragment : mMain.getSupportFragmentManager().getFragments())
            if(type.isInstance(fragment)) return ((DialogFragment) fragment).getDialog();
        return null;
    }

    /** Taps the action bar button of a menu item. */
    private static void tap(View view, int id)
    {
        // Searches the tree depth-first from the given view and clicks every ActionMenuItemView
        // whose item has the id.
        if(view instanceof ActionMenuItemView && ((ActionMenuItemView) view).getItemData().getItemId() == id) view.performClick();
        for(int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) tap(((ViewGroup) view).getChildAt(i), id);
    }

    @Test
    public void editNameAndPicture() throws Exception
    {
        start();
        File jpeg = new File(mMain.getCacheDir(), "photo.jpg");
        // A 1000 by 750 JPEG at quality 90 in the cache directory serves as the picked photo.
        try(FileOutputStream out = new FileOutputStream(jpeg)) { Bitmap.createBitmap(1000, 750, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out); }
        mMain.findViewById(R.id.user_name).performClick();
        Dialog dialog = shown(EditProfileDialog.class);
        dialog.findViewById(R.id.add_picture_image_button).performClick();
        // The add button first asks for a permission. Granting it in the shadow and passing result
        // 0, PackageManager.PERMISSION_GRANTED, lets the activity go on to the picker.
        ShadowActivity.PermissionsRequest request = shadowOf(mMain).getLastRequestedPermission();
        shadowOf(mMain.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        mMain.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        Intent pick = shadowOf(mMain).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Returns the JPEG's file Uri as the picker's result.
        shadowOf(mMain).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
        shadowOf(getMainLooper()).idle();
        ((TextView) dialog.findViewById(R.id.name_edit_text)).setText("Ann Lee");
        dialog.findViewById(R.id.save_button).performClick();

        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(PROFILE_PICTURE.getPath(), size);
        // The saved picture is scaled down with its 4:3 ratio kept: 1000 by 750 becomes 612 by
        // 459, a factor of 0.612.
        assertEquals("612x459", size.outWidth + "x" + size.outHeight);
        // The upload is stored under the user's uid, and the token kept locally matches the one in
        // the user record.
        assertTrue(server("storage/profile_pictures/" + Utilities.getUid()).exists());
        assertEquals(Utilities.getSharedPreferences(mMain).getString("profile_pic_token", null), user().getString("profile_pic_token"));
        assertEquals("Ann Lee", user().getString("name"));
        assertEquals("Ann Lee", ((TextView) mMain.findViewById(R.id.user_name)).getText().toString());

        mMain.findViewById(R.id.user_name).performClick();
        dialog = shown(EditProfileDialog.class);
        // Deleting and then saving removes the picture both locally and on the server, and removes
        // the token from both places.
        dialog.findViewById(R.id.delete_profile_picture).performClick();
        dialog.findViewById(R.id.save_button).performClick();
        assertFalse(PROFILE_PICTURE.exists());
        assertFalse(server("storage/profile_pictures").exists());
        assertFalse(user().has("profile_pic_token") || Utilities.getSharedPreferences(mMain).contains("profile_pic_token"));
    }

    @Test
    public void profileDialogAndFullPicture() throws Exception
    {
        start();
        // A one-byte file is enough for the picture to count as present.
        Files.write(PROFILE_PICTURE.toPath(), new byte[]{1});
        mMain.findViewById(R.id.profile_picture).performClick();
        Dialog dialog = shown(ProfileDialog.class);
        // Deleting from the profile dialog removes the file at once. The edit button closes this
        // dialog and opens EditProfileDialog, which is then cancelled.
        dialog.findViewById(R.id.delete_profile_picture).performClick();
        assertFalse(PROFILE_PICTURE.exists());
        dialog.findViewById(R.id.edit_profile).performClick();
        assertFalse(dialog.isShowing());
        shown(EditProfileDialog.class).findViewById(R.id.cancel_button).performClick();

        Files.write(PROFILE_PICTURE.toPath(), new byte[]{1});
        mMain.findViewById(R.id.profile_picture).performClick();
        // Tapping the picture starts ProfilePictureActivity for a result instead of opening the
        // edit dialog.
        shown(ProfileDialog.class).findViewById(R.id.profile_picture).performClick();
        assertNull(shown(EditProfileDialog.class));
        Intent full = shadowOf(mMain).getNextStartedActivityForResult().intent;
        // The activity is built from the very intent MainActivity started.
        ProfilePictureActivity activity = Robolectric.buildActivity(ProfilePictureActivity.class, full).setup().get();
        shadowOf(getMainLooper()).idle();
        assertEquals("Ann", activity.getSupportActionBar().getTitle());
        tap(activity.getWindow().getDecorView(), R.id.delete_profile_picture);
        assertFalse(PROFILE_PICTURE.exists());
        // Edit finishes the activity. Feeding its result code and intent back to MainActivity
        // opens the edit dialog there.
        tap(activity.getWindow().getDecorView(), R.id.edit_profile);
        assertTrue(activity.isFinishing());
        shadowOf(mMain).receiveResult(full, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        assertNotNull(shown(EditProfileDialog.class));
    }
}
