/*
 * Runs a word-building round against the computer. The current game's source word is laid out as
 * one tappable tile per letter, and taps build a candidate word that is checked with the game for
 * novelty and dictionary state. The add button records the word in the player's list, after which
 * the computer makes its move. Both word lists come from the MultiUserGame and are shown in
 * WordsAdapter grids, while running letter totals feed the statistics line. onCreate binds views
 * and loads the game before onStart reads preferences and builds the tiles, and with autosave on
 * each new word is written to the database on a background task.
 */
package com.fenlera.WordsFromWordLib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.fenlera.dictionaries.Word;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class MultiUserGameActivity extends Activity {

	private MultiUserGame mGame = null;
	private TextView mHintView, mAddBtn, mRemBtn, mNewWordView;
	private LinearLayout mLettersLayout;
	private GridView mUserWordsGrid, mCompWordsGrid;
	private WordsAdapter mUserWordsAdapter;
	private WordsAdapter mCompWordsAdapter;
	/**
	 * Letter tiles in the order they were tapped; its size equals the length of the word being
	 * built, and only its last entry may be untapped.
	 */
	private ArrayList<TextView> mUsedButtons = new ArrayList<TextView>();
	private ArrayList<Word> mUserWords = null;
	private ArrayList<Word> mCompWords = null;
	/**
	 * Letter totals over the player's words, split by dictionary state: FALSE counts as not in
	 * dictionary, any other state as in dictionary. Their sum divided by the word count gives the
	 * average shown by showStatString.
	 */
	private int mLettersCountInDict = 0;
	private int mLettersCountNotInDict = 0;
	/**
	 * Mirrors the autosave_played_games preference; when true, each added word is persisted and
	 * the save menu item is removed.
	 */
	private Boolean mAutoSaveGames = true;
	/**
	 * Sorts player words oldest first by add time; mWordsOrderReverse flips the list after
	 * sorting.
	 */
	private Comparator<Word> mWordsComparator = new WordComparatorByAddTime();
	private int mWordsGridColNum = 1;
	private boolean mWordsOrderReverse = false;
	private Typeface mGameFont = null;
	/**
	 * Text sizes read from preferences in onStart; source tiles use mSourceWordSize and list rows
	 * use mWordsSize, with defaults 36 and 24.
	 */
	private int mSourceWordSize = 36;
	private int mWordsSize = 24;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
	    
        super.onCreate(savedInstanceState);

		// The theme has to be set before setContentView so the inflated views use it.
		Application application = Application.getInstance();
		setTheme(application.getCurrentTheme());
        setContentView(R.layout.multi_user_game);

		mLettersLayout = (LinearLayout)findViewById(R.id.LettersLayout);
		mNewWordView = (TextView)findViewById(R.id.NewWord);
        mHintView = (TextView)findViewById(R.id.Hint);
		mHintView.setTextColor(Color.DKGRAY);
        mAddBtn = (TextView)findViewById(R.id.add_new_word);
        mRemBtn = (TextView)findViewById(R.id.rem_new_word);
        mUserWordsGrid = (GridView)findViewById(R.id.UserWordsGrid);
        registerForContextMenu(mUserWordsGrid);
        mCompWordsGrid = (GridView)findViewById(R.id.CompWordsGrid);

        mRemBtn.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View view) {
				clearNewWord();
			}
		});

        mAddBtn.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View view) {
				try {
					// Adds the built word and then resets the tiles; if adding throws, the reset
					// is skipped and only the trace is printed.
					addNewWord((String)mNewWordView.getText());
					clearNewWord();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		mGameFont = application.getGameFont();
		if (mGameFont != null) {
			mHintView.setTypeface(mGameFont);
			mRemBtn.setTypeface(mGameFont);
			mAddBtn.setTypeface(mGameFont);
			mNewWordView.setTypeface(mGameFont);
		}

        GamesManager gameManager = application.getGameManager();

        Game game = gameManager.getCurrentGame();
		// This screen handles only multiplayer games; with no current game, or a game of another
		// type, it closes before any list is built.
		if (game == null || game.getType() != Game.GameType.MULTI) {
			finish();
			return;
		}

		mGame = (MultiUserGame)game;

		mUserWords = mGame.getPlayerWords();
		mCompWords = mGame.getCompWords();

		// Rebuilds the letter totals from the words the game already holds, so a resumed game
		// shows correct statistics.
		for(Word word : mUserWords) {
			int iLen = word.getWord().length();
			switch (word.getInDictState()) {
			case FALSE:
				mLettersCountNotInDict += iLen;
				break;
			default:
				mLettersCountInDict += iLen;
				break;
			}
		}

		// The adapters wrap the game's own lists, so adding to mUserWords and then calling
		// notifyDataSetChanged refreshes the grid.
		mUserWordsAdapter = new WordsAdapter(this, R.layout.word_record, mUserWords);
		mUserWordsGrid.setAdapter(mUserWordsAdapter);

		mCompWordsAdapter = new WordsAdapter(this, R.layout.word_record, mCompWords);
		mCompWordsGrid.setAdapter(mCompWordsAdapter);
		
		showStatString();
	}

	@Override
	public void onStart() {
		super.onStart();

		try {
			EasyTracker.getInstance().activityStart(this);
		} catch(Exception ex) {
			ex.printStackTrace();
		}

        // Preferences are read again on every start, so settings changed elsewhere apply when
        // returning to this screen.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        if (prefs != null) {
        	Boolean b = prefs.getBoolean("autosave_played_games", true);
			if (mAutoSaveGames != b) {
            	mAutoSaveGames = b;
				if (mAutoSaveGames && mUserWords != null) {
					mUserWords.size();
				}
			}

        	mWordsOrderReverse = prefs.getBoolean("words_sort_order_reverse", false);

        	b = prefs.getBoolean("keep_screen_on", false);
			if (b)
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			else
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			// The column count depends on orientation; a stored value that does not parse leaves
			// both grids at their previous count.
			try {
				String strValue;
				if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				    strValue = prefs.getString("landscape_columns_number", "1");
				else
				    strValue = prefs.getString("portrait_columns_number", "1");
				mWordsGridColNum = Integer.parseInt(strValue);
				mUserWordsGrid.setNumColumns(mWordsGridColNum);
				mCompWordsGrid.setNumColumns(mWordsGridColNum);
			} catch(Exception ex) {
				ex.printStackTrace();
			}

			try {
				// Font sizes are stored as strings; a value that fails to parse keeps the previous
				// size.
				mWordsSize = Integer.parseInt(prefs.getString("user_words_font_size", "24"));
			} catch(Exception ex) {
				ex.printStackTrace();
			}

			try {
				mSourceWordSize = Integer.parseInt(prefs.getString("source_words_font_size", "36"));
			} catch(Exception ex) {
				ex.printStackTrace();
			}

			// Tiles are built here rather than in onCreate so they use the size just read; this
			// also drops any partly built word.
			setWord(mGame.getSourceWord());

			// Redraws the existing rows so the new font size applies to them.
			if (mUserWordsAdapter != null) {
				mUserWordsAdapter.notifyDataSetChanged();
			}
			if (mCompWordsAdapter != null) {
				mCompWordsAdapter.notifyDataSetChanged();
			}
        }
	}

    @Override
    public void onStop() {
        super.onStop();

		try {
			EasyTracker.getInstance().activityStop(this);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

    @Override
    protected void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
    }

	@Override
	protected void onRestoreInstanceState(Bundle loadBundle) {

        super.onRestoreInstanceState(loadBundle);
		loadState(loadBundle);
	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.game_menu, menu);
        // With autosave on, the save item is removed; returning false when no items remain means
        // no menu is shown.
        if (mAutoSaveGames) {
	        menu.removeItem(R.id.game_save);
        }

        return (menu.size() != 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reports only the save and statistics items as handled.
        return item.getItemId() == R.id.game_save || item.getItemId() == R.id.game_stat;
    }

	@Override
    public void onLowMemory() {
		
		super.onLowMemory();

		if (mGame != null) {
			mGame.onLowMemory();
		}
    }

	private void loadState(Bundle bundle) {

		showStatString();
	}

	/**
	 * Creates one letter tile in the letters row. Tapping an unused tile greys it and appends its
	 * letter, lower-cased, to the new word. Tapping the last used tile turns it black again and
	 * removes the last letter. For example, with tiles c, a, t used, tapping t gives "ca".
	 */
	private void addButton(String ch) {	

		TextView btn = new TextView(this);
		btn.setTypeface(mGameFont);
		btn.setText(ch);
		btn.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
		btn.setTextColor(Color.BLACK);
		btn.setTextSize(mSourceWordSize);
		btn.setPadding(10, 2, 10, 2);
		mLettersLayout.addView(btn);
		
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					TextView btn = (TextView)v;
					// Position of this tile among the used ones, or -1 while it is still unused.
					int iNdx = mUsedButtons.indexOf(btn);
					String strNewWord = mNewWordView.getText().toString();
					if (iNdx == -1) {
						btn.setTextColor(Color.LTGRAY);
						mUsedButtons.add(btn);
						strNewWord = (strNewWord + btn.getText()).toLowerCase();
					} else {
						// Only the most recently used letter can be taken back
						if (iNdx + 1 != mUsedButtons.size())
							return;
						btn.setTextColor(Color.BLACK);
						mUsedButtons.remove(btn);
						// Drops the final character, which is this tile's letter because only the
						// last used tile reaches this branch.
						strNewWord = strNewWord.substring(0, strNewWord.length() - 1);
					}
					// A duplicate word shows a warning and disables adding, and a new word absent
					// from the dictionary shows a warning but can still be added. A dictionary
					// word brings the statistics back, and any other state leaves the previous
					// hint.
					if (strNewWord.length() > 0) {
						final boolean bIsUnique = mGame.isNewWord(strNewWord);
						if (!bIsUnique) {
							mHintView.setText(R.string.word_already_in_list);
						} else {
							final Word.InDictState inDictState = mGame.getWordInDictState(strNewWord);
							switch (inDictState) {
							case FALSE:
								mHintView.setText(R.string.word_not_in_dictionary);
								break;
							case TRUE:
								showStatString();
								break;
							}
						}
						mAddBtn.setClickable(bIsUnique);
						mAddBtn.setEnabled(bIsUnique);
						mRemBtn.setClickable(true);
						mRemBtn.setEnabled(true);
					} else {
						// With an empty word, both buttons are disabled and the statistics return.
						mAddBtn.setEnabled(false);
						mAddBtn.setClickable(false);
						mRemBtn.setEnabled(false);
						mRemBtn.setClickable(false);
						showStatString();
					}
					mNewWordView.setText(strNewWord);
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * Resets the building state so the next tap starts a fresh word: the text is emptied, every
	 * tile turns black, the used list is cleared and both buttons are disabled.
	 */
	private void clearNewWord() {
		
		mNewWordView.setText("");

		// Each child of the letters row is cast to a TextView, which matches what addButton puts
		// there.
		int iCount = mLettersLayout.getChildCount();
		for (int iNdx = 0; iNdx < iCount; iNdx++) {
			TextView btn = (TextView)mLettersLayout.getChildAt(iNdx);
			if (btn != null) {
				btn.setTextColor(Color.BLACK);
			}
		}

		showStatString();

		mUsedButtons.clear();

		mRemBtn.setClickable(false);
		mRemBtn.setEnabled(false);
		mAddBtn.setClickable(false);
		mAddBtn.setEnabled(false);
	}

	/**
	 * Replaces the tiles with one per character of the source word; for example, "stone" gives
	 * five tiles: s, t, o, n, e.
	 */
	private void setWord(String strSourceWord) {
    	
		mLettersLayout.removeAllViews();
		
		showStatString();

		int iLen = strSourceWord.length();
		for (int i = 0; i < iLen; i++)
			addButton(strSourceWord.substring(i, i + 1));

		// The new tiles are unused, so the partly built word is dropped with them.
		clearNewWord();
    }

	/**
	 * Formats the word count, the average letters per word and the total letters into the hint.
	 * With no words the average is 0.0, avoiding a division by zero. For example, words of 4, 5
	 * and 6 letters give 3, 5.0 and 15.
	 */
	private void showStatString() {
		
		if (mHintView != null) {
			int iLettersCount = mLettersCountInDict + mLettersCountNotInDict;
			int iWordsCount = mUserWords.size();
			String strStat = String.format(getString(R.string.game_stat_mask),
					iWordsCount,
					iWordsCount > 0 ? (float)iLettersCount / iWordsCount : 0.0,
					iLettersCount);
			mHintView.setText(strStat);
		}
	}

	/**
	 * Does nothing for a word the game already has. Otherwise it stores the word with the current
	 * time as its add time, updates the totals, re-sorts the list and selects the new row. It then
	 * lets the computer move and refreshes the computer grid.
	 */
	private void addNewWord(String strWord) throws Exception {
		
		if (mGame.isNewWord(strWord)) {
			final Word.InDictState inDictState = mGame.getWordInDictState(strWord);
			// A word absent from the dictionary is still added, after a toast names it.
			if (inDictState == Word.InDictState.FALSE) {
				Toast.makeText(this,
					String.format(getString(R.string.toast_word_is_absent_in_dict), strWord),
					Toast.LENGTH_SHORT).show();
			}
			Word word = new Word(strWord, inDictState, new Date().getTime());
			mUserWords.add(word);

			int iLen = word.getWord().length();
			switch (word.getInDictState()) {
			case FALSE:
				mLettersCountNotInDict += iLen;
				break;
			default:
				mLettersCountInDict += iLen;
				break;
			}

			showStatString();

			// Sorting after each add keeps add-time order; with reverse on, the newest word comes
			// first.
			Collections.sort(mUserWords, mWordsComparator);
			if (mWordsOrderReverse) {
				Collections.reverse(mUserWords);
			}

			mUserWordsAdapter.notifyDataSetChanged();

			// The position is looked up after sorting, so the selection points at the word's new
			// row.
			mUserWordsGrid.setSelection(mUserWordsAdapter.getPosition(word));

			// The computer moves once for each accepted player word, and its grid is refreshed
			// afterwards.
			mGame.moveComp();

			mCompWordsAdapter.notifyDataSetChanged();

			// Only the new word is persisted, on a background thread.
			if (mAutoSaveGames) {
				AddWordToGameTask task = new AddWordToGameTask(word);
				task.execute(mGame);
			}
		}
	}

	/**
	 * Rewrites a whole game in the database: any stored record for the same source word is
	 * removed, the game is added again and every given word is attached under its id. A progress
	 * dialog stays up while it runs, and nothing is written when the word list is empty.
	 */
	private class SaveGameTask extends AsyncTask<Game, Void, Void> {

		private ArrayList<Word> mWords = null;
		ProgressDialog mProgressDialog = null;

		public SaveGameTask(ArrayList<Word> words) {
			mWords = words;
		}

		protected void onPreExecute() {
			mProgressDialog = new ProgressDialog(MultiUserGameActivity.this);
			if (mProgressDialog != null) {
				mProgressDialog.setMessage(getString(R.string.progress_msg_save_the_game));
				mProgressDialog.show();
			}
		}

		protected Void doInBackground(Game... games) {
			if (games.length > 0 && mWords != null && mWords.size() != 0) {
				try {
					Game game = games[0];
					String strSourceWord = game.getSourceWord();
		    		DatabaseHelper dbHelper = Application.getInstance().getGameDatabase();
					int iGameId = dbHelper.getGameId(strSourceWord);
					// An id of 0 means no game is stored for this source word.
					if (iGameId != 0)
						dbHelper.removeGame(iGameId);
					dbHelper.addGame(game);
					// Looks up the id of the record just added, so the words can be attached to
					// it.
					iGameId = dbHelper.getGameId(strSourceWord);
					dbHelper.addWordsToGame(iGameId, mWords);
				} catch (Exception ex) {
				}
			}
			return null;
		}
		
		protected void onPostExecute(Void nothing) {
			try {
				if (mProgressDialog != null) {
					mProgressDialog.cancel();
					mProgressDialog = null;
				}
			} catch (Exception ex) {
			}
		}
	}
			
	/**
	 * Expects the source word followed by the word to delete; with fewer than two strings, or with
	 * no stored game, nothing is removed.
	 */
	private class RemoveWordFromGameTask extends AsyncTask<String, Void, String> {

		protected String doInBackground(String... strings) {
			if (strings.length > 1) {
				try {
					String strSrcWord = strings[0];
					String strWord = strings[1];
		    		DatabaseHelper dbHelper = Application.getInstance().getGameDatabase();
					int iGameId = dbHelper.getGameId(strSrcWord);
					if (iGameId != 0)
						dbHelper.removeWordFromGame(iGameId, strWord);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			return null;
		}
	}
	
	/**
	 * Appends one word to the stored game, first creating the game record when its source word has
	 * id 0.
	 */
	private class AddWordToGameTask extends AsyncTask<Game, Void, String> {

		private Word mWord = null;
		
		public AddWordToGameTask(Word word) {
			mWord = word;
		}

		protected String doInBackground(Game... games) {
			if (games.length > 0 && mWord != null) {
				try {
					Game game = games[0];
					String strSrcWord = game.getSourceWord();
		    		DatabaseHelper dbHelper = Application.getInstance().getGameDatabase();
					int iGameId = dbHelper.getGameId(strSrcWord);
					if (iGameId == 0) {
						dbHelper.addGame(game);
						iGameId = dbHelper.getGameId(strSrcWord);
					}
					dbHelper.addWordToGame(iGameId, mWord);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			return null;
		}
	}
	
	/**
	 * Draws each word in the game font at the chosen size, coloured by dictionary state: red for
	 * FALSE, blue for TRUE and grey otherwise. Recycled rows are reused, so text, size and colour
	 * are set again on every call.
	 */
	private class WordsAdapter extends ArrayAdapter<Word> {

		private ArrayList<Word> items;

		public WordsAdapter(Context context, int textViewResourceId, ArrayList<Word> items) {
	 
			super(context, textViewResourceId, items);
			this.items = items;
		}
	 
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	 
			View v = convertView;
			if (v == null) {
				LayoutInflater vi;
				vi = (LayoutInflater)MultiUserGameActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.word_record, null);
			}

			Word word = items.get(position);
			if (word != null) {
				TextView textViewWord = (TextView)v.findViewById(R.id.word);
				if (textViewWord != null) {
		            textViewWord.setTypeface(mGameFont);
					textViewWord.setTextSize(mWordsSize);
					textViewWord.setText(word.getWord());

					Word.InDictState inDictState = word.getInDictState();
					switch (inDictState) {
					case FALSE:
						textViewWord.setTextColor(Color.RED);
						break;
					case TRUE:
						textViewWord.setTextColor(Color.BLUE);
						break;
					default:
						textViewWord.setTextColor(Color.GRAY);
						break;
				}
				}
			}
			return v;
		}
	}

    /**
     * Orders words by ascending add time. Explicit comparisons are used because subtracting two
     * longs and casting to int could overflow.
     */
    private class WordComparatorByAddTime implements Comparator<Word> {
    	
    	public int compare(Word obj1, Word obj2) {
    		long lTime1 = obj1.getAddTime();
    		long lTime2 = obj2.getAddTime();
    		return lTime1 < lTime2 ? -1 : (lTime1 > lTime2 ? 1 : 0);
    	}
    }
}
