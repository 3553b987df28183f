/*
 * Checks the settings screen and what other screens take from preferences: a theme change, the
 * sort order, the column count and the screen-on flag on the game screen, and an option of the
 * dictionaries. It also covers the second menu's buttons, the tip window's timing, and that the
 * manifest names the backup agent. Tests write preferences directly through the default
 * SharedPreferences and read back their effect.
 */
package com.fenlera.WordsFromWordLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.TextView;

import com.fenlera.dictionaries.Word;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Settings, backup, the tip window and the second menu.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	/**
	 * Every preference key the settings screen is expected to hold; each is looked up with
	 * findPreference.
	 */
	private static final String[] KEYS = { "autosave_played_games", "words_sort_order", "words_sort_order_reverse",
			"keep_screen_on", "portrait_columns_number", "landscape_columns_number", "user_words_font_size",
			"source_words_font_size", "yo_is_different", "show_tips_on_load", "theme", "show_background" };

	@Test
	public void themeChangeRestartsTheStartScreenAndAsksForBackup() throws Exception {
		Application app = Application.getInstance();
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		SettingsActivity settings = controller.get();
		// The list background follows the current theme; after the change it is compared with the
		// desk color.
		assertEquals(color("preferences_background"),
				((ColorDrawable) settings.getListView().getBackground()).getColor());
		for (String strKey : KEYS) {
			assertNotNull(strKey, settings.findPreference(strKey));
		}
		// Data-changed count before the change; setting the theme must raise it by exactly one.
		int iBackups = shadowOf(new BackupManager(app)).getDataChangedCount();

		((ListPreference) settings.findPreference("theme")).setValue("desk");
		assertEquals("desk", PreferenceManager.getDefaultSharedPreferences(app).getString("theme", null));
		assertEquals(iBackups + 1, shadowOf(new BackupManager(app)).getDataChangedCount());
		controller.pause().stop();
		// Stopping the settings screen after a theme change starts the launch activity with
		// CLEAR_TOP, so activities above it in the task are closed.
		Intent restart = shadowOf(settings).getNextStartedActivity();
		assertEquals(LaunchActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals(color("desk_preferences_background"),
				((ColorDrawable) settings.getListView().getBackground()).getColor());
		// With the background preference off, the current theme becomes the desk theme without
		// background.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("show_background", false).commit();
		assertEquals(R.style.DeskTheme_NoBackground, app.getCurrentTheme());

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("yo_is_different", false).commit();
		assertFalse(app.getDictionaries().getIgnoreEquals());
	}

	@Test
	public void gameScreenHonoursSortOrderColumnsAndScreenOn() throws Exception {
		Application app = Application.getInstance();
		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(app).edit();
		// Sort order "2" reversed puts the longest word first: ocean (5 letters), coat (4), cat
		// (3).
		prefs.putString("words_sort_order", "2").putBoolean("words_sort_order_reverse", true);
		// Column count is stored as a string, the way list preferences keep their values.
		prefs.putString("portrait_columns_number", "3").putBoolean("keep_screen_on", true).commit();
		SingleGame game = SingleGameActivityTest.newGame("education", 1);
		for (String strWord : new String[] { "coat", "ocean", "cat" }) {
			game.addUserWord(new Word(strWord, Word.InDictState.UNKNOWN, 1));
		}

		SingleGameActivity activity = Robolectric.buildActivity(SingleGameActivity.class).setup().get();
		GridView grid = (GridView) activity.findViewById(R.id.UserWordsGrid);
		assertEquals("ocean", ((Word) grid.getAdapter().getItem(0)).getWord());
		assertEquals("coat", ((Word) grid.getAdapter().getItem(1)).getWord());
		assertEquals("cat", ((Word) grid.getAdapter().getItem(2)).getWord());
		assertEquals(3, grid.getNumColumns());
		// keep_screen_on sets the window's keep-screen-on flag.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}

	@Test
	public void secondMenuOpensItsScreens() {
		LaunchSecondActivity menu = Robolectric.buildActivity(LaunchSecondActivity.class).setup().get();
		// RulesButton starts no activity; UserDictionaryButton opens the played games screen and
		// AboutButton the settings screen.
		menu.findViewById(R.id.RulesButton).performClick();
		// getNextStartedActivity removes what it returns, so each check sees only the click just
		// before it.
		assertNull(shadowOf(menu).getNextStartedActivity());
		menu.findViewById(R.id.UserDictionaryButton).performClick();
		assertEquals(PlayedGamesActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		menu.findViewById(R.id.AboutButton).performClick();
		assertEquals(SettingsActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Rules", ((TextView) menu.findViewById(R.id.RulesButton)).getText().toString());
	}

	@Test
	public void tipShownAgainStaysForItsOwnTime() {
		Application app = Application.getInstance();
		ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		// Shown for 1000 ms and shown again at 500 ms: at 1200 ms the window is still up, so the
		// first timer does not remove it; at 1700 ms, past 500 + 1000, it is gone.
		ToastWindow tip = new ToastWindow(app, R.layout.toast_tip);
		tip.show("first", 1000, app.getGameFont());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		tip.show("second", 1000, app.getGameFont());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		// Showing again reuses the one window rather than adding a second.
		assertEquals(1, windowManager.getViews().size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(0, windowManager.getViews().size());
	}

	@Test
	public void backupAgentIsTheManifestOne() throws Exception {
		Application app = Application.getInstance();
		assertEquals(WordsFromWordBackupAgent.class.getName(), app.getApplicationInfo().backupAgentName);
		// Creating the agent checks that it can be built and set up.
		Robolectric.buildBackupAgent(WordsFromWordBackupAgent.class).create();
	}

	/**
	 * Looked up by name: only the resources that the app's code names keep the ids of its R.
	 */
	private static int color(String strName) {
		Application app = Application.getInstance();
		// getIdentifier gives 0 for an unknown name, and getColor then throws, so a misspelt name
		// fails the test.
		return app.getResources().getColor(app.getResources().getIdentifier(strName, "color", app.getPackageName()));
	}
}
