/*
 * Robolectric tests that DatabaseHelper brings old database files into the version-8 layout, and
 * that MainActivity's first start finishes the move. For each old version the upgrade test clears
 * the statics, the database file, the preferences and the images. It then writes an old-layout
 * file with build, stamps its version, and opens it through DatabaseHelper.getInstance so the
 * upgrade runs. It checks the result with row and words. Every old layout holds two dictionaries
 * that share the word "shared", the second with an apostrophe in its name.
 */
package com.garlelio.createdictionary.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garlelio.createdictionary.AppTest;
import com.garlelio.createdictionary.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.*;

/** Databases left by older versions (layouts 1, 2, 4, 5 and 7, each upgrade entry) reach version 8. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest extends AppTest
{
    /** Builds the tables of an older version as onUpgrade expects them, with English and Ana's sharing a word. */
    private static void build(SQLiteDatabase db, int v)
    {
        // Version 7 already has a single words table with normalized columns, plus id tables _1
        // and _2 for the dictionaries.
        if(v == 7)
        {
            db.execSQL("CREATE TABLE dictionaries (dictionary TEXT UNIQUE, created TEXT, sort_order TEXT DEFAULT 'updated DESC', updated INTEGER)");
            db.execSQL("CREATE TABLE words (word TEXT UNIQUE, normalized_word TEXT, meanings TEXT, normalized_meanings TEXT, examples TEXT, normalized_examples TEXT, updated INTEGER, type TEXT, image INTEGER)");
            db.execSQL("INSERT INTO dictionaries VALUES ('English', '1000', 'LOWER(word COLLATE UNICODE) ASC', 1000), ('Ana''s', '2000', 'LOWER(updated) DESC', 2000)");
            db.execSQL("INSERT INTO words (word, normalized_word, updated) VALUES ('don''t', 'don''t', 10), ('shared', 'shared', 20)");
            db.execSQL("INSERT INTO words VALUES ('olé', 'ole', 'sí', 'si', NULL, NULL, 30, 'Noun', 0)");
            // Words get OIDs 1 (don't), 2 (shared) and 3 (olé); _1 holds 1 and 2, _2 holds 2 and
            // 3, so "shared" is in both.
            for(int d = 1; d < 3; d++)
            {
                db.execSQL("CREATE TABLE _" + d + " (id INTEGER UNIQUE)");
                db.execSQL("INSERT INTO _" + d + " VALUES (" + d + "), (" + (d + 1) + ")");
            }
        }
        else
        {
            // Older layouts keep dictionaries_names plus one table per dictionary, named after it;
            // UNIQUE is added from v4 and updated from v2.
            db.execSQL("CREATE TABLE dictionaries_names (name TEXT" + (v >= 4 ? " UNIQUE" : "") + ", created TEXT, sortOrder TEXT" + (v >= 2 ? ", updated INTEGER" : "") + ")");
            // Columns are word, date, meanings, type, image. Below v4 the first word is stored
            // with the `^ marker, and from v4 with the apostrophe the replace gives; the upgrade
            // must turn both into don't.
            String[][] words = {{"don`^t", "10", null, null, null}, {"shared", "20", null, null, null}, {"olé", "30", "sí", "Noun", "555"}};
            for(int d = 0; d < 2; d++)
            {
                // The table name is the dictionary name in single quotes, with the second name's
                // apostrophe doubled.
                String name = d == 0 ? "English" : "Ana's", updated = (d + 1) + "000", table = "'" + name.replace("'", "''") + "'";
                // created is date text below v5 and the updated number from v5 on; the sort orders
                // are the old LOWER(word) and LOWER(date) forms.
                db.execSQL("INSERT INTO dictionaries_names (name, created, sortOrder" + (v >= 2 ? ", updated) VALUES (?, ?, ?, " + updated + ")" : ") VALUES (?, ?, ?)"),
                        new Object[]{name, v < 5 ? "Monday 01 Jan, 2018" : updated, d == 0 ? "LOWER(word) ASC" : "LOWER(date) DESC"});
                db.execSQL("CREATE TABLE " + table + " (word TEXT" + (v >= 5 ? " UNIQUE" : "") + ", meanings TEXT, date INTEGER" + (v >= 2 ? ", examples TEXT, type TEXT, image INTEGER" : "") + ")");
                // copyOfRange(d, d + 2) gives English rows 0 and 1 and the second dictionary rows
                // 1 and 2, so "shared" is in both.
                for(String[] w : Arrays.copyOfRange(words, d, d + 2))
                    db.execSQL("INSERT INTO " + table + " (word, date, meanings" + (v >= 2 ? ", type, image) VALUES (?, ?, ?, ?, ?)" : ") VALUES (?, ?, ?)"),
                            Arrays.copyOf(new Object[]{v < 4 ? w[0] : w[0].replace("`^", "'"), w[1], w[2], w[3], w[4]}, v >= 2 ? 5 : 3));
            }
        }
        // From v5 the category and shared-code tables already exist; for earlier versions the
        // upgrade must create them.
        if(v >= 5)
        {
            db.execSQL("CREATE TABLE '_word_categories' (category TEXT UNIQUE)");
            db.execSQL("CREATE TABLE '_shared_dictionaries' (otp TEXT, date INTEGER)");
        }
    }

    /**
     * Joins the first row's columns with "|"; a SQL NULL comes back as a null string, which
     * StringBuilder writes as "null". It fails if the query returns no row.
     */
    private static String row(SQLiteDatabase db, String sql)
    {
        try(Cursor cursor = db.rawQuery(sql, null))
        {
            assertTrue(cursor.moveToFirst());
            StringBuilder values = new StringBuilder();
            for(int i = 0; i < cursor.getColumnCount(); i++) values.append(i > 0 ? "|" : "").append(cursor.getString(i));
            return values.toString();
        }
    }

    private static String words(SQLiteDatabase db, String dictionary)
    {
        // Looks up the dictionary's oid, which names its id table _<oid>, then joins that table to
        // words and returns the words sorted and comma-joined.
        return row(db, "SELECT group_concat(word) FROM (SELECT word FROM words JOIN _" + row(db, "SELECT oid FROM dictionaries WHERE dictionary = '" + dictionary.replace("'", "''") + "'") + " ON words.oid = id ORDER BY word)");
    }

    @Test
    public void olderDatabasesReachVersion8() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        for(int v : new int[]{1, 2, 4, 5, 7})
        {
            // Each pass starts from a fresh state, so a leftover from the previous version cannot
            // change the result.
            resetStatics();
            context.deleteDatabase(DatabaseHelper.DATABASE_NAME);
            Utilities.getSharedPreferences(context).edit().clear().commit();
            File images = Utilities.getImagesDirectory(context);
            for(File file : images.listFiles()) file.delete();
            // Only v2, v4 and v5 get picture files: "555" matches olé's image value, "999" matches
            // no word, and "profile_picture" is a further file.
            boolean image = v >= 2 && v < 7;
            if(image)
                for(String name : new String[]{"555", "999", "profile_picture"}) new File(images, name).createNewFile();
            File path = context.getDatabasePath(DatabaseHelper.DATABASE_NAME);
            path.getParentFile().mkdirs();
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
            build(old, v);
            // Stamping the old version makes the open through DatabaseHelper upgrade from v to 8.
            old.setVersion(v);
            old.close();

            SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
            String version = "from " + v;
            assertEquals(version, 8, db.getVersion());
            assertEquals(version, "don't,shared", words(db, "English"));
            assertEquals(version, "olé,shared", words(db, "Ana's"));
            // From v1 the type is null and the image 0; later versions keep Noun, with image 1
            // only where a picture file existed.
            assertEquals(version, "olé|ole|sí|si|null|null|30|" + (v == 1 ? "null|0" : "Noun|" + (image ? 1 : 0)),
                    row(db, "SELECT word, normalized_word, meanings, normalized_meanings, examples, normalized_examples, updated, type, image FROM words WHERE word = 'olé'"));
            // LOWER(word) becomes word COLLATE UNICODE. From v1, which has no updated column,
            // created ends as 0 and updated as null; from v2 on both are 1000.
            assertEquals(version, v == 1 ? "English|0|word COLLATE UNICODE ASC|null" : "English|1000|word COLLATE UNICODE ASC|1000",
                    row(db, "SELECT dictionary, created, sort_order, updated FROM dictionaries WHERE dictionary = 'English'"));
            // Three words with no duplicate "shared". The second dictionary's sort order becomes
            // updated DESC. There are 12 categories only when coming from before v5, no shared
            // codes, and no old tables left.
            assertEquals(version, "3|updated DESC|" + (v < 5 ? 12 : 0) + "|0|0", row(db, "SELECT (SELECT count(*) FROM words), (SELECT sort_order FROM dictionaries WHERE dictionary = 'Ana''s'), " +
                    "(SELECT count(*) FROM _word_categories), (SELECT count(*) FROM _shared_dictionaries), (SELECT count(*) FROM sqlite_master WHERE name IN ('English', 'Ana''s', 'dictionaries_names'))"));
            // for_fourth_version is stored only for upgrades from before v5;
            // firstStartAfterTheUpgrade relies on that flag.
            assertEquals(version, v < 5, Utilities.getSharedPreferences(context).getBoolean("for_fourth_version", false));
            // Picture 555 becomes 30, olé's updated value, 999 is deleted because no word uses it,
            // and profile_picture stays.
            if(image) assertEquals(version, "[30, profile_picture]", Arrays.toString(Arrays.stream(images.list()).sorted().toArray()));
        }
    }

    /** The first start after an upgrade from before version 5, signed out, moves the old pictures and renames the favourites. */
    @Test
    public void firstStartAfterTheUpgrade() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = Utilities.getSharedPreferences(context);
        // Sets up the state that such an upgrade leaves: the flag plus the old favourites name,
        // which matches the dictionary inserted below.
        prefs.edit().putBoolean("for_fourth_version", true).putString("favourites", "My words").commit();
        DatabaseHelper.getInstance(context).getWritableDatabase().execSQL("INSERT INTO dictionaries (dictionary, created, updated) VALUES ('My words', '0', 1)");
        DatabaseHelper.getInstance(context).getWritableDatabase().execSQL("CREATE TABLE _1 (id INTEGER UNIQUE)");
        // A one-byte picture with a .jpg suffix in the files directory; the first start must move
        // it into the images directory as "123".
        Files.write(new File(context.getFilesDir(), "123.jpg").toPath(), new byte[]{1});
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // waitFor keeps polling until the favourites key is removed and the first dictionary is
        // named Favourites.
        assertTrue(waitFor(() -> !prefs.contains("favourites") && main.mDictionariesList.get(0).getName().equals("Favourites")));
        assertTrue(new File(Utilities.getImagesDirectory(context), "123").exists());
    }
}
