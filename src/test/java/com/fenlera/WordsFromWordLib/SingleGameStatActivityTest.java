/*
 * Tests the statistics screen over the current game, finishing a game, and the definition screen.
 * Games are built with SingleGameActivityTest.newGame, so each screen reads whichever game was
 * made current. AsyncTasks run inline and main looper work is flushed before checks. The finish
 * test keeps the game screen stopped while the statistics screen finishes the game, then restarts
 * it to show the finished state.
 */
package com.fenlera.WordsFromWordLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.fenlera.WordsFromWordLib.SingleGameActivityTest.newGame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlera.dictionaries.DictWord;
import com.fenlera.dictionaries.Word;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Game statistics, finishing a game, and word definitions.
 */
@RunWith(RobolectricTestRunner.class)
public class SingleGameStatActivityTest {

	private Application mApp;

	@Before
	public void setUp() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		mApp = Application.getInstance();
	}

	@Test
	public void statisticsShowTheGameAndFinishingIsStored() throws Exception {
		SingleGame game = newGame("telephone", 1);
		for (String strWord : new String[] { "hotel", "phone", "note", "tep" }) {
			// All four words start as UNKNOWN, yet the screen counts hotel, phone and note as
			// dictionary words and tep as not.
			game.addUserWord(new Word(strWord, Word.InDictState.UNKNOWN, 1));
		}
		Date start = new Date(1700000000000L);
		game.setStartTime(start);
		// 3725000 ms is 3725 s, shown as 1:02:05.
		game.setPlayingTime(3725000);
		ActivityController<SingleGameActivity> gameScreen = Robolectric.buildActivity(SingleGameActivity.class).setup();
		// The game screen is paused and stopped while statistics are open, then restarted at the
		// end of the test.
		gameScreen.pause().stop();
		SingleGameStatActivity stat = Robolectric.buildActivity(SingleGameStatActivity.class).setup().get();

		int iTotal = game.getDictWordsTotalCount();
		assertEquals("4 (3 in the dictionary, 1 not)", text(stat, R.id.WordsCountValue));
		// 17 letters over 4 words is 4.25, shown rounded to 4.3.
		assertEquals("4.3", text(stat, R.id.AvgWordLengthValue));
		assertEquals("17", text(stat, R.id.LettersCountValue));
		// Each of the four words holds one E, the most of any letter.
		assertEquals("E (4)", text(stat, R.id.PopLetterValue));
		assertEquals("—", text(stat, R.id.FirstPopLetterValue));
		assertEquals(String.valueOf(iTotal), text(stat, R.id.MaxWordsCountValue));
		assertEquals(new SimpleDateFormat("dd.MM.yy HH:mm:ss").format(start), text(stat, R.id.GameStartTimetValue));
		assertEquals("1:02:05", text(stat, R.id.GamePlayedTimeValue));
		// Three dictionary words out of iTotal, as a percentage with one decimal: 300 / iTotal.
		assertEquals(String.format("%1$.1f%%", 300f / iTotal), text(stat, R.id.CompletePercentValue));
		assertEquals(View.GONE, stat.findViewById(R.id.GamePartsOfSpeech).getVisibility());
		// Confirms the four words stay under the 30 percent that the disabled finish button is
		// checked against.
		assertTrue(300f / iTotal < 30);
		assertFalse(stat.findViewById(R.id.FinishGameButton).isEnabled());

		// enough dictionary words reach the required percent
		for (DictWord dictWord : game.getAvailWords()) {
			// Adds unused dictionary words until the player has iTotal * 3 / 10 + 2 words; for
			// iTotal 40 that is 14 words, 13 of them from the dictionary, which is 32.5 percent.
			if (!game.isSourceWord(dictWord.getWord()) && game.isNewWord(dictWord.getWord())
					&& game.getPlayerWords().size() < iTotal * 3 / 10 + 2) {
				game.addUserWord(new Word(dictWord.getWord(), Word.InDictState.UNKNOWN, 2));
			}
		}
		// A new statistics screen re-reads the game, now with finishing enabled.
		stat = Robolectric.buildActivity(SingleGameStatActivity.class).setup().get();
		stat.findViewById(R.id.FinishGameButton).performClick();
		// Finishing asks for confirmation, which is accepted with the positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(game.isFinished());
		assertEquals(mApp.getString(R.string.game_is_finished), text(stat, R.id.FinishGameHint));
		assertEquals(View.GONE, stat.findViewById(R.id.FinishGameButton).getVisibility());
		// The finished game is stored and listed under FILTER_FINISHED.
		Cursor finished = mApp.getGameDatabase().getSavedGamesCursor(DatabaseHelper.FILTER_FINISHED);
		assertTrue(finished.moveToFirst());
		assertEquals("TELEPHONE", finished.getString(finished.getColumnIndex("SourceWord")));
		finished.close();

		// The restarted game screen shows the finished state without being rebuilt.
		gameScreen.restart().start().resume();
		assertEquals(View.GONE, gameScreen.get().findViewById(R.id.NewWord).getVisibility());
	}

	@Test
	public void allPartsOfSpeechShowTheirRow() throws Exception {
		// 1023 is the mask the custom game screen stores for all parts of speech.
		newGame("telephone", 1023);
		SingleGameStatActivity stat = Robolectric.buildActivity(SingleGameStatActivity.class).setup().get();
		assertEquals(View.VISIBLE, stat.findViewById(R.id.GamePartsOfSpeech).getVisibility());
		assertEquals("All", text(stat, R.id.GamePartsOfSpeechValue));
	}

	@Test
	public void definitionScreenShowsDefinitionsAndOnlineDictionaries() throws Exception {
		newGame("education", 1);
		DefinitionActivity definition = Robolectric.buildActivity(DefinitionActivity.class,
				new Intent().putExtra(DefinitionActivity.EXTRAS_WORD, "coat")).setup().get();
		assertEquals("coat", text(definition, R.id.DefWord));
		// Each definition is written as a tab and dash, the text, then a semicolon and newline.
		assertEquals("\t - a piece of clothing worn over other clothes;\n\t - a layer of paint;\n", text(definition, R.id.DefText));

		ListView dictionaries = (ListView) definition.findViewById(R.id.OnlineDictionaryEntries);
		assertEquals(2, dictionaries.getAdapter().getCount());
		View entry = dictionaries.getAdapter().getView(1, null, dictionaries);
		assertEquals("Wikipedia", ((TextView) entry.findViewById(R.id.OnlineDictionaryTitle)).getText().toString());
		assertEquals("https://en.wikipedia.org/wiki/coat", ((TextView) entry.findViewById(R.id.OnlineDictionaryUrl)).getText().toString());
		// The click reports position 0, so the page opened is the first entry's Wiktionary URL,
		// not the Wikipedia entry passed as the view.
		dictionaries.performItemClick(entry, 0, 0);
		Intent view = shadowOf(definition).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("https://en.wiktionary.org/wiki/coat"), view.getData());

		definition = Robolectric.buildActivity(DefinitionActivity.class,
				new Intent().putExtra(DefinitionActivity.EXTRAS_WORD, "tuna")).setup().get();
		// A word with no definition leaves the text empty.
		assertEquals("", text(definition, R.id.DefText));
	}

	private static String text(android.app.Activity activity, int iId) {
		return ((TextView) activity.findViewById(iId)).getText().toString();
	}
}
