/*
 * Runs the cloud features end to end under Robolectric: back up now, automatic backup at start,
 * import from settings or when offered at start, share and receive, and each one with no
 * connection. Data is written straight into the app database, with a one-byte image file per word.
 * Each flow is started from its button or activity, and waitFor polls until a notification title,
 * a preference or a dialog shows the result. Results are checked locally and on the server side,
 * whose files and database.json sit under mServer's root. newDevice wipes the local database,
 * preferences and images, so a second sign-in acts as another install against the same server
 * files.
 */
package com.garlelio.createdictionary.settings;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garlelio.createdictionary.AppTest;
import com.garlelio.createdictionary.R;
import com.garlelio.createdictionary.account.LoginSuccessDialog;
import com.garlelio.createdictionary.main.MainActivity;
import com.garlelio.createdictionary.utilities.DatabaseHelper;
import com.garlelio.createdictionary.utilities.Utilities;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/** Back up, automatic backup, import, share and receive, each from its start, on the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest extends AppTest
{
    /**
     * Notification ids of each process, used to read that notification's title.
     */
    private static final int BACKUP = NotificationHelper.BACKUP_NOW_PROCESS_ID, SHARE = NotificationHelper.SHARE_PROCESS_ID,
            RECEIVE = NotificationHelper.RECEIVE_PROCESS_ID, IMAGES = NotificationHelper.IMAGES_PROCESS_ID;

    @Test
    public void backUpNowFromSettings() throws Exception
    {
        String uid = signIn("ann@example.com");
        SettingsActivity settings = settings();
        String picture = addWord("Birds", "robin");
        settings.findViewById(R.id.settings_back_up_now).performClick();
        // The flow has finished once the backup notification's title reads backup_complete. The
        // latest dialog still shows the backing-up header.
        assertTrue(waitFor(() -> text(R.string.backup_complete).equals(title(BACKUP))));
        assertEquals(text(R.string.backing_up), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.header)).getText().toString());
        // The uploaded database is opened read-only straight from server storage, and the word's
        // picture is stored beside it under its own name.
        SQLiteDatabase backup = SQLiteDatabase.openDatabase(file("storage/backups/" + uid + "/database/dictionaries.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(1, DatabaseUtils.longForQuery(backup, "SELECT count(*) FROM words WHERE word='robin'", null));
        backup.close();
        assertTrue(file("storage/backups/" + uid + "/" + picture).isFile());
        // The last backup's stamp is kept both in preferences and in the user's node of
        // database.json, as the same number.
        assertEquals(Long.toString(prefs().getLong("last_backup", 0)), cloud("users/" + uid + "/last_backup"));
    }

    @Test
    public void automaticBackupOnStartWhenItsIntervalHasPassed() throws Exception
    {
        String uid = signIn("ann@example.com");
        // Premium is set along with the interval index; as the comments below note, index 0 means
        // never and index 1 an hour.
        prefs().edit().putBoolean("isPremium", true).putInt("auto_backup_index", 0).apply();
        startMain();
        // waitFor returning false with a limit of 80 means no backup stamp appeared during the
        // whole wait.
        assertFalse(waitFor(() -> prefs().getLong("last_backup", 0) > 0, 80));   // "never"
        prefs().edit().putInt("auto_backup_index", 1).apply();
        startMain();
        assertTrue(waitFor(() -> prefs().getLong("last_backup", 0) > 0));    // an hour since no backup at all
        long stamp = prefs().getLong("last_backup", 0);
        assertEquals(Long.toString(stamp), cloud("users/" + uid + "/last_backup"));
        assertTrue(file("storage/backups/" + uid + "/database/dictionaries.db").isFile());
        // An automatic backup posts no backup notification.
        assertNull(notification(BACKUP));
        startMain();
        assertFalse(waitFor(() -> prefs().getLong("last_backup", 0) != stamp, 80)); // the hour has not passed
    }

    /** Backed up on one install, offered and imported on the start of a fresh one: the backed-up state comes back. */
    @Test
    public void importOfferedOnStart() throws Exception
    {
        signIn("ann@example.com");
        String picture = addWord("Birds", "robin");
        SettingsFragment.startBackupProcess(settings(), true);
        assertTrue(waitFor(() -> prefs().getLong("last_backup", 0) > 0));
        // The backup's stamp is kept to check that the import restores it.
        long stamp = prefs().getLong("last_backup", 0);
        // The fresh install still finds the earlier install's server files, so its start shows a
        // dialog with an import button.
        newDevice("ann@example.com");
        MainActivity main = startMain();
        assertTrue(waitFor(() -> dialogWith(R.id.import_button) != null));
        dialogWith(R.id.import_button).findViewById(R.id.import_button).performClick();
        // The images notification appearing shows that the import has reached the picture
        // download.
        assertTrue(waitFor(() -> notification(IMAGES) != null));
        shadowOf(getMainLooper()).idle();   // the reload the import posted
        // Only the imported dictionary is listed, and it is the one opened.
        assertEquals("[Birds]", main.mDictionariesList.toString());
        assertEquals("Birds", ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(1, count("SELECT count(*) FROM words WHERE word='robin'"));
        assertEquals(stamp, prefs().getLong("last_backup", 0));
        // The word's picture is downloaded back into the images directory, and the images
        // notification reports completion.
        assertTrue(new File(Utilities.getImagesDirectory(main), picture).isFile());
        assertEquals(text(R.string.images_download_complete), title(IMAGES));
    }

    @Test
    public void loginDialogOkWithoutBackupSaysSoAndCloses() throws Exception
    {
        signIn("ann@example.com");
        startMain();
        LoginSuccessDialog login = Robolectric.buildActivity(LoginSuccessDialog.class).setup().get();
        // With no backup on the server, OK finishes the dialog activity, and a toast says no
        // backup was found.
        login.findViewById(R.id.ok_button).performClick();
        assertTrue(waitFor(login::isFinishing));
        assertEquals(text(R.string.no_backup_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void importFromSettingsUpgradesAnOlderBackup() throws Exception
    {
        String uid = signIn("ann@example.com");
        // Writes a version 6 backup in an older layout. Dictionary names go in dictionaries_names,
        // and each dictionary has its own table named after it, with words stored inline and date
        // in place of updated.
        File old = file("storage/backups/" + uid + "/database/dictionaries.db");
        old.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(old, null);
        db.execSQL("CREATE TABLE dictionaries_names (name TEXT UNIQUE, created TEXT, sortOrder TEXT, updated INTEGER)");
        db.execSQL("INSERT INTO dictionaries_names VALUES ('Old', '1', 'date DESC', 1)");
        db.execSQL("CREATE TABLE Old (word TEXT UNIQUE, meanings TEXT, examples TEXT, date INTEGER, type TEXT, image INTEGER)");
        db.execSQL("INSERT INTO Old VALUES ('owl', 'a bird', NULL, 5, NULL, 0)");
        db.setVersion(6);
        db.close();
        SettingsActivity settings = settings();
        addWord("Birds", "robin");
        // The import ends by starting MainActivity, which is the signal that it has finished.
        settings.findViewById(R.id.settings_import_backup).performClick();
        assertTrue(waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null));
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // The backup replaces local data, so robin, added only locally, is gone.
        assertEquals(0, count("SELECT count(*) FROM words WHERE word='robin'"));
        assertEquals(1, count("SELECT count(*) FROM words WHERE word='owl' AND meanings='a bird'"));
        // The old sort order date DESC comes back as updated DESC in the dictionaries table.
        assertEquals(1, count("SELECT count(*) FROM dictionaries WHERE dictionary='Old' AND sort_order='updated DESC'"));
        assertEquals(cloud("users/" + uid + "/last_backup"), Long.toString(prefs().getLong("last_backup", 0)));
    }

    /** Share on one device, receive the code on another one with another user. */
    @Test
    public void shareAndReceiveOnAnotherDevice() throws Exception
    {
        signIn("ann@example.com");
        SettingsActivity settings = settings();
        addWord("Birds", "robin");
        String wren = addWord("Birds", "wren");
        addWord("Fish", "trout");
        settings.findViewById(R.id.settings_share_dictionaries).performClick();
        // The condition never holds, so this only lets the full 80 rounds pass while the share
        // screen loads its rows.
        waitFor(() -> false, 80);
        ShareDictionariesFragment fragment = (ShareDictionariesFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        RecyclerView rows = fragment.getView().findViewById(R.id.share_list_recycler);
        View share = fragment.getView().findViewById(R.id.share_button);
        share.performClick();
        // The header checkbox selects every row. Unchecking one row clears the header, checking
        // that row again sets it back, and a last tap on the header clears every row.
        fragment.mCheckbox.performClick();
        assertEquals("true true", checked(rows));
        rows.getChildAt(0).performClick();
        assertFalse(fragment.mCheckbox.isChecked());
        rows.getChildAt(0).performClick();
        assertTrue(fragment.mCheckbox.isChecked());
        fragment.mCheckbox.performClick();
        assertEquals("false false", checked(rows));
        // Row 1 is Birds, so only Birds is shared and Fish stays behind.
        assertEquals("Birds", ((TextView) rows.getChildAt(1).findViewById(R.id.dictionary_name)).getText().toString());
        rows.getChildAt(1).performClick();
        share.performClick();
        assertTrue(waitFor(() -> text(R.string.sharing_complete).equals(title(SHARE))));
        // One shared entry is recorded locally, and its otp column holds the code.
        assertEquals(1, count("SELECT count(*) FROM _shared_dictionaries"));
        String code = DatabaseUtils.stringForQuery(DatabaseHelper.getInstance(settings).getReadableDatabase(), "SELECT otp FROM _shared_dictionaries", null);
        // The share notification opens ShareSuccessDialog, which shows that same code.
        Intent opened = shadowOf(notification(SHARE).contentIntent).getSavedIntent();
        ShareSuccessDialog success = Robolectric.buildActivity(ShareSuccessDialog.class, opened).setup().get();
        assertEquals(code, ((TextView) success.findViewById(R.id.otp_text_view)).getText().toString());

        // A second user on a fresh install already has Birds with robin before receiving the code.
        newDevice("bob@example.com");
        SettingsActivity other = settings();
        addWord("Birds", "robin");
        receive(other, code);
        assertTrue(waitFor(() -> text(R.string.receiving_complete).equals(title(RECEIVE))));
        // The received Birds merges into the local one: one dictionary and two words (robin once,
        // plus wren), both linked in _1.
        assertEquals("1 2 2", count("SELECT count(*) FROM dictionaries") + " " + count("SELECT count(*) FROM words")
                + " " + count("SELECT count(*) FROM _1"));
        assertTrue(new File(Utilities.getImagesDirectory(other), wren).isFile());
        assertEquals(0, count("SELECT count(*) FROM words WHERE word='trout'"));
        receive(other, code);   // the code works once: what was shared under it is gone
        assertTrue(waitFor(() -> text(R.string.no_dictionaries_for_code).equals(ShadowToast.getTextOfLatestToast())));
        // The server no longer holds any files under the code.
        assertFalse(file("storage/shared/" + code).exists());
        assertEquals(2, count("SELECT count(*) FROM words"));
    }

    @Test
    public void noConnectionShowsTheSnackBarAndDoesNothing() throws Exception
    {
        signIn("ann@example.com");
        SettingsActivity settings = settings();
        addWord("Birds", "robin");
        // With the connection off, each of the four flows must show its own no-connection snack
        // bar and leave everything untouched.
        setInternet(false);
        Runnable[] processes = {
                () -> settings.findViewById(R.id.settings_back_up_now).performClick(),
                () -> settings.findViewById(R.id.settings_import_backup).performClick(),
                () -> receive(settings, "ABCDEF"),
                () -> {
                    settings.findViewById(R.id.settings_share_dictionaries).performClick();
                    shadowOf(getMainLooper()).idle();
                    ShareDictionariesFragment fragment = (ShareDictionariesFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settings_container);
                    fragment.mCheckbox.performClick();
                    fragment.getView().findViewById(R.id.share_button).performClick();
                }};
        Set<View> snackBars = new HashSet<>();
        for(int i = 0; i < processes.length; i++)
        {
            processes[i].run();
            // A copy of the expected count that the lambda can capture, since the loop index is
            // not effectively final.
            int shown = i + 1;
            // The set keeps every matching snack bar seen so far, so the total grows by exactly
            // one per flow even once earlier ones have left the tree.
            assertTrue(waitFor(() -> snackBars(settings.getWindow().getDecorView(), snackBars) == shown));
        }
        assertFalse(file("storage").exists());
        assertEquals(0, prefs().getLong("last_backup", 0));
        assertEquals(0, shadowOf(notificationManager()).size());
        assertEquals(0, count("SELECT count(*) FROM _shared_dictionaries"));
        assertEquals(1, count("SELECT count(*) FROM words"));
    }

    // Another install sharing the stand-in server: the app's database, preferences and pictures are gone.
    private void newDevice(String email) throws Exception
    {
        // Static state is reset before the local data of the first install is removed.
        resetStatics();
        Context app = RuntimeEnvironment.getApplication();
        app.deleteDatabase(DatabaseHelper.DATABASE_NAME);
        app.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().clear().commit();
        // Only the files inside the images directory are deleted; the directory itself stays.
        for(File picture : new File(app.getFilesDir(), Utilities.IMAGES).listFiles()) picture.delete();
        signIn(email);
    }

    // A word with a picture, in the dictionary (made when missing); returns the picture's name.
    private static String addWord(String dictionary, String word) throws Exception
    {
        SQLiteDatabase db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // The id is then looked up by name, so the existing row's id is used when the insert was
        // ignored.
        db.execSQL("INSERT OR IGNORE INTO dictionaries (dictionary, created, updated) VALUES (?, '1', ?)", new Object[]{dictionary, System.currentTimeMillis()});
        long id = DatabaseUtils.longForQuery(db, "SELECT OID FROM dictionaries WHERE dictionary=?", new String[]{dictionary});
        db.execSQL("CREATE TABLE IF NOT EXISTS _" + id + " (id INTEGER UNIQUE)");
        // The picture name is the low 16 bits of the word's hash, from 0 to 65535. It is also
        // stored as the word's updated value, tying the image file to that stamp.
        String picture = Integer.toString(word.hashCode() & 0xffff);
        db.execSQL("INSERT INTO words (word, normalized_word, updated, image) VALUES (?, ?, ?, 1)", new Object[]{word, word, picture});
        // Links the new word by looking up its OID from the word text.
        db.execSQL("INSERT INTO _" + id + " (id) SELECT OID FROM words WHERE word=?", new Object[]{word});
        Files.write(new File(Utilities.getImagesDirectory(RuntimeEnvironment.getApplication()), picture).toPath(), new byte[]{1});
        return picture;
    }

    private static void receive(SettingsActivity settings, String code)
    {
        settings.findViewById(R.id.settings_receive_dictionaries).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.settings_code_edit_text)).setText(code);
        dialog.findViewById(R.id.ok_button).performClick();
    }

    private static SettingsActivity settings() { return Robolectric.buildActivity(SettingsActivity.class).setup().get(); }

    private static MainActivity startMain() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    /**
     * Server paths are relative to the server's root directory.
     */
    private File file(String path) { return new File(mServer.getRoot(), path); }

    private String cloud(String path) throws Exception
    {
        // Walks database.json one key per path part: users/<uid>/last_backup reads users, then the
        // uid object, then the last_backup string. A missing key throws.
        JSONObject node = new JSONObject(new String(Files.readAllBytes(file("database.json").toPath())));
        String[] keys = path.split("/");
        for(int i = 0; i < keys.length - 1; i++) node = node.getJSONObject(keys[i]);
        return node.getString(keys[keys.length - 1]);
    }

    private static Dialog dialogWith(int id)
    {
        // The latest dialog counts only while it is showing and contains the view, so waitFor can
        // poll until the import offer appears.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(id) != null ? dialog : null;
    }

    private static String checked(RecyclerView rows)
    {
        // Lets the row checkboxes take the last tap before the first two rows are read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((CompoundButton) rows.getChildAt(0).findViewById(R.id.checkbox)).isChecked() + " "
                + ((CompoundButton) rows.getChildAt(1).findViewById(R.id.checkbox)).isChecked();
    }

    private static int snackBars(View view, Set<View> seen)
    {
        // Only message views with the no-connection text are added, and the returned size covers
        // all calls made with the same set.
        if(view.getId() == R.id.snack_bar_message && ((TextView) view).getText().toString().equals(text(R.string.no_internet_connection)))
            seen.add(view);
        if(view instanceof ViewGroup)
            for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++) snackBars(((ViewGroup) view).getChildAt(i), seen);
        return seen.size();
    }

    /**
     * Returns the single number of a count(*) query, unlike a row count.
     */
    private static long count(String sql) { return DatabaseUtils.longForQuery(DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase(), sql, null); }

    private static android.content.SharedPreferences prefs() { return Utilities.getSharedPreferences(RuntimeEnvironment.getApplication()); }

    private static String text(int id) { return RuntimeEnvironment.getApplication().getString(id); }

    private static NotificationManager notificationManager() { return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class); }

    private static Notification notification(int id) { return shadowOf(notificationManager()).getNotification(id); }

    /**
     * Null while no notification has that id, so waitFor conditions can compare before the
     * notification exists.
     */
    private static String title(int id) { return notification(id) == null ? null : notification(id).extras.getCharSequence(Notification.EXTRA_TITLE).toString(); }
}
