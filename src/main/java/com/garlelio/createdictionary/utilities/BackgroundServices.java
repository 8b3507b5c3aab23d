/*
 * Runs four cloud processes against Firebase Storage and the Firebase Realtime Database: backup,
 * import of the backup, sharing dictionaries under a six-character code, and receiving them. Each
 * public entry passes a main-looper Handler to Utilities.internetIsConnected and then works on a
 * new Thread, where Tasks.await blocks until each upload or download ends, so the steps run
 * strictly in order. Failures post a toast through that Handler. Progress moves a
 * NotificationHelper through SECOND_STAGE and THIRD_STAGE to finishNotification. Picture files sit
 * in the images directory and are named after their word's updated stamp, so getImageNames, the
 * storage paths and the sharing maps all use that stamp as the file name.
 */
package com.garlelio.createdictionary.utilities;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.garlelio.createdictionary.R;
import com.garlelio.createdictionary.account.LoginSuccessDialog;
import com.garlelio.createdictionary.main.MainActivity;
import com.garlelio.createdictionary.settings.NotificationHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutionException;

/**
 * The cloud processes: back up, import the backup, share dictionaries under a one-time code and
 * receive them. Each starts only when the internet is connected; the transfers run on worker
 * threads and wait for their tasks there.
 */
public class BackgroundServices {

    /**
     * The path segments and map keys used online. CODE_CHARACTERS has 36 characters, so a
     * six-character code has 36^6 = 2,176,782,336 values.
     */
    private static final String BACKUPS = "backups", DATABASE = "database", USERS = "users", SHARED = "shared",
            NAME = "name", WORDS = "words", CODE_CHARACTERS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /**
     * Uploads the database file to backups/<uid>/database/dictionaries.db and every word picture to
     * backups/<uid>/<picture>, then saves the stamp online and in preferences. An automatic backup
     * (manual false) runs silently: no snack bar, dialog or notification.
     */
    public static void startBackup(Activity activity, boolean manual) {
        // The worker threads below post their toasts to the main thread through this handler.
        Handler handler = new Handler(Looper.getMainLooper());
        // A snack bar view is passed only for a manual backup; an automatic one passes null.
        Utilities.internetIsConnected(handler, manual ? activity.findViewById(android.R.id.content) : null, activity, () -> {
            // Null for an automatic backup, which is why each later stage call checks it.
            NotificationHelper helper = manual ? new NotificationHelper(activity, NotificationHelper.BACKUP_NOW_PROCESS_ID) : null;
            if (manual)
                NotificationHelper.showProcessDialog(activity, NotificationHelper.BACKUP_NOW_PROCESS_ID);

            DatabaseHelper dbHelper = DatabaseHelper.getInstance(activity);
            // Closing writes every change into the database file before it is uploaded.
            dbHelper.close();
            new Thread(() -> {
                String uid = Utilities.getUid();
                StorageReference backup = FirebaseStorage.getInstance().getReference().child(BACKUPS).child(uid);
                try {
                    if (helper != null) helper.setStage(NotificationHelper.SECOND_STAGE);
                    // Blocks until the database file is uploaded; a failure throws, so no picture
                    // or stamp is written after it.
                    Tasks.await(backup.child(DATABASE).child(DatabaseHelper.DATABASE_NAME)
                            .putFile(Uri.fromFile(activity.getDatabasePath(DatabaseHelper.DATABASE_NAME))));

                    if (helper != null) helper.setStage(NotificationHelper.THIRD_STAGE);
                    // The database was closed above, so getImageNames opens it again, after the
                    // file has been uploaded.
                    for (String image : getImageNames(dbHelper)) {
                        File file = new File(Utilities.getImagesDirectory(activity), image);
                        // A picture listed in the database but missing on disk is skipped instead
                        // of failing the backup.
                        if (file.exists())
                            Tasks.await(backup.child(image).putFile(Uri.fromFile(file)));
                    }

                    // One stamp serves both copies: a string online and a long in preferences, so
                    // the two agree.
                    String stamp = Long.toString(System.currentTimeMillis());
                    Tasks.await(Utilities.getFirebaseDatabase().getReference().child(USERS).child(uid)
                            .child(Utilities.LAST_BACKUP).setValue(stamp));
                    Utilities.getSharedPreferences(activity).edit().putLong(Utilities.LAST_BACKUP, Long.parseLong(stamp)).apply();

                    if (helper != null) helper.finishNotification();
                } catch (ExecutionException | InterruptedException e) {
                    e.printStackTrace();
                    // An automatic backup that fails only prints the stack trace.
                    if (manual) showError(handler, activity);
                }
            }).start();
        });
    }

    /**
     * The backup's database replaces the local one, the main screen shows the imported
     * dictionaries, then the missing pictures are downloaded.
     */
    public static void startImportingBackup(Activity activity) {
        Handler handler = new Handler(Looper.getMainLooper());
        Utilities.internetIsConnected(handler, activity.findViewById(android.R.id.content), activity, () ->
                Utilities.getImportState((state, stamp) -> {
                    // Any state other than IMPORT_AVAILABLE is treated as no backup.
                    if (state != Utilities.ImportStates.IMPORT_AVAILABLE) {
                        Toast.makeText(activity, activity.getString(R.string.no_backup_found), Toast.LENGTH_SHORT).show();
                        // The sign-in dialog has no other way on; closing it refreshes MainActivity's drawer.
                        if (activity instanceof LoginSuccessDialog) activity.finish();
                        return;
                    }
                    // The dialog has nothing to run on confirm; it shows while the import thread
                    // works.
                    Utilities.showRationaleDialog(activity, R.string.importing_backup_subtext, () -> { });
                    // The backup's own stamp goes on, so the import records when the backup was
                    // made, not when it was imported.
                    new Thread(() -> importBackup(activity, handler, stamp)).start();
                }));
    }

    /**
     * Runs on a worker thread, so it can block on each download.
     */
    private static void importBackup(Activity activity, Handler handler, String stamp) {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(activity);
        File database = activity.getDatabasePath(DatabaseHelper.DATABASE_NAME);
        // Downloaded beside the database first, so a failed download leaves the local one whole.
        File download = new File(database.getParent(), BACKUPS + "_" + DatabaseHelper.DATABASE_NAME);
        StorageReference backup = FirebaseStorage.getInstance().getReference().child(BACKUPS).child(Utilities.getUid());
        try {
            Tasks.await(backup.child(DATABASE).child(DatabaseHelper.DATABASE_NAME).getFile(download));
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
            showError(handler, activity);
            return;
        }

        // Closed before the rename so the helper does not keep the replaced file open.
        dbHelper.close();
        download.renameTo(database);
        // Reopening runs onUpgrade when the backup was made by an older version.
        dbHelper.getWritableDatabase();
        // Stores the backup's stamp as the last backup and resets LAST_OPENED_DICTIONARY to 0.
        Utilities.getSharedPreferences(activity).edit().putLong(Utilities.LAST_BACKUP, Long.parseLong(stamp))
                .putInt(Utilities.LAST_OPENED_DICTIONARY, 0).apply();

        // Screen changes are posted to the main thread, since this method runs on a worker thread.
        handler.post(() -> {
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).loadDictionaryNames();
                ((MainActivity) activity).startFragment(null);
            } else
                // From any other screen the main screen starts afresh with the imported data.
                activity.startActivity(new Intent(activity, MainActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        });

        // Built with the application context, so the notification does not depend on the activity
        // that the else branch above replaces.
        NotificationHelper helper = new NotificationHelper(activity.getApplicationContext(), NotificationHelper.IMAGES_PROCESS_ID);
        for (String image : getImageNames(dbHelper)) {
            File file = new File(Utilities.getImagesDirectory(activity), image);
            // Only missing pictures are downloaded, so pictures already on disk are not fetched
            // again.
            if (!file.exists()) {
                try {
                    Tasks.await(backup.child(image).getFile(file));
                } catch (ExecutionException | InterruptedException e) {
                    // A failed picture is logged and the loop goes on with the next one.
                    e.printStackTrace();
                }
            }
        }
        helper.finishNotification();
    }

    /**
     * Uploads the dictionaries with their words under a new code (shared/<code>/dictionaries) and
     * their pictures to storage shared/<code>/<picture>, and keeps the code in _shared_dictionaries.
     */
    public static void startSharing(Activity activity, ArrayList<Dictionary> dictionaries) {
        Handler handler = new Handler(Looper.getMainLooper());
        Utilities.internetIsConnected(handler, activity.findViewById(android.R.id.content), activity, () -> {
            NotificationHelper helper = new NotificationHelper(activity, NotificationHelper.SHARE_PROCESS_ID);
            NotificationHelper.showProcessDialog(activity, NotificationHelper.SHARE_PROCESS_ID);
            new Thread(() -> {
                SQLiteDatabase db = DatabaseHelper.getInstance(activity).getReadableDatabase();
                Map<String, Object> sharedDictionaries = new HashMap<>();
                ArrayList<String> images = new ArrayList<>();

                // Each dictionary is keyed by its position, so the tree becomes
                // shared/<code>/dictionaries/<i>/{name, words/<row>/...}.
                for (int i = 0; i < dictionaries.size(); i++) {
                    String table = dictionaries.get(i).getTable();
                    Cursor cursor = db.rawQuery("SELECT word, meanings, examples, type, updated, image FROM " + table +
                            " INNER JOIN words ON words.oid = " + table + ".id", null);
                    Map<String, Object> words = new HashMap<>();
                    while (cursor.moveToNext()) {
                        Map<String, Object> word = new HashMap<>();
                        word.put(Utilities.WORD, cursor.getString(0));
                        // Empty meanings, examples and types are null in the database and left out here.
                        if (cursor.getString(1) != null) word.put(Utilities.MEANINGS, cursor.getString(1));
                        if (cursor.getString(2) != null) word.put(Utilities.EXAMPLES, cursor.getString(2));
                        if (cursor.getString(3) != null) word.put(Utilities.TYPE, cursor.getString(3));
                        word.put(Utilities.UPDATED, cursor.getLong(4));
                        // An image value of 1 marks a word whose picture file is named by its
                        // updated stamp, which is why that stamp is added to images.
                        word.put(Utilities.IMAGE, cursor.getInt(5));
                        if (cursor.getInt(5) == 1) images.add(Long.toString(cursor.getLong(4)));
                        // The cursor position is the key: the third row is stored under "2".
                        words.put(Integer.toString(cursor.getPosition()), word);
                    }
                    cursor.close();

                    Map<String, Object> dictionary = new HashMap<>();
                    dictionary.put(NAME, dictionaries.get(i).getName());
                    dictionary.put(WORDS, words);
                    sharedDictionaries.put(Integer.toString(i), dictionary);
                }

                Map<String, Object> shared = new HashMap<>();
                shared.put(Utilities.DICTIONARIES, sharedDictionaries);
                // The words are gathered; the next stage is finding a free code and uploading.
                helper.setStage(NotificationHelper.SECOND_STAGE);
                shareUnderNewCode(activity, handler, helper, shared, images);
            }).start();
        });
    }

    // Draws six characters until the code is not used yet under the share root.
    private static void shareUnderNewCode(Activity activity, Handler handler, NotificationHelper helper, Map<String, Object> shared, ArrayList<String> images) {
        StringBuilder code = new StringBuilder();
        // java.util.Random, drawing each character independently from CODE_CHARACTERS.
        Random random = new Random();
        for (int i = 0; i < 6; i++)
            code.append(CODE_CHARACTERS.charAt(random.nextInt(CODE_CHARACTERS.length())));

        DatabaseReference reference = Utilities.getFirebaseDatabase().getReference().child(SHARED).child(code.toString());
        // Reads the node once to see whether the code is taken.
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A taken code starts another draw and another check, repeating until a free code
                // is found.
                if (snapshot.exists())
                    shareUnderNewCode(activity, handler, helper, shared, images);
                else
                    new Thread(() -> upload(activity, handler, helper, shared, images, reference.getKey())).start();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                showError(handler, activity);
            }
        });
    }

    /**
     * Writes the words first and then the pictures; the local record and the finished notification
     * come only when every step succeeded.
     */
    private static void upload(Activity activity, Handler handler, NotificationHelper helper, Map<String, Object> shared, ArrayList<String> images, String code) {
        helper.setStage(NotificationHelper.THIRD_STAGE);
        StorageReference pictures = FirebaseStorage.getInstance().getReference().child(SHARED).child(code);
        try {
            // The whole map is written in one setValue under shared/<code>.
            Tasks.await(Utilities.getFirebaseDatabase().getReference().child(SHARED).child(code).setValue(shared));
            for (String image : images) {
                File file = new File(Utilities.getImagesDirectory(activity), image);
                // A picture missing on disk is skipped.
                if (file.exists())
                    Tasks.await(pictures.child(image).putFile(Uri.fromFile(file)));
            }
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
            showError(handler, activity);
            return;
        }

        // Stored with the current time, so the shared history can list codes and when they were
        // made.
        DatabaseHelper.getInstance(activity).getWritableDatabase().execSQL("INSERT INTO '_shared_dictionaries' (otp, date) VALUES (?, ?)",
                new Object[]{code, System.currentTimeMillis()});
        // The finished notification opens ShareSuccessDialog with the code.
        helper.setOtp(code);
        helper.finishNotification();
    }

    /**
     * Merges the dictionaries shared under the code into the local database: an existing
     * dictionary takes the words, and an existing word is kept and only joins the dictionary. An
     * unknown or already received code changes nothing.
     */
    public static void startReceiving(Activity activity, String code) {
        Handler handler = new Handler(Looper.getMainLooper());
        Utilities.internetIsConnected(handler, activity.findViewById(android.R.id.content), activity, () ->
                Utilities.getFirebaseDatabase().getReference().child(SHARED).child(code).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // No dictionaries child means the code is unknown or its data was already
                        // removed by an earlier receive.
                        if (!snapshot.hasChild(Utilities.DICTIONARIES)) {
                            Toast.makeText(activity, activity.getString(R.string.no_dictionaries_for_code), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        NotificationHelper helper = new NotificationHelper(activity, NotificationHelper.RECEIVE_PROCESS_ID);
                        NotificationHelper.showProcessDialog(activity, NotificationHelper.RECEIVE_PROCESS_ID);
                        // The snapshot already holds all the data, so receive reads nothing more
                        // online.
                        new Thread(() -> receive(activity, helper, code, snapshot)).start();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        showError(handler, activity);
                    }
                }));
    }

    /**
     * Runs on a worker thread: merges the snapshot into the database, downloads the new words'
     * pictures, then clears the code online.
     */
    private static void receive(Activity activity, NotificationHelper helper, String code, DataSnapshot snapshot) {
        helper.setStage(NotificationHelper.SECOND_STAGE);
        SQLiteDatabase db = DatabaseHelper.getInstance(activity).getWritableDatabase();
        ArrayList<String> images = new ArrayList<>();

        for (DataSnapshot sharedDictionary : snapshot.child(Utilities.DICTIONARIES).getChildren()) {
            String name = sharedDictionary.child(NAME).getValue(String.class);
            long time = System.currentTimeMillis();
            // created is stored as a string and updated as a long, both from the same time.
            db.execSQL("INSERT OR IGNORE INTO dictionaries (dictionary, created, updated) VALUES (?, ?, ?)",
                    new Object[]{name, Long.toString(time), time});
            // Looked up by name, so it finds the row whether it was just inserted or already
            // there.
            Cursor cursor = db.rawQuery("SELECT OID FROM dictionaries WHERE dictionary=?", new String[]{name});
            cursor.moveToFirst();
            Dictionary dictionary = new Dictionary(name, cursor.getLong(0));
            cursor.close();
            // The dictionary's link table is built from the template by putting the table name in
            // place of DUMMY.
            db.execSQL(Utilities.CREATE_A_DICTIONARY_QUERY.replace(Utilities.DUMMY, dictionary.getTable()));

            for (DataSnapshot sharedWord : sharedDictionary.child(WORDS).getChildren()) {
                String word = sharedWord.child(Utilities.WORD).getValue(String.class);
                String meanings = sharedWord.child(Utilities.MEANINGS).getValue(String.class);
                String examples = sharedWord.child(Utilities.EXAMPLES).getValue(String.class);
                ContentValues cv = new ContentValues();
                cv.put(Utilities.WORD, word);
                cv.put(Utilities.NORMALIZED_WORD, Utilities.normalize(word));
                cv.put(Utilities.MEANINGS, meanings);
                // A missing meaning stays null instead of being normalized.
                cv.put(Utilities.NORMALIZED_MEANINGS, meanings == null ? null : Utilities.normalize(meanings));
                cv.put(Utilities.EXAMPLES, examples);
                cv.put(Utilities.NORMALIZED_EXAMPLES, examples == null ? null : Utilities.normalize(examples));
                cv.put(Utilities.TYPE, sharedWord.child(Utilities.TYPE).getValue(String.class));
                cv.put(Utilities.UPDATED, sharedWord.child(Utilities.UPDATED).getValue(Long.class));
                cv.put(Utilities.IMAGE, sharedWord.child(Utilities.IMAGE).getValue(Integer.class));
                // An existing word is kept as it is (the insert is ignored) and only joins the dictionary.
                if (db.insertWithOnConflict("words", null, cv, SQLiteDatabase.CONFLICT_IGNORE) != -1 && cv.getAsInteger(Utilities.IMAGE) == 1)
                    images.add(cv.getAsString(Utilities.UPDATED));
                // Linked by word text, so when the insert above was ignored the link points to the
                // existing word; INSERT OR IGNORE keeps a word from being linked twice.
                db.execSQL("INSERT OR IGNORE INTO " + dictionary.getTable() + " (id) SELECT OID FROM words WHERE word=?", new String[]{word});
            }
            // Marks each received dictionary as modified.
            DatabaseHelper.updateLastModified(dictionary);
        }

        StorageReference pictures = FirebaseStorage.getInstance().getReference().child(SHARED).child(code);
        for (String image : images) {
            try {
                // Only words inserted here with a picture are in images, so existing words keep
                // their own pictures.
                Tasks.await(pictures.child(image).getFile(new File(Utilities.getImagesDirectory(activity), image)));
            } catch (ExecutionException | InterruptedException e) {
                // A picture that cannot be downloaded is taken off its word.
                db.execSQL("UPDATE words SET image=0 WHERE updated=?", new String[]{image});
            }
        }
        // The code works once: what was shared under it is removed.
        Utilities.getFirebaseDatabase().getReference().child(SHARED).child(code).removeValue();
        // Lists the pictures under the code, then deletes each one.
        pictures.listAll().addOnSuccessListener(result -> { for (StorageReference picture : result.getItems()) picture.delete(); });
        // The finished notification opens MainActivity afresh, with the received dictionaries.
        helper.finishNotification();
    }

    // The names of the word pictures: each picture is named after its word's "updated" stamp.
    private static ArrayList<String> getImageNames(DatabaseHelper dbHelper) {
        ArrayList<String> images = new ArrayList<>();
        // Pictures are named after these stamps, so each value is a file name in the images
        // directory.
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery("SELECT updated FROM words WHERE image = 1", null);
        while (cursor.moveToNext())
            images.add(Long.toString(cursor.getLong(0)));
        cursor.close();
        return images;
    }

    private static void showError(Handler handler, Activity activity) {
        // Posted to the handler, because callers run on worker threads or in database callbacks.
        handler.post(() -> Toast.makeText(activity, activity.getString(R.string.an_error_has_occurred), Toast.LENGTH_SHORT).show());
    }
}
