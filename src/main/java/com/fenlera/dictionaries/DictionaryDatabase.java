/*
 * Stores two word lists, included and excluded, in a local SQLite database and reads them back
 * with their add times. Adding a word to one list removes it from the other inside one
 * transaction, so an add through these methods leaves the word in only that table. Each public
 * method opens its own database handle, closes it before returning, and rethrows the last
 * exception caught after cleanup. The public methods are synchronized, so calls on one instance
 * run one at a time.
 */
package com.fenlera.dictionaries;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

public class DictionaryDatabase extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "udict.db";
    /**
     * Raising this makes the helper call onUpgrade with the stored version as oldVersion.
     */
    private static final int DATABASE_VERSION = 2;
    
    private static final String TABLE_INCLUDE_WORDS = "IncludeWords";
    
    private static final String IWORDS_ID = "_id";
    private static final String IWORDS_WORD = "Word";
    private static final String IWORDS_ADD_TIME = "AddTime";

    private static final String TABLE_EXCLUDE_WORDS = "ExcludeWords";
    
    private static final String EWORDS_ID = "_id";
    private static final String EWORDS_WORD = "Word";
    private static final String EWORDS_ADD_TIME = "AddTime";

    private static final String DATETIMEFORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Used only inside synchronized methods, so two threads never parse with it at once.
     */
    private final SimpleDateFormat mSqlDateFormat;

    public DictionaryDatabase(Context context) { 
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mSqlDateFormat = new SimpleDateFormat(DATETIMEFORMAT);
        // SQLite's CURRENT_TIMESTAMP default writes "yyyy-MM-dd HH:mm:ss" in UTC, so parsing in
        // UTC keeps the stored instant.
        mSqlDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    
    @Override 
    public void onCreate(SQLiteDatabase db) {
        // A fresh install builds the v2 tables directly; createDB_v2 does not read its second
        // argument.
        createDB_v2(db, 0);
    }
    
    @Override 
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the step from version 1 to 2 exists; any other version pair leaves the schema as it
        // is.
        if ((oldVersion < 2) && (newVersion == 2)) {
            switch (oldVersion) {
                case 1: upgradeDB_1to2(db);
            }
        }
    }
    
    public synchronized ArrayList<DbDictWord> getIncludeWordsDict() throws Exception {
        ArrayList<DbDictWord> words = new ArrayList<DbDictWord>();
        Cursor cursor = null;
        Exception ex = null;

        // Opened before the try, so a failure to open is thrown directly without the cleanup
        // below.
        SQLiteDatabase db = getReadableDatabase();
        try {
            cursor = db.rawQuery("SELECT Word, AddTime FROM IncludeWords;", null);

            int iWordColNdx = cursor.getColumnIndex(IWORDS_WORD);
            int iAddTimeColNdx = cursor.getColumnIndex(IWORDS_ADD_TIME);
            // Rows whose AddTime fails to parse are logged and skipped, so the list can be shorter
            // than the table.
            while (cursor.moveToNext()) {
                try {
                    DbDictWord word = new DbDictWord(cursor.getString(iWordColNdx), 
                                                     mSqlDateFormat.parse(cursor.getString(iAddTimeColNdx)));
                    words.add(word);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

        } catch(Exception e) {
            // Held so the cursor and database still get closed before the error is rethrown.
            ex = e;
        }

        if (db != null) {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    // A close failure replaces any earlier query error.
                    ex = e;
                }
            }
            db.close();
        }
        if (ex != null) {
            throw ex;
        }

        return words;
    }

    /**
     * Same read as getIncludeWordsDict, against the exclude table.
     */
    public synchronized ArrayList<DbDictWord> getExcludeWordsDict() throws Exception {
        ArrayList<DbDictWord> words = new ArrayList<DbDictWord>();
        Cursor cursor = null;
        Exception ex = null;

        SQLiteDatabase db = getReadableDatabase();
        try {
            cursor = db.rawQuery("SELECT Word, AddTime FROM ExcludeWords;", null);

            int iWordColNdx = cursor.getColumnIndex(EWORDS_WORD);
            int iAddTimeColNdx = cursor.getColumnIndex(EWORDS_ADD_TIME);
            while (cursor.moveToNext()) {
                try {
                    DbDictWord word = new DbDictWord(cursor.getString(iWordColNdx), 
                                                     mSqlDateFormat.parse(cursor.getString(iAddTimeColNdx)));
                    words.add(word);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

        } catch(Exception e) {
            ex = e;
        }

        if (db != null) {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    ex = e;
                }
            }
            db.close();
        }
        if (ex != null) {
            throw ex;
        }

        return words;
    }

    public synchronized void addIncludeWordToDict(String strWord) throws Exception {
        boolean bTrans = false;
        Exception ex = null;

        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();
            bTrans = true;
            // Deleting first lets a repeated add succeed instead of hitting the UNIQUE constraint;
            // the word gets a new _id and a fresh AddTime.
            removeIncludeWordFromDict(db, strWord);
            addIncludeWordToDict(db, strWord);
            // Takes the word off the other list so an add moves it between lists.
            removeExcludeWordFromDict(db, strWord);
            // Without this mark, endTransaction rolls back every step above.
            db.setTransactionSuccessful();                        
        } catch (Exception e) {
            ex = e;
        }
        if (db != null) {
            // endTransaction runs only when beginTransaction succeeded.
            if (bTrans) {
                try {
                    db.endTransaction();
                } catch (Exception e) {
                    ex=e;
                }
            }
            db.close();
        }
        if (ex != null) {
            throw ex;
        }
    }
    
    /**
     * A single delete with no transaction; removing a word that isn't stored changes nothing and
     * raises no error.
     */
    public synchronized void removeIncludeWordFromDict(String strWord) throws Exception {
        Exception ex = null;

        SQLiteDatabase db = getWritableDatabase();
        try {
            removeIncludeWordFromDict(db, strWord);
        } catch (Exception e) {
            ex = e;
        }
        db.close();
        if (ex != null) {
            throw ex;
        }
    }
    
    /**
     * Mirror of addIncludeWordToDict with the two tables swapped.
     */
    public synchronized void addExcludeWordToDict(String strWord) throws Exception {
        boolean bTrans = false;
        Exception ex = null;

        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();
            bTrans = true;
            removeExcludeWordFromDict(db, strWord);
            addExcludeWordToDict(db, strWord);
            removeIncludeWordFromDict(db, strWord);
            db.setTransactionSuccessful();                        
        } catch (Exception e) {
            ex = e;
        }
        if (db != null) {
            if (bTrans) {
                try {
                    db.endTransaction();
                } catch (Exception e) {
                    ex=e;
                }
            }
            db.close();
        }
        if (ex != null) {
            throw ex;
        }
    }
    
    public synchronized void removeExcludeWordFromDict(String strWord) throws Exception {
        Exception ex = null;

        SQLiteDatabase db = getWritableDatabase();
        try {
            removeExcludeWordFromDict(db, strWord);
        } catch (Exception e) {
            ex = e;
        }
        db.close();
        if (ex != null) {
            throw ex;
        }
    }

    private void addExcludeWordToDict(SQLiteDatabase db, String strWord) {

        String strInsert = "INSERT INTO ExcludeWords (Word) VALUES (?);";

        // AddTime is left to its column default, so the stored time is the insert time;
        // String.valueOf turns a null word into the text "null" rather than SQL NULL.
        db.execSQL(strInsert, new Object[] { String.valueOf(strWord) });
    }

    private void removeIncludeWordFromDict(SQLiteDatabase db, String strWord) {

        String strDelete = "DELETE FROM IncludeWords WHERE Word=?;";

        // Matches the whole word exactly; no other rows are touched.
        db.execSQL(strDelete, new Object[] { String.valueOf(strWord) });
    }
    
    private void removeExcludeWordFromDict(SQLiteDatabase db, String strWord) {

        String strDelete = "DELETE FROM ExcludeWords WHERE Word=?;";

        db.execSQL(strDelete, new Object[] { String.valueOf(strWord) });
    }

    private void addIncludeWordToDict(SQLiteDatabase db, String strWord) {

        String strInsert = "INSERT INTO IncludeWords (Word) VALUES (?);";

        db.execSQL(strInsert, new Object[] { String.valueOf(strWord) });
    }

    /**
     * Tables are renamed and rebuilt rather than altered, so the copied rows take on the v2 column
     * definitions.
     */
    private void upgradeDB_1to2(SQLiteDatabase db) {
        // Renamed old tables (v1)
        db.execSQL("ALTER TABLE IncludeWords RENAME TO IncludeWords_OLD;");
        db.execSQL("ALTER TABLE ExcludeWords RENAME TO ExcludeWords_OLD;");
        
        // Create new tables (v2)
        createDB_v2(db, 1);
        
        // Copy (v1) data into (v2) (changes _ids)
        db.execSQL("INSERT OR REPLACE INTO IncludeWords(Word, AddTime) " +
                   "SELECT Word, AddTime FROM IncludeWords_OLD;");
        // With Word unique in v2, OR REPLACE keeps one row per word when the old table has
        // duplicates, the last one copied winning.
        db.execSQL("INSERT OR REPLACE INTO ExcludeWords(Word, AddTime) " + 
                   "SELECT Word, AddTime FROM ExcludeWords_OLD;");

        // Remove old tables
        db.execSQL("DROP TABLE IncludeWords_OLD;");
        db.execSQL("DROP TABLE ExcludeWords_OLD;");
    }
    
    /**
     * Each table gets an autoincrement _id, a unique non-null Word declared CHAR(64) (SQLite does
     * not enforce the length), and AddTime defaulting to the insert time.
     */
    private void createDB_v2(SQLiteDatabase db, int iFromVer) {
        db.execSQL("CREATE TABLE IncludeWords ( " + 
                   IWORDS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                   IWORDS_WORD + " CHAR(64) UNIQUE NOT NULL, " +
                   IWORDS_ADD_TIME + " DATETIME DEFAULT CURRENT_TIMESTAMP" +
                   ");");

        db.execSQL("CREATE TABLE ExcludeWords ( " + 
                   EWORDS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                   EWORDS_WORD + " CHAR(64) UNIQUE NOT NULL, " +
                   EWORDS_ADD_TIME + " DATETIME DEFAULT CURRENT_TIMESTAMP" +
                   ");");
    }
}
