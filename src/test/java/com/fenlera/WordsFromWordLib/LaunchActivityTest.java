/*
 * Checks that the application object exists with its dictionaries loaded, then builds the activity
 * the manifest names as launcher from its launch intent and reads the start screen's six texts in
 * a fixed order, printing each one.
 */
package com.fenlera.WordsFromWordLib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Start: the application starts, and the manifest's launcher activity shows the start
 * screen. It prints what the screen shows, so it is also the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

	@Test
	public void startScreenShowsMenuAndVersion() throws Exception {
		Application app = Application.getInstance();
		assertNotNull("Application.onCreate ran to the end", app);
		// The test expects 26 letters, A first and Z last.
		Character[] letters = app.getDictionaries().getLetters();
		assertEquals(26, letters.length);
		assertEquals(Character.valueOf('A'), letters[0]);
		assertEquals(Character.valueOf('Z'), letters[25]);

		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The launch intent resolves to LaunchActivity, so building it from that intent is what a
		// launcher tap would open.
		assertEquals(LaunchActivity.class.getName(), launcher.getComponent().getClassName());
		LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class, launcher).setup().get();

		// Ids and expected texts pair by index, texts[i] read from ids[i]; ContinueGameButton is
		// expected to show "Played games".
		int[] ids = { R.id.AppNameTitle, R.id.AppVersion, R.id.QuickStartButton, R.id.ChoiceWordButton,
				R.id.ContinueGameButton, R.id.SettingsButton };
		String[] texts = new String[ids.length];
		for (int i = 0; i < ids.length; i++) {
			texts[i] = ((TextView) activity.findViewById(ids[i])).getText().toString();
			System.out.println(texts[i]);
		}
		assertArrayEquals(new String[] { "Words From Word", "Version 1.0", "Quick start", "Choose a word",
				"Played games", "Settings" }, texts);
	}
}
