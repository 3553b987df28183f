/*
 * Lists the player's saved word games from the game database and lets the player open, restart,
 * delete, export and import them. Each time the activity starts, LoadSavedGamesTask queries a
 * cursor filtered by the bit mask mFilterMask and hands it to a PlayedGamesViewAdapter; the old
 * adapter's cursor is closed first, and onStop cancels the query and closes the cursor. Opening or
 * restarting a game runs a background task that builds a SingleGame, makes it the current game in
 * the GamesManager and starts SingleGameActivity, saving the list scroll position so the next load
 * can restore it. Deleting, exporting and importing also run as background tasks behind a
 * ProgressDialog.
 */
package com.fenlera.WordsFromWordLib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.fenlera.dictionaries.Word;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PlayedGamesActivity extends Activity
{
	/**
	 * Id passed to showDialog for the filter dialog that onCreateDialog builds.
	 */
	private static final int IDD_FILTER = 1;
	
	/**
	 * Private preference file that carries the list scroll position from
	 * savePlayedGamesListPosition to the next LoadSavedGamesTask, which reads the two keys below
	 * and then removes them.
	 */
	private static final String DYNAMIC_ACTIVITY_PREFERENCES = "PlayedGamesActivity";
	private static final String DYN_PREF_PLAYED_GAMES_LIST_FIRST_VISIBLE_ITEM = "PlayedGamesListFirstVisibleItem";
	private static final String DYN_PREF_PLAYED_GAMES_LIST_FIRST_VISIBLE_ITEM_OFFSET = "PlayedGamesListFirstVisibleItemOffset"; 
	
	private ListView mSavedGamesView;
	private PlayedGamesViewAdapter mSavedGamesViewAdapter = null;
	private AlertDialog mCurrentDialog = null;
	/**
	 * The running list query, if any, kept so a new load or onStop can cancel it before its cursor
	 * reaches the adapter.
	 */
	private LoadSavedGamesTask mLoadSavedGamesTask = null;
	
	/**
	 * Bit i set means entry i of played_games_filters_types is on. The default -1 has every bit
	 * set, so with nothing stored every filter starts checked. The mask is written to the
	 * application preferences in onPause, read back in onCreate, and also kept in the instance
	 * state.
	 */
	private int mFilterMask = -1;
	/**
	 * Working copy of the filter checkboxes, one per filter type, edited by the dialog's checkbox
	 * listener and turned into a mask only when Apply is pressed.
	 */
	private boolean[] mFiltersSelect = null;
	/**
	 * When true the adapter shows selection marks, and the delete and export options become usable
	 * once something is selected.
	 */
	private boolean mIsEditMode = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        Application app = Application.getInstance();
        // The theme has to be set before setContentView, because the layout is inflated with the
        // theme active at that moment.
        setTheme(app.getCurrentTheme());
        
        setContentView(R.layout.played_games);

        mSavedGamesView = (ListView)findViewById(R.id.SavedGamesList);
       
        // Registering the list makes a long press call onCreateContextMenu with the pressed row's
        // position.
        registerForContextMenu(mSavedGamesView);
        
        // The game font is optional; when the application has none, the message keeps its default
        // typeface.
        Typeface font = Application.getInstance().getGameFont();
        if(font != null)
        {
        	TextView viewText = (TextView)findViewById(R.id.SavedGamesMessage);
        	if(viewText != null)
        	{
        		viewText.setTypeface(font);
        	}
        }
        
        mSavedGamesView.setOnItemClickListener(new SavedGamesViewOnItemClickListener());
        
        SharedPreferences prefs = getSharedPreferences(Application.SHARED_APPLICATION_PREFERENCES, Activity.MODE_PRIVATE);
		// The stored mask, if any, replaces the -1 default before onStart runs the first load with
		// it.
		mFilterMask = prefs.getInt(Application.APP_PREF_SAVED_GAMES_FILTERS_MASK, mFilterMask);
    }

	@Override
	public void onStart()
	{
		super.onStart();

		// Analytics errors are printed and ignored so they cannot keep the list from loading.
		try
		{
	        EasyTracker.getInstance().activityStart(this); 
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
        
        // The list is queried again on every start, so changes made inside a game show up when the
        // player comes back.
        startLoadPlayedGamesTask();
	}

	@Override
	protected void onPause() 
	{
        super.onPause();
        
		// Writing the mask here lets the filter choice outlive the activity being finished, not
		// only recreated.
		SharedPreferences prefs = getSharedPreferences(Application.SHARED_APPLICATION_PREFERENCES, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(Application.APP_PREF_SAVED_GAMES_FILTERS_MASK, mFilterMask);
		editor.commit();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		try
		{
			// Cancelling first means a query still running will not install a cursor from now on;
			// its result is closed in onCancelled instead. Then the adapter's cursor is closed and
			// the adapter dropped.
			cancelLoadPlayedGamesTask();
			closeCurrentCursor();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		try
		{
			EasyTracker.getInstance().activityStop(this); 
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
    
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Stored under a local key so a recreated activity gets the mask back in
		// onRestoreInstanceState.
		outState.putInt("filter_mask", mFilterMask);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
		
		try
		{
			// Android calls this after onStart, so the load already started uses the mask read in
			// onCreate; the value set here is used by later loads and by the filter dialog.
			mFilterMask = savedInstanceState.getInt("filter_mask");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
    	try
    	{
    		// Only the saved games list gets a menu; its menu info carries the pressed row's
    		// position in the adapter.
    		if(v.getId() == R.id.SavedGamesList)
    		{
    			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
    			
    			// The adapter is cursor based, so getItem returns the cursor moved to that row,
    			// and the columns below are read from it.
    			Cursor cursor = (Cursor)mSavedGamesViewAdapter.getItem(info.position);

    			int iSourceWordCol = cursor.getColumnIndex(DatabaseHelper.GAMES_SOURCE_WORD);
    			boolean bIsFinished = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.GAMES_FINISHED)) != 0;
    			String strWord = cursor.getString(iSourceWordCol);
    			
    			menu.setHeaderTitle(strWord);
    			// A finished game is offered as view and an unfinished one as continue; both go
    			// through LoadAndStartGameTask. Each item's id is the row position, while the
    			// listeners read the position from the item's menu info.
    			menu.add(0, info.position, 0, !bIsFinished ? R.string.ctx_menu_continue : R.string.ctx_menu_view).setOnMenuItemClickListener(new ContinueOrViewOnMenuItemClickListener());
    			menu.add(0, info.position, 0, R.string.ctx_menu_restart).setOnMenuItemClickListener(new RestartOnMenuItemClickListener());
    			menu.add(0, info.position, 0, R.string.ctx_menu_remove).setOnMenuItemClickListener(new RemoveOnMenuItemClickListener());
    		}
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    		// A failure while building the menu is reported to analytics and leaves the menu with
    		// whatever items were already added.
    		EasyTracker.getTracker().sendException("PlayedGamesActivity::onCreateContextMenu", ex, true);
    	}
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
    {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.saved_games_options_menu, menu);

    	// Returning true only when the inflated menu has items lets it be shown.
    	return menu.size() != 0;
    }
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		super.onPrepareOptionsMenu(menu);

		// Delete and export act on the selection, so they are enabled only in edit mode with at
		// least one word selected.
		boolean bSelItems = mSavedGamesViewAdapter != null && mSavedGamesViewAdapter.getSelectedItems().length > 0;
		menu.findItem(R.id.saved_games_delete).setEnabled(mIsEditMode && bSelItems);
		menu.findItem(R.id.saved_games_export).setEnabled(mIsEditMode && bSelItems);

		return menu.size() != 0;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	try
    	{
	    	if(item.getItemId() == R.id.saved_games_filter)
	    	{
	    		// The filter dialog is shown only once a load has produced an adapter.
	    		if(mSavedGamesViewAdapter != null)
		    	{
		    		showDialog(IDD_FILTER);
		    	}
	    		return true;
	    	}
	    	else if(item.getItemId() == R.id.saved_games_mark)
	    	{
	    		// Toggling edit mode just redraws the rows through the current adapter; a later
	    		// load passes the same flag to the new adapter.
	    		mIsEditMode = !mIsEditMode;
	    		PlayedGamesViewAdapter adapter = mSavedGamesViewAdapter;
	    		if(adapter != null)
	    		{
	    			adapter.setEditMode(mIsEditMode);
	    			adapter.notifyDataSetChanged();
	    		}
	    		return false;
	    	}
	    	else if(item.getItemId() == R.id.saved_games_delete)
	    	{
	    		// getSelectedItems gives the source words of the marked games, which deleteGames
	    		// asks the player to confirm before removing.
	    		String[] words = mSavedGamesViewAdapter.getSelectedItems();
	    		deleteGames(words);

	    		return true;
	    	}
	    	else if(item.getItemId() == R.id.saved_games_export)
	    	{
	    		EasyTracker.getTracker().sendEvent("UX", "Export", "", 0L);
	    		String[] words = mSavedGamesViewAdapter.getSelectedItems();
	    		// The export runs off the main thread and writes all selected games into one XML
	    		// file.
	    		new ExportGamesTask().execute(words);

	    		return true;
	    	}
	    	else if(item.getItemId() == R.id.saved_games_import)
	    	{
	    		EasyTracker.getTracker().sendEvent("UX", "Import", "", 0L);
	    		// The import reads the file an export writes for the current dictionary locale.
	    		new ImportGamesTask().execute();
	    		
	    		return true;
	    	}
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    		EasyTracker.getTracker().sendException("PlayedGamesActivity::onOptionsItemSelected", ex, true);
    		Application.showErrorToast(this, ex);
    	}
    	
    	// Reached for unhandled items and after a caught failure, which is also shown to the
    	// player as a toast.
    	return false;
    }

    @Override
	protected Dialog onCreateDialog(int id, Bundle bundle)
    {
    	// Android calls this only when the managed dialog for this id does not exist yet, so the
    	// checkbox array is seeded from the mask at that point. Bit iNdx of the mask sets entry
    	// iNdx; a mask of 5, binary 101, checks entries 0 and 2.
    	if(id == IDD_FILTER)
    	{
    	    String[] filtersTypes = getResources().getStringArray(R.array.played_games_filters_types);
    		mFiltersSelect = new boolean[filtersTypes.length];
    		for(int iNdx = 0; iNdx < mFiltersSelect.length; iNdx++)
    		{
    			mFiltersSelect[iNdx] = (mFilterMask & (1 << iNdx)) != 0;
    		}
    		
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setTitle(R.string.menu_saved_games_filter).
        		setMultiChoiceItems(R.array.played_games_filters_types, mFiltersSelect, new DialogInterface.OnMultiChoiceClickListener()
        		{
					@Override
					public void onClick(DialogInterface dialog, int ndx, boolean isChecked)
					{
						// The dialog edits mFiltersSelect in place; nothing is applied until the
						// positive button.
						mFiltersSelect[ndx] = isChecked;
					}
				}).
				setPositiveButton(R.string.btn_apply, new DialogInterface.OnClickListener()
				{
	                @Override
					public void onClick(DialogInterface dialog, int id)
                	{
	                	// Rebuild the mask from the checkboxes: entries 0 and 2 checked give 1 | 4
	                	// = 5, and unchecking every entry gives 0.
	                	int iFilterMask = 0;
	                	for(int iNdx = 0; iNdx < mFiltersSelect.length; iNdx++)
	                	{
	                		if(mFiltersSelect[iNdx])
	                		{
	                			iFilterMask |= 1 << iNdx;
	                		}
	                	}
	                	
	                	// The list is reloaded only when the mask actually changed, so Apply
	                	// without changes costs no query.
	                	if(iFilterMask != mFilterMask)
	                	{
	                		mFilterMask = iFilterMask;
	            			startLoadPlayedGamesTask();
	                	}
                	}
            	});
        	
        	return builder.create();
    	}
    	
    	return null;
    }
    
    /**
     * A plain tap on a row opens its game, the same as continue or view from the context menu.
     */
    private class SavedGamesViewOnItemClickListener implements ListView.OnItemClickListener
    {
      @Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
      {
 		try
		{
			Cursor cursor = (Cursor)mSavedGamesViewAdapter.getItem(position);

			int iCol = cursor.getColumnIndex(DatabaseHelper.GAMES_SOURCE_WORD);
			String strSourceWord = cursor.getString(iCol);
			
			// Loading the game reads the database and builds the word list, so it runs in a
			// background task.
			new LoadAndStartGameTask().execute(new String[]{strSourceWord});
		}
 		catch(Exception ex)
 		{
 			ex.printStackTrace();
 			EasyTracker.getTracker().sendException("PlayedGameActivity::SavedGamesViewOnItemClickListener::onItemClick", ex, true);
 			Application.showErrorToast(PlayedGamesActivity.this, ex);
 		}
      }
    }

    /**
     * Context menu remove: asks for confirmation and deletes the one game under the pressed row.
     */
    private class RemoveOnMenuItemClickListener implements MenuItem.OnMenuItemClickListener
    {
		@Override
		public boolean onMenuItemClick(MenuItem item)
		{
			try
			{
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
				
	    		// When getMenuInfo is null nothing happens, and the click is still reported as
	    		// handled.
	    		if(info != null)
	    		{
	    			Cursor cursor = (Cursor)mSavedGamesViewAdapter.getItem(info.position);

	    			int iSourceWordCol = cursor.getColumnIndex(DatabaseHelper.GAMES_SOURCE_WORD);
	    			String strSourceWord = cursor.getString(iSourceWordCol);
	    			String[] games = new String[]{strSourceWord};
	    			
	    			deleteGames(games);
	    		}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				EasyTracker.getTracker().sendException("PlayedGamesActivity::RemoveOnMenuItemClickListeneronMenuItemClick", ex, true);
				Application.showErrorToast(PlayedGamesActivity.this, ex);
			}
			
			return true;
		}
    }

    /**
     * Context menu restart: wipes the stored progress of the pressed game and opens it fresh.
     */
    private class RestartOnMenuItemClickListener implements MenuItem.OnMenuItemClickListener
    {
		@Override
		public boolean onMenuItemClick(MenuItem item)
		{
			try
			{
	    		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
	    		
	    		if(info != null)
	    		{
	    			Cursor cursor = (Cursor)mSavedGamesViewAdapter.getItem(info.position);

	    			int iSourceWordCol = cursor.getColumnIndex(DatabaseHelper.GAMES_SOURCE_WORD);
	    			String strSourceWord = cursor.getString(iSourceWordCol);
	    			
	    			new RestartGameTask().execute(new String[]{strSourceWord});
	    		}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				EasyTracker.getTracker().sendException("PlayedGamesActivity::RestartOnMenuItemClickListener::onMenuItemClick", ex, true);
				Application.showErrorToast(PlayedGamesActivity.this, ex);
			}
			
			return true;
		}
    }

    /**
     * Context menu continue or view: opens the pressed game with its stored words.
     */
    private class ContinueOrViewOnMenuItemClickListener implements MenuItem.OnMenuItemClickListener
    {
		@Override
		public boolean onMenuItemClick(MenuItem item) 
		{
			try
			{
	    		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
	    		
	    		if(info != null)
	    		{
	    			Cursor cursor = (Cursor)mSavedGamesViewAdapter.getItem(info.position);
	    			
	    			int iSourceWordCol = cursor.getColumnIndex(DatabaseHelper.GAMES_SOURCE_WORD);
	    			String strSourceWord = cursor.getString(iSourceWordCol);
	    			
					new LoadAndStartGameTask().execute(new String[]{strSourceWord});
	    		}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				EasyTracker.getTracker().sendException("PlayedGamesActivity::ContinueOrViewOnMenuItemClickListener::onMenuItemClick", ex, true);
				Application.showErrorToast(PlayedGamesActivity.this, ex);
			}

			return true;
		}
    }
    
    /**
     * Builds a playable SingleGame from a source word, merges in whatever the database holds for
     * it, and opens the game screen. The result is null when no word is passed, the word is null
     * or building fails; in the last case mEx keeps the error for onPostExecute.
     */
    private class LoadAndStartGameTask extends AsyncTask<String, Integer, Game>
    {
		ProgressDialog mProgressDialog = null;
		Exception mEx = null;
		
        @Override
		protected void onPreExecute()
       	{ 
       	   mProgressDialog = new ProgressDialog(PlayedGamesActivity.this);
       	   if(mProgressDialog != null)
       	   {
       		   mProgressDialog.setMessage(getString(R.string.progress_msg_played_game_loading));
       		   mProgressDialog.show();
       	   } 

       	   // Lets the application show a tip while the player waits for the load.
       	   Application.getInstance().displayTipIfPossible();
       	}
       	
        @Override
    	protected Game doInBackground(String... params)
		{  
        	if(params.length <= 0) return null;

        	try
        	{
        		String strSourceWord = params[0];
        		Application app = Application.getInstance();
        		
        		GamesManager gameManager = app.getGameManager();
        		// The current game is cleared first, so after a failure no earlier game is left as
        		// current.
        		gameManager.setCurrentGame(null);
        		
	 			if(strSourceWord != null)
	 			{
	 				// Start time for the load duration logged below.
	 				long lStart = System.currentTimeMillis();

	 				SingleGame game = SingleGame.buildNewGame(strSourceWord, app.getDictionaries().getLocale());

	 				// The resource gives the default for yo_is_different, and the user's
	 				// preference, when present, overrides it.
	 				boolean bIgnoreEquals = app.getResources().getBoolean(R.bool.ignore_equals_in_dictionary);

	 				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
 					if(prefs != null)
 					{
 			            bIgnoreEquals = prefs.getBoolean("yo_is_different", bIgnoreEquals);
 					}

 					game.setYoIsDiff(bIgnoreEquals);
 		            
	 		        DatabaseHelper dbHelper = app.getGameDatabase();
	 		        
		            // A nonzero id means the game was played before; 0 means it is new and starts
		            // with no player words.
		            int iGameId = dbHelper.getGameId(strSourceWord);
	 				if(iGameId != 0)
	 				{
	 					// The source word itself, in lowercase, is removed from the game's stored
	 					// words before they are read back into the game.
	 					dbHelper.removeWordFromGame(iGameId, strSourceWord.toLowerCase());
	 					
	 					ArrayList<Word> words = dbHelper.getWordsByGame(iGameId);
	 					game.setPlayerWords(words);

	 					dbHelper.loadGameInfo(game);
	 					// The game keeps its database id, so it refers to the existing stored
	 					// game.
	 					game.setDbGameId(iGameId);
	 				}

	 				// publishProgress passes a string resource id; onProgressUpdate turns it into
	 				// the dialog message on the main thread.
	 				publishProgress(R.string.progress_msg_build_dictionary);
	 				game.buildAvailableWordsList(getResources(), false);
                
	 				Log.d("WordsFromWordLib", String.format("Game '%1$s' loaded in '%2$d' mseconds", strSourceWord, System.currentTimeMillis() - lStart));

	 				// Made current only once the word list is built.
	 				gameManager.setCurrentGame(game);
	 				return game;
	 			}
        	}
        	catch(Exception ex)
        	{
        		mEx = ex;
        		ex.printStackTrace();
	 			EasyTracker.getTracker().sendException("PlayedGamesActivity::LoadAndStartGameTask::doInBackground", ex, true);
        	}
	 		
	 		return null;
		}

        @Override
        protected void onPostExecute(Game game)
        {
        	// A null game means there is nothing to open; an error, if any, is still reported
        	// below.
        	if(game != null)
        	{
	            try
	            {
	 				// Only single games have a screen here; any other type just saves the list
	 				// position.
	 				switch(game.getType())
	 				{
	 				case SINGLE:
	 				{
	 					Intent intent = new Intent(getApplicationContext(), SingleGameActivity.class);
	 					startActivity(intent);

	 					break;
	 				}
	 				default:
	 					break;
	 				}
	            	
	           		// The scroll position is saved now because this activity is about to stop, and
	           		// the next start reloads the list and restores it.
	           		savePlayedGamesListPosition();
	            }
	            catch(Exception ex)
	            {
	            	mEx = ex;
	        		ex.printStackTrace();
		 			EasyTracker.getTracker().sendException("PlayedGamesActivity::LoadAndStartGameTask::onPostExecute", ex, true);
	            }
        	}
        	
        	// The progress dialog is closed in its own try so a failure there cannot skip the
        	// error toast.
        	try
        	{
            	if(mProgressDialog != null)
            	{
            		mProgressDialog.cancel();
            		mProgressDialog = null;
            	}
        	}
        	catch(Exception exx)
        	{ }

        	// mEx may come from the background load or from starting the activity.
        	if(mEx != null)
        	{
        		Application.showActionErrorToast(PlayedGamesActivity.this,
        				R.string.action_name_start_game,
        				mEx);
        	}
        }
        
        @Override
        protected void onProgressUpdate(Integer... values)
        {
           super.onProgressUpdate(values);
           
           try
           {
               if(mProgressDialog != null)
               {
            	   // values[0] is a string resource id sent from doInBackground.
            	   mProgressDialog.setMessage(getString(values[0]));
               }
           }
           catch(Exception ex)
           { }
        }
    }

    /**
     * Works like LoadAndStartGameTask, but deletes the stored game instead of loading it, so the
     * player starts over with no words found.
     */
    private class RestartGameTask extends AsyncTask<String, Integer, Game>
    {
		ProgressDialog mProgressDialog = null;
		Exception mEx = null;
		
        @Override
		protected void onPreExecute()
       	{ 
       	   mProgressDialog = new ProgressDialog(PlayedGamesActivity.this);
       	   if(mProgressDialog != null)
       	   {
       		   mProgressDialog.setMessage(getString(R.string.progress_msg_played_game_loading));
       		   mProgressDialog.show();
       	   } 

       	   Application.getInstance().displayTipIfPossible();
       	}
       	
        @Override
    	protected Game doInBackground(String... params)
		{  
        	if(params.length <= 0) return null;

        	try
        	{
        		String strSourceWord = params[0];
        		Application app = Application.getInstance();
        		
        		GamesManager gameManager = app.getGameManager();
        		gameManager.setCurrentGame(null);
        		
	 			if(strSourceWord != null)
	 			{
	 				SingleGame game = SingleGame.buildNewGame(strSourceWord, app.getDictionaries().getLocale());

	 				boolean bIgnoreEquals = app.getResources().getBoolean(R.bool.ignore_equals_in_dictionary);

	 				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
 					if(prefs != null)
 					{
 			            bIgnoreEquals = prefs.getBoolean("yo_is_different", bIgnoreEquals);
 					}

 					game.setYoIsDiff(bIgnoreEquals);

 					DatabaseHelper dbHelper = app.getGameDatabase();
	 		        
		            // For an existing game the stored record is removed and a backup taken, while
		            // the old id stays on the new game object; a game never played starts the same
		            // way without an id.
		            int iGameId = dbHelper.getGameId(strSourceWord);
	 				if(iGameId != 0)
	 				{
	 					dbHelper.removeGame(iGameId);
	 					app.backup();

	 					game.setDbGameId(iGameId);
	 				}

	 				// From here the steps match LoadAndStartGameTask: build the word list, then
	 				// make the game current.
	 				publishProgress(R.string.progress_msg_build_dictionary);
	 				game.buildAvailableWordsList(getResources(), false);

	 				gameManager.setCurrentGame(game);
	 				return game;
	 			}
        	}
        	catch(Exception ex)
        	{
        		// The failure is shown in onPostExecute.
        		mEx = ex;
        		ex.printStackTrace();
	 			EasyTracker.getTracker().sendException("PlayedGamesActivity::RestartGameTask::doInBackground", ex, true);
        	}
	 		
	 		return null;
		}

        @Override
        protected void onPostExecute(Game game)
        {
        	if(game != null)
        	{
	            try
	            {
	 				switch(game.getType())
	 				{
	 				case SINGLE:
	 				{
	 					Intent intent = new Intent(getApplicationContext(), SingleGameActivity.class);
	 					startActivity(intent);
	 					break;
	 				}
	 				default:
	 					break;
	 				}

	           		// As in LoadAndStartGameTask, the list position is saved so it can be restored
	           		// when the player comes back.
	           		savePlayedGamesListPosition();
	            }
	            catch(Exception ex)
	            {
	        		ex.printStackTrace();
		 			EasyTracker.getTracker().sendException("PlayedGamesActivity::RestartGameTask::doInBackground", ex, true);
	            }
        	}
        	
        	try
        	{
            	if(mProgressDialog != null)
            	{
            		mProgressDialog.cancel();
            		mProgressDialog = null;
            	}
        	}
        	catch(Exception exx)
        	{ }

        	// The error toast is shown only after the progress dialog is closed.
        	if(mEx != null)
        	{
        		Application.showActionErrorToast(PlayedGamesActivity.this,
        				R.string.action_name_start_game,
        				mEx);
        	}
        }
        
        @Override
        protected void onProgressUpdate(Integer... values)
        {
           super.onProgressUpdate(values);
           
           try
           {
               if(mProgressDialog != null)
               {
            	   mProgressDialog.setMessage(getString(values[0]));
               }
           }
           catch(Exception ex)
           { }
        }
    }

	/**
	 * An AlertDialog that carries the source word it was opened for, read back with getSrcWord.
	 */
	public class WordAlertDialog extends AlertDialog
	{
		private String mSrcWord;
		
		protected WordAlertDialog(Context context, String strSrcWord)
		{
			super(context);
			mSrcWord = strSrcWord;
		}
		
		public String getSrcWord()
		{
			return mSrcWord;
		}
	}
    
    /**
     * Deletes each game whose source word is passed, then reloads the list; words with no stored
     * game are skipped.
     */
    private class RemoveGamesTask extends AsyncTask<String, Void, Void>
    {
		ProgressDialog mProgressDialog = null;
		Exception mEx = null;
		
        @Override
		protected void onPreExecute()
       	{ 
       	   mProgressDialog = new ProgressDialog(PlayedGamesActivity.this);
       	   if(mProgressDialog != null)
       	   {
       		   mProgressDialog.setMessage(getString(R.string.progress_msg_deleting));
       		   mProgressDialog.show();
       	   } 
       	}
       	
        @Override
        protected Void doInBackground(String... params)
        {
        	if(params.length <= 0) return null;
        	
        	try
        	{
	        	Application app = Application.getInstance();
	        	DatabaseHelper dbHelper = app.getGameDatabase();
	        	
	        	// Games are removed one by one and one backup is taken after all of them; a
	        	// failure stops the loop, keeps the removals already done and skips the backup.
	        	for(String strSourceWord:params)
	        	{
		        	int iGameId = dbHelper.getGameId(strSourceWord);
					if(iGameId != 0)
					{
						dbHelper.removeGame(iGameId);
					}
	        	}
				
	        	app.backup();
        	}
        	catch(Exception ex)
        	{
        		ex.printStackTrace();
	 			EasyTracker.getTracker().sendException("PlayedGamesActivity::RemoveGamesTask::doInBackground", ex, true);
	 			mEx = ex;
        	}
        	
        	return null;
        }

        @Override
        protected void onPostExecute(Void v)
        {
        	// The list is reloaded even after a failure, so it shows what was actually removed.
        	startLoadPlayedGamesTask();

        	try
        	{
            	if(mProgressDialog != null)
            	{
            		mProgressDialog.cancel();
            		mProgressDialog = null;
            	}
        	}
        	catch(Exception exx)
        	{ }

        	if(mEx != null)
        	{
        		Application.showActionErrorToast(PlayedGamesActivity.this,
        				R.string.menu_saved_games_delete,
        				mEx);
        	}
        }
    }
    
    /**
     * Queries the saved games for the current mask off the main thread and swaps the result into
     * the list, hiding the list behind a progress bar and message while it runs.
     */
    private class LoadSavedGamesTask extends AsyncTask<Void, Void, Cursor>
    {
    	private ProgressBar mProgressBar = null;
    	private TextView mProgressText = null; 
    	
        @Override
		protected void onPreExecute()
       	{ 
        	  
        	   mProgressBar = (ProgressBar)findViewById(R.id.progress);
        	   if(mProgressBar != null)
        	   {
        		   mProgressBar.setVisibility(View.VISIBLE);
        	   }
        	   
        	   mProgressText = (TextView)findViewById(R.id.SavedGamesMessage);
        	   if(mProgressText != null)
        	   {
	        	   mProgressText.setText(R.string.text_saved_games_loading);
	        	   mProgressText.setVisibility(TextView.VISIBLE);
        	   }

        	   if(mSavedGamesView != null)
        	   {
        		   // The list stays hidden until the new cursor is in place.
        		   mSavedGamesView.setVisibility(View.INVISIBLE);
        	   }
       	}

        @Override
		protected Cursor doInBackground(Void... params)
		{
        	Cursor cursor = null;
    	 	try
    	 	{
		 		Application app = Application.getInstance();
		 		DatabaseHelper dbHelper = app.getGameDatabase();
		        // A failed query returns null, which leaves the old adapter in place.
		        cursor = dbHelper.getSavedGamesCursor(mFilterMask);
	 		}
	 		catch(Exception ex)
	 		{
	 			ex.printStackTrace();
	 			EasyTracker.getTracker().sendException("PlayedGamesActivity::LoadSavedGamesTask::doInBackground", ex, true);
	 		}
	 		
	 		return cursor;
		}
        
        @Override
        protected void onPostExecute(Cursor cursor)
        {
        	// This check keeps a cancelled task from installing its cursor.
        	if(!isCancelled())
        	{
        		if(cursor != null)
        		{
        			String[] from = new String[]{DatabaseHelper.GAMES_SOURCE_WORD};
    		        int[] to = new int[]{R.id.SourceWord};
        			
    		        try
    		        {
        		        // The previous adapter's cursor is closed before the adapter is replaced,
        		        // so each load leaves only one open cursor behind the list.
        		        closeCurrentCursor();

        		        mSavedGamesViewAdapter =
            		        new PlayedGamesViewAdapter(PlayedGamesActivity.this, R.layout.played_game_item, 
            		        		cursor, from, to, mIsEditMode);
            			mSavedGamesView.setAdapter(mSavedGamesViewAdapter);

            			// A saved position is applied once and then removed, so only the first
            			// load after opening a game scrolls back. A saved item 12 with offset -30
            			// puts row 12 with its top 30 pixels above the list top; with nothing
            			// saved both default to 0, the top of the list.
            			SharedPreferences prefs = getSharedPreferences(DYNAMIC_ACTIVITY_PREFERENCES, Activity.MODE_PRIVATE);
 		        	   	if(prefs != null)
 		        	   	{
 		        	   		mSavedGamesView.setSelectionFromTop(
 		        	   				prefs.getInt(DYN_PREF_PLAYED_GAMES_LIST_FIRST_VISIBLE_ITEM, 0),
 		        	   				prefs.getInt(DYN_PREF_PLAYED_GAMES_LIST_FIRST_VISIBLE_ITEM_OFFSET, 0));

 		        	   		SharedPreferences.Editor prefEdit = prefs.edit();
 		        	   		if(prefEdit != null)
 		        	   		{
 		        	   			prefEdit.remove(DYN_PREF_PLAYED_GAMES_LIST_FIRST_VISIBLE_ITEM);
 		        	   			prefEdit.remove(DYN_PREF_PLAYED_GAMES_LIST_FIRST_VISIBLE_ITEM_OFFSET);
 		        	   			prefEdit.commit();
 		        	   		}
 		        	   	}
    		        }
    		        catch(Exception ex)
    		        {
    		 			ex.printStackTrace();
    		 			EasyTracker.getTracker().sendException("PlayedGamesActivity::LoadSavedGamesTask::onPostExecute", ex, true);
    		        }
        		}
        	}
        	
        	// The list is shown again and the progress views hidden whether or not a cursor
        	// arrived.
        	try
        	{
                if(mSavedGamesView != null)
                {
         		   mSavedGamesView.setVisibility(View.VISIBLE);
                }
         	   
                if(mProgressText != null)
                {
            	   mProgressText.setVisibility(TextView.GONE);
                }
                
                if(mProgressBar != null)
                {
            	   mProgressBar.setVisibility(View.GONE);
                }
        	}
        	catch(Exception exx)
        	{ }
        	
        }

        @Override
        protected void onCancelled(Cursor cursor)
        {
        	// A cancelled task's cursor comes here instead of to onPostExecute, and is closed.
        	if(cursor != null)
        	{
        		cursor.close();
        	}
        }
	}

    /**
     * Any load still running is cancelled first, so only the newest query can reach the adapter.
     */
    private void startLoadPlayedGamesTask()
    {
		cancelLoadPlayedGamesTask();

		mLoadSavedGamesTask = new LoadSavedGamesTask(); 
	    mLoadSavedGamesTask.execute();
    }

    private void cancelLoadPlayedGamesTask()
    {
	    if(mLoadSavedGamesTask != null)
	    {
	    	// cancel(false) lets a running query finish; its cursor then arrives in onCancelled
	    	// and is closed there.
	    	mLoadSavedGamesTask.cancel(false);
	    	mLoadSavedGamesTask = null; 
	    }
    }

    /**
     * Closes the current adapter's cursor and drops the adapter, so mSavedGamesViewAdapter is null
     * until the next load finishes, while the list view still holds the old adapter.
     */
    private void closeCurrentCursor()
    {
	    if(mSavedGamesViewAdapter != null)
	    {
	    	Cursor cursor = mSavedGamesViewAdapter.getCursor();
	        if(cursor != null)
	        {
	    	   cursor.close();
	        }
	        	
	        mSavedGamesViewAdapter = null;
	    }
    }

    /**
     * Stores the list's first visible row and the pixel top of its first child view, which is
     * negative when that row is partly scrolled off. The offset is written only when a child view
     * exists.
     */
    private void savePlayedGamesListPosition()
    {
		SharedPreferences prefs = PlayedGamesActivity.this.getSharedPreferences(DYNAMIC_ACTIVITY_PREFERENCES, Activity.MODE_PRIVATE);
    	if(prefs != null)
    	{
    		SharedPreferences.Editor prefEdit = prefs.edit();
    		if(prefEdit != null)
    		{
    			prefEdit.putInt(DYN_PREF_PLAYED_GAMES_LIST_FIRST_VISIBLE_ITEM,
    					mSavedGamesView.getFirstVisiblePosition());

    			View viewItem = mSavedGamesView.getChildAt(0);
    			if(viewItem != null)
    			{
    				prefEdit.putInt(DYN_PREF_PLAYED_GAMES_LIST_FIRST_VISIBLE_ITEM_OFFSET,
    						viewItem != null ? viewItem.getTop() : 0);
    			}
    			
    			prefEdit.commit();
    		}
    	}
    }
    
    /**
     * Asks the player to confirm, then removes the given games in RemoveGamesTask. The title joins
     * the words with a space after each, so {cat, dog} gives "cat dog ".
     */
    private void deleteGames(final String[] games)
    {
    	StringBuilder sbTitle = new StringBuilder();
    	
    	for(String strGame:games)
    	{
    		sbTitle.append(strGame);
    		sbTitle.append(" ");
    	}

		AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
		
		builder1.setTitle(sbTitle.toString());
		// One word gets the single-game message, any other count the selected-games one.
		builder1.setMessage(getString(games.length == 1 ? R.string.dlg_msg_delete_game_confirm : R.string.dlg_msg_delete_selected_games_confirm));
		builder1.setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener()
        {
            @Override
			public void onClick(DialogInterface dialoginterface, int i)
            {
            	try
            	{
            		// The removal starts only while mCurrentDialog is set, and clearing it right
            		// after means a second click starts no second removal.
            		if(mCurrentDialog != null)
            		{
    					new RemoveGamesTask().execute(games);
    		            mCurrentDialog = null;
            		}
            	}
            	catch(Exception ex)
            	{
            		ex.printStackTrace();
           			EasyTracker.getTracker().sendException("PlayedGameActivity::deleteGames::[DialogInterface.OnClickListener]::onClick", ex, true);
            		Application.showErrorToast(PlayedGamesActivity.this, ex);
            	}
            }
        });
		builder1.setNegativeButton(getString(R.string.btn_no), new DialogInterface.OnClickListener() 
		{
            @Override
			public void onClick(DialogInterface dialoginterface, int i)
            {
                // Cancelling closes the dialog without deleting anything.
                dialoginterface.cancel();
                mCurrentDialog = null;
            }
		});
		
		// Kept in mCurrentDialog so the Yes handler can check it is still the live confirmation.
		mCurrentDialog = builder1.create();
		mCurrentDialog.show();
    }

    /**
     * Writes the chosen games into one XML document saved in the external storage root; the result
     * is the file path, or null after a failure or when no words are passed.
     */
    private class ExportGamesTask extends AsyncTask<String, Void, String>
    {
    	ProgressDialog mProgressDialog = null;
		Exception mEx = null;
 
		@Override
		protected void onPreExecute()
		{
			mProgressDialog = new ProgressDialog(PlayedGamesActivity.this);
	       	   if(mProgressDialog != null)
	       	   {
	       		   mProgressDialog.setMessage(getString(R.string.progress_msg_exporting));
	       		   mProgressDialog.show();
	       	   } 
		}

		@Override
		protected String doInBackground(String... params)
		{
			if(params.length <= 0) return null;
        	
        	try
        	{
        		Application app = Application.getInstance();

        		// The header is written before any game and the footer after the last one, framing
        		// all games in one document.
        		WordsFromWordFileXML file = new WordsFromWordFileXML();
        		
        		Locale locale = app.getDictionaries().getLocale();

    			file.writeHeader();

				DatabaseHelper dbHelper = app.getGameDatabase();
	        	for(String strSourceWord:params)
	        	{
		        	int iGameId = dbHelper.getGameId(strSourceWord);
					if(iGameId != 0)
					{
	 				   // Each game is rebuilt as LoadAndStartGameTask does it, minus the word
	 				   // list: stored words without the source word, plus the stored game info.
	 				   SingleGame game = SingleGame.buildNewGame(strSourceWord, locale);

	 		        	dbHelper.removeWordFromGame(iGameId, strSourceWord.toLowerCase());
	 					
	 					ArrayList<Word> words = dbHelper.getWordsByGame(iGameId);
	 		        	game.setPlayerWords(words);

		 				dbHelper.loadGameInfo(game);
		 				
		 				file.writeSingleGame(game);
					}
	        	}
	        	
	        	file.writeFooter();

	        	// The name depends only on the dictionary locale, so every export for one locale
	        	// targets the same path, the one ImportGamesTask reads; locale ru_RU, for example,
	        	// gives WordsFromWord_ru_RU.xml.
	        	File fileTragetDirectory = Environment.getExternalStorageDirectory();

	        	fileTragetDirectory.mkdirs();
	      
				StringBuilder sbFilename = new StringBuilder(fileTragetDirectory.getAbsolutePath());
				sbFilename.append(File.separator);
				sbFilename.append("WordsFromWord_");
				sbFilename.append(locale.toString());
				sbFilename.append(".xml");
				String strFullFilename = sbFilename.toString();
				file.saveToFile(strFullFilename);
        		
				return strFullFilename;

        	}
        	catch(Exception ex)
        	{
        		ex.printStackTrace();
	 			EasyTracker.getTracker().sendException("PlayedGamesActivity::ExportGamesTask::doInBackground", ex, true);
	 			mEx = ex;
        	}
        	
        	return null;
		}

		@Override
		protected void onPostExecute(String strFullFilename)
		{
        	try
        	{
            	if(mProgressDialog != null)
            	{
            		mProgressDialog.cancel();
            		mProgressDialog = null;
            	}
        	}
        	catch(Exception ex)
        	{ }
			
        	// On success the saved path is shown so the player knows where the file is.
        	if(strFullFilename != null)
        	{
	        	try
	        	{
		        	AlertDialog.Builder builder = new AlertDialog.Builder(PlayedGamesActivity.this);
		        	builder.setMessage(strFullFilename).
	        		setTitle(getString(R.string.dlg_caption_export_complete)).
	        		setPositiveButton(R.string.btn_ok, null).
		        	create().show();
	        	}
	        	catch(Exception ex)
	        	{
	        		ex.printStackTrace();
		 			EasyTracker.getTracker().sendException("PlayedGamesActivity::ExportGamesTask::onPostExecute", ex, true);
		 			mEx = ex;
	        	}
        	}

        	if(mEx != null)
        	{
        		Application.showActionErrorToast(PlayedGamesActivity.this,
        				R.string.menu_saved_games_export,
        				mEx);
        	}
		}
    }

    /**
     * Reads the locale's export file from external storage, adds its games to the database, then
     * reloads the list.
     */
    private class ImportGamesTask extends AsyncTask<Void, Void, Void>
    {
    	ProgressDialog mProgressDialog = null;
		Exception mEx = null;

		@Override
		protected void onPreExecute() 
		{
			mProgressDialog = new ProgressDialog(PlayedGamesActivity.this);
	       	   if(mProgressDialog != null)
	       	   {
	       		   mProgressDialog.setMessage(getString(R.string.progress_msg_importing));
	       		   mProgressDialog.show();
	       	   } 
		}

		@Override
		protected Void doInBackground(Void... params)
		{

        	try
        	{
        		Application app = Application.getInstance();
        		Locale locale = app.getDictionaries().getLocale();

        		// The reader is given the dictionary locale and whether parts of speech are
        		// supported.
        		WordsFromWordXMLFileReader file = new WordsFromWordXMLFileReader(locale, app.isPartsOfSpeechSupported());

	 			// The path is built exactly as in ExportGamesTask, so the file exported for the
	 			// same locale is the one read back.
	 			StringBuilder sbFilename = new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath());
				sbFilename.append(File.separator);
				sbFilename.append("WordsFromWord_");
				sbFilename.append(locale.toString());
				sbFilename.append(".xml");
				String strFullFilename = sbFilename.toString();
				file.loadFromFile(strFullFilename);

				List<SingleGame> singleGames = file.getSingleGames();
				// A null list adds nothing; the backup below still runs.
				if(singleGames != null)
				{
	    			DatabaseHelper dbHelper = app.getGameDatabase();
	    			for (SingleGame game : singleGames)
	    			{
	    				// Only games not yet in the database are imported
	    				if(dbHelper.getGameId(game.getSourceWord()) == 0)
	    				{
	    					dbHelper.saveSingleGame(game);
	    				}
	    			}
				}
					
				// One backup covers all imported games.
				app.backup();
        	}
        	catch(Exception ex)
        	{
        		ex.printStackTrace();
	 			EasyTracker.getTracker().sendException("PlayedGamesActivity::ImportGamesTask::doInBackground", ex, true);
	 			mEx = ex;
        	}

			return null;
		}

		@Override
		protected void onPostExecute(Void nothing) 
		{
			// The list is reloaded even after a failure, since games saved before it stay in the
			// database.
			startLoadPlayedGamesTask();

			try
        	{
            	if(mProgressDialog != null)
            	{
            		mProgressDialog.cancel();
            		mProgressDialog = null;
            	}
        	}
        	catch(Exception ex)
        	{ }

        	if(mEx != null)
        	{
        		Application.showActionErrorToast(PlayedGamesActivity.this,
        				R.string.menu_saved_games_import,
        				mEx);
        	}
		}
    }
}
