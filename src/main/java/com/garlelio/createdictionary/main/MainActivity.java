/*
 * Runs the main screen: a navigation drawer lists dictionaries from the local SQLite
 * "dictionaries" table, and a WordListFragment shows the chosen one under a toolbar title.
 * onCreate reopens the last-used dictionary by its saved position in "updated DESC" order, fills
 * the drawer list and registers the result launchers. One second later it loads a banner ad,
 * handles an email sign-in link or a one-time migration, and checks for a newer app version.
 * mDictionariesList and mDictionary are shared by the adapter and startFragment, which also saves
 * the position. onStart syncs premium state from Firebase and checks the purchase on a background
 * thread.
 */
package com.garlelio.createdictionary.main;

import static com.garlelio.createdictionary.utilities.Utilities.PROFILE_PICTURE;
import static com.garlelio.createdictionary.utilities.Utilities.appIsPremium;
import static com.garlelio.createdictionary.utilities.Utilities.generateAccessToken;
import static com.garlelio.createdictionary.utilities.Utilities.getImagesDirectory;
import static com.garlelio.createdictionary.utilities.Utilities.getUid;
import static com.garlelio.createdictionary.utilities.Utilities.setOnlinePremium;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.print.PdfConverter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.garlelio.createdictionary.R;
import com.garlelio.createdictionary.account.AuthenticationActivity;
import com.garlelio.createdictionary.account.LoginSuccessDialog;
import com.garlelio.createdictionary.adapters.DictionariesAdapter;
import com.garlelio.createdictionary.profilepicture.EditProfileDialog;
import com.garlelio.createdictionary.profilepicture.ProfileDialog;
import com.garlelio.createdictionary.settings.PurchaseActivity;
import com.garlelio.createdictionary.settings.SettingsActivity;
import com.garlelio.createdictionary.settings.SettingsFragment;
import com.garlelio.createdictionary.settingsintro.SettingsIntroActivity;
import com.garlelio.createdictionary.settingsintro.SettingsRationaleActivity;
import com.garlelio.createdictionary.utilities.BackgroundServices;
import com.garlelio.createdictionary.utilities.CircularImageView;
import com.garlelio.createdictionary.utilities.DatabaseHelper;
import com.garlelio.createdictionary.utilities.Dictionary;
import com.garlelio.createdictionary.utilities.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MainActivity extends AppCompatActivity implements View.OnClickListener
{

    /**
     * Helper from DatabaseHelper.getInstance; every query here goes through it, and onDestroy
     * closes it.
     */
    public DatabaseHelper mDbHelper;
    /**
     * onBackPressed closes this drawer first, so Back leaves the activity only when the drawer is
     * already shut.
     */
    public DrawerLayout mDrawer;
    FirebaseAuth mAuth;
    public Toolbar mToolbar;
    /**
     * Backing list for DictionariesAdapter, kept in the same "updated DESC" order as the query;
     * new dictionaries go in at index 0.
     */
    public ArrayList<Dictionary> mDictionariesList;
    public DictionariesAdapter mAdapter;
    /**
     * The no-argument Handler binds to the looper of the thread that creates it, here the UI
     * thread, so background callbacks post their UI work through it.
     */
    public Handler mHandler;
    /**
     * Launches LoginSuccessDialog after an email-link sign-in; whatever result comes back, the
     * drawer header is rebuilt for the now signed-in user.
     */
    ActivityResultLauncher<Intent> mPermissionsLauncher;
    ActivityResultLauncher<Intent> mPdfLauncher;
    ActivityResultLauncher<Intent> mSettingsLauncher;
    public ActivityResultLauncher<Intent> mProfilePictureLauncher;
    /**
     * The dictionary on screen; startFragment replaces it and refreshes the adapter rows for both
     * the old and new entries.
     */
    public Dictionary mDictionary;
    public DatabaseReference mDatabaseReference;
    /**
     * Holds the app's state keys, such as "lastDictionary", "isPremium", "purchaseToken",
     * "voidCheck" and the backup and version-check timestamps.
     */
    SharedPreferences mPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mDbHelper = DatabaseHelper.getInstance(this);
        mAuth = FirebaseAuth.getInstance();

        mHandler = new Handler();
        mPreferences = Utilities.getSharedPreferences(this);
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // The list must exist before startLastOpenedDictionary reads it; it is still empty there,
        // so that method can only fall back to the cursor or to a default dictionary.
        mDictionariesList = new ArrayList<>();
        // Runs before the drawer is built; it posts the fragment start through mHandler, so the
        // fragment actually starts after onCreate returns.
        startLastOpenedDictionary();

        mDrawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawer, mToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawer.addDrawerListener(toggle);
        toggle.setDrawerIndicatorEnabled(true);
        toggle.syncState();

        RecyclerView dictionariesRecyclerView = findViewById(R.id.nav_dictionaries_recycler_view);
        mAdapter = new DictionariesAdapter(this);
        dictionariesRecyclerView.setHasFixedSize(false);
        dictionariesRecyclerView.setAdapter(mAdapter);
        // Besides filling the list, this inserts a default dictionary when the table is empty, so
        // the get at the end of this block always has an element.
        loadDictionaryNames();

        // Clamps a stale saved position, e.g. a saved 5 with only 3 dictionaries falls back to 0.
        int lastDictionaryIndex = mPreferences.getInt("lastDictionary",0);
        if(lastDictionaryIndex<0 || lastDictionaryIndex>=mDictionariesList.size())
            lastDictionaryIndex = 0;
        mDictionary = mDictionariesList.get(lastDictionaryIndex);

        mDatabaseReference = Utilities.getFirebaseDatabase().getReference();

        // An empty VmPolicy turns on no detections, so no VM-wide StrictMode checks apply to the
        // process after this.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        // The one-second delay lets the first layout and the posted fragment start run before ads,
        // sign-in handling and the version check.
        mHandler.postDelayed(() ->
        {
            loadBannerAd();
            checkIntentForEmailLink();
            checkForNewVersion();
        },1000);

        // Launchers must be registered before the activity reaches STARTED, so all four are set up
        // here in onCreate; the delayed tasks above use them only after this point.
        mPermissionsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> initializeNavigationDrawer());

        mPdfLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result ->
                {
                    // The returned Intent carries the Uri of the document the user created, and
                    // PdfConverter writes the PDF there; a cancel does nothing.
                    if(result.getResultCode()==RESULT_OK)
                        PdfConverter.getInstance().convert(this, result.getData().getData());
                });

        mSettingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A null data Intent means nothing needs reloading; otherwise the last opened
                    // dictionary is restarted after a 150 ms delay.
                    if(result.getData()!=null)
                        mHandler.postDelayed(this::startLastOpenedDictionary,150);
                });
        
        mProfilePictureLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result ->
                {
                    // No result data means only the drawer header needs a refresh; any data opens
                    // EditProfileDialog instead.
                    if(result.getData()==null)
                        initializeNavigationDrawer();
                    else
                        new EditProfileDialog().show(getSupportFragmentManager(),null);
                });

        initializeNavigationDrawer();
    }

    public void initializeNavigationDrawer()
    {
        FirebaseUser user = mAuth.getCurrentUser();
        boolean isLoggedIn = (user != null);

        // Resets the shared Utilities.PROFILE_PICTURE to the "profile_picture" file in the images
        // directory each time the header is built.
        PROFILE_PICTURE = new File(getImagesDirectory(this),"profile_picture");

        if(isLoggedIn)
        {
            // Memory and disk caching are off because the picture keeps the same path when it
            // changes, so a cached copy would show the old image; the avatar icon covers a missing
            // file.
            RequestBuilder<Drawable> profileRequest = Glide.with(this)
                    .load(PROFILE_PICTURE.exists() ? PROFILE_PICTURE : R.drawable.avatar_icon)
                    .transform(new CenterCrop())
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE);

            profileRequest.into((CircularImageView) findViewById(R.id.profile_picture));

            ((TextView) findViewById(R.id.user_name)).setText(mPreferences.getString("username",getString(R.string.your_name)));
            // Name and picture clicks go to onClick, which opens EditProfileDialog or
            // ProfileDialog.
            findViewById(R.id.user_name).setOnClickListener(this);
            findViewById(R.id.profile_picture).setOnClickListener(this);
        }
        else
        {
            // The signed-out header shows the logo and a login button instead of profile data.
            Glide.with(this).load(R.drawable.nav_header_icon).into((ImageView) findViewById(R.id.logo));
            findViewById(R.id.login_button).setOnClickListener(this);
        }

        // The profile container is hidden when signed out, while the settings and add-dictionary
        // buttons get listeners in both states.
        findViewById(R.id.logged_in_profile_data_container).setVisibility(isLoggedIn ? View.VISIBLE : View.GONE);
        findViewById(R.id.settings_image_button).setOnClickListener(this);
        findViewById(R.id.add_dictionary_button).setOnClickListener(this);
    }

    public void loadDictionaryNames()
    {
        // Rebuilds the list from scratch so it matches the table's current "updated DESC" order.
        mDictionariesList.clear();
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        String selectQuery = "SELECT OID, dictionary FROM dictionaries ORDER BY updated DESC";
        Cursor cursor = db.rawQuery(selectQuery, null);
        while (cursor.moveToNext()) mDictionariesList.add(new Dictionary(cursor.getString(1),cursor.getLong(0)));
        mAdapter.notifyDataSetChanged();
        cursor.close();

        // An empty table gets a default dictionary, which addDictionaryToDatabase also puts at
        // index 0 of the list.
        if(mDictionariesList.isEmpty())
        {
            addDictionaryToDatabase(getString(R.string.default_dictionary));
        }

        // One-time cleanup: clear the image flag of words whose image file is missing
        if(mPreferences.getBoolean("deleteImagesFirstTime",true))
        {
            // Word image files are named by the word's "updated" value, so a row whose file is
            // missing from the images directory gets image=0.
            Cursor cur = mDbHelper.getReadableDatabase().rawQuery("SELECT updated FROM words WHERE image = 1",null);
            while(cur.moveToNext())
            {
                File file = new File(getImagesDirectory(this),String.valueOf(cur.getLong(0)));
                if(!file.exists())
                    mDbHelper.getWritableDatabase().execSQL("UPDATE words SET image=0 WHERE updated="+cur.getLong(0));

                mPreferences.edit().putBoolean("deleteImagesFirstTime",false).apply();
            }
            cur.close();
        }
    }

    private void startLastOpenedDictionary()
    {
        // Queries the table directly because on the first call mDictionariesList has not been
        // loaded yet.
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        String selectQuery = "SELECT OID, dictionary FROM dictionaries ORDER BY updated DESC";
        Cursor cursor = db.rawQuery(selectQuery, null);

        // moveToPosition returns false for an out-of-range saved index, e.g. 4 with only 3 rows,
        // which sends control to the fallbacks.
        if(cursor.moveToPosition(mPreferences.getInt("lastDictionary",0)))
            mDictionary = new Dictionary(cursor.getString(1),cursor.getLong(0));
        else
        {
            // Prefers the first loaded dictionary; with an empty list it builds the default
            // dictionary with id 1.
            if(mDictionariesList.size()>0)
                mDictionary = mDictionariesList.get(0);
            else
                mDictionary = new Dictionary(getString(R.string.default_dictionary),1);
        }
        cursor.close();

        ((TextView) mToolbar.findViewById(R.id.toolbar_title)).setText(mDictionary.getName());

        startFragment(mDictionary);
    }

    /**
     * Shows a dictionary, or the first listed one when given null, in a new WordListFragment, then
     * saves its rank as "lastDictionary". For example, with updated values 300, 200 and 100 and
     * the chosen row at 200, the count of newer rows is 1, which startLastOpenedDictionary later
     * passes to moveToPosition.
     */
    public void startFragment(Dictionary dictionary)
    {
        // Posting defers the swap until the current message finishes, e.g. until onCreate has
        // returned.
        mHandler.post(() ->
        {
            // The old index is taken before mDictionary changes so that both rows can be
            // refreshed; indexOf gives -1 when the dictionary is not in the list.
            int oldIndex = mDictionariesList.indexOf(mDictionary);
            mDictionary = (dictionary!=null? dictionary : mDictionariesList.get(0));

            Fragment fragment = new WordListFragment();

            Bundle args = new Bundle();
            // Passing the dictionary in the arguments lets the fragment get it back when the
            // system recreates it.
            args.putSerializable("dictionary",mDictionary);
            fragment.setArguments(args);

            ((TextView) mToolbar.findViewById(R.id.toolbar_title)).setText(mDictionary.getName());
            mAdapter.notifyItemChanged(mDictionariesList.indexOf(mDictionary));
            mAdapter.notifyItemChanged(oldIndex);

            // commitAllowingStateLoss avoids the IllegalStateException that commit throws after
            // onSaveInstanceState, which a posted or delayed runnable can hit.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.nav_host_fragment, fragment)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .commitAllowingStateLoss();

            // Its position in the "updated DESC" order the next start reads (the drawer's swaps differ).
            mPreferences.edit().putInt("lastDictionary",(int) DatabaseUtils.longForQuery(mDbHelper.getReadableDatabase(),
                    "SELECT COUNT(*) FROM dictionaries WHERE updated > (SELECT updated FROM dictionaries WHERE oid = ?)",
                    new String[]{String.valueOf(mDictionary.getId())})).apply();
        });
    }

    private void addDictionary()
    {
        // Dialog for naming a new dictionary; it stays open until a name is saved or cancel is
        // pressed.
        Dialog addDictionaryDialog = new Dialog(this, R.style.DialogBackgroundHalfRound);
        addDictionaryDialog.setContentView(R.layout.add_dictionary_dialog);

        AppCompatEditText et = addDictionaryDialog.findViewById(R.id.dictionary_name_edit_text);
        et.requestFocus();

        addDictionaryDialog.findViewById(R.id.add_dictionary_button).setOnClickListener(v ->
        {
            // Names are trimmed, and a blank name does nothing, so the dialog stays open.
            String name = et.getText().toString().trim();
            if(!name.isEmpty())
            {
                try
                {
                    // insertOrThrow raises SQLiteConstraintException on a constraint violation,
                    // which the toast below reports as an existing dictionary; the dialog then
                    // stays open for another name.
                    addDictionaryToDatabase(name);
                    ((RecyclerView) findViewById(R.id.nav_dictionaries_recycler_view)).smoothScrollToPosition(0);
                    addDictionaryDialog.dismiss();
                }
                catch (SQLiteConstraintException e)
                {
                    Toast.makeText(this,R.string.dictionary_already_exists,Toast.LENGTH_SHORT).show();
                }
            }
        });
        addDictionaryDialog.findViewById(R.id.cancel_adding_button).setOnClickListener(v -> addDictionaryDialog.dismiss());
        addDictionaryDialog.show();
        // The soft input mode is set after show so the keyboard opens with the focused field.
        addDictionaryDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Inserts the dictionary row, creates its own word table and prepends it to the drawer list.
     * If the insert throws, neither the table nor the list changes.
     */
    public Dictionary addDictionaryToDatabase(String dictionaryName)
    {
        ContentValues values = new ContentValues();
        values.put("dictionary",dictionaryName);

        long time = System.currentTimeMillis();
        // "created" is stored as text and "updated" as a number; "updated" is the sort key for
        // every "updated DESC" query here.
        values.put("created", Long.toString(time));
        values.put("updated",time);

        // The returned row id becomes the dictionary's id, the same OID the queries read.
        long row = mDbHelper.getWritableDatabase().insertOrThrow("dictionaries",null,values);

        Dictionary newDictionary = new Dictionary(dictionaryName,row);
        // The table name from getTable replaces the placeholder word; IF NOT EXISTS makes a
        // repeated call harmless.
        mDbHelper.getWritableDatabase().execSQL("CREATE TABLE IF NOT EXISTS DUMMY (id INTEGER UNIQUE);".replace("DUMMY", newDictionary.getTable()));

        // Index 0 matches "updated DESC" order because the new row has the newest timestamp.
        mDictionariesList.add(0,newDictionary);
        mAdapter.notifyItemInserted(0);

        return newDictionary;
    }

    public void startPdfIntent()
    {
        // Deletes every top-level file in the app's external files directory before the export
        // starts.
        for(File f : new File(getExternalFilesDir(null).getPath()).listFiles())
            f.delete();

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/pdf");
        // The suggested file name comes from the static PdfConverter.mDictionary, so that must be
        // set before this call.
        intent.putExtra(Intent.EXTRA_TITLE, PdfConverter.mDictionary.getName());

        mPdfLauncher.launch(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the PDF save request is handled, and only the first grant result is checked before
        // opening the document picker.
        if(requestCode == Utilities.PDF_SAVE_REQUEST_CODE)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startPdfIntent();
        }
    }

    private void loadBannerAd()
    {
        FrameLayout adContainerView = findViewById(R.id.ad_view_container);
        // Premium users see no ad container, and their premium state is also recorded online
        // through setOnlinePremium.
        if(!appIsPremium())
        {
            MobileAds.initialize(this);
            RequestConfiguration configuration = new RequestConfiguration.Builder().build();
            MobileAds.setRequestConfiguration(configuration);

            AdView adView = new AdView(this);
            adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            adContainerView.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();

            // The adaptive banner size needs a width in dp: e.g. 1080 px at density 2.75 gives
            // (int) 392.7 = 392 dp.
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);

            float density = outMetrics.density;
            float adWidthPixels = outMetrics.widthPixels;

            int adWidth = (int) (adWidthPixels / density);

            AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
            adView.setAdSize(adSize);

            adView.loadAd(adRequest);

            // The container is made visible only after the ad view and its request are set up.
            adContainerView.setVisibility(View.VISIBLE);
        }
        else
        {
            adContainerView.setVisibility(View.GONE);
            setOnlinePremium();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Closes an open drawer instead of leaving the activity.
        if(mDrawer.isDrawerOpen(GravityCompat.START))
            mDrawer.closeDrawer(GravityCompat.START);
        else
            super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        // Dispatches on the view ids wired in initializeNavigationDrawer; other ids are ignored.
        if(v.getId()==R.id.user_name)
            new EditProfileDialog().show(getSupportFragmentManager(),null);
        else if(v.getId()==R.id.profile_picture)
            new ProfileDialog().show(getSupportFragmentManager(),null);
        else if(v.getId()==R.id.settings_image_button)
        {
            // Before the intro is watched, the intro opens; after it, signed-out users get the
            // rationale screen, and signed-in users get settings through mSettingsLauncher so its
            // result can reload the dictionary.
            mHandler.post(() ->
            {
                if(mPreferences.getBoolean("introWatched",false))
                {
                    if(mAuth.getCurrentUser()==null)
                        startActivity(new Intent(this,SettingsRationaleActivity.class));
                    else
                        mSettingsLauncher.launch(new Intent(this,SettingsActivity.class));
                }
                else
                    startActivity(new Intent(this, SettingsIntroActivity.class));
            });
        }
        else if(v.getId()==R.id.login_button)
            startActivity(new Intent(this,AuthenticationActivity.class));
        else if(v.getId()==R.id.add_dictionary_button)
            addDictionary();
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();

        // Only for a signed-in user not yet marked premium: a one-time read of
        // users/<uid>/premium, where any non-null string marks premium and is kept as the purchase
        // token.
        if(mAuth.getCurrentUser()!=null && !mPreferences.getBoolean("isPremium",false))
        {
            mDatabaseReference.child("users")
                    .child(getUid())
                    .child("premium")
                    .addListenerForSingleValueEvent(new ValueEventListener()
                    {
                        @Override
                        public void onCancelled(@NonNull DatabaseError error)
                        {

                        }

                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot)
                        {
                            if(snapshot.getValue(String.class)!=null)
                                mPreferences.edit().putBoolean("isPremium",true).putString("purchaseToken",snapshot.getValue(String.class)).apply();
                        }

                    });
        }

        // Runs on every start, signed in or not.
        checkPendingAndVoided();
    }

    // Acknowledges pending purchases and periodically checks whether a premium purchase was voided
    private void checkPendingAndVoided()
    {
        // The work starts off the UI thread; every screen change it causes is posted back through
        // mHandler.
        new Thread(()->
        {
            // Token read once for this check; null means no purchase has been recorded.
            final String TOKEN = mPreferences.getString("purchaseToken",null);
            long lastCheck = mPreferences.getLong("voidCheck",0);
            PurchaseActivity.fetchPurchaseDetails(mPreferences.getString("purchaseToken",null),(message)->
            {
                Bundle b = message.getData();
                int purchaseState = b.getInt("state");
                int ackState = b.getInt("acknowledged");

                // With no token, or with premium already set, only the periodic check runs; a
                // token without premium goes to the acknowledgement branch.
                if(TOKEN==null || appIsPremium())
                {
                    // 43200000 ms is 12 hours: a check 13 hours ago goes ahead, one 5 hours ago is
                    // skipped. voidCheck is refreshed whatever the states were.
                    if(appIsPremium() && System.currentTimeMillis()-lastCheck>43200000L)
                    {
                        // With both state values at 1, PaymentDialogActivity opens with index 3.
                        if(purchaseState==1 && ackState==1)
                            mHandler.post(()->
                                startActivity(new Intent(this, PurchaseActivity.PaymentDialogActivity.class).putExtra("index",3)));

                        mPreferences.edit().putLong("voidCheck", System.currentTimeMillis()).apply();
                    }
                }
                else
                {
                    // With both values at 0, the purchase is acknowledged by a POST to the Google
                    // Play Developer API, using an access token from generateAccessToken.
                    if(purchaseState==0 && ackState==0)
                    {
                        generateAccessToken(tokenMessage->
                        {
                            OkHttpClient httpClient = new OkHttpClient();
                            MediaType JSON = MediaType.get("application/json; charset=utf-8");
                            String postUrl = "https://androidpublisher.googleapis.com/androidpublisher/v3/applications/com.garlelio.createdictionary/purchases/products/premium_features/tokens/"+TOKEN+":acknowledge?access_token="+tokenMessage.getData().getString("token");
                            // The acknowledge call is sent with an empty JSON body.
                            RequestBody postBody = RequestBody.create("", JSON);

                            Request request = new Request.Builder().url(postUrl).post(postBody).build();
                            // try-with-resources closes the response; an I/O failure is only
                            // printed, and no dialog is shown.
                            try(Response response = httpClient.newCall(request).execute())
                            {
                                // An empty response body is taken as a successful acknowledgement,
                                // which opens PaymentDialogActivity with index 0 and the token.
                                if(response.body().string().isEmpty())
                                    mHandler.post(()->
                                        startActivity(new Intent(this, PurchaseActivity.PaymentDialogActivity.class)
                                                .putExtra("index",0)
                                                .putExtra("token",TOKEN)));
                            }
                            catch(IOException e)
                            {
                                e.printStackTrace();
                            }
                            return false;
                        });
                    }
                    else if(purchaseState==1 && ackState==0)
                    {
                        // A state of 1 with no acknowledgement shows the index 3 dialog only when
                        // the saved "purchaseStatus" is 2.
                        if(mPreferences.getInt("purchaseStatus",0)==2)
                            mHandler.post(()-> startActivity(new Intent(this, PurchaseActivity.PaymentDialogActivity.class).putExtra("index",3).putExtra("token",TOKEN)));
                    }
                }

                return false;
            });
        }).start();
    }

    private void checkIntentForEmailLink()
    {
        // The Intent that started the activity; its data is set only when a link opened the app.
        Intent emailIntent = getIntent();
        Uri data = emailIntent.getData();
        if(data!=null)
        {
            String emailLink = data.toString();
            if(!TextUtils.isEmpty(emailLink))
            {
                // Only links that Firebase recognizes as email sign-in links are used; other URIs
                // are ignored.
                if(mAuth.isSignInWithEmailLink(emailLink))
                {
                    // The email comes from preferences; when none was saved, "-" is sent, the
                    // sign-in fails and the error message is shown as a toast.
                    mAuth.signInWithEmailLink(mPreferences.getString("email","-"), emailLink)
                            .addOnCompleteListener(task ->
                            {
                                if(task.isSuccessful())
                                    mPermissionsLauncher.launch(new Intent(this,LoginSuccessDialog.class));
                                else
                                    Toast.makeText(this,task.getException().getMessage(),Toast.LENGTH_LONG).show();
                            });
                }
            }
        }
        else
        {
            // Without a link, a signed-in user gets the import or backup check; a signed-out user
            // with the migration flag gets the login screen and the migration.
            if(mAuth.getCurrentUser()!=null)
                checkForAvailableImports();
            else if(mPreferences.getBoolean("for_fourth_version",false))
            {
                startActivity(new Intent(this, AuthenticationActivity.class));

                // Migrate data left by older app versions
                new Thread(()->
                {
                    // The flag is cleared before the work, so the migration is attempted only
                    // once, even if a later step fails.
                    mPreferences.edit().putBoolean("for_fourth_version", false).apply();

                    // Moves each .jpg from the files directory into the images directory without
                    // its extension, e.g. "42.jpg" becomes "42", the naming the word images use.
                    for(File oldImageFile : getFilesDir().listFiles())
                    {
                        if(oldImageFile.toString().toLowerCase().endsWith(".jpg"))
                        {
                            File newImageFile = new File(getImagesDirectory(this), oldImageFile.getName().replace(".jpg", ""));
                            try (InputStream in = new FileInputStream(oldImageFile);
                                 OutputStream out = new FileOutputStream(newImageFile))
                            {
                                byte[] buffer = new byte[1024];
                                int read;
                                while ((read = in.read(buffer)) != -1)
                                {
                                    out.write(buffer, 0, read);
                                }
                                out.flush();
                                // The old file is deleted only after a full copy; if the copy
                                // throws, it stays where it was.
                                oldImageFile.delete();
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }

                    // A dictionary stored under the old custom favourites name is renamed to
                    // "Favourites"; nothing changes when the name is already "Favourites" or no
                    // such dictionary exists.
                    String favs = mPreferences.getString("favourites", "Favourites");
                    Cursor cursor = mDbHelper.getReadableDatabase().rawQuery("SELECT OID FROM dictionaries WHERE dictionary=?", new String[]{favs});
                    if (cursor.moveToFirst() && !favs.equals("Favourites"))
                    {
                        mDbHelper.getWritableDatabase().execSQL("UPDATE dictionaries SET dictionary=? WHERE dictionary=?", new String[]{"Favourites", favs});
                        // The list and adapter belong to the UI, so the reload runs on the UI
                        // thread.
                        runOnUiThread(this::loadDictionaryNames);
                    }
                    cursor.close();
                    // Both old keys are removed whether or not a rename happened.
                    mPreferences.edit().remove("favourites").remove("shouldDisplayTip").apply();
                }).start();
            }
        }
    }

    private void checkForAvailableImports()
    {
        // The import state is fetched only through the callback given to
        // Utilities.internetIsConnected.
        Utilities.internetIsConnected(mHandler,null,this, ()->
            Utilities.getImportState((state,stamp)->
            {
                // An import is offered only when one is available and its stamp differs from the
                // local "last_backup" as text, e.g. a local 5000 against a stamp of "5000" skips
                // the dialog and runs the background backup instead.
                if(state==Utilities.ImportStates.IMPORT_AVAILABLE
                        && !Long.toString(Utilities.getSharedPreferences(this).getLong("last_backup",0)).equals(stamp))
                {
                    Dialog importAvailableDialog = new Dialog(this,R.style.DialogBackgroundHalfRound);
                    importAvailableDialog.setContentView(R.layout.import_available_dialog);

                    importAvailableDialog.findViewById(R.id.import_button).setOnClickListener(v->
                    {
                        importAvailableDialog.dismiss();
                        BackgroundServices.startImportingBackup(MainActivity.this);
                    });
                    importAvailableDialog.findViewById(R.id.cancel_button).setOnClickListener(v->
                    {
                        importAvailableDialog.dismiss();
                    });
                    // The dialog appears one second after the state arrives.
                    mHandler.postDelayed(importAvailableDialog::show,1000);
                }
                else
                    backupInBackground();
            }));
    }

    private void backupInBackground()
    {
        if(appIsPremium())
        {
            // The default of 5 makes the elapsed time huge when no backup was ever made, so the
            // first check runs a backup.
            long lastBackupTime = mPreferences.getLong("last_backup", 5);
            // Wait times are millisecond strings in a resource array, chosen by the saved index,
            // which defaults to 4; a value of 0 or less turns the automatic backup off.
            long waitTime = Long.parseLong(getResources().getStringArray(R.array.auto_backup_millis)[mPreferences.getInt("auto_backup_index",4)]);
            // For example, a wait of 86400000 with the last backup 25 hours ago starts a backup
            // without user interaction.
            if(waitTime>0 && System.currentTimeMillis()-lastBackupTime>waitTime)
                SettingsFragment.startBackupProcess(this,false);
        }
    }

    private void checkForNewVersion()
    {
        // 86400000 ms is 24 hours, so the remote version is read at most once a day.
        if(System.currentTimeMillis()-mPreferences.getLong("last_version_check",0)>86400000)
        {
            // 259200000 ms is 72 hours, the time "Later" suppresses the dialog.
            if(System.currentTimeMillis()-mPreferences.getLong("laterClickTime",0)>259200000)
            {
                mDatabaseReference.child("app_version").child("version_code").addListenerForSingleValueEvent(new ValueEventListener()
                {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot)
                    {
                        int version = snapshot.getValue(Integer.class);
                        // Only a remote version code above 13 fetches the release notes and shows
                        // the dialog.
                        if (version > 13)
                        {
                            mDatabaseReference.child("app_version").child("whats_new").addListenerForSingleValueEvent(new ValueEventListener()
                            {
                                @Override
                                public void onCancelled(@NonNull DatabaseError error)
                                {

                                }

                                @Override
                                public void onDataChange(@NonNull DataSnapshot snapshot)
                                {
                                    Dialog newVersionDialog = new Dialog(MainActivity.this);
                                    newVersionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    newVersionDialog.setContentView(R.layout.new_version_dialog);
                                    newVersionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                                    // The notes are one string split on "~", e.g. "Fix A~Add B"
                                    // becomes two list items.
                                    String[] bulletPoints = snapshot.getValue(String.class).split("~");
                                    ((ListView) newVersionDialog.findViewById(R.id.updates_list_view)).setAdapter(new ArrayAdapter(MainActivity.this,R.layout.sample_update_point_item,bulletPoints));

                                    newVersionDialog.findViewById(R.id.later_button).setOnClickListener(v ->
                                    {
                                        // Records the click time, which starts the 72-hour pause
                                        // above.
                                        mPreferences.edit().putLong("laterClickTime",System.currentTimeMillis()).apply();
                                        newVersionDialog.dismiss();
                                    });
                                    newVersionDialog.findViewById(R.id.update_button).setOnClickListener(v ->
                                    {
                                        try
                                        {
                                            startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id="+getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                        }
                                        catch (ActivityNotFoundException e)
                                        {
                                            Toast.makeText(MainActivity.this,getString(R.string.play_store_not_installed),Toast.LENGTH_SHORT).show();

                                        }
                                    });
                                    newVersionDialog.show();
                                }
                            });
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error)
                    {

                    }
                });
            }
            // The check time is saved even when the "Later" pause skipped the fetch, and before
            // the remote read returns.
            mPreferences.edit().putLong("last_version_check",System.currentTimeMillis()).apply();
        }
        // Runs on every call, outside both time checks, and rebuilds the drawer header through its
        // callback.
        LoginSuccessDialog.checkProfilePicUpdate(this, this::initializeNavigationDrawer);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Closes the helper that every query in this activity used.
        mDbHelper.close();
    }

}
