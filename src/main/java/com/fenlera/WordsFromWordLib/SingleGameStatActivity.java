/*
 * Shows statistics for the current single-player game and lets the player mark it finished.
 * onCreate takes the game from the game manager and closes the screen if there is none or it is
 * not single-player. It then walks the player's words to count words, letters and letter
 * frequencies, and fills each text view the layout has. The finish button asks for confirmation
 * and then runs a background task that marks the game finished and saves it. The screen changes
 * afterwards only if that save succeeded.
 */
package com.fenlera.WordsFromWordLib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.fenlera.dictionaries.DictWord;
import com.fenlera.dictionaries.Word;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class SingleGameStatActivity extends Activity
{
	private SingleGame	mGame;
	/**
	 * Two-digit day, month and year with a 24-hour time, used for the game's start time.
	 */
	private static final String STARTGAMEDATEFORMAT = "dd.MM.yy HH:mm:ss"; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Application app = Application.getInstance();
		// The theme is applied before setContentView so the inflated layout uses it.
		setTheme(app.getCurrentTheme());
		setContentView(R.layout.single_game_stat);

		Typeface font = app.getGameFont();
		if (font != null) {
			int []iViewesIds = { R.id.StatisticTitle,
								 R.id.WordsCountValue,
								 R.id.WordsCountText,
								 R.id.AvgWordLengthText,
								 R.id.AvgWordLengthText,
								 R.id.LettersCountText,
								 R.id.LettersCountText,
								 R.id.PopLetterText,
								 R.id.FirstPopLetterText,
								 R.id.MaxWordsCountText,
								 R.id.MaxWordsCountValue,
								 R.id.PopLetterValue,
								 R.id.FirstPopLetterValue,
								 R.id.GameStartTimetValue,
								 R.id.GameStartTimetText,
								 R.id.GamePlayedTimeText,
								 R.id.GamePlayedTimeValue,
								 R.id.GamePartsOfSpeechText,
								 R.id.GamePartsOfSpeechValue,
								 R.id.CompletePercentText,
								 R.id.CompletePercentValue,
								 R.id.FinishGameHint,
								 R.id.FinishGameButton
			                   };

			// Ids missing from the layout give null and are skipped.
			for (int iViewId : iViewesIds) {
				TextView view = (TextView) findViewById(iViewId);
				if (view != null) {
					view.setTypeface(font);
				}
			}
		}
		Resources res = getResources();
		// Percentage of dictionary words needed before the finish button is enabled; zero enables
		// it with no requirement and hides the hint.
		int iReqPercentForFinishGameFree = res.getInteger(R.integer.req_percent_for_finish_game_free);

		GamesManager gameManager = app.getGameManager();
		Game game = gameManager.getCurrentGame();
		if (game != null && game.getType() == Game.GameType.SINGLE) {
			mGame = (SingleGame) game;

			Collection<Word> words = mGame == null ? null : mGame.getPlayerWords();

			/* Считаем данные для статистики */
			Integer iWordsCount = 0;
			Integer iWordsInDict = 0;
			Integer iWordsNotInDict = 0;
			Integer iLettersCount = 0;

			TreeMap<Character, Integer> popLetters = new TreeMap<Character, Integer>();
			TreeMap<Character, Integer> firstLetters = new TreeMap<Character, Integer>();
			if (words != null) {
				iWordsCount = words.size();
				// Words whose state is FALSE count as not in the dictionary; every other state,
				// including UNKNOWN, counts as in it.
				for (Word word : words) {
					if (word.getInDictState() == Word.InDictState.FALSE) {
						++iWordsNotInDict;
					}
					else {
						++iWordsInDict;
					}

					String strWord = word.getWord();
					int iWordLen = strWord == null ? 0 : strWord.length();
					// Null or empty words still count in the word totals but add no letters.
					// Letters are map keys compared case-sensitively and are upper-cased only for
					// display. For example, "sun" and "sea" give 6 letters, first letters s:2, and
					// letters s:2, u:1, n:1, e:1, a:1.
					if (iWordLen > 0) {
						iLettersCount += iWordLen;
						Integer iFirstCount = firstLetters.get(strWord.charAt(0));
						if (iFirstCount == null) {
							firstLetters.put(strWord.charAt(0), 1);
						}
						else {
							firstLetters.put(strWord.charAt(0), iFirstCount + 1);
						}
						for (int i = 0; i < iWordLen; ++i) {
							char c = strWord.charAt(i);
							Integer iPopCount = popLetters.get(c);
							if (iPopCount == null) {
								popLetters.put(c, 1);
							}
							else {
								popLetters.put(c, iPopCount + 1);
							}
						}
					}
				}
			}
			Character charFirst = null;
			int iCharFirstCount = 0;
			Character charPop = null;
			int iCharPopCount = 0;

			// Finds the letter with the highest count. A tie with the current best clears the
			// result, and a later, strictly higher count sets it again, so a letter is reported
			// only when it alone is on top. For example, counts a:2, b:2, c:1 give null, which is
			// shown as absent.
			for (Map.Entry<Character, Integer> e : firstLetters.entrySet()) {
				int iValue = e.getValue();
				if (iValue > iCharFirstCount) {
					iCharFirstCount = iValue;
					charFirst = e.getKey();
				}
				else if (iValue == iCharFirstCount) {
					charFirst = null;
				}
			}

			// Same single-top-letter rule, applied to letters anywhere in the words.
			for (Map.Entry<Character, Integer> e : popLetters.entrySet()) {
				int iValue = e.getValue();
				if (iValue > iCharPopCount) {
					iCharPopCount = iValue;
					charPop = e.getKey();
				}
				else if (iValue == iCharPopCount) {
					charPop = null;
				}
			}
			// This is the share of in-dictionary words over the dictionary total, for example 15
			// of 60 gives 25.0. A zero total gives Infinity or NaN rather than an exception, so
			// the text and the finish check below use the value only when the total is positive.
			float fPercentComplete = (float) (iWordsInDict * 100) / mGame.getDictWordsTotalCount();

			TextView textWordsCount = (TextView) findViewById(R.id.WordsCountValue);
			if (textWordsCount != null) {
				textWordsCount.setText(String.format(getString(R.string.stat_words_count_mask),
				                                     iWordsCount,
				                                     iWordsInDict,
				                                     iWordsNotInDict));
			}
			TextView textAvgWordLength = (TextView) findViewById(R.id.AvgWordLengthValue);
			if (textAvgWordLength != null) {
				if (font != null) {
					textAvgWordLength.setTypeface(font);
				}
				// Zero words gives 0.0 instead of dividing 0 by 0; 12 letters over 3 words gives
				// 4.0.
				textAvgWordLength.setText(String.format(getString(R.string.stat_avg_word_length_mask),
				                                        iWordsCount == 0 ? 0.0 : (float) iLettersCount / iWordsCount));

			}
			TextView textLettersCount = (TextView) findViewById(R.id.LettersCountValue);
			if (textLettersCount != null) {
				if (font != null) {
					textLettersCount.setTypeface(font);
				}
				textLettersCount.setText(iLettersCount.toString());
			}

			TextView textPopLetter = (TextView) findViewById(R.id.PopLetterValue);
			if (textPopLetter != null) {
				if (charPop != null) {
					textPopLetter.setText(String.format(getString(R.string.stat_pop_letter_mask), charPop.toString().toUpperCase(),
					                                    iCharPopCount));
				}
				else {
					textPopLetter.setText(R.string.value_is_absent);
				}
			}

			TextView textStat = (TextView) findViewById(R.id.FirstPopLetterValue);
			if (textStat != null) {
				if (charFirst != null) {
					textStat.setText(String.format(getString(R.string.stat_first_pop_letter_mask),
						charFirst.toString().toUpperCase(),
						iCharFirstCount));
				} else {
					textStat.setText(R.string.value_is_absent);
				}
			}

			textStat = (TextView) findViewById(R.id.MaxWordsCountValue);
			if (textStat != null) {
				Integer iAvailDictTotalCount = mGame.getDictWordsTotalCount();
				// A negative total is shown as absent, while zero is shown as 0.
				if (iAvailDictTotalCount >= 0) {
					textStat.setText(iAvailDictTotalCount.toString());
				}
				else {
					textStat.setText(R.string.value_is_absent);
				}
			}
			textStat = (TextView) findViewById(R.id.GameStartTimetValue);
			if (textStat != null) {
				Date date = mGame.getStartTime();
				if (date != null) {
					SimpleDateFormat formatStartTime = new SimpleDateFormat(STARTGAMEDATEFORMAT);
					textStat.setText(formatStartTime.format(date));
				}
				else {
					textStat.setText(R.string.value_is_absent);
				}
			}

			TextView textPlayedTime = (TextView) findViewById(R.id.GamePlayedTimeValue);
			if (textPlayedTime != null) {
				// The value is divided by 1000 to get seconds, then split into hours, minutes and
				// seconds; 3725 seconds shows as 1:02:05.
				long lPlayedTime = mGame.getPlayingTime() / 1000;
				textPlayedTime.setText(String.format("%d:%02d:%02d", lPlayedTime / 3600, (lPlayedTime % 3600) / 60, lPlayedTime % 60 ));
			}

			textStat = (TextView) findViewById(R.id.CompletePercentValue);
			if (textStat != null) {
				if (mGame.getDictWordsTotalCount() > 0) {
					textStat.setText(String.format(getString(R.string.stat_complete_percent_mask), fPercentComplete));
				}
				else {
					textStat.setText(R.string.value_is_absent);
				}
			}
			int iPartsOfSpeech = mGame.getPartsOfSpeech();
			// all parts of speech are enabled
			if (iPartsOfSpeech == DictWord.POS_ALL) {
				// For any other setting the row keeps the visibility the layout gives it.
				View viewPartsOfSpeech = findViewById(R.id.GamePartsOfSpeech);
				if (viewPartsOfSpeech != null) {
					viewPartsOfSpeech.setVisibility(View.VISIBLE);
					TextView textValue = (TextView) findViewById(R.id.GamePartsOfSpeechValue);
					if (textValue != null) {
						textValue.setText(R.string.stat_game_parts_of_speech_all);
					}
				}
			}
			TextView textFinishGameHint = (TextView) findViewById(R.id.FinishGameHint);
			TextView btnFinishGame = (TextView) findViewById(R.id.FinishGameButton);
			if (!mGame.isFinished()) {
				// A positive requirement is written into the hint; a zero requirement hides the
				// hint.
				if (iReqPercentForFinishGameFree > 0) {
					textFinishGameHint.setText(String.format(getString(R.string.finish_game_hint_mask), iReqPercentForFinishGameFree));
				}
				else {
					textFinishGameHint.setVisibility(View.GONE);
				}
				// Otherwise the button keeps the state set in the layout. With a requirement of 30
				// and 15 of 60 words found, 25.0 is below 30, so the button is not enabled here.
				if (iReqPercentForFinishGameFree == 0 || (mGame.getDictWordsTotalCount() > 0 && fPercentComplete >= iReqPercentForFinishGameFree)) {
					if (btnFinishGame != null) {
						btnFinishGame.setClickable(true);
						btnFinishGame.setEnabled(true);
					}
				}
			}
			else {
				// A finished game hides the button and shows the finished message in the hint.
				btnFinishGame.setVisibility(View.GONE);
				textFinishGameHint.setText(R.string.game_is_finished);
			}
		}
		else {
			// No game, or a game of another type, closes the screen at once.
			finish();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		try {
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
	    	EasyTracker.getInstance().activityStop(this);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Asks for confirmation first: Yes starts the background task with this screen's game, and No
	 * just closes the dialog. Errors while building the dialog are reported and shown as a toast.
	 */
	public void FinishGameButton_onClick(View target) {
		try {
			AlertDialog dlg = new AlertDialog.Builder(this).create();
			dlg.setTitle(getString(R.string.app_name));
			dlg.setMessage(getString(R.string.dlg_msg_finish_game_confirm));
			dlg.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					new SetGameFinishedTask(mGame).execute();
				}
			});
			dlg.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.btn_no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			dlg.show();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			EasyTracker.getTracker().sendException("SingleGameActivity::FinishGameButton_onClick", ex, true);
			Application.showErrorToast(this, ex);
		}
	}

	private class SetGameFinishedTask extends AsyncTask<Void , Void , Void> {
		SingleGame mGame = null;
		Exception mEx = null;

		SetGameFinishedTask(SingleGame game) {
			mGame = game;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The flag is set before saving so the saved game records it; if anything throws, the
			// flag is set back to false.
			try {
				mGame.setFinished(true);
				Application app = Application.getInstance();
				DatabaseHelper dbHelper = app.getGameDatabase();
				dbHelper.saveSingleGame(mGame);
			}
			catch (Exception ex) {
				mEx = ex;
				ex.printStackTrace();
				EasyTracker.getTracker().sendException("SingleGameStatActivity::SetGameFinishedTask::doInBackground", ex, true);
				mGame.setFinished(false);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void nothing) {
			try {
				if (mGame.isFinished()) {
					TextView textFinishGameHint = (TextView) findViewById(R.id.FinishGameHint);
					TextView btnFinishGame = (TextView) findViewById(R.id.FinishGameButton);
					btnFinishGame.setVisibility(View.GONE);
					textFinishGameHint.setText(R.string.game_is_finished);
					// The hint is made visible again because onCreate hid it when no percentage
					// was required.
					textFinishGameHint.setVisibility(View.VISIBLE);
					EasyTracker.getTracker().sendEvent("UX", "Game is finished", "", 0L );
				}
			}
			catch (Exception ex) {
				EasyTracker.getTracker().sendException("SingleGameStatActivity::SetGameFinishedTask::onPostExecute", ex, true);
				ex.printStackTrace();
			}
		}
	}
}
