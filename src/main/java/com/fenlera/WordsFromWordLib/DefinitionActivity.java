/*
 * Shows a word passed in the intent, the definitions for it from the current game's dictionary,
 * and a list of online dictionaries built from two parallel resource arrays. Tapping a list entry
 * opens a VIEW intent for the URL that entry builds for the word. Activity start and stop are
 * reported to EasyTracker, and the word is carried across instance-state saves.
 */
package com.fenlera.WordsFromWordLib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.fenlera.dictionaries.DictWord;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class DefinitionActivity extends Activity
{
	public static final String EXTRAS_WORD = "word";

	/**
	 * Filled once in onCreate; it backs the adapter that the click listener reads from.
	 */
	private final List<OnlineDictionaryEntry> mDictEntries = new Vector<OnlineDictionaryEntry>();
    private String mWord = null;
    private OnlineDictionaryEntriesAdapter mDictEntriesAdapter = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Application app = Application.getInstance();
		setTheme(app.getCurrentTheme());
		
		setContentView(R.layout.activity_definition);
		
        // The word comes from the EXTRAS_WORD extra; it becomes the title and is passed to each
        // dictionary entry's URL.
        mWord = getIntent().getExtras().getString(EXTRAS_WORD);
        
		final TextView textWord = (TextView)findViewById(R.id.DefWord);
		final TextView textDefinition = (TextView)findViewById(R.id.DefText);
		final TextView textDictionaries = (TextView)findViewById(R.id.OnlineDictionaryEntriesHeader);
		final ListView viewDictionaries = (ListView)findViewById(R.id.OnlineDictionaryEntries);

		final Typeface font = app.getGameFont();
		if (font != null)
		{
			textWord.setTypeface(font);
			textDefinition.setTypeface(font);
			textDictionaries.setTypeface(font);
		}
		
		try
		{
			String strLineSeparator = System.getProperty("line.separator");
			// Any exception during the lookup, including one from the game chain, is only logged,
			// so the screen still shows the word and the dictionary list.
			DictWord wordDict = Application.getInstance().getGameManager().getCurrentGame().getDictionaryWord(mWord);
			if (wordDict != null)
			{
				final ArrayList<String> definitions = wordDict.getDefinitions(); 
				if (definitions != null)
				{
					// Each definition becomes one line such as "\t - to run;" followed by the
					// platform line separator.
					StringBuilder sbDefinitions = new StringBuilder();
					for (String strDefinition : definitions)
					{
						sbDefinitions.append("\t - ");
						sbDefinitions.append(strDefinition);
						sbDefinitions.append(";");
						sbDefinitions.append(strLineSeparator);
					}
					textDefinition.setText(sbDefinitions.toString());
				}
			}			
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		textWord.setText(mWord);

		final String[] titles = getResources().getStringArray(R.array.online_dictionaries_titles);
		final String[] urls = getResources().getStringArray(R.array.online_dictionaries_urls);

		// Titles and URLs are paired by index, so 5 titles and 4 URLs give 4 entries; a null array
		// counts as length 0.
		final int iCount = Math.min((titles != null ? titles.length : 0), (urls != null ? urls.length : 0));
		for (int iNdx = 0; iNdx < iCount; iNdx++)
		{
			final OnlineDictionaryEntry entry = new OnlineDictionaryEntry(titles[iNdx], urls[iNdx]);
			mDictEntries.add(entry);
		}
		
		mDictEntriesAdapter = new OnlineDictionaryEntriesAdapter(this, R.layout.online_dictionary_entry, mDictEntries, font, mWord);
		viewDictionaries.setAdapter(mDictEntriesAdapter);
		viewDictionaries.setOnItemClickListener(new DictionariesViewOnItemClickListener());
	}

    @Override
	public void onDestroy()
	{
    	super.onDestroy();
	}
    
	@Override
	public void onStart()
	{
		super.onStart();
		try
		{
	        EasyTracker.getInstance().activityStart(this);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onStop()
	{
		super.onStop();

		try
		{
			EasyTracker.getInstance().activityStop(this);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}


	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		try
		{
			// Saved under the same key as the intent extra and read back in
			// onRestoreInstanceState, which runs after onCreate and updates the word that clicks
			// use.
			outState.putString(EXTRAS_WORD, mWord);
		}
		catch (Exception ex)
		{
			EasyTracker.getTracker().sendException("DefinitionActivity::onSaveInstanceState", ex, false);
			ex.printStackTrace();
		}
		super.onSaveInstanceState(outState);
	}
	
	@Override 
    protected void onRestoreInstanceState(Bundle savedInstanceState) 
    {
    	super.onRestoreInstanceState(savedInstanceState);
    	
		try
		{
			mWord = savedInstanceState.getString(EXTRAS_WORD);
		}
		catch (Exception ex)
		{
			EasyTracker.getTracker().sendException("DefinitionActivity::onSaveInstanceState", ex, false);
			ex.printStackTrace();
		}
    }
	
    /**
     * Opens the tapped dictionary in a browser intent; failures are logged, reported and shown as
     * a toast instead of crashing.
     */
    private class DictionariesViewOnItemClickListener implements AdapterView.OnItemClickListener
	{

		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int position, long id)
		{
			try
			{
				if (mDictEntriesAdapter != null)
				{
					final OnlineDictionaryEntry entry = mDictEntriesAdapter.getItem(position);
					EasyTracker.getTracker().sendEvent("UX", "Lookup for definition", entry.getTitle(), 0L);
					// The URL comes from the entry's getUrl for the current word; a string that
					// Uri.parse accepts but no app can open makes startActivity throw, which lands
					// in the catch below.
					Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(entry.getUrl(mWord)));
					startActivity(viewIntent);
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				EasyTracker.getTracker().sendException("DefinitionActivity::DictionariesViewOnItemClickListener::onItemClick", ex, false);
				Application.showErrorToast(DefinitionActivity.this, ex);
			}
		}
	}
}
