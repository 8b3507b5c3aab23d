/*
 * Static helpers and constants shared across the app. It holds column, table and preference key
 * names, joins and splits lists with a "__,__" delimiter, and strips accents for matching. It
 * lazily caches the images directory, a persistent Firebase database, shared preferences and the
 * signed-in user id. It also runs asynchronous checks for internet reachability, OAuth
 * access-token refresh and backup availability, reporting back through Notifier, Handler.Callback
 * or ImportState. appIsPremium, getImportState and setOnlinePremium read mPreferences directly,
 * and deleteTheFile reads mImagesDirectory, so getSharedPreferences and getImagesDirectory must
 * have run before them.
 */
package com.garlelio.createdictionary.utilities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.garlelio.createdictionary.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Utilities
{
    public static final String
            CREATE_A_DICTIONARY_QUERY = "CREATE TABLE IF NOT EXISTS DUMMY (id INTEGER UNIQUE);"
                ,WORD = "word",TYPE = "type",EXAMPLES = "examples",MEANINGS = "meanings",DUMMY = "DUMMY",DICTIONARIES = "dictionaries",FAVOURITES = "Favourites"
                ,LAST_OPENED_DICTIONARY = "lastDictionary",IMAGES = "images",IMAGE = "image",GET_CATEGORIES_QUERY = "SELECT category FROM _word_categories;"
                ,NORMALIZED_WORD = "normalized_word",NORMALIZED_MEANINGS = "normalized_meanings",NORMALIZED_EXAMPLES = "normalized_examples"
                ,LAST_BACKUP = "last_backup",UPDATED = "updated",PROFILE_PIC = "profile_picture";
    public static final int READ_GALLERY_REQUEST_CODE = 586, PDF_SAVE_REQUEST_CODE = 786;

    /**
     * Public and static, but not assigned anywhere in this class.
     */
    public static File PROFILE_PICTURE;
    private static File mImagesDirectory;
    private static FirebaseDatabase mDatabase;
    private static SharedPreferences mPreferences;
    private static String mUID;

    public enum ImportStates {IMPORT_AVAILABLE,NO_BACKUPS_AVAILABLE}


    /**
     * An empty title is skipped because new File(dir, "") would name the images directory itself.
     * A file that does not exist is left alone.
     */
    public static void deleteTheFile(String title)
    {
        if(!title.isEmpty())
        {
            File file = new File(mImagesDirectory,title);

            if(file.exists())
                file.delete();
        }
    }


    /**
     * A delimiter is appended after every item and the trailing one is then cut off. For example,
     * ["a","b"] becomes "a__,__b__,__" and then "a__,__b". An empty list returns "".
     */
    public static String listToString(ArrayList<String> list,String delimiter)
    {
        StringBuilder sb = new StringBuilder();

        if(!list.isEmpty())
        {
            for(String str : list)
                sb.append(str).append(delimiter);
            sb.delete(sb.length() - delimiter.length(),sb.length());
        }

        return sb.toString();
    }

    public static String listToString(ArrayList<String> list)
    {
        return listToString(list,"__,__");
    }


    /**
     * This is the inverse of the one-argument listToString. null gives an empty array, "" gives
     * one empty element, and trailing empty pieces are dropped by split, so "a__,__" gives ["a"].
     */
    public static String[] stringToList(String list)
    {
        return list == null ? new String[]{} :  list.split("__,__");
    }

    /**
     * NFKD splits characters into base letters plus combining marks, and the regex removes the
     * marks. For example, "café" becomes "cafe", and compatibility forms such as "ﬁ" expand to
     * "fi".
     */
    public static String normalize(String str)
    {
        return Normalizer.normalize(str,Normalizer.Form.NFKD).replaceAll("\\p{M}+","");
    }

    /**
     * Reads the cached preferences directly, defaulting to false when the key is absent.
     */
    public static boolean appIsPremium()
    {
        return mPreferences.getBoolean("isPremium",false);
    }


    /**
     * Uses a 12-hour clock with an AM/PM marker in the device's default locale.
     */
    public static String stampToString(long stamp)
    {
        return new SimpleDateFormat("dd MMM, yyyy hh:mm a", Locale.getDefault()).format(new Date(stamp));
    }


    /**
     * The context is used only on the first call; after that the cached directory is returned. It
     * is created on disk if missing.
     */
    public static File getImagesDirectory(Context context)
    {
        if(mImagesDirectory == null)
        {
            mImagesDirectory = new File(context.getFilesDir(), IMAGES);
            if (!mImagesDirectory.exists())
                mImagesDirectory.mkdirs();
        }

        return mImagesDirectory;
    }


    /**
     * Persistence is enabled only once, before any reference is taken, because Firebase accepts
     * that setting only before the instance is first used.
     */
    public static FirebaseDatabase getFirebaseDatabase()
    {
        if(mDatabase == null)
        {
            mDatabase = FirebaseDatabase.getInstance();
            mDatabase.setPersistenceEnabled(true);
        }

        return mDatabase;
    }


    public static SharedPreferences getSharedPreferences(Context context)
    {
        if(mPreferences == null)
            mPreferences = context.getSharedPreferences("pref", Context.MODE_PRIVATE);

        return mPreferences;
    }

    /**
     * notifier.done runs only when the OK button is pressed, after the dialog is dismissed.
     * Closing the dialog any other way does not call it.
     */
    public static void showRationaleDialog(Context context,int res,Notifier notifier)
    {
        Dialog dialog = new Dialog(context,R.style.DialogBackgroundHalfRound);

        dialog.setContentView(R.layout.import_process_dialog);
        ((TextView)dialog.findViewById(R.id.header)).setText(context.getString(R.string.app_name));
        ((TextView)dialog.findViewById(R.id.header)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.add_dictionary_icon,0,0,0);
        ((TextView)dialog.findViewById(R.id.sub_text)).setText(context.getString(res));
        dialog.findViewById(R.id.ok_button).setOnClickListener(v ->
        {
            dialog.dismiss();
            notifier.done();
        });
        dialog.show();
    }


    /**
     * A background thread opens a TCP socket to a host and port taken from system properties, with
     * a 1500 ms timeout. On success, notifier.done runs on the UI thread. On failure, a
     * no-internet snackbar is posted through the handler, but only when a view is given; otherwise
     * nothing is reported.
     */
    public static void internetIsConnected(Handler handler,View view,Activity activity,Notifier notifier)
    {
        Thread thread = new Thread(() ->
        {
            //Check if there is a connection to internet.
            try (Socket sock = new Socket())
            {
                SocketAddress socketAddress = new InetSocketAddress(System.getProperty("connectivity.check.host", "8.8.8.8"), Integer.getInteger("connectivity.check.port", 53));

                sock.connect(socketAddress, 1500);
                activity.runOnUiThread(notifier::done);
            } catch (IOException e)
            {
                if(view != null)
                    handler.post(() -> new SnackBarCreator(view,activity).showMessageSnackBar(R.string.no_internet_connection,R.drawable.no_internet_icon));
            }
        });
        thread.setPriority(Thread.NORM_PRIORITY);
        thread.start();
    }

    /**
     * Reads the api_data node once and, on a background thread, reuses the stored token while its
     * saved millis is less than 3575000 ms old. For example, saved 1000 and now 3000000 gives
     * 2999000, so the stored token is reused. Otherwise it posts a refresh-token request with the
     * stored client values, writes the new token and the time back, and delivers it. handleMessage
     * runs on that background thread, and no message is delivered when the request or JSON parsing
     * throws.
     */
    public static void generateAccessToken(@NonNull Handler.Callback activity)
    {
        DatabaseReference reference = getFirebaseDatabase().getReference().child("api_data");

        reference.addListenerForSingleValueEvent(new ValueEventListener()
        {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot)
            {
                // Firebase delivers this callback on the main thread, where Android forbids
                // blocking network calls, so the work moves to a new thread.
                Thread thread = new Thread(() ->
                {
                    Message message = new Message();
                    Bundle data = new Bundle();
                    String millis = dataSnapshot.child("millis").getValue(String.class);

                    if(millis != null && System.currentTimeMillis() - Long.parseLong(millis) < 3575000){
                        data.putString("token", dataSnapshot.child("access_token").getValue(String.class));
                        message.setData(data);
                        activity.handleMessage(message);
                    }
                    else
                    {
                        final MediaType JSON = MediaType.get("application/json; charset=utf-8");
                        // All parameters travel in the query string, so the POST body is empty.
                        RequestBody body = RequestBody.create("",JSON);

                        String url = "https://oauth2.googleapis.com/token?grant_type=refresh_token" + "&client_id=" + dataSnapshot.child("client").getValue(String.class) + "&client_secret=" + dataSnapshot.child("secret").getValue(String.class) + "&refresh_token=" + dataSnapshot.child("refresh").getValue(String.class);
                        Request request = new Request.Builder().url(url).post(body).build();
                        try(Response response = new OkHttpClient().newCall(request).execute())
                        {
                            JSONObject jsonObject = new JSONObject(response.body().string());
                            String accessToken = jsonObject.getString("access_token");

                            // Both the token and its time are written, so calls within the window
                            // reuse this token instead of requesting a new one.
                            reference.child("access_token").setValue(accessToken);
                            reference.child("millis").setValue(Long.toString(System.currentTimeMillis()));
                            data.putString("token", accessToken);
                            message.setData(data);
                            activity.handleMessage(message);
                        }
                        catch (JSONException | IOException e){
                            e.printStackTrace();
                        }
                    }
                });
                thread.setPriority(Thread.NORM_PRIORITY);
                thread.start();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError){ }
        });
    }



    /**
     * Uses reflection to read ViewPager2's private RecyclerView and multiply its touch slop by
     * five, so a drag must travel farther before paging starts. For example, a slop of 8 becomes
     * 40. If either field is absent, the exception is printed and the pager is left unchanged.
     */
    public static void reduceSensitivity(ViewPager2 viewPager)
    {
        try
        {
            Field recyclerViewField = ViewPager2.class.getDeclaredField("mRecyclerView");
            recyclerViewField.setAccessible(true);
            RecyclerView recyclerView = (RecyclerView) recyclerViewField.get(viewPager);

            //make the field accessible
            Field touchSlopField = RecyclerView.class.getDeclaredField("mTouchSlop");
            touchSlopField.setAccessible(true);
            int touchSlop = (int) touchSlopField.get(recyclerView);
            //increase 5 times
            touchSlopField.set(recyclerView, 5 * touchSlop);
        }
        catch (NoSuchFieldException | IllegalAccessException e){
            e.printStackTrace();
        }
    }

    /**
     * Defaults updatedVersion to false, which uses the storage-file check.
     */
    public static void getImportState(ImportState state){ getImportState(false,state); }

    /**
     * getUid must return a signed-in user's id, since it is used as a path segment. A stamp stored
     * under the user's last_backup node always means an import is available.
     */
    public static void getImportState(boolean updatedVersion,ImportState importState)
    {
        DatabaseReference existsInDatabase = getFirebaseDatabase().getReference().child("users").child(getUid()).child(LAST_BACKUP);
        //add a listener to know if there is a backup available
        existsInDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                //if there is a record of backup in the database then import is available
                String firebaseSavedStamp = snapshot.getValue(String.class);
                if(firebaseSavedStamp!=null)
                    importState.returnState(ImportStates.IMPORT_AVAILABLE,firebaseSavedStamp);
                else
                {
                    // When updatedVersion is set, the stamp is taken from preferences; otherwise
                    // the backup file in Firebase Storage is checked. A preference value of 5 or
                    // below counts as no backup.
                    if(updatedVersion)
                    {
                        //check the user's last backup from shared preferences file
                        long preferencesLastBackupStamp = mPreferences.getLong(LAST_BACKUP, 0);
                        //if the app finds the last backup info in the preferences file
                        if (preferencesLastBackupStamp>5)
                        {
                            //then save the backup stamp to firebase
                            String lastBackupStamp = Long.toString(preferencesLastBackupStamp);
                            //and return the stamp once it is saved
                            existsInDatabase.setValue(lastBackupStamp).addOnSuccessListener(task -> importState.returnState(ImportStates.IMPORT_AVAILABLE,Long.toString(preferencesLastBackupStamp)));
                        }
                        //if the record isn't found in the preferences as well then there is no import available
                        else
                            importState.returnState(ImportStates.NO_BACKUPS_AVAILABLE,null);
                    }
                    else
                    {
                        //if there is no backup record then check in the firebase storage for backups
                        FirebaseStorage.getInstance().getReference().child("backups").child(getUid()).child("database").child(DICTIONARIES + ".db").getDownloadUrl()
                                .addOnSuccessListener(uri ->
                                {
                                    //if a database exists then allow importing by saving to database that there is a stamp
                                    String stamp = Long.toString(System.currentTimeMillis());
                                    // This write is not waited on, unlike the preferences branch,
                                    // so the state is returned at once with the new stamp.
                                    existsInDatabase.setValue(stamp);
                                    //and return the value of the stamp
                                    importState.returnState(ImportStates.IMPORT_AVAILABLE,stamp);
                                })
                                .addOnFailureListener(e -> importState.returnState(ImportStates.NO_BACKUPS_AVAILABLE,null));
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }


    /**
     * The id is cached after the first successful read. While no user is signed in this returns
     * null and tries again on the next call. The user's last_backup node is kept synced so single
     * reads from the persistent cache stay current.
     */
    public static String getUid()
    {
        if(mUID == null)
        {
            if(FirebaseAuth.getInstance().getCurrentUser() != null)
            {
                mUID = FirebaseAuth.getInstance().getCurrentUser().getUid();
                getFirebaseDatabase().getReference().child("users").child(mUID)
                        .child(Utilities.LAST_BACKUP).keepSynced(true);
            }
        }

        return mUID;
    }

    /**
     * The purchase token is written under the user's premium node. The saved flag is set only
     * after a successful write, so a failed write is retried on the next call.
     */
    public static void setOnlinePremium()
    {
        if(!mPreferences.getBoolean("online_premium_saved",false))
        {
            getFirebaseDatabase().getReference().child("users").child(getUid()).child("premium").setValue(mPreferences.getString("purchaseToken", "")).addOnSuccessListener(task -> mPreferences.edit().putBoolean("online_premium_saved", true).apply());
        }
    }
}
