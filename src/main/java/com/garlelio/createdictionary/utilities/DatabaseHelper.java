/*
 * Owns the SQLite schema: a dictionaries table with sort order and timestamps, one shared words
 * table, a seeded category list and a table of shared entries. getInstance builds the single
 * helper on the application context and runs onUpgrade if the stored version is older. onUpgrade
 * walks old layouts forward block by block, from per-dictionary word tables named after the
 * dictionary to one words table plus id tables named '_' and the dictionary's oid. The static
 * helpers read mInstance, so getInstance must have run first.
 */
package com.garlelio.createdictionary.utilities;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {
    private final Context context; public static final String DATABASE_NAME = "dictionaries.db";
    static final int DATABASE_VERSION = 8; private static DatabaseHelper mInstance;

    public DatabaseHelper(Context context) { super(context, DATABASE_NAME, null, DATABASE_VERSION); this.context = context; }

    /**
     * Synchronized so concurrent first calls build only one instance.
     */
    public static synchronized DatabaseHelper getInstance(Context context) { if (mInstance == null) {
        // Use the application context, which will ensure that you don't accidentally leak an Activity's context.
        mInstance = new DatabaseHelper(context.getApplicationContext());
        // If the opened database still reports an older version, the upgrade runs from that
        // version and the version is then stamped as current.
        if (mInstance.getReadableDatabase().getVersion() < DATABASE_VERSION) {// Do upgrade logic here
            mInstance.onUpgrade(mInstance.getWritableDatabase(), mInstance.getReadableDatabase().getVersion(), DATABASE_VERSION);
            mInstance.getWritableDatabase().setVersion(DATABASE_VERSION);
        }
    } return mInstance; }

    /**
     * Fresh installs get the final layout directly; the per-dictionary '_<oid>' id tables are not
     * created here.
     */
    @Override public void onCreate(SQLiteDatabase db) {
            // sort_order stores an ORDER BY expression as text; its default equals the fallback
            // returned by getSortOrder.
            db.execSQL("CREATE TABLE dictionaries (dictionary TEXT UNIQUE, created TEXT, sort_order TEXT DEFAULT 'updated DESC', updated INTEGER);");
            // word is UNIQUE across the whole table, so a word is stored once however many
            // dictionaries list it; image is a 0/1 flag.
            db.execSQL("CREATE TABLE IF NOT EXISTS words (word TEXT UNIQUE, normalized_word TEXT, meanings TEXT, normalized_meanings TEXT, examples TEXT, normalized_examples TEXT, " +
                               "updated INTEGER, type TEXT, image INTEGER CHECK (image IN (0,1)) DEFAULT 0);");
            db.execSQL("CREATE TABLE '_word_categories' (category TEXT UNIQUE);");
            db.execSQL("INSERT INTO '_word_categories' ('category') VALUES ('Verb'), ('Noun'), ('Adjective'), ('Adverb'), ('Phrase'), ('Idiom'), ('Clause'), ('Preposition'), ('Conjunction'), ('Interjection'), ('Pronoun'), ('Prefix');");
            db.execSQL("CREATE TABLE '_shared_dictionaries' (otp TEXT, date INTEGER);");
    }

    /**
     * Each block is guarded by oldVersion < N rather than an exact match, so an older database
     * runs every later block in order and each block relies on the tables the earlier ones left.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) { // FROM 1 TO 2
            // Version 1 layout: an index table 'dictionaries_names' plus one table per dictionary
            // named after it, with apostrophes doubled for quoting.
            db.execSQL("ALTER TABLE 'dictionaries_names' ADD COLUMN updated INTEGER");
            Cursor names = db.rawQuery("SELECT name FROM 'dictionaries_names'",null);
            while (names.moveToNext()) { db.execSQL("ALTER TABLE '"+names.getString(0).replace("'", "''")+"' ADD COLUMN examples TEXT"); db.execSQL("ALTER TABLE '"+names.getString(0).replace("'", "''")+"' ADD COLUMN type TEXT");
                db.execSQL("ALTER TABLE '"+names.getString(0).replace("'", "''")+"' ADD COLUMN image INTEGER"); } names.close();
        }
        if (oldVersion < 4) { // FROM 3 TO 4
            Cursor cursor = db.rawQuery("SELECT OID, name,created FROM 'dictionaries_names'", null);
            // Keeps the first six characters of created and everything from its first comma on, so
            // 'abcdefgh, ij' becomes 'abcdef, ij'; a value shorter than six characters or without
            // a comma makes substring throw.
            while (cursor.moveToNext()) { db.execSQL("UPDATE 'dictionaries_names' SET created = replace(created, ?, ? ) WHERE OID=" + cursor.getLong(0),
                        new String[]{cursor.getString(2), cursor.getString(2).substring(0, 6) + cursor.getString(2).substring(cursor.getString(2).indexOf(","))});
                // The literal '''' is one apostrophe, so every '`^' in words, meanings and
                // examples becomes an apostrophe.
                db.execSQL("UPDATE '"+cursor.getString(1).replace("'", "''")+"' SET word = replace(word, '`^', '''')");
                db.execSQL("UPDATE '"+cursor.getString(1).replace("'", "''")+"' SET meanings = replace(meanings, '`^', '''')");
                db.execSQL("UPDATE '"+cursor.getString(1).replace("'", "''")+"' SET examples = replace(examples, '`^', '''')");
            } cursor.close();
            // Rebuilds the index through a new table, copy, drop and rename, as SQLite cannot add
            // a UNIQUE constraint to an existing table.
            db.execSQL("CREATE TABLE 'temporary' (name TEXT UNIQUE, created TEXT, sortOrder TEXT, updated INTEGER);");
            db.execSQL("INSERT INTO 'temporary' (name, created, sortOrder, updated) SELECT name, created, sortOrder, updated FROM 'dictionaries_names'");
            db.execSQL("DROP TABLE 'dictionaries_names'");
            db.execSQL("ALTER TABLE 'temporary' RENAME TO 'dictionaries_names'");
        }
        if (oldVersion < 5) { // FROM 4 TO 5
            db.execSQL("CREATE TABLE '_word_categories' (category TEXT UNIQUE);");
            db.execSQL("INSERT INTO '_word_categories' ('category') VALUES ('Verb'), ('Noun'), ('Adjective'), ('Adverb'), ('Phrase'), ('Idiom'), ('Clause'), ('Preposition'), ('Conjunction'), ('Interjection'), ('Pronoun'), ('Prefix');");
            db.execSQL("CREATE TABLE '_shared_dictionaries' (otp TEXT, date INTEGER);");
            Cursor cursor = db.rawQuery("SELECT name, updated FROM 'dictionaries_names'", null); // Get the names, and set each created value from its updated time
            while (cursor.moveToNext()) { db.execSQL("UPDATE 'dictionaries_names' SET created = ? WHERE name=?", new String[]{Long.toString(cursor.getLong(1)), cursor.getString(0)});
                // Copy each table by name into a temporary table transferring each word
                db.execSQL("CREATE TABLE IF NOT EXISTS '_ytempy_' (word TEXT UNIQUE, meanings TEXT, examples TEXT, date INTEGER, type TEXT, image INTEGER );");
                // Rows are copied one word at a time so a row that breaks the UNIQUE word
                // constraint is skipped instead of aborting the whole copy.
                Cursor word = db.rawQuery("SELECT word, meanings, examples, date, type, image FROM '"+cursor.getString(0).replace("'", "''")+"'", null);
                while (word.moveToNext()) try { db.execSQL("INSERT INTO '_ytempy_' (word, meanings, examples, date, type, image) SELECT word, meanings, examples, date, type, image " +
                        "FROM '"+cursor.getString(0).replace("'", "''")+"' WHERE word=?", new String[]{word.getString(0)}); } catch (SQLiteConstraintException exception) {/* Skip duplicate words */}
                word.close(); db.execSQL("DROP TABLE '"+cursor.getString(0).replace("'", "''")+"'");
                // Renaming the temporary table away lets the CREATE IF NOT EXISTS above build a
                // fresh '_ytempy_' for the next dictionary.
                db.execSQL("ALTER TABLE '_ytempy_' RENAME TO '"+cursor.getString(0).replace("'", "''")+"'");
            } cursor.close();
            // Copy dictionaries names from one table 'dictionaries_names' to temporary 'xtempx' table
            db.execSQL("CREATE TABLE '_xtempx_' (name TEXT UNIQUE, created TEXT, sortOrder TEXT, updated INTEGER);");
            Cursor dictionaryNames = db.rawQuery("SELECT name, created, sortOrder, updated FROM 'dictionaries_names'", null);
            while (dictionaryNames.moveToNext()) try { db.execSQL("INSERT INTO '_xtempx_' (name, created, sortOrder, updated) SELECT name, created, sortOrder, updated " +
                    "FROM 'dictionaries_names' WHERE name=?", new String[]{dictionaryNames.getString(0)}); } catch (SQLiteConstraintException exception) {/* Skip duplicate names */}
            dictionaryNames.close(); dictionaryNames.close(); db.execSQL("DROP TABLE 'dictionaries_names'");
            db.execSQL("ALTER TABLE '_xtempx_' RENAME TO 'dictionaries_names'");
            // Set to true whenever this block runs.
            Utilities.getSharedPreferences(context).edit().putBoolean("for_fourth_version", true).apply();
        }
        // Moves every word into the shared words table and replaces each dictionary's table with
        // an id table listing the oids of its words.
        if (oldVersion < 7) { // FROM 6 TO 7
            // Create the new tables
            db.execSQL("CREATE TABLE _dictionariestempdictionaries_ (dictionary TEXT UNIQUE, created TEXT, sort_order TEXT DEFAULT 'updated DESC', updated INTEGER);");
            db.execSQL("CREATE TABLE _wordstempwords_ (word TEXT UNIQUE, normalized_word TEXT, meanings TEXT, normalized_meanings TEXT, examples TEXT, normalized_examples TEXT, " +
                    "updated INTEGER, type TEXT, image INTEGER CHECK (image IN (0, 1)) DEFAULT 0);");
            // Copy all the content of the previous table to the temporary ones
            db.execSQL("INSERT INTO _dictionariestempdictionaries_ (dictionary, created, sort_order, updated) SELECT name, created, sortOrder, updated FROM 'dictionaries_names'");
            db.execSQL("DROP TABLE 'dictionaries_names'"); // Then remove the previous tables
            db.execSQL("ALTER TABLE _dictionariestempdictionaries_ RENAME TO dictionaries"); // And rename the temporary to the original
            // Rewrites stored ORDER BY text: 'date DESC' becomes 'updated DESC' and 'word ASC'
            // becomes 'word COLLATE UNICODE ASC'.
            db.execSQL("UPDATE dictionaries SET sort_order = replace(sort_order, 'date', 'updated')");
            db.execSQL("UPDATE dictionaries SET sort_order = replace(sort_order, 'word', 'word COLLATE UNICODE')");
            // For each table, create a temporary one, that will have one column, the oid
            Cursor cursor = db.rawQuery("SELECT OID, dictionary FROM dictionaries", null);
            while (cursor.moveToNext()) {
                String dictionary = cursor.getString(1).replace("'", "''");
                db.execSQL("CREATE TABLE _dictionarytempdictionary_ (id INTEGER UNIQUE);");
                Cursor word = db.rawQuery("SELECT word, meanings, examples, date, image FROM '"+dictionary+"'", null);
                while (word.moveToNext()) try { long image = word.getLong(4);
                    db.execSQL("INSERT INTO _wordstempwords_ (word, normalized_word, meanings, normalized_meanings, examples, normalized_examples, updated, type, image) SELECT word, ?, meanings, ?, examples, ?, date, type, " +
                                        (image > 5 ? 1 : 0) + " FROM '" + dictionary + "' WHERE word = ?",
                                new String[]{word.getString(0) == null ? null : Utilities.normalize(word.getString(0)),
                                             word.getString(1) == null ? null : Utilities.normalize(word.getString(1)),
                                             word.getString(2) == null ? null : Utilities.normalize(word.getString(2)),
                                             word.getString(0)});
                    // The image file, named by the old image value, is renamed to the word's date
                    // value, which becomes its updated column; the orphan sweep below matches
                    // files by that name.
                    if (image > 5) new File(Utilities.getImagesDirectory(context), Long.toString(image)).renameTo(new File(Utilities.getImagesDirectory(context), Long.toString(word.getLong(3)))); }
                catch (SQLiteException e) { /* Skip words that can't be copied */ } finally { db.execSQL("INSERT INTO _dictionarytempdictionary_ (id) SELECT OID FROM _wordstempwords_ WHERE word=?", new String[]{word.getString(0)}); }
                word.close(); db.execSQL("DROP TABLE '" + dictionary + "'");
                // Named '_' plus the dictionary's oid, matching Dictionary.getTable.
                db.execSQL("ALTER TABLE _dictionarytempdictionary_ RENAME TO _" + cursor.getLong(0));
            } db.execSQL("ALTER TABLE _wordstempwords_ RENAME TO words"); cursor.close();

            // Remove any images that is not in any word
            File imagesDirectory = Utilities.getImagesDirectory(context);
            if (imagesDirectory.exists()) {
                List<String> imageFiles = Arrays.asList(imagesDirectory.list());
                for (int i = 0; i < imageFiles.size(); i++) {
                    // profile_picture is skipped; any other file stays only if a word with image =
                    // 1 has an updated value equal to the file name.
                    if (!imageFiles.get(i).equals("profile_picture")) {
                        Cursor cursor1 = db.rawQuery("SELECT oid FROM words WHERE image = 1 AND updated = ?", new String[]{imageFiles.get(i)});
                        if (!cursor1.moveToFirst()) new File(imagesDirectory, imageFiles.get(i)).delete();
                        cursor1.close();
                    }
                }
            }
        }
        // Strips LOWER( wrappers: 'LOWER(word) ASC' becomes 'word ASC', and 'LOWER(word COLLATE
        // UNICODE) DESC', as produced by the step above, becomes 'word COLLATE UNICODE DESC'.
        if (oldVersion < 8) { // FROM 7 TO 8
            db.execSQL("UPDATE dictionaries SET sort_order = replace(sort_order, 'LOWER(', '')");
            db.execSQL("UPDATE dictionaries SET sort_order = replace(sort_order, 'd)', 'd')");
            db.execSQL("UPDATE dictionaries SET sort_order = replace(sort_order, 'E)', 'E')");
        }
    }

    /**
     * Stamps updated with the current time in milliseconds on the row whose oid equals the
     * dictionary's id.
     */
    public static void updateLastModified(Dictionary dictionary) { mInstance.getWritableDatabase().execSQL("UPDATE dictionaries SET updated="+System.currentTimeMillis()+" WHERE oid = "+dictionary.getId()); }
    /**
     * Looks the row up by name rather than id and falls back to 'updated DESC' when no row
     * matches.
     */
    public static String getSortOrder(Dictionary dictionary) { Cursor cursor = mInstance.getReadableDatabase().rawQuery("SELECT sort_order FROM dictionaries WHERE dictionary= ?", new String[]{dictionary.getName()});
        String sort = cursor.moveToFirst() ? cursor.getString(0) : "updated DESC"; cursor.close(); return sort; }
}
