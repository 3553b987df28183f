/*
 * Exercises the played-games screen over the app's game database. setUp stores three single games,
 * two with words and one finished. Each test opens the screen and drives rows, context menus, the
 * options menu and confirmation dialogs, then checks the database with getGameId. AsyncTasks run
 * on the calling thread and the main looper is idled after each action, so the work an action
 * starts has finished before the asserts. Helpers build games with a fixed start and playing time,
 * load them back, and count rows of the saved-games cursor for a filter.
 */
package com.fenlera.WordsFromWordLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.fenlera.dictionaries.Word;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Played games: list, continue, restart, remove, export and import.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayedGamesActivityTest {

	private Application mApp;
	private DatabaseHelper mDb;
	/**
	 * Kept so a test can recreate or stop the same activity; open() replaces it and mActivity with
	 * a new one.
	 */
	private ActivityController<PlayedGamesActivity> mController;
	private PlayedGamesActivity mActivity;

	@Before
	public void setUp() throws Exception {
		// Runs each AsyncTask at once on the calling thread, so loads and saves the screen starts
		// finish inside the action that starts them.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		mApp = Application.getInstance();
		mDb = mApp.getGameDatabase();
		// The list test expects rows in this saving order: EDUCATION with 2 words unfinished,
		// TELEPHONE with 1 word finished, CLASSROOM with none unfinished.
		saveGame("education", false, "coat", "tuna");
		saveGame("telephone", true, "hotel");
		saveGame("classroom", false);
	}

	@Test
	public void listShowsGamesAndContinueOpensOne() throws Exception {
		saveGame("landscape", false);
		open();
		// Each row shows the upper-case source word and its word count.
		assertEquals("EDUCATION 2", row(0));
		assertEquals("TELEPHONE 1", row(1));
		// games without words are listed one by one
		assertEquals("CLASSROOM 0", row(2));
		assertEquals("LANDSCAPE 0", row(3));
		// The type icon tells finished from unfinished: TELEPHONE in row 1 is the finished game.
		assertEquals(R.drawable.single, shadowOf(((android.widget.ImageView) rowView(0)
				.findViewById(R.id.GameTypeImage)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.single_finished, shadowOf(((android.widget.ImageView) rowView(1)
				.findViewById(R.id.GameTypeImage)).getDrawable()).getCreatedFromResId());

		list().performItemClick(null, 3, 3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("LANDSCAPE", mApp.getGameManager().getCurrentGame().getSourceWord());
		list().performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SingleGameActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
		SingleGame game = (SingleGame) mApp.getGameManager().getCurrentGame();
		assertEquals("EDUCATION", game.getSourceWord());
		assertEquals(2, game.getPlayerWords().size());

		// Restart drops the stored words, Remove deletes the game after the question
		ContextMenuBuilder menu = contextMenu(0);
		// Item 1 is Restart; getGameId returning 0 shows no stored game has that source word any
		// more.
		menu.performItemAction(menu.getItem(1), 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ((SingleGame) mApp.getGameManager().getCurrentGame()).getPlayerWords().size());
		assertEquals(0, mDb.getGameId("EDUCATION"));
		// Reopened so the rows reflect the restart: EDUCATION is gone, so row 1 is now CLASSROOM.
		open();
		menu = contextMenu(1);
		// Item 2 is Remove; nothing is deleted until confirm() presses the dialog's positive
		// button.
		menu.performItemAction(menu.getItem(2), 0);
		confirm();
		assertEquals(0, mDb.getGameId("CLASSROOM"));
		// Without reopening, the list has already dropped CLASSROOM, so LANDSCAPE moved up to row
		// 1.
		assertEquals("LANDSCAPE 0", row(1));
		menu = contextMenu(1);
		menu.performItemAction(menu.getItem(2), 0);
		confirm();
		assertEquals(0, mDb.getGameId("LANDSCAPE"));
	}

	@Test
	public void filterHoldsAfterRecreatingAndReopening() throws Exception {
		open();
		shadowOf(mActivity).clickMenuItem(R.id.saved_games_filter);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog filter = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(filter.isShowing());
		filter.getListView().performItemClick(null, 0, 0); // only "Finished" stays checked
		filter.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// TELEPHONE is the only finished game, so one row is left.
		assertEquals(1, list().getAdapter().getCount());
		assertEquals("TELEPHONE 1", row(0));

		// The filter outlives both a recreated activity and a fresh open after the screen stopped.
		mActivity = mController.recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list().getAdapter().getCount());
		mController.pause().stop();
		open();
		assertEquals(1, list().getAdapter().getCount());
		shadowOf(mActivity).clickMenuItem(R.id.saved_games_filter);
		shadowOf(Looper.getMainLooper()).idle();
		filter = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 0 unchecked and item 1 checked, the choice made above.
		assertFalse(filter.getListView().isItemChecked(0));
		assertTrue(filter.getListView().isItemChecked(1));
	}

	@Test
	public void markedGamesAreDeletedTogether() throws Exception {
		open();
		// Mark mode shows a selection box on every row, row 1 included though it is never clicked.
		shadowOf(mActivity).clickMenuItem(R.id.saved_games_mark);
		rowView(0).findViewById(R.id.SelectedItem).performClick();
		rowView(2).findViewById(R.id.SelectedItem).performClick();
		assertEquals(View.VISIBLE, rowView(1).findViewById(R.id.SelectedItem).getVisibility());
		// Delete acts on the marked rows 0 and 2, EDUCATION and CLASSROOM, after confirmation;
		// TELEPHONE stays.
		shadowOf(mActivity).clickMenuItem(R.id.saved_games_delete);
		confirm();
		assertEquals(0, mDb.getGameId("EDUCATION"));
		assertEquals(0, mDb.getGameId("CLASSROOM"));
		assertEquals(1, list().getAdapter().getCount());
	}

	@Test
	public void exportedGamesImportBack() throws Exception {
		open();
		// Expected export path; the export dialog's message is compared to it.
		File file = new File(Environment.getExternalStorageDirectory(), "WordsFromWord_en_US.xml");
		shadowOf(mActivity).clickMenuItem(R.id.saved_games_import);
		shadowOf(Looper.getMainLooper()).idle();
		// No export file exists yet, so import fails and a toast reports it.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed: Import."));

		// Loaded before the export so its start time can be compared with the imported copy.
		SingleGame telephone = load("telephone");
		shadowOf(mActivity).clickMenuItem(R.id.saved_games_mark);
		rowView(0).findViewById(R.id.SelectedItem).performClick();
		rowView(1).findViewById(R.id.SelectedItem).performClick();
		// Only rows 0 and 1, EDUCATION and TELEPHONE, are marked, so only they are exported; the
		// dialog then shows the file's path.
		shadowOf(mActivity).clickMenuItem(R.id.saved_games_export);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(file.getAbsolutePath(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Both exported games are deleted so that import has to bring them back.
		mDb.removeGame(mDb.getGameId("EDUCATION"));
		mDb.removeGame(mDb.getGameId("TELEPHONE"));
		shadowOf(mActivity).clickMenuItem(R.id.saved_games_import);
		shadowOf(Looper.getMainLooper()).idle();
		// The list reloads after import; EDUCATION is expected back with its two words in row 1.
		assertEquals("EDUCATION 2", row(1));
		SingleGame imported = load("telephone");
		assertTrue(imported.isFinished());
		// Compared in whole seconds, so milliseconds lost on the way through the file do not fail
		// the check.
		assertEquals(telephone.getStartTime().getTime() / 1000, imported.getStartTime().getTime() / 1000);
		// 4000 is the playing time saveGame stored.
		assertEquals(4000, imported.getPlayingTime());
		assertEquals("hotel", imported.getPlayerWords().get(0).getWord());
	}

	@Test
	public void filterBitsSelectGames() throws Exception {
		// Filter 0 returns every game, each bit selects one group, and both bits together return
		// all three: 2 unfinished (EDUCATION, CLASSROOM) plus 1 finished (TELEPHONE).
		assertEquals(3, count(0));
		assertEquals(2, count(DatabaseHelper.FILTER_NON_FINISHED));
		assertEquals(1, count(DatabaseHelper.FILTER_FINISHED));
		assertEquals(3, count(DatabaseHelper.FILTER_NON_FINISHED | DatabaseHelper.FILTER_FINISHED));
	}

	/**
	 * Every game gets the same fixed start time and 4000 of playing time, so loaded or imported
	 * copies can be compared with known values.
	 */
	private void saveGame(String strWord, boolean bFinished, String... words) throws Exception {
		SingleGame game = SingleGame.buildNewGame(strWord, mApp.getDictionaries().getLocale());
		game.setStartTime(new Date(1700000000000L));
		game.setPlayingTime(4000);
		for (String word : words) {
			// Each word is stored with add time 1.
			game.addUserWord(new Word(word, Word.InDictState.UNKNOWN, 1));
		}
		game.setFinished(bFinished);
		mDb.saveSingleGame(game);
	}

	private SingleGame load(String strWord) throws Exception {
		SingleGame game = SingleGame.buildNewGame(strWord, mApp.getDictionaries().getLocale());
		// The game's own source word, not the argument, keys the lookup, since stored games are
		// found by that form.
		game.setPlayerWords(mDb.getWordsByGame(mDb.getGameId(game.getSourceWord())));
		mDb.loadGameInfo(game);
		return game;
	}

	private int count(int iFilter) {
		Cursor cursor = mDb.getSavedGamesCursor(iFilter);
		int iCount = cursor.getCount();
		// Closed here so counting leaves no open cursor behind.
		cursor.close();
		return iCount;
	}

	private void open() {
		mController = Robolectric.buildActivity(PlayedGamesActivity.class).setup();
		mActivity = mController.get();
		// Idles so the screen's list load has finished before rows are read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ListView list() {
		return (ListView) mActivity.findViewById(R.id.SavedGamesList);
	}

	private View rowView(int iPosition) {
		// Builds the row view fresh from the adapter, not from the ListView's laid-out children.
		return list().getAdapter().getView(iPosition, null, list());
	}

	private String row(int iPosition) {
		View view = rowView(iPosition);
		return ((TextView) view.findViewById(R.id.SourceWord)).getText() + " "
				+ ((TextView) view.findViewById(R.id.WordsCount)).getText();
	}

	private ContextMenuBuilder contextMenu(int iPosition) {
		ContextMenuBuilder menu = new ContextMenuBuilder(mActivity);
		// Menu info pointing at the row, as a long-press would give, so the screen's menu actions
		// know which game they act on.
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, iPosition, iPosition);
		menu.setCurrentMenuInfo(info);
		mActivity.onCreateContextMenu(menu, list(), info);
		return menu;
	}

	private void confirm() {
		// Presses the positive button of the most recent dialog and lets the work it starts
		// finish.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
