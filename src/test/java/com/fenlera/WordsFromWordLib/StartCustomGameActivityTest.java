/*
 * Tests the custom game screen, where the player spells a source word from a table of letter
 * buttons and starts a game with it. spell taps buttons by their label; the word view, clear
 * button and start button then change what is spelled and whether start and clear are enabled.
 * Starting makes a game current and opens SingleGameActivity, with the parts of speech taken from
 * the radio buttons and any stored game for the same word brought back.
 */
package com.fenlera.WordsFromWordLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.fenlera.dictionaries.DictWord;
import com.fenlera.dictionaries.Word;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Choosing a word: the custom game screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartCustomGameActivityTest {

	private ActivityController<StartCustomGameActivity> mController;
	private StartCustomGameActivity mActivity;

	@Before
	public void setUp() {
		// Background work runs inline, so after a tap on start and a drained main looper the game
		// is built.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The controller is kept so a test can recreate the activity.
		mController = Robolectric.buildActivity(StartCustomGameActivity.class).setup();
		mActivity = mController.get();
	}

	@Test
	public void lettersSpellTheWordAndStartOpensTheGame() throws Exception {
		TextView word = (TextView) mActivity.findViewById(R.id.WordView);
		assertButtonsEnabled(false);
		spell("CAT");
		assertEquals("CAT", word.getText().toString());
		assertButtonsEnabled(true);
		word.performClick();
		// Each tap on the word view drops the last letter: CAT, then CA, then C; both buttons stay
		// enabled while any letter remains.
		word.performClick();
		assertEquals("C", word.getText().toString());
		assertButtonsEnabled(true);
		word.performClick();
		assertEquals("", word.getText().toString());
		assertButtonsEnabled(false);
		spell("CAT");
		mActivity.findViewById(R.id.ClearWordButton).performClick();
		assertEquals("", word.getText().toString());
		assertButtonsEnabled(false);

		spell("EDUCATION");
		mActivity.findViewById(R.id.StartGameButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SingleGameActivity.class.getName(),
				shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
		SingleGame game = currentGame();
		assertEquals("EDUCATION", game.getSourceWord());
		// The default is the nouns-only mask 1, and every available word carries the noun flag.
		assertEquals(1, game.getPartsOfSpeech());
		for (DictWord dictWord : game.getAvailWords()) {
			assertTrue(dictWord.getWord(), dictWord.isPartOfSpeech(DictWord.POS_NOUN));
		}
	}

	@Test
	public void allPartsOfSpeechTakeOtherWordsToo() throws Exception {
		((android.widget.RadioButton) mActivity.findViewById(R.id.POS_AllParts)).setChecked(true);
		spell("EDUCATION");
		mActivity.findViewById(R.id.StartGameButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		SingleGame game = currentGame();
		// Choosing all parts stores mask 1023, which brings in words such as edit and cute beside
		// nouns.
		assertEquals(1023, game.getPartsOfSpeech());
		List<String> words = new ArrayList<String>();
		for (DictWord dictWord : game.getAvailWords()) {
			words.add(dictWord.getWord());
		}
		assertTrue(words.containsAll(Arrays.asList("edit", "donate", "cute", "coat")));
	}

	@Test
	public void savedGameBringsItsWordsBack() throws Exception {
		Application app = Application.getInstance();
		// A stored game for the same source word is what start brings back instead of a fresh one.
		SingleGame saved = SingleGame.buildNewGame("education", app.getDictionaries().getLocale());
		saved.addUserWord(new Word("coat", Word.InDictState.UNKNOWN, 5));
		app.getGameDatabase().saveSingleGame(saved);

		spell("EDUCATION");
		mActivity.findViewById(R.id.StartGameButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		List<Word> words = currentGame().getPlayerWords();
		// Only the stored word comes back; nothing else is added to the player's list.
		assertEquals(1, words.size());
		assertEquals("coat", words.get(0).getWord());
	}

	@Test
	public void spelledWordSurvivesAConfigurationChange() {
		spell("CAT");
		// recreate destroys and rebuilds the activity as a configuration change does, so the
		// spelled word must return through saved state.
		mActivity = mController.recreate().get();
		assertEquals("CAT", ((TextView) mActivity.findViewById(R.id.WordView)).getText().toString());
		assertButtonsEnabled(true);
	}

	private void spell(String strWord) {
		TableLayout table = (TableLayout) mActivity.findViewById(R.id.LettersTable);
		// Each character is matched by scanning every row for buttons whose label equals it, and
		// every match is clicked, so a letter shown twice would be tapped twice.
		for (char c : strWord.toCharArray()) {
			for (int iRow = 0; iRow < table.getChildCount(); iRow++) {
				ViewGroup row = (ViewGroup) table.getChildAt(iRow);
				// Each row child is cast to TextView, so the table must hold only text-bearing
				// buttons.
				for (int i = 0; i < row.getChildCount(); i++) {
					TextView button = (TextView) row.getChildAt(i);
					if (button.getText().toString().equals(String.valueOf(c))) {
						button.performClick();
					}
				}
			}
		}
	}

	private void assertButtonsEnabled(boolean bEnabled) {
		// Start and clear are checked together because both follow whether any letter is spelled.
		assertEquals(bEnabled, mActivity.findViewById(R.id.StartGameButton).isEnabled());
		assertEquals(bEnabled, mActivity.findViewById(R.id.ClearWordButton).isEnabled());
	}

	private static SingleGame currentGame() {
		return (SingleGame) Application.getInstance().getGameManager().getCurrentGame();
	}
}
