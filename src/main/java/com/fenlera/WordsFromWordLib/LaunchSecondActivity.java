/*
 * Secondary menu screen: it applies the app theme and game font to its rules, user-dictionary and
 * about buttons, and its click handlers open other activities. Analytics tracking is tied to
 * onStart and onStop, with failures only printed.
 */
package com.fenlera.WordsFromWordLib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

public class LaunchSecondActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Application app = Application.getInstance();
		
		setTheme(app.getCurrentTheme());
		
		// Must come before setContentView, or Android throws when the window feature is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_launch_second);
		
		Typeface font = app.getGameFont();
		
		// Without a game font the buttons keep the layout typeface; the null checks skip ids
		// absent from the layout.
		if (font != null) {
			TextView tv = null;
			
			tv = (TextView) findViewById(R.id.RulesButton);
			if (tv != null) tv.setTypeface(font);
			
			tv = (TextView) findViewById(R.id.UserDictionaryButton);
			if (tv != null) tv.setTypeface(font);
			
			tv = (TextView) findViewById(R.id.AboutButton);
			if (tv != null) tv.setTypeface(font);
		}
	}
	
	@Override
    public void onStart() {
          super.onStart();
          // Paired with activityStop in onStop, so analytics sees the span in which the screen is
          // visible.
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
    
	public void RulesButton_onClick(View v) {
	}
	
	public void UserDictionaryButton_onClick(View v) {
		Intent o = new Intent(this, PlayedGamesActivity.class);
		startActivity(o);
	}
	
	public void AboutButton_onClick(View v) {
		Intent o = new Intent(this, SettingsActivity.class);
		startActivity(o);
	}
}
