/*
 * Main menu screen: it applies the app theme and game font, shows the package version, and sends
 * its buttons to the custom-game, played-games and settings screens. Quick start runs
 * SearchWordAndStartGameTask. Its onPreExecute shows a progress dialog on the UI thread. Its
 * doInBackground draws random nouns through getRandomString, skips words already played, and
 * builds a SingleGame, keeping it only if the game yields enough available words. Its
 * onPostExecute then opens SingleGameActivity. Errors caught in the background and post-execute
 * stages are held in mEx and reported as one toast after the dialog closes.
 */
package com.fenlera.WordsFromWordLib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.fenlera.dictionaries.DictWord;
import com.fenlera.dictionaries.DictionaryHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class LaunchActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Application app = Application.getInstance();
		
		// Applied before any view is inflated so the layout picks up the chosen theme's styles.
		setTheme(app.getCurrentTheme());
		
		// Has to run before setContentView, because Android throws if window features are
		// requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.launch);
		
		// Change font
		Typeface font = app.getGameFont();
		// With no game font the layout's default typeface stays; each view lookup is null-checked,
		// so a layout lacking one of these ids is just skipped.
		if (font != null) {
			TextView tv = null;
			
			tv = (TextView) findViewById(R.id.AppVersion);
			if (tv != null) tv.setTypeface(font);
			
			tv = (TextView) findViewById(R.id.AppNameTitle);
			if (tv != null) tv.setTypeface(font);
			
			tv = (TextView) findViewById(R.id.QuickStartButton);
			if (tv != null) tv.setTypeface(font);
			
			tv = (TextView) findViewById(R.id.ChoiceWordButton);
			if (tv != null) tv.setTypeface(font);
			
			tv = (TextView) findViewById(R.id.ContinueGameButton);
			if (tv != null) tv.setTypeface(font);
			
			tv = (TextView) findViewById(R.id.SettingsButton);
			if (tv != null) tv.setTypeface(font);
		}
		
		// Set app version
		try {
			// Lookup failures are swallowed by the empty catch, leaving the version label with
			// whatever text the layout gives it.
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			if (pi != null) {
				TextView tv = null;
				
				tv = (TextView) findViewById(R.id.AppVersion);
				if (tv != null) {
					tv.setText(getString(R.string.app_version_mask, pi.versionName));
				}
			}
		}
		catch (Exception ex) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
    public void onStart() {
          super.onStart();
          // Analytics start is paired with the stop in onStop; failures are only printed, so they
          // never keep the activity from showing.
          try {
        	  // Start Google Analytics
        	  EasyTracker.getInstance().activityStart(this);
          }
          catch (Exception ex) {
        	  ex.printStackTrace();
          }
    }

    @Override
    public void onStop() {
          super.onStop();
          try {
        	  // Stop Google Analytics
        	  EasyTracker.getInstance().activityStop(this);
          }
          catch (Exception ex) {
        	  ex.printStackTrace();
          }
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	}
	
	public void QuickStartButton_onClick(View v) {
		try {
			// Starts the background word search; the task itself shows the progress dialog and
			// opens the game screen, so this handler returns at once.
			new SearchWordAndStartGameTask().execute();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			// The false argument reports the exception to analytics as non-fatal, unlike the true
			// used inside the task.
			EasyTracker.getTracker().sendException("LaunchActivity::QuickStartButton_onClick", ex, false);
			Application.showErrorToast(this, ex);
		}
	}
	
	public void ChoiceWordButton_onClick(View v) {
		try {
			Intent o = new Intent(this, StartCustomGameActivity.class);
			startActivity(o);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			EasyTracker.getTracker().sendException("LaunchActivity::ChoiceWordButton_onClick", ex, false);
			Application.showErrorToast(this, ex);
		}
	}
	
	public void ContinueGameButton_onClick(View v) {
		try {
			Intent o = new Intent(this, PlayedGamesActivity.class);
			startActivity(o);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			EasyTracker.getTracker().sendException("LaunchActivity::ContinueGameButton_onClick", ex, false);
			Application.showErrorToast(this, ex);
		}
	}
	
	public void SettingsButton_onClick(View v) {
		try {
			Intent o = new Intent(this, SettingsActivity.class);
			startActivity(o);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			EasyTracker.getTracker().sendException("LaunchActivity::SettingsButton_onClick", ex, false);
			Application.showErrorToast(this, ex);
		}
	}
	
	private class SearchWordAndStartGameTask extends AsyncTask<Void, Integer, Game> {
		
		/**
		 * Created in onPreExecute, retitled by onProgressUpdate and cancelled in onPostExecute,
		 * all on the UI thread.
		 */
		ProgressDialog mProgressDialog = null;
		
		/**
		 * Last error from the background or post-execute stage; if set, onPostExecute shows one
		 * action error toast after closing the dialog.
		 */
		Exception mEx = null;

		@Override
		protected void onPreExecute() {
			
			mProgressDialog = new ProgressDialog(LaunchActivity.this);
			if (mProgressDialog != null) {
				mProgressDialog.setMessage(getString(R.string.progress_msg_lookup_source_word));
				mProgressDialog.show();
			}
			
			Application.getInstance().displayTipIfPossible();
		}
		
		@Override
		protected Game doInBackground(Void... params) {
			
			try {
				
				Application app = Application.getInstance();
				
				GamesManager gm = null;
				
				SingleGame curGame = null;
				
				ArrayList<String> playedWords = null;
				try {
					// If this lookup fails, the error is kept in mEx but the search goes on
					// without the played-word filter, so a game may still start and the toast
					// still shows.
					playedWords = app.getGameDatabase().getSourceWordsOfPlayedGames();
				}
				catch (Exception ex) {
					mEx = ex;
					ex.printStackTrace();
					EasyTracker.getTracker().sendException("LaunchActivity::SearchWordAndStartGameTask::doInBackground - 1", ex, true);
				}
				
				// Sorting is required for the binarySearch below, which gives undefined results on
				// an unsorted list.
				if (playedWords != null) Collections.sort(playedWords);
				
				Resources res = getResources();
				int iMinSourceWordLen = res.getInteger(R.integer.min_source_word_length);
				int iMaxSourceWordLen = res.getInteger(R.integer.max_source_word_length);
				int iMinCountOfAvailWords = res.getInteger(R.integer.min_count_of_avail_words);
				
				while (true) {
					
					// Source word
					String strSourceWord = getRandomString(iMinSourceWordLen, iMaxSourceWordLen);
					
					if (playedWords != null) {
						// Redraws while the candidate is already among the played words; a
						// non-negative binarySearch result means an exact match.
						while (Collections.binarySearch(playedWords, strSourceWord) >= 0) {
							strSourceWord = getRandomString(iMinSourceWordLen, iMaxSourceWordLen);
						}
					}
					
					gm = app.getGameManager();
					// The manager holds no game while a candidate is built; only one that passes
					// the word-count test below is set as current.
					gm.setCurrentGame(null);
					
					if (strSourceWord != null) {
						
						curGame = SingleGame.buildNewGame(
								strSourceWord,
								app.getDictionaries().getLocale());
						
						boolean bIgnoreEquals = app.getResources().getBoolean(R.bool.ignore_equals_in_dictionary);
						
						SharedPreferences pref = PreferenceManager.
								   getDefaultSharedPreferences(LaunchActivity.this.getBaseContext());
						if (pref != null) {
							
							// The stored preference overrides the resource default; without a
							// stored value the resource value stands.
							bIgnoreEquals = pref.getBoolean("yo_is_different", bIgnoreEquals);
						}
						
						curGame.setYoIsDiff(bIgnoreEquals);
						
						// Passes a string resource id, which onProgressUpdate turns into the
						// dialog message on the UI thread.
						publishProgress(R.string.progress_msg_build_dictionary);
						
						curGame.buildAvailableWordsList(res, false);
						
						List<DictWord> availWords = curGame.getAvailWords();
						
						// Example: with min_count_of_avail_words at 20, a word yielding 15
						// available words is dropped and the loop draws again, while one yielding
						// 20 is kept.
						if (availWords != null && availWords.size() >= iMinCountOfAvailWords) {
							
							gm.setCurrentGame(curGame);
							
							return curGame;
						}
						else {
							// Try again
							continue;
						}
					}
				}
			}
			catch (Exception ex) {
				mEx = ex;
				ex.printStackTrace();
				EasyTracker.getTracker().sendException("LaunchActivity::SearchWordAndStartGameTask::doInBackground - 2", ex, true);
			}
			
			// Reached only after an exception; onPostExecute then starts nothing and reports mEx.
			return null;
		}
		
		@Override
		protected void onPostExecute(Game curGame) {
			
			if (curGame != null) {
				
				try {
					
					// Only SINGLE games open a screen; any other type falls through with nothing
					// started.
					switch (curGame.getType()) {
					
						case SINGLE:
							
							Intent o = new Intent(getApplicationContext(), SingleGameActivity.class);
							startActivity(o);
							break;
							
						default:
							break;
					}
				}
				catch (Exception ex) {
					mEx = ex;
					ex.printStackTrace();
					EasyTracker.getTracker().sendException("LaunchActivity::SearchWordAndStartGameTask::onPostExecute", ex, true);
				}
			}
			
			// The dialog closes whether or not a game was found, and before any error toast.
			try {
				if (mProgressDialog != null) {
					mProgressDialog.cancel();
					mProgressDialog = null;
				}
			}
			catch (Exception ex) {
			}
			
			if (mEx != null) {
				Application.showActionErrorToast(LaunchActivity.this, R.string.action_name_start_game, mEx);
			}
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			
			super.onProgressUpdate(values);
			try {
				if (mProgressDialog != null) {
					mProgressDialog.setMessage(getString(values[0])); // R.string.progress_msg_build_dictionary
				}
			}
			catch (Exception ex) {
				// ignore
			}
		}
		
		/**
		 * Returns a random word that has part of speech POS_NOUN, a length in [iMinLen, iMaxLen]
		 * inclusive, only characters from the letter set, and no saved game. Never returns null;
		 * it keeps drawing until such a word turns up.
		 */
		private String getRandomString(int iMinLen, int iMaxLen) throws Exception {
			
			Application app = Application.getInstance();
			DatabaseHelper dbHelper = app.getGameDatabase();
			DictionaryHolder dictionaries = app.getDictionaries();			
			Character[] arrLetters = dictionaries.getLetters();
			Random generator = new Random(new Date().getTime());
			
			do {
				// A uniform index in [0, length) picks the starting letter whose word list is
				// searched.
				int iLetterNdx = generator.nextInt(arrLetters.length);
				
				char startLetter = arrLetters[iLetterNdx];
				
				List<DictWord> list = dictionaries.getWordsArrayByLetter(startLetter, true);
				
				// A null or empty list for that letter sends the outer loop to draw another
				// letter.
				if (list != null && list.size() != 0) {
					
					// Words are drawn with replacement, and every draw uses up the budget. A list of
					// 10 allows 10 draws, which may repeat.
					int iTryCount = list.size();
					
					do {
						int iWord = generator.nextInt(list.size());
						
						DictWord dictWord = list.get(iWord);
						
						// Non-nouns skip all checks but still use up a try.
						if (dictWord.getPartOfSpeech() == DictWord.POS_NOUN) {
							String strWord = dictWord.getWord();
							
							// ==========================================
							
							int iLen = strWord.length();
							
							// Example: with bounds 6 and 10, a five-letter noun fails here and the
							// next try is drawn.
							if (iLen >= iMinLen && iLen <= iMaxLen) {
								
								boolean bPassed = true;
								
								// Check Characters...
								for (int iNdx = 0; iNdx < strWord.length(); iNdx++) {
								
									char ch = strWord.charAt(iNdx);
									boolean bFound = false;
									
									// Search character in characters set...
									for (Character c : arrLetters) {
										
										// Only the set letter is lowercased, so the word's
										// characters must already be lowercase to match: with a
										// set of A and B, the word ab passes while Ab fails.
										if (Character.toLowerCase(c.charValue()) == ch) {
											bFound = true;
											break;
										}
									}

									if (!bFound) {
										bPassed = false;
										break;
									}
								}
								
								if (bPassed) {
									
									// So, the word has approprate length and characters set
									// but maybe we play with that word yet...
									int iGameId = dbHelper.getGameId(strWord.toUpperCase(dictionaries.getLocale()));
									if (iGameId == 0) {
										// Perfect! Found!
										return strWord;
									}
								}
							}
							
							// ==========================================
						}
						
						iTryCount --;
					}
					while (iTryCount > 0);
				}
			}
			while (true);
		}
	};
}
