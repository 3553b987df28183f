/*
 * Lets the player compose a source word by tapping letter cells, then starts a single-player game
 * built from it. Letter taps append to the word view, a tap on the word view removes its last
 * letter, and the clear button empties it; each of these sets whether the start and clear buttons
 * are enabled. Starting builds a SingleGame for the dictionary locale, optionally with a
 * parts-of-speech choice, and hands it to StartSingleGameTask. That task prepares the game off the
 * UI thread, registers it with the games manager and opens SingleGameActivity.
 * StartMultiUserGameTask follows the same steps for a multi-user game built from a plain word
 * string.
 */
package com.fenlera.WordsFromWordLib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.fenlera.dictionaries.DictWord;
import com.fenlera.dictionaries.Word;

import java.util.ArrayList;
import java.util.Locale;

public class StartCustomGameActivity extends Activity {
	/**
	 * Its text is the source word being composed; every handler reads it and sets the button
	 * states from it.
	 */
	private TextView mWordView = null;
	private TextView mStartGameButton = null;
	private TextView mClearWordButton = null;
	private Typeface mGameFont = null;
	/**
	 * Read once in onCreate; it decides both whether the radio buttons get the game font and
	 * whether a start applies a parts-of-speech setting.
	 */
	private boolean mPartsOfSpeechSupported = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Application app = Application.getInstance();
		// The theme is set before setContentView so the inflated layout takes its styles from the
		// current theme.
		setTheme(app.getCurrentTheme());
		setContentView(R.layout.start_custom_game);

		mWordView = (TextView) findViewById(R.id.WordView);
		mStartGameButton = (TextView) findViewById(R.id.StartGameButton);
		mClearWordButton = (TextView) findViewById(R.id.ClearWordButton);

		mPartsOfSpeechSupported = app.isPartsOfSpeechSupported();

		mGameFont = app.getGameFont();
		// Without a game font, every view keeps the font from its layout.
		if (mGameFont != null) {
			mWordView.setTypeface(mGameFont);
			mStartGameButton.setTypeface(mGameFont);
			mClearWordButton.setTypeface(mGameFont);

			if (mPartsOfSpeechSupported) {
		    	RadioButton radio = (RadioButton) findViewById(R.id.POS_NounsOnly);
		    	if (radio != null) {
		    		radio.setTypeface(mGameFont);
		    	}
		    	radio = (RadioButton) findViewById(R.id.POS_AllParts);
		    	if (radio != null) {
		    		radio.setTypeface(mGameFont);
		    	}
			}

			// Each row child of the letters table is cast to ViewGroup and each of its cells to
			// TextView, so any other kind of child makes the cast throw.
			final TableLayout lettersTable = (TableLayout) findViewById(R.id.LettersTable);
			if (lettersTable != null) {
				final int iRowCount = lettersTable.getChildCount();
				for (int iRowNdx = 0; iRowNdx < iRowCount; iRowNdx++) {
					final ViewGroup row = (ViewGroup) lettersTable.getChildAt(iRowNdx);
					if (row != null) {
						final int iCount = row.getChildCount();
						for (int iNdx = 0; iNdx < iCount; iNdx++) {
							final TextView txt = (TextView) row
									.getChildAt(iNdx);
							if (txt != null) {
								txt.setTypeface(mGameFont);
							}
						}
					}
				}
			}
			
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		// Tracker failures are printed and swallowed so analytics can never block the lifecycle
		// call.
		try {
			EasyTracker.getInstance().activityStart(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		try {
			EasyTracker.getInstance().activityStop(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stored under "source_word", the key onRestoreInstanceState reads back.
		outState.putString("source_word", (String) mWordView.getText());
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		String strSrcWord = savedInstanceState.getString("source_word");
		// An empty restored word leaves the buttons in their layout state.
		if (strSrcWord != null && strSrcWord.length() > 0) {
			mWordView.setText(strSrcWord);
			mStartGameButton.setClickable(true);
			mStartGameButton.setEnabled(true);
			mClearWordButton.setClickable(true);
			mClearWordButton.setEnabled(true);
		}
	}


	/**
	 * Appends the tapped cell's text to the word, so "CA" plus a tap on "T" gives "CAT"; the word
	 * then has at least one letter, so both buttons are enabled.
	 */
	public void LetterButton_onClick(View target) {
		try {
			final TextView btn = (TextView) target;
			String str = (String) mWordView.getText();
			mWordView.setText(str + btn.getText());
			mStartGameButton.setClickable(true);
			mStartGameButton.setEnabled(true);
			mClearWordButton.setClickable(true);
			mClearWordButton.setEnabled(true);
		} catch (Exception ex) {
			ex.printStackTrace();
			EasyTracker.getTracker().sendException(
					"StartCustomGameActivity::LetterButton_onClick", ex, true);
			Application.showErrorToast(this, ex);
		}
	}

	public void StartGameButton_onClick(View v) {
		try {
			// toString is used here, so a word view holding styled text still yields a plain
			// string.
			final String strSourceWord = mWordView.getText().toString();
			final Locale locale = Application.getInstance().getDictionaries().getLocale();
			// The game takes the dictionary's locale, so the source word is handled in the
			// language of the loaded dictionaries.
			final SingleGame game = SingleGame.buildNewGame(strSourceWord, locale);
			if (mPartsOfSpeechSupported) {
		    	// Nouns only by default, all parts of speech when selected
		    	int iPartsOfSpeech = DictWord.POS_NOUN;

				RadioGroup radioGameOptionsPOS = (RadioGroup) findViewById(R.id.GameOptions_POS);
		    	if (radioGameOptionsPOS != null) {
		    		if (radioGameOptionsPOS.getCheckedRadioButtonId() == R.id.POS_AllParts) {
		    			// Used only when the "all parts" radio is checked. A missing group or any
		    			// other choice keeps POS_NOUN.
		    			iPartsOfSpeech = DictWord.POS_ALL;
		    		}
		    	}
				game.setPartsOfSpeech(iPartsOfSpeech);
			}

			// Database access and building the word list happen in the task, keeping them off the
			// UI thread.
			new StartSingleGameTask().execute(new SingleGame[] { game });
		} catch (Exception ex) {
			ex.printStackTrace();
			EasyTracker.getTracker().sendException(
					"StartCustomGameActivity::StartGameButton_onClick", ex,
					true);
			Application.showErrorToast(this, ex);
		}
	}

	/**
	 * Empties the word and disables both buttons, since there is nothing left to start or clear.
	 */
	public void ClearWordButton_onClick(View v) {
		try {
			mWordView.setText("");
			mStartGameButton.setClickable(false);
			mStartGameButton.setEnabled(false);
			mClearWordButton.setClickable(false);
			mClearWordButton.setEnabled(false);
		} catch (Exception ex) {
			ex.printStackTrace();
			EasyTracker.getTracker().sendException(
					"StartCustomGameActivity::ClearWordButton_onClick", ex,
					true);
			Application.showErrorToast(this, ex);
		}

	}

	public void WordView_onClick(View v) {
		try {
			final String str = (String) mWordView.getText();
			if (str.length() > 0) {
				// Remove the last entered letter
				mWordView.setText(str.substring(0, str.length() - 1));
			}
			// The test uses the length before the removal: "AB" becomes "A" and the buttons stay
			// enabled, "A" becomes "" and they are disabled, and "" stays empty with them
			// disabled.
			final boolean bEnabled = str.length() > 1;
			mStartGameButton.setClickable(bEnabled);
			mStartGameButton.setEnabled(bEnabled);
			mClearWordButton.setClickable(bEnabled);
			mClearWordButton.setEnabled(bEnabled);
		} catch (Exception ex) {
			ex.printStackTrace();
			EasyTracker.getTracker().sendException(
					"StartCustomGameActivity::WordView_onClick", ex, true);
			Application.showErrorToast(this, ex);
		}

	}

	/**
	 * mEx keeps the last error from the background or post-execute step, so onPostExecute can show
	 * one error toast after closing the progress dialog.
	 */
	private class StartMultiUserGameTask extends AsyncTask<String, Integer, Game> {
		ProgressDialog mProgressDialog = null;
		Exception mEx = null;
		@Override
		protected void onPreExecute() {
			mProgressDialog = new ProgressDialog(StartCustomGameActivity.this);
			if (mProgressDialog != null) {
				mProgressDialog.setMessage(getString(R.string.progress_msg_start_the_game));
				mProgressDialog.show();
			}
		}
		@Override
    	protected Game doInBackground(final String... params) {
			MultiUserGame game = null;
			// With no parameter the task returns null, so onPostExecute only closes the dialog.
			if (!(params.length <= 0)) {
				final String strSourceWord = params[0];
				try {
					
			    	final Application app = Application.getInstance();
					
					final GamesManager gameManager = app.getGameManager();
					// The current game is cleared first, so a failure below leaves no earlier game
					// registered as current.
					gameManager.setCurrentGame(null);
					
					if (strSourceWord != null) {
						game = new MultiUserGame();
						game.start(strSourceWord);
						
				    	// The resource value is only the default; a stored "yo_is_different"
				    	// preference overrides it.
				    	Boolean bIgnoreEquals = app.getResources().getBoolean(R.bool.ignore_equals_in_dictionary);
				    	
				 		// Get the xml/preferences.xml preferences
				    	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				    	if (prefs != null) {
				    		bIgnoreEquals = prefs.getBoolean("yo_is_different", bIgnoreEquals);
				    	}
						game.setYoIsDiff(bIgnoreEquals);

						// Check if Source Word already in game database
						DatabaseHelper dbHelper = app.getGameDatabase();
						dbHelper.getGameId(strSourceWord);
						
						// The message id goes to onProgressUpdate, which changes the dialog text
						// on the UI thread.
						publishProgress(R.string.progress_msg_build_dictionary);
						final Resources res = getResources();
						game.buildAvailableWordsList(res, false);
		
						// The game is registered only after its word list is built, so the
						// activity opened next finds it ready.
						gameManager.setCurrentGame(game);
				}
				} catch (Exception ex) {
					mEx = ex;
					ex.printStackTrace();
					EasyTracker.getTracker().sendException("StartCustomGameActivity::StartMultiUserGameTask::doInBackground", ex, true);
					game = null;
				}
			}
			return game;
		}
		@Override
        protected void onPostExecute(final Game game) {
			// The finally block always closes the dialog, whether the game is null, the launch
			// fails, or the type matches no case.
			try {
	            if (game != null) {
					try {
						switch (game.getType()) {
						case MULTI: {
							final Intent intent = new Intent(getApplicationContext(), MultiUserGameActivity.class);
							startActivity(intent);
						} break;
						default: { } break;
						}
					} catch (Exception ex) {
						mEx = ex;
						ex.printStackTrace();
						EasyTracker.getTracker().sendException("StartCustomGameActivity::StartMultiUserGameTask::onPostExecute", ex, true);
					}
				}
			} finally {
				try {
					if (mProgressDialog != null) {
						mProgressDialog.cancel();
						mProgressDialog = null;
					}
				} catch (Exception ex) { }
				if (mEx != null) {
					Application.showActionErrorToast(StartCustomGameActivity.this, R.string.action_name_start_game, mEx);
				}
			}
        }
		@Override
		protected void onProgressUpdate(final Integer... values) {
			super.onProgressUpdate(values);
			try {
				if (mProgressDialog != null) {
					// The progress value is a string resource id, not a percentage.
					int iStringId = values[0];
					mProgressDialog.setMessage(getString(iStringId));
				}
			} catch (Exception ex) { }
		}
	}

	/**
	 * Receives a game already built by StartGameButton_onClick and fills in its settings, stored
	 * words and word list before it is registered and launched.
	 */
	private class StartSingleGameTask extends AsyncTask<SingleGame, Integer, Game> {
		ProgressDialog mProgressDialog = null;
		Exception mEx = null;
		@Override
		protected void onPreExecute() {
			mProgressDialog = new ProgressDialog(StartCustomGameActivity.this);
			if (mProgressDialog != null) {
				mProgressDialog.setMessage(getString(R.string.progress_msg_start_the_game));
				mProgressDialog.show();
			}
		}
		@Override
    	protected Game doInBackground(final SingleGame... params) {
			SingleGame game = null;
			try {
				if (!(params.length <= 0)) {
					game = params[0];

				if (!(game == null)) {
					
			    	final Application app = Application.getInstance();
					
					final GamesManager gameManager = app.getGameManager();
					gameManager.setCurrentGame(null);

			    	boolean bIgnoreEquals = app.getResources().getBoolean(R.bool.ignore_equals_in_dictionary);
			    	
			 		// Get the xml/preferences.xml preferences
			    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			    	if (prefs != null) {
			    		bIgnoreEquals = prefs.getBoolean("yo_is_different", bIgnoreEquals);
			    	}
					game.setYoIsDiff(bIgnoreEquals);
					
					String strSourceWord = game.getSourceWord();

					// Check if Source Word already in game database
					DatabaseHelper dbHelper = app.getGameDatabase();
					// A nonzero id means a game for this word is already stored.
					final int iGameId = dbHelper.getGameId(strSourceWord);
					if (iGameId != 0) {
						// The word is already present in database
						// Remove source word from player's words and leave only PC's words
						dbHelper.removeWordFromGame(iGameId, strSourceWord.toLowerCase());
						ArrayList<Word> words = dbHelper.getWordsByGame(iGameId);
						game.setPlayerWords(words);
					}
					
					publishProgress(R.string.progress_msg_build_dictionary);
					final Resources res = getResources();
					// The word list is built after the player's words are set, so the list is
					// built with those words already in the game.
					game.buildAvailableWordsList(res, false);
	
					gameManager.setCurrentGame(game);
				}
			}
			} catch (Exception ex) {
				mEx = ex;
				ex.printStackTrace();
				EasyTracker.getTracker().sendException("StartCustomGameActivity::StartSingleGameTask::doInBackground", ex, true);
				game = null;
			}
			return game;
		}
		@Override
        protected void onPostExecute(final Game game) {
			try {
	            if (game != null) {
					try {
						switch (game.getType()) {
						// Only a SINGLE game opens SingleGameActivity; any other type closes the
						// dialog without starting an activity.
						case SINGLE: {
							final Intent intent = new Intent(getApplicationContext(), SingleGameActivity.class);
							startActivity(intent);
						} break;
						default: { } break;
						}
					} catch (Exception ex) {
						mEx = ex;
						ex.printStackTrace();
						EasyTracker.getTracker().sendException("StartCustomGameActivity::StartSingleGameTask::onPostExecute", ex, true);
					}
				}
			} finally {
				try {
					if (mProgressDialog != null) {
						mProgressDialog.cancel();
						mProgressDialog = null;
					}
				} catch (Exception ex) { }
				// Errors from doInBackground or from the launch are shown together as one
				// start-game error toast.
				if (mEx != null) {
					Application.showActionErrorToast(StartCustomGameActivity.this, R.string.action_name_start_game, mEx);
				}
			}
        }
		@Override
		protected void onProgressUpdate(final Integer... values) {
			super.onProgressUpdate(values);
			try {
				if (mProgressDialog != null) {
					int iStringId = values[0];
					mProgressDialog.setMessage(getString(iStringId));
				}
			} catch (Exception ex) { }
		}
	}
	
}
