/*
 * Stores word games and the words found in them in an SQLite database with two tables: Games, with
 * one row per source word, and Words, whose rows point to a game by its id. Most public methods
 * follow one pattern: open the database, do the work through a private helper that takes the open
 * SQLiteDatabase, close the database, and only then rethrow any exception they caught, so the
 * handle is closed even on failure. Writers hold both the instance monitor and mWriteLock, while
 * readers hold only the monitor. Games are found by source word and then addressed by their
 * numeric id. onCreate and onUpgrade both end with the version 6 schema; the upgrades rename the
 * old tables, copy columns across and drop the renamed tables.
 */
package com.fenlera.WordsFromWordLib;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenlera.dictionaries.Word;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TimeZone;

class DatabaseHelper extends SQLiteOpenHelper 
{
	public static final String DATABASE_NAME = "wordsfromwords.db";
	
	/**
	 * onUpgrade only acts when the new version is exactly 6, so raising this number also needs a
	 * matching branch there.
	 */
	private static final int DATABASE_VERSION = 6;

	private static final String TABLE_GAMES = "Games";
	private static final String GAME_ID = "_id";
	public static final String GAMES_SOURCE_WORD = "SourceWord";	
	private static final String GAMES_START_TIME = "StartTime";
	private static final String GAMES_TYPE = "Type";
	public static final String GAMES_FINISHED = "Finished";	
	private static final String GAMES_PARTS_OF_SPEECH = "PartsOfSpeech";
	private static final String GAMES_PLAYED_TIME = "PlayingTime";	
	private static final String GAMES_OPTIONS_MASK = "OptionsMask";	
	private static final String GAMES_SORT_ORDER = "SortOrder";
	private static final String GAMES_STATE_MASK = "StateMask";	
	
	private static final String TABLE_WORDS = "Words";
	private static final String WORDS_GAME_ID = "GameId";
	private static final String WORDS_WORD = "Word";
	private static final String WORDS_ADD_TIME = "AddTime";
	/**
	 * The column is named PlayerId even though the constant is WORDS_SOURCE; the column is created
	 * with default 0 and no method here writes it.
	 */
	private static final String WORDS_SOURCE = "PlayerId";
	
	private static final String TABLE_USER_DICTIONARY = "UserDictionary";
	
	private static final String TABLE_GAMES_DATA = "GamesData";	
		
	/**
	 * These flags are bits that getSavedGamesCursor combines into its filter; passing neither or
	 * both selects every game.
	 */
	public static final int FILTER_NON_FINISHED	= 1;
	public static final int FILTER_FINISHED = 2;
	
	public static final String VALUE_WORDS_COUNT = "WordsCount";
	
	/**
	 * The instance is static and shared by all helpers; the constructor sets it to UTC, and it
	 * both writes StartTime in addGame and parses it in loadGameInfo.
	 */
	private static final SimpleDateFormat mSqlDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static final String DATETIMEFORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Every write method takes this lock inside its synchronized body and holds it across opening,
	 * using and closing the writable database.
	 */
	private final Object mWriteLock = new Object();
	
	public DatabaseHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// UTC keeps stored start times in the same zone and "yyyy-MM-dd HH:mm:ss" form as SQLite's
		// CURRENT_TIMESTAMP column default.
		mSqlDateFormat.setTimeZone( TimeZone.getTimeZone("UTC"));
	}

	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		// A version below 5 makes createDB_v6 create the Words table as well as Games.
		createDB_v6(db, 0);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		// Any other pair of versions leaves the schema as it is; for example, old 3 to new 6 takes
		// the 4to6 path.
		if (oldVersion < 6 &&  newVersion == 6)
		{
			switch (oldVersion)
			{
			// Version 1 data keeps only ids, source words and words; every other column takes its
			// default.
			case 1:
				upgradeDB_1to6(db);
			break;
			
			case 2:
			case 3:
			case 4:
				upgradeDB_4to6(db);
			break;
			
			// The version 5 Words table already matches version 6, so only Games is rebuilt.
			case 5:
				upgradeDB_5to6(db);
			break;
			}
		}
	} // onUpgrade
	
	/**
	 * Returns 0 when no game has this source word, because AUTOINCREMENT ids start at 1.
	 */
	public synchronized int getGameId(String strSourceWord) throws Exception
	{
		int iGameId = 0;
		Exception ex = null;
		SQLiteDatabase db = getReadableDatabase();
		try
		{
			iGameId = getGameId(db, strSourceWord);
		}
		catch (Exception e)
		{
			ex = e;
		}
		if (db != null)
			db.close();
		if (ex != null)	throw ex;
		return iGameId;
	}
	
	/**
	 * Fills the game from the row that matches its source word; with no matching row the game is
	 * left as it is. Finished is only ever set to true here, and an unparsable StartTime is logged
	 * while the remaining fields still load.
	 */
	public synchronized void loadGameInfo(Game game) throws Exception
	{
		String strQuery = String.format("SELECT StartTime, Finished, PlayingTime, PartsOfSpeech FROM %1$s WHERE %2$s=?;", 
				TABLE_GAMES, GAMES_SOURCE_WORD);
		Exception ex = null;
		int iStartTimeColNdx;
		int iFinishedColNdx;
		int iPlayedTimeColNdx;
		int iPartsOfSpeechNdx;
		SQLiteDatabase db = getReadableDatabase();
		try
		{
			// String.valueOf turns a null source word into the text "null" rather than passing
			// null as a bind argument.
			Cursor cursor = db.rawQuery(strQuery, new String[] { String.valueOf(game.getSourceWord()) });
			iStartTimeColNdx = cursor.getColumnIndex(GAMES_START_TIME);
			iFinishedColNdx = cursor.getColumnIndex(GAMES_FINISHED);
			iPlayedTimeColNdx = cursor.getColumnIndex(GAMES_PLAYED_TIME);
			iPartsOfSpeechNdx = cursor.getColumnIndex(GAMES_PARTS_OF_SPEECH);
			if (cursor.moveToNext())
			{
				if (cursor.getInt(iFinishedColNdx) != 0)
					game.setFinished(true);
				try
				{
					game.setStartTime(mSqlDateFormat.parse(cursor.getString(iStartTimeColNdx)));
				}
				catch (ParseException e)
				{
					e.printStackTrace();
				}
				game.setPlayingTime(cursor.getLong(iPlayedTimeColNdx));
				game.setPartsOfSpeech(cursor.getInt(iPartsOfSpeechNdx));
			}
			cursor.close();
		}
		catch (Exception e)
		{
			ex = e;
		}
		
		if (db != null)
			db.close();
		if (ex != null)
			throw ex;
	}
	
	/**
	 * Inserts without checking for an existing row with the same source word; saveSingleGame does
	 * that check first.
	 */
	public synchronized void addGame(Game game) throws Exception
	{
		Exception ex = null;
		synchronized(mWriteLock)
		{
			SQLiteDatabase db = getWritableDatabase();
			try
			{
				addGame(db, game);
			}
			catch (Exception e)
			{
				ex = e;
			}
			if (db != null)
				db.close();
		}
		if (ex != null)
			throw ex;
	}
	
	/**
	 * The words and then the game row are deleted in one transaction, so a failure keeps both; if
	 * endTransaction throws, its exception replaces any earlier one.
	 */
	public synchronized void removeGame(int iGameId) throws Exception
	{
		String strDelete = String.format("DELETE FROM %1$s WHERE %2$s=%3$d;", 
				TABLE_GAMES, GAME_ID, iGameId);
		Exception ex = null;
		
		synchronized(mWriteLock)
		{
			SQLiteDatabase db = getWritableDatabase();
			boolean bTrans = false;
			try
			{
				db.beginTransaction();
				bTrans = true;
				removeWordsFromGame(db, iGameId);
				db.execSQL(strDelete);
				db.setTransactionSuccessful();
			}
			catch (Exception e)
			{
				ex = e;
			}
			if (db != null)
			{
				if (bTrans)
					try 				
					{
						db.endTransaction();
					}
					catch (Exception e)
					{
						ex = e;						
					}
				db.close();
			}
		}
		if (ex != null)
			throw ex;
	}
	
	/**
	 * If no row has this id, nothing is updated and no error is raised.
	 */
	public synchronized void setGamePlayingTime(int iGameId, long lNewTime) throws Exception
	{
		String strUpdate = String.format("UPDATE %1$s SET %2$s=%3$d WHERE %4$s=%5$d;", 
				TABLE_GAMES, GAMES_PLAYED_TIME, lNewTime, GAME_ID, iGameId); 
		Exception ex = null;
		synchronized(mWriteLock)
		{
			SQLiteDatabase db = getWritableDatabase();
			try
			{
				db.execSQL(strUpdate);
			}
			catch (Exception e)
			{
				ex = e;
			}
			if (db != null)
				db.close();
		}
		if (ex != null)
			throw ex;
	}

	/**
	 * A word already stored for this game is skipped, so repeated calls add nothing.
	 */
	public synchronized void addWordToGame(int iGameId, Word word) throws Exception
	{
		Exception ex = null;
		synchronized(mWriteLock)
		{
			SQLiteDatabase db = getWritableDatabase();
			try
			{
				addWordToGame(db, iGameId, word);
			}
			catch (Exception e)
			{
				ex = e;
			}
			if (db != null)
				db.close();
		}
		if (ex != null)
			throw ex;
	}
	
	/**
	 * Creates the game row if it is missing, stores its playing time, then adds the player's words, all
	 * in one transaction. Saving the same game again adds no duplicate words, because addWordToGame
	 * skips existing ones.
	 */
	public synchronized void saveSingleGame(SingleGame game) throws Exception
	{
		Exception ex = null;
		String strSourceWord = game.getSourceWord();
		synchronized(mWriteLock)
		{
			SQLiteDatabase db = getWritableDatabase();
			boolean bTrans = false;
			try
			{
				db.beginTransaction();
				bTrans = true;

				// On a first save the new id is read back by source word inside the same
				// transaction and stored on the game for later calls.
				int iGameId = getGameId(db, strSourceWord);
				if (iGameId == 0)
				{
					addGame(db, game);
					iGameId = getGameId(db, strSourceWord);
					game.setDbGameId(iGameId);
				}
				
				// This path can only set the finished flag; it never clears it.
				if (game.isFinished())
					setGameFinished(db, iGameId);
				db.execSQL(String.format("UPDATE %1$s SET %2$s=? WHERE %3$s=?;", TABLE_GAMES, GAMES_PLAYED_TIME, GAME_ID),
						new Object[] { game.getPlayingTime(), iGameId });
				
				List<Word> words = game.getPlayerWords();
				if (words != null)
				{
					for (Word word : words)
					{
						addWordToGame(db, iGameId, word);						
					}
				}
				
				db.setTransactionSuccessful();
			}
			catch (Exception e)
			{
				ex = e;				
			}
			if (db != null)
			{
				if (bTrans)
					try 
					{					
						db.endTransaction();
					}
					catch (Exception e)
					{
						ex = e;
					}
				db.close();
			}

		}
		if (ex != null)
			throw ex;		
	}
	
	/**
	 * There is no transaction, so words added before a failure stay stored; a null collection
	 * fails in the loop and that exception is rethrown after close.
	 */
	public synchronized void addWordsToGame(int iGameId, Collection<Word> words) throws Exception
	{
		Exception ex = null;
		
		synchronized(mWriteLock)
		{
			SQLiteDatabase db = getWritableDatabase();
			try
			{
				for(Word word : words)
					addWordToGame(db, iGameId, word);
			}
			catch (Exception e)
			{
				ex = e;
			}
			if (db != null)
				db.close();
		}

		if (ex != null)
			throw ex;
	}

	/**
	 * Deletes every row with this exact word text in the game, duplicates included.
	 */
	public synchronized void removeWordFromGame(int iGameId, String strWord) throws Exception
	{
		String strDelete = String.format("DELETE FROM %1$s WHERE %2$s=%3$d AND %4$s=?;",
				TABLE_WORDS, WORDS_GAME_ID, iGameId, WORDS_WORD);
		Exception ex = null;
		
		synchronized(mWriteLock)
		{
			SQLiteDatabase db = getWritableDatabase();
			try
			{
				db.execSQL(strDelete, new Object[] { String.valueOf(strWord) });
			}
			catch (Exception e)
			{
				ex = e;
			}
			if (db != null)
				db.close();
		}
		if (ex != null)
			throw ex;
	}
	
	/**
	 * Returns every matching game row plus a WordsCount column; COUNT over the left join's
	 * Words.GameId skips NULLs, so a game with no words counts 0. The readable database stays open
	 * because the returned cursor reads from it, and the caller owns that cursor.
	 */
	public synchronized Cursor getSavedGamesCursor(int iFilter)
	{
		String strQuery = "SELECT " + TABLE_GAMES + ".*, COUNT(" + TABLE_WORDS + "." + WORDS_GAME_ID + ") AS " 
					+ VALUE_WORDS_COUNT + " FROM " + TABLE_GAMES 
					+ " LEFT OUTER JOIN " + TABLE_WORDS + " ON " 
					+ TABLE_GAMES + "." + GAME_ID + "=" + TABLE_WORDS + "." + WORDS_GAME_ID;

		if (iFilter != 0)
		{
			// Filter 1 gives "WHERE Games.Finished!=1", filter 2 gives "=1", and 0 or 3 adds no
			// WHERE; a value with neither flag, such as 4, falls into the "=1" branch.
			if ( (iFilter & (FILTER_NON_FINISHED | FILTER_FINISHED)) != (FILTER_NON_FINISHED | FILTER_FINISHED))
			{
				strQuery += " WHERE " + TABLE_GAMES + "." + GAMES_FINISHED;
				if ( (iFilter & FILTER_NON_FINISHED) == FILTER_NON_FINISHED)
					strQuery += "!";
				strQuery += "=1";
			}
		}
		strQuery += " GROUP BY " + TABLE_GAMES + "." + GAME_ID + ";";
		SQLiteDatabase db = getReadableDatabase();
		return db.rawQuery(strQuery, null);
	}

	public synchronized ArrayList<String> getSourceWordsOfPlayedGames() throws Exception
	{
		ArrayList<String> words = new ArrayList<String>();
		Exception ex = null;
		SQLiteDatabase db = getReadableDatabase();
		try
		{
			Cursor cursor = db.rawQuery("SELECT " + GAMES_SOURCE_WORD +  " FROM " + TABLE_GAMES + ";", null);
			int iSourceWordColNdx = cursor.getColumnIndex(GAMES_SOURCE_WORD);
			while (cursor.moveToNext())
			{
				final String strSourceWord = cursor.getString(iSourceWordColNdx); 
				// Rows with a NULL source word are skipped.
				if (strSourceWord != null)
					words.add(strSourceWord);
			}
			cursor.close();
		}
		catch (Exception e)
		{
			ex = e;
		}
		if (db != null)
			db.close();
		if (ex != null)
			throw ex;
		return words;
	}
	
	/**
	 * The dictionary state is not stored, so each word comes back as UNKNOWN; there is no ORDER
	 * BY, so row order is whatever SQLite returns.
	 */
	public synchronized ArrayList<Word> getWordsByGame(int iGameId) throws Exception
	{
		String strQuery = String.format("SELECT %1$s, %2$s FROM %3$s WHERE %4$s=%5$d;", 
				WORDS_WORD, WORDS_ADD_TIME, TABLE_WORDS, WORDS_GAME_ID, iGameId);
		ArrayList<Word> words = new ArrayList<Word>();
		Exception ex = null;
		Cursor cursor = null;
		SQLiteDatabase db = getReadableDatabase();
		try
		{
			cursor = db.rawQuery(strQuery, null);
			int iWordColNdx = cursor.getColumnIndex(WORDS_WORD);
			int iAddTimeColNdx = cursor.getColumnIndex(WORDS_ADD_TIME);
			while (cursor.moveToNext())
			{
				Word word = new Word(cursor.getString(iWordColNdx), Word.InDictState.UNKNOWN, cursor.getLong(iAddTimeColNdx));
				words.add(word);
			}
		}
		catch(Exception e)
		{
			ex = e;
		}
		if (db != null)
		{
			if (cursor != null)
			{
				try
				{
					cursor.close();
				}
				catch (Exception e)
				{
					ex = e;
				}
			}
			db.close();
		}
		if (ex != null)
			throw ex;
		return words;
	}
	
	/**
	 * Only the first matching row is read; 0 means no match.
	 */
	private int getGameId(SQLiteDatabase db, String strSrcWord) throws Exception
	{
		String strQuery = String.format("SELECT %1$s FROM %2$s WHERE %3$s=?;", 
				GAME_ID, TABLE_GAMES, GAMES_SOURCE_WORD);
		int iGameId = 0;
		Exception ex = null;
		Cursor cursor = null;
		try
		{
			cursor = db.rawQuery(strQuery, new String[] { String.valueOf(strSrcWord) });
			if (cursor.moveToNext())
			{
				iGameId = cursor.getInt(0);
			}
			cursor.close();
		}
		catch (Exception e)
		{
			ex = e;
		}
		if (cursor != null)
			cursor.close();
		if (ex != null)
			throw ex;
		
		return iGameId;
	}
	
	/**
	 * Finished and parts of speech are formatted in as integers, while the source word and the UTC
	 * start time are bound; PlayingTime keeps its default of 0.
	 */
	private void addGame(SQLiteDatabase db, Game game)
	{
		String strInsert = String.format("INSERT INTO %1$s (%2$s, %3$s, %4$s, %5$s) VALUES (?, ?, %6$d, %7$d);", 
				TABLE_GAMES, GAMES_SOURCE_WORD, GAMES_START_TIME, GAMES_FINISHED, GAMES_PARTS_OF_SPEECH,
				(game.isFinished() ? 1 : 0), game.getPartsOfSpeech());
		db.execSQL(strInsert, new Object[] { String.valueOf(game.getSourceWord()), mSqlDateFormat.format(game.getStartTime()) });
	}
	
	private void removeWordsFromGame(SQLiteDatabase db, int iGameId)
	{
		String strDelete = String.format("DELETE FROM %1$s WHERE %2$s=%3$d;", 
				TABLE_WORDS, WORDS_GAME_ID, iGameId);
		db.execSQL(strDelete);
	}

	
	/**
	 * The table has no unique constraint, so this lookup of the (game id, word) pair is the only
	 * thing that prevents duplicate rows; the stored add time comes from the word.
	 */
	private void addWordToGame(SQLiteDatabase db, int iGameId, Word word) throws Exception
	{
		String strQuery = String.format("SELECT %1$s FROM %2$s WHERE %3$s=%4$d AND %5$s=?;", 
				WORDS_GAME_ID, TABLE_WORDS, WORDS_GAME_ID, iGameId, WORDS_WORD);
		boolean bFound = false;
		Cursor cursor = null;
		Exception ex = null;
		try
		{
			cursor = db.rawQuery(strQuery, new String[] { String.valueOf(word.getWord()) });
			if (cursor.moveToNext())
				bFound = true;
			cursor.close();
		}
		catch (Exception e)
		{
			ex = e;
		}
		if (cursor != null)
			cursor.close();
		if (ex != null)
			throw ex;
		if (!bFound)
		{
			String strInsert = String.format("INSERT INTO %1$s (%2$s, %3$s, %4$s) VALUES (%5$d, ?, %6$d);", 
					TABLE_WORDS, WORDS_GAME_ID, WORDS_WORD, WORDS_ADD_TIME,
					iGameId, word.getAddTime());
			db.execSQL(strInsert, new Object[] { String.valueOf(word.getWord()) });		
		}	
	}
	
	private void setGameFinished(SQLiteDatabase db, int iGameId)
	{
		String strUpdate = String.format("UPDATE %1$s SET %2$s=%3$d WHERE %4$s=%5$d;", 
				TABLE_GAMES, GAMES_FINISHED, 1, GAME_ID, iGameId);
		db.execSQL(strUpdate);		
	}
	
	/**
	 * Games is always created, so callers must first rename any existing Games table; from version
	 * 5 upward the existing Words table is kept.
	 */
	private void createDB_v6(SQLiteDatabase db, int iFromVer)
	{
		db.execSQL("CREATE TABLE '" + TABLE_GAMES + "' (" + 
					GAME_ID 					+ " INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ 		GAMES_SOURCE_WORD 			+ " CHAR(64) NOT NULL,"
			+ 		GAMES_START_TIME 			+ " DATETIME DEFAULT CURRENT_TIMESTAMP, " 
			+		GAMES_TYPE					+ " INTEGER DEFAULT 0, "
			+ 		GAMES_FINISHED 				+ " INTEGER DEFAULT 0, "
			+ 		GAMES_PLAYED_TIME   		+ " BIGINT DEFAULT 0, "
			+ 		GAMES_OPTIONS_MASK   		+ " INTEGER DEFAULT 0, "
			+		GAMES_SORT_ORDER 			+ " INTEGER DEFAULT 0, "
			+		GAMES_STATE_MASK 			+ " INTEGER DEFAULT 0, "
			+ 		GAMES_PARTS_OF_SPEECH 		+ " INTEGER DEFAULT 0" 
			+ ");");		
	
	
	if (iFromVer < 5)
		db.execSQL("CREATE TABLE '" + TABLE_WORDS + "' (" + 
					WORDS_GAME_ID 		+ " INTEGER NOT NULL, "
				+ 	WORDS_WORD 			+ " CHAR(64) NOT NULL, " 
				+ 	WORDS_ADD_TIME 		+ " BIGINT DEFAULT 0, "  
				+	WORDS_SOURCE		+ " INTEGER DEFAULT 0" 
				+ ");");
	}
			
	
	/**
	 * The renames must come before createDB_v6, because the new tables reuse the old names; with
	 * INSERT OR REPLACE, a later row with the same _id replaces an earlier one.
	 */
	private void upgradeDB_1to6(SQLiteDatabase db)
	{
		db.execSQL("ALTER TABLE " + TABLE_GAMES + " RENAME TO " + TABLE_GAMES + "_OLD;");
		db.execSQL("ALTER TABLE " + TABLE_WORDS + " RENAME TO " + TABLE_WORDS + "_OLD;");
		createDB_v6(db, 1);
		db.execSQL("INSERT OR REPLACE INTO " + TABLE_GAMES + "(" +
					GAME_ID 				+ ", " +
					GAMES_SOURCE_WORD 		+   
				") SELECT " +
					GAME_ID 				+ ", " +
					GAMES_SOURCE_WORD  		+ 
				" FROM " + TABLE_GAMES + "_OLD;");
		db.execSQL("INSERT OR REPLACE INTO " + TABLE_WORDS + "(" +
					WORDS_GAME_ID 			+ ", " +
					WORDS_WORD  			+  
				") SELECT " +
					WORDS_GAME_ID  	 		+ ", " +
					WORDS_WORD 		  		+ 
				" FROM " + TABLE_WORDS + "_OLD;");
		
		
		db.execSQL("DROP TABLE " + TABLE_GAMES + "_OLD" + ";");
		db.execSQL("DROP TABLE " + TABLE_WORDS + "_OLD" + ";");
		
	}
	

	/**
	 * Beyond rebuilding both tables, this also drops the UserDictionary and GamesData tables if
	 * they exist.
	 */
	private void upgradeDB_4to6(SQLiteDatabase db)
	{
		db.execSQL("ALTER TABLE '" + TABLE_GAMES + "' RENAME TO '" + TABLE_GAMES + "_OLD';");
		db.execSQL("ALTER TABLE '" + TABLE_WORDS + "' RENAME TO '" + TABLE_WORDS + "_OLD';");
		createDB_v6(db, 4);
		db.execSQL("INSERT OR REPLACE INTO '" + TABLE_GAMES + "' (" +
					GAME_ID 				+ ", " +
					GAMES_SOURCE_WORD 		+ ", " + 
					GAMES_START_TIME 		+ ", " +
					GAMES_TYPE   		+ 
				") SELECT " +
					GAME_ID 				+ ", " +
					GAMES_SOURCE_WORD  		+ ", " +
					GAMES_START_TIME   		+ ", " +
					GAMES_TYPE 		  		+ 
				" FROM '" + TABLE_GAMES + "_OLD';");
		db.execSQL("INSERT OR REPLACE INTO '" + TABLE_WORDS + "' (" +
					WORDS_GAME_ID 			+ ", " +
					WORDS_WORD				+ ", " +
					WORDS_ADD_TIME   			+  
				") SELECT " +
					WORDS_GAME_ID  	 		+ ", " +
					WORDS_WORD 		  		+ ", " +
					WORDS_ADD_TIME 		  	+
				" FROM '" + TABLE_WORDS + "_OLD';");
		
		
		db.execSQL("DROP TABLE '" + TABLE_GAMES + "_OLD';");
		db.execSQL("DROP TABLE '" + TABLE_WORDS + "_OLD';");
		
		db.execSQL("DROP TABLE IF EXISTS '" + TABLE_USER_DICTIONARY + "';");
		db.execSQL("DROP TABLE IF EXISTS '" + TABLE_GAMES_DATA + "';");
	}
	
	/**
	 * PartsOfSpeech is not copied from version 5, so it takes its default of 0.
	 */
	private void upgradeDB_5to6(SQLiteDatabase db)
	{
		db.execSQL("ALTER TABLE '" + TABLE_GAMES + "' RENAME TO '" + TABLE_GAMES + "_OLD';");
		createDB_v6(db, 5);
		db.execSQL("INSERT OR REPLACE INTO '" + TABLE_GAMES + "' (" +
					GAME_ID 				+ ", " +
					GAMES_SOURCE_WORD 		+ ", " + 
					GAMES_START_TIME 		+ ", " +
					GAMES_TYPE 		    	+ ", " +
					GAMES_FINISHED 		    + ", " +					
					GAMES_PLAYED_TIME  		+ ", " +
					GAMES_OPTIONS_MASK 		+ ", " +
					GAMES_SORT_ORDER 		+ ", " +
					GAMES_STATE_MASK   		+ 
				") SELECT " +
					GAME_ID 				+ ", " +
					GAMES_SOURCE_WORD  		+ ", " +
					GAMES_START_TIME   		+ ", " +
					GAMES_TYPE 		  		+ ", " +
					GAMES_FINISHED 		  	+ ", " +
					GAMES_PLAYED_TIME  		+ ", " +
					GAMES_OPTIONS_MASK 		+ ", " +
					GAMES_SORT_ORDER 		+ ", " +
					GAMES_STATE_MASK  	  	+ 
				" FROM '" + TABLE_GAMES + "_OLD';");
		
		db.execSQL("DROP TABLE '" + TABLE_GAMES + "_OLD';");
		
	}
}
