package com.fenlera.WordsFromWordLib;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.google.analytics.tracking.android.EasyTracker;

public class SettingsActivity extends PreferenceActivity 
{
	private int mCurrentTheme = 0;
	
	@SuppressWarnings("deprecation")
	@Override  
	protected void onCreate(Bundle savedInstanceState)  
	{  
		// The theme is remembered here so onStop can tell whether it changed while this screen was
		// open. It is set before the base class builds the window and its layout.
		mCurrentTheme = Application.getInstance().getCurrentTheme();
		setTheme(mCurrentTheme);
		super.onCreate(savedInstanceState);
		int iBackgroundColor = getResources().getColor(Application.getInstance().resolveAttributeId(R.attr.PreferencesBackgroundColor));

		getListView().setBackgroundColor(iBackgroundColor);
		// A zero cache hint stops the list from painting its default cache color while scrolling
		// over the custom background.
		getListView().setCacheColorHint(0);

		addPreferencesFromResource(R.xml.settings);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Analytics errors are only logged, so they never break the lifecycle.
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
		// The theme changed here, so LaunchActivity is restarted with the activities above it
		// cleared, and the screens are rebuilt with the new theme.
		if (mCurrentTheme != Application.getInstance().getCurrentTheme()) {
			Intent i = new Intent(this, LaunchActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		}
	}


}
