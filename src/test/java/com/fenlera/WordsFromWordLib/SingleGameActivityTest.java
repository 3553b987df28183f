/*
 * Drives quick start and the single game screen under Robolectric, covering word building, the
 * hint line, the word context menu, the options menu, finished games and the dictionary include
 * and exclude lists. Each test makes a game current, through newGame or quick start, and builds
 * SingleGameActivity over it. It then taps letter views and buttons and reads back view text, the
 * grid adapter and the game database. AsyncTasks run inline unless a test installs its own
 * executor, and work posted to the main looper is flushed with idle() before results are read.
 * Application.getInstance() supplies the dictionaries, game manager and databases that the tests
 * share with the activity.
 */
package com.fenlera.WordsFromWordLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.fenlera.dictionaries.DictionaryHolder;
import com.fenlera.dictionaries.Word;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Quick start and playing a single game.
 */
@RunWith(RobolectricTestRunner.class)
public class SingleGameActivityTest {

	private Application mApp;
	/**
	 * The screen under test; startGame and the finished game test replace it each time they build
	 * a new activity.
	 */
	private SingleGameActivity mActivity;

	@Before
	public void setUp() {
		// Runs every AsyncTask body at once on the calling thread, so background work started by a
		// click has finished before the next assertion; quickStartLeavingOnlyEducation swaps in
		// its own executor.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		mApp = Application.getInstance();
	}

	@Test
	public void quickStartOpensAnUnplayedWordWithEnoughWords() throws Exception {
		SingleGame game = quickStartLeavingOnlyEducation();
		// Quick start only accepts a source word whose available list reaches the
		// min_count_of_avail_words resource.
		assertTrue(game.getAvailWords().size() >= mApp.getResources().getInteger(R.integer.min_count_of_avail_words));
		// the letter lists loaded to pick the word don't pass the game's parts of speech by
		for (com.fenlera.dictionaries.DictWord word : game.getAvailWords()) {
			// Parts of speech are bit flags, so a word belongs to the game when at least one of
			// its bits is also set in the game's mask.
			assertTrue(word.getWord(), (word.getPartOfSpeech() & game.getPartsOfSpeech()) != 0);
		}

		// the tip window shows one of the tips while the game loads
		List<String> tips = Arrays.asList(mApp.getResources().getStringArray(R.array.game_load_tips));
		// The tip dialog is a separate window, so it is found through the shadow window manager
		// rather than in the activity's view tree.
		ShadowWindowManagerImpl windowManager = Shadow.extract(mApp.getSystemService(Context.WINDOW_SERVICE));
		boolean tipShown = false;
		for (View view : windowManager.getViews()) {
			TextView tip = (TextView) view.findViewById(R.id.tip_text);
			tipShown |= tip != null && tips.contains(tip.getText().toString());
		}
		assertTrue(tipShown);
	}

	@Test
	public void quickStartPassesLettersWithoutANoun() throws Exception {
		// the letters that education lacks keep only words that are not nouns alone
		DictionaryHolder dictionaries = mApp.getDictionaries();
		// These are exactly the letters that do not occur in EDUCATION, so the letter lists the
		// search loads for other source words lose their noun-only entries.
		for (char c : "bfghjklmpqrsvwxyz".toCharArray()) {
			for (com.fenlera.dictionaries.DictWord word : new ArrayList<com.fenlera.dictionaries.DictWord>(dictionaries.getWordsArrayByLetter(c, true))) {
				// A value of exactly 1 is a word that is only a noun; words that carry further
				// bits stay listed.
				if (word.getPartOfSpeech() == 1) {
					dictionaries.addExcludeWord(word.getWord());
				}
			}
			// An included made-up word keeps each of these letter lists non-empty, so the search
			// meets lists that hold no noun-only word.
			dictionaries.addIncludeWord(c + "qq");
		}
		// Passing means the search still ends inside the timeout and picks EDUCATION.
		quickStartLeavingOnlyEducation();
	}

	@Test
	public void lettersBuildTheWordAndAddStoresIt() throws Exception {
		// EDUCATION puts E0 D1 U2 C3 A4 T5 I6 O7 N8 in the letter row, which letter(int) and tap
		// index into.
		startGame("education");
		TextView newWord = (TextView) mActivity.findViewById(R.id.NewWord);
		TextView hint = (TextView) mActivity.findViewById(R.id.Hint);
		View add = mActivity.findViewById(R.id.add_new_word);

		tap("coat");
		assertEquals("coat", newWord.getText().toString());
		assertTrue(add.isEnabled());
		letter(5).performClick(); // the last letter, T, is taken back
		assertEquals("coa", newWord.getText().toString());
		// Tapping the new word itself drops its last letter.
		newWord.performClick();
		assertEquals("co", newWord.getText().toString());
		mActivity.findViewById(R.id.rem_new_word).performClick();
		assertEquals("", newWord.getText().toString());
		assertFalse(add.isEnabled());

		// The number of dictionary words reachable in this game, used in each expected hint.
		int iTotal = currentGame().getDictWordsTotalCount();
		tap("coat");
		add.performClick();
		// The letters figure sums the lengths of the player's words: coat gives 4.
		assertEquals("Words: 1 of " + iTotal + ", letters: 4", hint.getText().toString());

		// The hint warns before adding; the word is still accepted below and listed as not in the
		// dictionary.
		tap("cod");
		assertEquals(mActivity.getString(R.string.word_not_in_dictionary), hint.getText().toString());
		add.performClick();
		assertEquals("\"cod\" is not in the dictionary", ShadowToast.getTextOfLatestToast());
		assertEquals(2, grid().getAdapter().getCount());
		// Letters 7 is coat 4 plus cod 3, while the word count keeps the word that is not in the
		// dictionary apart.
		assertEquals("Words: 1 (+1 not in the dictionary) of " + iTotal + ", letters: 7", hint.getText().toString());

		tap("coat");
		assertEquals(mActivity.getString(R.string.word_already_in_list), hint.getText().toString());
		// A duplicate or the source word itself is refused by disabling add, not by a toast.
		assertFalse(add.isEnabled());
		mActivity.findViewById(R.id.rem_new_word).performClick();
		tap("education");
		assertEquals(mActivity.getString(R.string.new_word_is_source_word), hint.getText().toString());
		assertFalse(add.isEnabled());

		// autosave stored both words at once
		DatabaseHelper db = mApp.getGameDatabase();
		// Rows come back in the order the words were added, and cod is stored even though it is
		// not in the dictionary.
		assertEquals(Arrays.asList("coat", "cod"), words(db.getWordsByGame(db.getGameId("EDUCATION"))));
	}

	@Test
	public void wordMenuShowsDefinitionIncludesExcludesAndRemoves() throws Exception {
		startGame("education");
		tap("coat");
		mActivity.findViewById(R.id.add_new_word).performClick();
		tap("cod");
		mActivity.findViewById(R.id.add_new_word).performClick();
		// Flushes what the add clicks posted to the main looper before the menus read the grid.
		shadowOf(Looper.getMainLooper()).idle();
		int iTotal = currentGame().getDictWordsTotalCount();

		// The menu is built for the grid row that holds the word, and its item is run directly
		// without a long press.
		contextMenu("coat").performIdentifierAction(R.id.word_menu_item_definition, 0);
		Intent definition = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(DefinitionActivity.class.getName(), definition.getComponent().getClassName());
		assertEquals("coat", definition.getStringExtra("word"));

		contextMenu("cod").performIdentifierAction(R.id.word_menu_item_include_to_dictionary, 0);
		// Including and excluding first ask for confirmation, which confirm accepts.
		confirm();
		assertEquals(Word.InDictState.TRUE, word("cod").getInDictState());
		// Including a word the dictionary lacked raises the reachable total by one and puts the
		// word in its letter list.
		assertEquals(iTotal + 1, currentGame().getDictWordsTotalCount());
		assertNotNull(find(mApp.getDictionaries(), "cod"));

		contextMenu("cod").performIdentifierAction(R.id.word_menu_item_exclude_from_dictionary, 0);
		confirm();
		assertEquals(Word.InDictState.FALSE, word("cod").getInDictState());
		// Excluding the word again brings the total back to its starting value.
		assertEquals(iTotal, currentGame().getDictWordsTotalCount());

		contextMenu("cod").performIdentifierAction(R.id.word_menu_item_remove, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// Removal updates the grid and the stored rows without an explicit save.
		assertEquals(1, grid().getAdapter().getCount());
		DatabaseHelper db = mApp.getGameDatabase();
		assertEquals(Arrays.asList("coat"), words(db.getWordsByGame(db.getGameId("EDUCATION"))));
	}

	@Test
	public void optionsMenuSavesOnlyWithoutAutosaveAndOpensStatistics() throws Exception {
		startGame("education");
		RoboMenu menu = new RoboMenu(mActivity);
		mActivity.onCreateOptionsMenu(menu);
		// Autosave is on by default, so neither save nor compare is offered.
		assertNull(menu.findItem(R.id.game_save));
		assertNull(menu.findItem(R.id.game_compare));
		shadowOf(mActivity).clickMenuItem(R.id.game_stat);
		assertEquals(SingleGameStatActivity.class.getName(),
				shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());

		// commit writes synchronously, so the next activity already sees autosave switched off.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("autosave_played_games", false).commit();
		startGame("classroom");
		tap("room");
		mActivity.findViewById(R.id.add_new_word).performClick();
		DatabaseHelper db = mApp.getGameDatabase();
		// getGameId gives 0 here because adding a word did not store the game.
		assertEquals(0, db.getGameId("CLASSROOM"));
		menu = new RoboMenu(mActivity);
		mActivity.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.game_save));
		shadowOf(mActivity).clickMenuItem(R.id.game_save);
		shadowOf(Looper.getMainLooper()).idle();
		// After the save item runs and the looper drains, the stored game holds its one word.
		assertEquals(Arrays.asList("room"), words(db.getWordsByGame(db.getGameId("CLASSROOM"))));
	}

	@Test
	public void finishedGameShowsWordsLeftAndTheAd() throws Exception {
		SingleGame game = newGame("telephone", 1);
		// hotel is in the dictionary and tep is not, which the hint reports as 1 (+1 not in the
		// dictionary) with letters 5 + 3 = 8.
		game.addUserWord(new Word("hotel", Word.InDictState.UNKNOWN, 1));
		game.addUserWord(new Word("tep", Word.InDictState.UNKNOWN, 2));
		game.setFinished(true);
		DatabaseHelper db = mApp.getGameDatabase();
		// The game is stored as finished and is also current, so the new activity opens it in the
		// finished state.
		db.saveSingleGame(game);
		mActivity = Robolectric.buildActivity(SingleGameActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		TextView hint = (TextView) mActivity.findViewById(R.id.Hint);
		assertEquals("Words: 1 (+1 not in the dictionary) of " + game.getDictWordsTotalCount() + ", letters: 8", hint.getText().toString());

		// the player's word that is not in the dictionary can be removed, and stays removed
		contextMenu("tep").performIdentifierAction(R.id.word_menu_item_remove, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// Removing tep leaves letters 5 and no count of words outside the dictionary.
		assertEquals("Words: 1 of " + game.getDictWordsTotalCount() + ", letters: 5", hint.getText().toString());
		assertEquals(Arrays.asList("hotel"), words(db.getWordsByGame(db.getGameId("TELEPHONE"))));
		// A fresh activity shows what was stored, so the removal is read back from the database.
		mActivity = Robolectric.buildActivity(SingleGameActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(View.GONE, mActivity.findViewById(R.id.NewWord).getVisibility());
		assertEquals(View.GONE, mActivity.findViewById(R.id.add_new_word).getVisibility());
		TextView ad = (TextView) mActivity.findViewById(R.id.adView);
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertEquals("Ad", ad.getText().toString());
		// The grid lists the player's words and then the words left unfound: hotel plus
		// getLeftWords().
		assertEquals(1 + game.getLeftWords().size(), grid().getAdapter().getCount());
		// Letter views stop taking taps once the game is finished.
		assertFalse(letter(0).hasOnClickListeners());
	}

	@Test
	public void sourceWordYieldsWordsUsingEachLetterPositionOnce() throws Exception {
		List<String> words = new ArrayList<String>();
		// Mask 1 is the nouns-only game used throughout these tests.
		for (com.fenlera.dictionaries.DictWord word : newGame("education", 1).getAvailWords()) {
			words.add(word.getWord());
		}
		assertTrue(words.containsAll(Arrays.asList("coat", "taco", "tonic", "iota", "ocean", "education")));
		// cocoa needs two c and two o, need two e: EDUCATION has one of each
		assertFalse(words.contains("cocoa"));
		assertFalse(words.contains("need"));
		// a verb is left out of a nouns-only game
		assertFalse(words.contains("edit"));
	}

	@Test
	public void includeAndExcludeSurviveAReload() throws Exception {
		DictionaryHolder dictionaries = mApp.getDictionaries();
		dictionaries.addIncludeWord("cod");
		dictionaries.addExcludeWord("coat");
		// A new holder over the same database and index resource shows whether the lists were
		// stored rather than only held in memory.
		DictionaryHolder reloaded = new DictionaryHolder(mApp, mApp.getDictDatabase(), R.raw.dict_ndx);
		assertNotNull(find(reloaded, "cod"));
		assertNull(find(reloaded, "coat"));

		// including an excluded dictionary word drops its exclusion
		reloaded.addIncludeWord("coat");
		// The second reload shows that including coat, an excluded dictionary word, lifted its
		// exclusion in storage.
		reloaded = new DictionaryHolder(mApp, mApp.getDictDatabase(), R.raw.dict_ndx);
		assertNotNull(find(reloaded, "coat"));
	}

	/**
	 * Plays every other source word and taps quick start, which has to pick EDUCATION. The search
	 * runs on its own thread, so a search that never ends fails the test.
	 */
	private SingleGame quickStartLeavingOnlyEducation() throws Exception {
		DatabaseHelper db = mApp.getGameDatabase();
		// Storing these six games marks them as played, which leaves EDUCATION as the only
		// unplayed source word for quick start.
		for (String strWord : new String[] { "classroom", "blackboard", "telephone", "adventure", "chocolate", "dictionary" }) {
			db.addGame(SingleGame.buildNewGame(strWord, mApp.getDictionaries().getLocale()));
		}
		LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		ExecutorService search = Executors.newSingleThreadExecutor();
		// A real worker thread replaces the inline executor, so a search that never ends cannot
		// hang the test thread.
		ShadowPausedAsyncTask.overrideExecutor(search);
		launch.findViewById(R.id.QuickStartButton).performClick();
		// The click has already submitted the task; shutdown lets it finish and accepts no more
		// work.
		search.shutdown();
		// awaitTermination returns false if the search is still running after 30 seconds, which
		// fails the test.
		assertTrue(search.awaitTermination(30, TimeUnit.SECONDS));
		// Results come back through the main looper, which must be drained before the started
		// intent and the current game can be read.
		shadowOf(Looper.getMainLooper()).idle();

		Intent started = shadowOf(launch).getNextStartedActivity();
		assertEquals(SingleGameActivity.class.getName(), started.getComponent().getClassName());
		SingleGame game = (SingleGame) mApp.getGameManager().getCurrentGame();
		assertEquals("EDUCATION", game.getSourceWord());
		return game;
	}

	/**
	 * Builds the game's word list and makes it current, as the screens that start a game do.
	 */
	static SingleGame newGame(String strWord, int iPartsOfSpeech) throws Exception {
		Application app = Application.getInstance();
		SingleGame game = SingleGame.buildNewGame(strWord, app.getDictionaries().getLocale());
		// The mask is set before the list is built, so the list holds only words of those parts of
		// speech.
		game.setPartsOfSpeech(iPartsOfSpeech);
		game.buildAvailableWordsList(app.getResources(), false);
		// Making the game current is what lets SingleGameActivity and SingleGameStatActivity open
		// it when they are built.
		app.getGameManager().setCurrentGame(game);
		return game;
	}

	private void startGame(String strWord) throws Exception {
		newGame(strWord, 1);
		mActivity = Robolectric.buildActivity(SingleGameActivity.class).setup().get();
	}

	private SingleGame currentGame() {
		return (SingleGame) mApp.getGameManager().getCurrentGame();
	}

	private View letter(int iNdx) {
		// The children of LettersLayout follow the source word's letter order, so an index is a
		// position in the source word.
		return ((LinearLayout) mActivity.findViewById(R.id.LettersLayout)).getChildAt(iNdx);
	}

	/**
	 * Taps the source word's letters that spell the word, each position once.
	 */
	private void tap(String strWord) {
		String strSource = currentGame().getSourceWord();
		boolean[] used = new boolean[strSource.length()];
		for (char c : strWord.toUpperCase().toCharArray()) {
			// A letter that is missing from the source, or used more often than it occurs, leaves
			// indexOf at -1 and the array access throws, so the word must fit the source.
			int iNdx = strSource.indexOf(c);
			while (used[iNdx]) {
				// For "tee" in TELEPHONE, the second E is searched for after the used E at 1 and
				// found at 3.
				iNdx = strSource.indexOf(c, iNdx + 1);
			}
			used[iNdx] = true;
			letter(iNdx).performClick();
		}
	}

	private GridView grid() {
		return (GridView) mActivity.findViewById(R.id.UserWordsGrid);
	}

	private Word word(String strWord) {
		for (Word word : currentGame().getPlayerWords()) {
			if (word.getWord().equals(strWord)) {
				return word;
			}
		}
		return null;
	}

	private ContextMenuBuilder contextMenu(String strWord) {
		// The last matching row wins, and -1 stays when no row matches.
		int iPosition = -1;
		for (int i = 0; i < grid().getAdapter().getCount(); i++) {
			if (((Word) grid().getAdapter().getItem(i)).getWord().equals(strWord)) {
				iPosition = i;
			}
		}
		ContextMenuBuilder menu = new ContextMenuBuilder(mActivity);
		// Passes the row's position as both position and id, with no target view.
		mActivity.onCreateContextMenu(menu, grid(), new AdapterView.AdapterContextMenuInfo(null, iPosition, iPosition));
		return menu;
	}

	private void confirm() {
		// The latest dialog is the one the previous menu action opened; the looper is drained
		// afterwards so the confirmed change is in place before any assertion.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> words(List<Word> words) {
		List<String> strings = new ArrayList<String>();
		for (Word word : words) {
			strings.add(word.getWord());
		}
		return strings;
	}

	private static com.fenlera.dictionaries.DictWord find(DictionaryHolder dictionaries, String strWord) throws Exception {
		// Only the list for the word's first letter is searched; null when the word is absent.
		for (com.fenlera.dictionaries.DictWord word : dictionaries.getWordsArrayByLetter(strWord.charAt(0), true)) {
			if (word.getWord().equals(strWord)) {
				return word;
			}
		}
		return null;
	}
}
