/*
 * Runs one single-player round in which the player builds words from the letters of a source word.
 * Each letter is shown as a tappable view, taps assemble a candidate word, and the add button
 * appends it to the game's word list, which is shown sorted in a grid. onCreate binds the views
 * and takes the current game from the game manager. onStart reloads preferences, rebuilds the
 * letter views and the adapter, and recounts the statistics. Background tasks write words and
 * games to the database, change the dictionary include and exclude lists, and call the
 * application's backup.
 */
package com.fenlera.WordsFromWordLib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;
import com.fenlera.dictionaries.DictWord;
import com.fenlera.dictionaries.DictionaryHolder;
import com.fenlera.dictionaries.Word;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Stack;

/**
 * Works only with a game of type SINGLE; with any other current game, or none, onCreate calls
 * finish().
 */
public class SingleGameActivity extends Activity {

	/**
	 * Name of a private preferences file that holds the grid's first visible position from one
	 * pause until the next resume.
	 */
	final private static String DYNAMIC_ACTIVITY_PREFERENCES = "PlayedGamesActivity";
	/**
	 * The key is removed again as soon as onResume reads it back.
	 */
	final private static String DYN_PREF_USER_WORDS_GRID_FIRST_VISIBLE_ITEM = "UserWordsGridFirstVisibleItem";
	
	private SingleGame mGame = null;
	/**
	 * Letter views in the order they were tapped, so the stack matches the candidate word letter
	 * by letter. The top view has the last-used color, and only the top view can be removed.
	 */
	private Stack<TextView> mUsedButtons = new Stack<TextView>();
	/**
	 * The three colors are resolved from theme attributes in onStart; if a resource is missing
	 * they keep their previous value, which is 0 at first.
	 */
	private int mColorButtonWordUsed;
	private int mColorButtonWordUsedLast;
	private int mColorButtonWordUnused;
	private TextView mNewWordView = null;
	private TextView mHintView = null;
	private LinearLayout mLettersLayout = null;
	private TextView mAddBtn = null;
	private TextView mRemBtn = null;
	private GridView mWordsGrid = null;
	private WordsAdapter mWordsAdapter;
	/**
	 * While the game is unfinished this is the game's own player list, so adding to it adds to the
	 * game. Once the game is finished it is a new list that joins the player words and the left
	 * words.
	 */
	private List<Word> mWords = null;
	private AdView mAdView = null;
	
	/**
	 * These three counters are kept in step by addNewWord and by the remove menu item, and
	 * updateGameStats recomputes them from the game's player words.
	 */
	private int mLettersCountInDict = 0;
	private int mLettersCountNotInDict = 0;
	private int mWordsNotInDictCount = 0;
	/**
	 * Starts true, so a later change of the preference from false to true is detected in onStart
	 * and triggers a full save.
	 */
	private boolean mAutoSaveGames = true;
	/**
	 * Replaced in onStart according to the words_sort_order preference.
	 */
	private Comparator<Word> mWordsComparator = new Word.WordComparatorByAddTime();
	private int mWordsGridColNum = 2;
	private boolean mWordsOrderReverse = false;
	private Typeface mGameFont = null;
	/**
	 * Text size for the letter views; it is read in onStart before setWord builds them.
	 */
	private int mSourceWordSize = 36;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// The theme is applied before setContentView so the inflated layout and the attribute
    	// lookups in onStart use it.
    	Application app = Application.getInstance();
    	setTheme(app.getCurrentTheme());
    	
		setContentView(R.layout.single_game);
		
		mAdView = (AdView)findViewById(R.id.adView);
		
		mLettersLayout = (LinearLayout)findViewById(R.id.LettersLayout);
		mNewWordView = (TextView)findViewById(R.id.NewWord);
		mHintView = (TextView)findViewById(R.id.Hint);
		mAddBtn = (TextView)findViewById(R.id.add_new_word);
		mRemBtn = (TextView)findViewById(R.id.rem_new_word);
		mWordsGrid = (GridView)findViewById(R.id.UserWordsGrid);
		
		// The menu items are built per word in onCreateContextMenu.
		registerForContextMenu(mWordsGrid);

		mRemBtn.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				clearNewWord();
			}
		});

		mAddBtn.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				// The word is added first and the letters are reset after, so a failing add leaves
				// the candidate word in place for another try.
				try
				{
					addNewWord((String)mNewWordView.getText());
					clearNewWord();
				}
				catch( Exception ex )
				{
					EasyTracker.getTracker().sendException("SingleGameActivity[mAddButton]onClick", ex, true);
					Application.showErrorToast(SingleGameActivity.this, ex);
				}
			}
		});
		
		// Tapping the candidate word removes its last letter, just as tapping the top letter view
		// does.
		mNewWordView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try
				{
					undo();
				}
				catch( Exception ex )
				{
					EasyTracker.getTracker().sendException("SingleGameActivity[mNewWordView]onClick", ex, true);
					Application.showErrorToast(SingleGameActivity.this, ex);
				}
			}
		});
		
		mGameFont = app.getGameFont();
		if( mGameFont != null )
		{
			mHintView.setTypeface(mGameFont);
			mRemBtn.setTypeface(mGameFont);
			mAddBtn.setTypeface(mGameFont);
			mNewWordView.setTypeface(mGameFont);
		}

		GamesManager gameManager = app.getGameManager();
		Game game = gameManager.getCurrentGame();
		// Only the SINGLE type is accepted, because the rest of the activity depends on
		// SingleGame-specific calls.
		if( (game != null) && (game.getType() == Game.GameType.SINGLE) )
		{
			mGame = (SingleGame)game;
		}
		else
		{
			finish();
		}
    }	
	
	@Override
	public void onStart() {
		super.onStart();
		
		try
		{
			EasyTracker.getInstance().activityStart(this);
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
		
		Resources res = getResources();
		
		Application app = Application.getInstance();
		
		try
		{
			mColorButtonWordUsed = res.getColor(app.resolveAttributeId(R.attr.SourceWordLetterUsedColor));
			mColorButtonWordUsedLast = res.getColor(app.resolveAttributeId(R.attr.SourceWordLetterLastUsedColor));
			mColorButtonWordUnused = res.getColor(app.resolveAttributeId(R.attr.SourceWordLetterUnusedColor));
		}
		catch( Resources.NotFoundException ex )
		{
			ex.printStackTrace();
		}
		
		// setup prefs...
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
		if( prefs != null )
		{
			// The default true matches the initial field value, so the first onStart saves nothing
			// unless the preference actually changed.
			boolean bAutoSaveGames = prefs.getBoolean("autosave_played_games", true);
    		if( mAutoSaveGames != bAutoSaveGames ) // autosave pref was change
    		{
    			mAutoSaveGames = bAutoSaveGames;
    			// Switching autosave on saves the whole game at once, because words added while it
    			// was off were never written.
    			if( mAutoSaveGames )
    			{
    				new SaveGameTask().execute(mGame);
    			}
    		}
    		
    		mWordsOrderReverse = prefs.getBoolean("words_sort_order_reverse", false);
			
			try
			{
	    		// Preference "2" sorts by length, "1" sorts by text using the dictionaries'
	    		// locale, and anything else sorts by add time. If this block throws, the previous
	    		// comparator stays.
	    		String strSortOrder = prefs.getString("words_sort_order", "0");
	    		if( strSortOrder.equals("2") )
				{
					mWordsComparator = new Word.WordComparatorByLength();
				}
				else if( strSortOrder.equals("1") )
				{
					mWordsComparator = new Word.WordComparatorByText(app.getDictionaries().getLocale());
				}
	    		else
	    		{
	    			mWordsComparator = new Word.WordComparatorByAddTime();
	    		}
			}
			catch( Exception ex )
			{
				ex.printStackTrace();
				EasyTracker.getTracker().sendException("SingleGameActivity::onStart", ex, true);
			}
			
			if( prefs.getBoolean("keep_screen_on", false) )
			{
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			else
			{
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			
			try
			{
				String strValue;
				// Each orientation has its own column-count preference. If parsing fails, the
				// field and the grid keep their previous column count.
				if( res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE )
				{
					strValue = prefs.getString("landscape_columns_number", "2"); 
				}
				else
				{
					strValue = prefs.getString("portrait_columns_number", "2"); 
				}
				mWordsGridColNum = Integer.parseInt(strValue);
				mWordsGrid.setNumColumns(mWordsGridColNum);
			}
			catch( Exception ex )
			{
				ex.printStackTrace();
			}
			
			try
			{
				// setTextSize(float) treats the value in scaled pixels. This must be read before
				// setWord, because addButton applies it to each new letter view.
				mSourceWordSize = Integer.parseInt(prefs.getString("source_words_font_size", "36"));
			}
			catch( Exception ex )
			{
				ex.printStackTrace();
			}
			
			// letters...
			setWord(mGame.getSourceWord());
			
			if( mWordsAdapter != null )
			{
				mWordsAdapter.notifyDataSetChanged();
			}
		}
		
		// A finished game gets the combined read-only list; an unfinished one gets a fresh adapter
		// over the game's live player list.
		if( mGame.isFinished() )
		{
			switchViewToFinished();
		}
		else
		{
			// The same list object as the game's, not a copy, so addNewWord changes the game
			// directly.
			mWords = mGame.getPlayerWords();
			if( mWords != null )
			{
				sortWords();
			}
			
			mWordsAdapter = new WordsAdapter(this, R.layout.word_record, mWords);
			mWordsGrid.setAdapter(mWordsAdapter);
		}

		// The counters are rebuilt from scratch here, so any increments made before the activity
		// stopped are discarded.
		updateGameStats();
		showStatString();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		try
		{
			EasyTracker.getInstance().activityStop(this);
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
	}
	
	@Override
    protected void onPause() {
    	super.onPause();
    	// The grid position is written here and read back in onResume.
    	mGame.onPause(true);
    	
    	// save first visble item...
    	saveUserWordsGridPosition();
	}
    
    @Override
	protected void onResume() {
		super.onResume();
		
		// restore first visible item...
		loadUserWordsGridPosition();
		mGame.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// save list position...
		outState.putInt("words_list_pos", mWordsGrid.getSelectedItemPosition());
		// save used letter buttons (indexes)...
		ArrayList<Integer> ndxs = new ArrayList<Integer>();
		// Each tag is the Integer index set in addButton. Stack iteration goes from bottom to top,
		// so the saved order is the tap order.
		for( TextView btn : mUsedButtons )
		{
			ndxs.add((Integer)btn.getTag());
		}
		outState.putIntegerArrayList("letters_indexes", ndxs);
		super.onSaveInstanceState(outState);
		
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// onRestoreInstanceState runs after onStart, so the letter views already exist when
		// loadState looks them up; any failure is silently ignored.
		super.onRestoreInstanceState(savedInstanceState);
		
		try
		{
			loadState(savedInstanceState);
		}
		catch( Exception ex )
		{
		}
	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

    	final int id = v.getId();
    	
    	if( id == R.id.UserWordsGrid )
    	{
        	// The position comes from the grid's adapter, so it indexes mWords in its current
        	// sorted order.
        	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            final Word word = mWordsAdapter.getItem(info.position);
            
            menu.setHeaderTitle(word.getWord());
            
            MenuItem mi = menu.add(0, R.id.word_menu_item_definition, 0, R.string.ctx_menu_definition);
            mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					
					try
					{
						Intent intent = new Intent(SingleGameActivity.this, DefinitionActivity.class);
						intent.putExtra(DefinitionActivity.EXTRAS_WORD, word.getWord());
						startActivity(intent);
					}
					catch( Exception ex )
					{
						ex.printStackTrace();
						EasyTracker.getTracker().sendException("SingleGameActivity::onCreateContextMenu[word_menu_item_definition]onMenuItemClick - 1", ex, true);
						Application.showErrorToast(SingleGameActivity.this, ex);
					}
					
					try
					{
						String strWord = word.getWord();
						// The dictionary entry is looked up through the game manager's current
						// game rather than mGame.
						DictWord wordDict = Application.getInstance().getGameManager().getCurrentGame().getDictionaryWord(strWord);
						if( wordDict != null )
						{
							// The event value is 0 when the entry has no definitions and 1
							// otherwise.
							EasyTracker.getTracker().sendEvent("UX", "View definition", strWord, (long)(wordDict.getDefinitions() == null ? 0 : 1));
						}
					}
					catch( Exception ex )
					{
						ex.printStackTrace();
						EasyTracker.getTracker().sendException("SingleGameActivity::onCreateContextMenu[word_menu_item_definition]onMenuItemClick - 2", ex, true);
						Application.showErrorToast(SingleGameActivity.this, ex);
					}
					
					return true;
				}});
            
			// Only the FALSE state offers "include"; TRUE and any other state offer "exclude".
			if( word.getInDictState() == Word.InDictState.FALSE ) // word not in dictionary
			{
		        mi = menu.add(0, R.id.word_menu_item_include_to_dictionary, 0, R.string.ctx_menu_dict_include);
		        mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						try
						{
							AlertDialog dlg = new AlertDialog.Builder(SingleGameActivity.this).create();
							dlg.setTitle(word.getWord());
							dlg.setMessage(String.format(SingleGameActivity.this.getString(R.string.dlg_msg_add_to_dict_confirm), word.getWord()));
							dlg.setButton(AlertDialog.BUTTON_POSITIVE, SingleGameActivity.this.getString(R.string.btn_yes), new DialogInterface.OnClickListener(){

								@Override
								public void onClick(DialogInterface dialoginterface, int i) {
									new AddWordToDictTask(mGame).execute(word.getWord());
								}});
							dlg.setButton(AlertDialog.BUTTON_NEGATIVE, SingleGameActivity.this.getString(R.string.btn_no), new DialogInterface.OnClickListener(){

								@Override
								public void onClick(DialogInterface dialoginterface, int i) {
									dialoginterface.cancel();
								}});
							dlg.show();
						}
						catch( Exception ex )
						{
							ex.printStackTrace();
							EasyTracker.getTracker().sendException("SingleGameActivity::onCreateContextMenu[word_menu_item_include_to_dictionary]onMenuItemClick", ex, true);
							Application.showErrorToast(SingleGameActivity.this, ex);
						}
						return true;
					}});
			}
			else
			{
		        mi = menu.add(0, R.id.word_menu_item_exclude_from_dictionary, 0,  R.string.ctx_menu_dict_exclude);
		        mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						try
						{
							AlertDialog dlg = new AlertDialog.Builder(SingleGameActivity.this).create();
							dlg.setTitle(word.getWord());
							dlg.setMessage(String.format(SingleGameActivity.this.getString(R.string.dlg_msg_remove_from_dict_confirm), word.getWord()));
							dlg.setButton(AlertDialog.BUTTON_POSITIVE, SingleGameActivity.this.getString(R.string.btn_yes), new DialogInterface.OnClickListener(){

								@Override
								public void onClick(DialogInterface dialoginterface, int i) {
									new RemoveWordFromDictTask(mGame).execute(word.getWord());
								}});
							dlg.setButton(AlertDialog.BUTTON_NEGATIVE, SingleGameActivity.this.getString(R.string.btn_no), new DialogInterface.OnClickListener(){

								@Override
								public void onClick(DialogInterface dialoginterface, int i) {
									dialoginterface.cancel();
								}});
							dlg.show();
						}
						catch( Exception ex )
						{
							ex.printStackTrace();
							EasyTracker.getTracker().sendException("SingleGameActivity::onCreateContextMenu[word_menu_item_exclude_from_dictionary]onMenuItemClick", ex, true);
							Application.showErrorToast(SingleGameActivity.this, ex);
						}
						return true;
					}});
			}
			
			// Removing is always allowed while the game runs. After it finishes, only a player's
			// own word that is not in the dictionary can be removed, never a left word.
			if( !mGame.isFinished() || (!word.isLeftWord() && (word.getInDictState() == Word.InDictState.FALSE)) )
			{
		        mi = menu.add(0, R.id.word_menu_item_remove, 0, R.string.ctx_menu_remove);
		        mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Reverses the increments addNewWord made, using the same FALSE versus
						// non-FALSE split, so the counters stay equal to a fresh updateGameStats.
						int iLen = word.getWord().length();
						if( word.getInDictState() == Word.InDictState.FALSE )
						{
							mLettersCountNotInDict -= iLen;
							mWordsNotInDictCount--;
						}
						else
						{
							mLettersCountInDict -= iLen;
						}
						
						mWordsAdapter.remove(word);
						// A finished game's grid shows a copy of the list, so the game's own list
						// loses the word too.
						mGame.getPlayerWords().remove(word);
						
						showStatString();
						
						// The database row is removed by source word and text whether or not
						// autosave is on; if the game was never stored, the task finds id 0 and
						// does nothing.
						new RemoveWordFromGameTask().execute(mGame.getSourceWord(), word.getWord());
						
						return true;
					}});
			}
    	}
    }
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        
        inflater.inflate(R.menu.game_menu, menu);
        // With autosave on every word is already stored, so manual save is hidden.
        if( mAutoSaveGames ) // pref autosave games was setted...
        {
            menu.removeItem(R.id.game_save);
        }
        menu.removeItem(R.id.game_compare); // for single games compare not supported
        
        // Returning false keeps the menu from showing when every item was removed.
        return menu.size() != 0;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	try
    	{
	    	if( item.getItemId() == R.id.game_save )
	    	{
	    		new SaveGameTask().execute(mGame);
	    	}
	    	else if( item.getItemId() == R.id.game_stat )
	    	{
	    		Intent intent = new Intent(SingleGameActivity.this, SingleGameStatActivity.class);
	    		startActivity(intent);
	    	}
	    	else if( item.getItemId() == R.id.game_compare )
	    	{
	    		Intent intent = new Intent(SingleGameActivity.this, CompareActivity.class);
	    		startActivity(intent);
	    		
	    	}
	    	else
	    	{
	    		// Unknown items return false so the framework can handle them.
	    		return false;
	    	}
    	}
    	catch( Exception ex )
    	{
    		ex.printStackTrace();
			EasyTracker.getTracker().sendException("SingleGameActivity::onOptionsItemSelected", ex, true);
			Application.showErrorToast(SingleGameActivity.this, ex);
			// A failed action also reports false, after it is tracked and shown as a toast.
			return false;
    	}
    	
    	return true;
    }

    @Override
	public void onLowMemory() {
		super.onLowMemory();
		
		if( mGame != null )
		{
			mGame.onLowMemory();
		}
	}

	/**
	 * Rebuilds the candidate word from the saved letter indexes. For the source word "table" and
	 * saved indexes [2, 0], the views tagged 2 and 0 give "ba", with "a" marked as last used. If
	 * any index has no view, every restored letter is reset and the text is left unchanged.
	 */
	private void loadState(Bundle bundle) throws Exception
	{
		mWordsGrid.setSelection(bundle.getInt("words_list_pos"));
		
		ArrayList<Integer> ndxs = bundle.getIntegerArrayList("letters_indexes");
		if( ndxs != null )
		{
			String strNewWord = "";
			for( Integer iNdx : ndxs )
			{
				// findViewWithTag compares with equals, so a boxed Integer matches the tag set in
				// addButton.
				TextView btn = (TextView)mLettersLayout.findViewWithTag(iNdx);
				if( btn != null )
				{
					strNewWord += btn.getText();
					btn.setTextColor(mColorButtonWordUsed);
					mUsedButtons.push(btn);
					continue;
				}
				
				// letter button not found - reset the restored word...
				for( TextView usedBtn : mUsedButtons )
				{
					usedBtn.setTextColor(mColorButtonWordUnused);
				}
				mUsedButtons.clear();
				strNewWord = null;
				break;
			}
			
			// The top of the stack gets the last-used color; when a reset cleared the stack,
			// nothing is marked.
			if( mUsedButtons.size() != 0 )
			{
				mUsedButtons.peek().setTextColor(mColorButtonWordUsedLast);
			}
			
			if( strNewWord != null )
			{
				// Lowercased the same way as letter taps, so dictionary and duplicate checks see
				// the same form.
				strNewWord = strNewWord.toLowerCase();
				mNewWordView.setText(strNewWord);
			}
		}
		
		// Sets the hint and the add and remove buttons for whatever word was restored, including
		// an empty one.
		updateStatStringByWord();
	}

	/**
	 * iNdx is the letter's position in the source word and becomes the view's tag, the key used by
	 * save and restore.
	 */
	private void addButton(int iNdx, String ch)
	{
		TextView btn = new TextView(SingleGameActivity.this);
		btn.setTypeface(mGameFont);
		btn.setText(ch);
		btn.setLayoutParams(new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
		btn.setTextSize(mSourceWordSize);
		btn.setPadding(11, 2, 11, 2);
		btn.setTag(Integer.valueOf(iNdx));
		mLettersLayout.addView(btn);
		
		// In a finished game the letters are shown but cannot be tapped.
		if( mGame.isFinished() )
		{
			btn.setClickable(false);
		}
		else
		{
			btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try
					{
						TextView btn = (TextView)v;
						String strNewWord = mNewWordView.getText().toString();
						// Stack.search returns -1 when the view is not in the stack, meaning this
						// letter is unused and is appended.
						if( mUsedButtons.search(btn) == -1 )
						{
							// change last color to used one...
							if( mUsedButtons.size() != 0 )
							{
								mUsedButtons.peek().setTextColor(mColorButtonWordUsed);
							}
							// change new color to used last...
							btn.setTextColor(mColorButtonWordUsedLast);
							// append new letter to the word...
							strNewWord += btn.getText();
							strNewWord = strNewWord.toLowerCase();
							
							mUsedButtons.push(btn);
						}
						else
						{
							// Tapping a used letter that is not the last one is ignored, so
							// letters can only be removed in reverse tap order.
							if( mUsedButtons.peek() != btn ) // we can remove only last button from the list...
							{
								return;
							}
							
							mUsedButtons.pop();
							btn.setTextColor(mColorButtonWordUnused);
							// Drops exactly one character, which matches one letter per view
							// because setWord splits the source word one char at a time.
							strNewWord = strNewWord.substring(0, strNewWord.length() - 1);
							
							if( mUsedButtons.size() != 0 )
							{
								mUsedButtons.peek().setTextColor(mColorButtonWordUsedLast);
							}
						}
						
						mNewWordView.setText(strNewWord);
						updateStatStringByWord();
					}
					catch( Exception ex )
					{
						// Failures are only tracked, with no toast.
						EasyTracker.getTracker().sendException("SingleGameActivity::addButton::onClick", ex, false);
					}
				}
			});
		}
	}
	
	/**
	 * Returns the input to its empty state: no text, every letter in the unused color, an empty
	 * stack, the statistics in the hint, and both buttons disabled.
	 */
	private void clearNewWord()
	{
		mNewWordView.setText("");
		
		int iCount = mLettersLayout.getChildCount();
		for( int iNdx = 0; iNdx < iCount; iNdx++ )
		{
			TextView btn = (TextView)mLettersLayout.getChildAt(iNdx);
			if( btn != null )
			{
				btn.setTextColor(mColorButtonWordUnused);
			}
		}
		
		showStatString();
		
		mUsedButtons.clear();
		
		mRemBtn.setClickable(false);
		mRemBtn.setEnabled(false);
		
		mAddBtn.setClickable(false);
		mAddBtn.setEnabled(false);
	}
	
	/**
	 * For "table" this creates five views, "t" to "e", tagged 0 to 4, then clears any candidate
	 * word, since the old views were discarded.
	 */
	private void setWord(String strSourceWord)
	{
		mLettersLayout.removeAllViews();
		
		showStatString();
		
		int iLen = strSourceWord.length();
		for( int i = 0; i < iLen; i++ )
		{
			String letter = strSourceWord.substring(i, i + 1);
			addButton(i, letter);
		}
		
		clearNewWord();
	}
	
	/**
	 * Example: player words "ab" (TRUE) and "abc" (FALSE) give 2 letters in the dictionary, 3
	 * letters not in it, and 1 word not in it. Any state other than FALSE counts as in the
	 * dictionary.
	 */
	private void updateGameStats()
	{
		mLettersCountNotInDict = 0;
		mWordsNotInDictCount = 0;
		mLettersCountInDict = 0;
		
		List<Word> words = mGame.getPlayerWords();
		for( Word word : words )
		{
			int iLen = word.getWord().length();
			if( word.getInDictState() == Word.InDictState.FALSE )
			{
				mLettersCountNotInDict += iLen;
				mWordsNotInDictCount++;
			}
			else
			{
				mLettersCountInDict += iLen;
			}
		}
	}
	
	private void showStatString()
	{
		if( mHintView != null )
		{
			// Example: 5 player words with 2 not in the dictionary give 3 as the first value. The
			// addon is formatted with 2, and the letter count covers words of both kinds.
			int iLettersCount = mLettersCountInDict + mLettersCountNotInDict;
			
			int iWordsCount = mGame.getPlayerWords().size();
			String strNotInDictAddon = (mWordsNotInDictCount != 0) ? 
					String.format(getString(R.string.game_stat_mask_addon), mWordsNotInDictCount) : "";
			String strStat = String.format(
					getString(R.string.game_stat_mask),
					iWordsCount - mWordsNotInDictCount, 
					strNotInDictAddon,
					mGame.getDictWordsTotalCount(), 
					iLettersCount);
    		mHintView.setText(strStat);
		}
	}	
	
	/**
	 * The hint is set in order, so "already in list" and "is the source word" overwrite the
	 * dictionary message. Add is enabled only for a new word that is not the source word, even one
	 * missing from the dictionary. Remove is enabled whenever there is text.
	 */
	private void updateStatStringByWord() throws Exception
	{
		CharSequence charSecNewWord = mNewWordView.getText();
		if( charSecNewWord.length() > 0 )
		{
			String strNewWord = charSecNewWord.toString();

	    	switch( mGame.getWordInDictState(strNewWord) )
	    	{
	    	case FALSE:
	    		mHintView.setText(R.string.word_not_in_dictionary);
	    		break; // word not in dictionary...
	    	case TRUE:
	    		showStatString();
	    		break;
			default:
				break;
	    	}
			
   			boolean bCanAdd = false;
   			
    		if( !mGame.isNewWord(strNewWord) ) // word already in list...
	    	{
	    		mHintView.setText(R.string.word_already_in_list);
	    	}
    		else if( mGame.isSourceWord(strNewWord) )
    		{
    			// it is our source word... 
	    		mHintView.setText(R.string.new_word_is_source_word);
    		}
	    	else
		    {
	    		bCanAdd = true;
	    	}
	    	
    		mAddBtn.setClickable(bCanAdd);
    		mAddBtn.setEnabled(bCanAdd);
    		
    		mRemBtn.setClickable(true);
    		mRemBtn.setEnabled(true);
		}
		else
		{
			mAddBtn.setEnabled(false);
			mAddBtn.setClickable(false);
			mRemBtn.setEnabled(false);
			mRemBtn.setClickable(false);
			showStatString();
		}
	}
	
	private void saveUserWordsGridPosition()
	{
		// store prefs...
		SharedPreferences prefs = getSharedPreferences(DYNAMIC_ACTIVITY_PREFERENCES, Activity.MODE_PRIVATE);
		if( prefs != null )
		{
			SharedPreferences.Editor prefEdit = prefs.edit();
			if( prefEdit != null )
			{
				// Stores the first visible item rather than the selection, so the restored scroll
				// matches what was on screen.
				prefEdit.putInt(DYN_PREF_USER_WORDS_GRID_FIRST_VISIBLE_ITEM, mWordsGrid.getFirstVisiblePosition());
				prefEdit.commit();
			}
		}
	}
	
	private void loadUserWordsGridPosition()
	{
		SharedPreferences prefs = getSharedPreferences(DYNAMIC_ACTIVITY_PREFERENCES, Activity.MODE_PRIVATE);
		if( prefs != null )
		{
			// Defaults to 0, the top, when nothing was stored.
			mWordsGrid.setSelection(prefs.getInt(DYN_PREF_USER_WORDS_GRID_FIRST_VISIBLE_ITEM, 0));
			
			SharedPreferences.Editor prefEdit = prefs.edit();
			if( prefEdit != null )
			{
				// Removing the key after reading means a later resume without a matching pause
				// starts at the top.
				prefEdit.remove(DYN_PREF_USER_WORDS_GRID_FIRST_VISIBLE_ITEM);
				prefEdit.commit();
			}
		}
	}

	/**
	 * Does nothing when the word is already in the game's list. Otherwise it warns if the word is
	 * missing from the dictionary, adds it with the current time as its add time, and updates the
	 * counters, sorting and grid.
	 */
	private void addNewWord(String strWord) throws Exception {
		if( mGame.isNewWord(strWord) )
		{
			// calculate letters stat...
			Word.InDictState inDictState = mGame.getWordInDictState(strWord);
			{
				final boolean bWordNotInDict = (inDictState == Word.InDictState.FALSE); 
				if( bWordNotInDict )
				{
					Toast.makeText(this, String.format(getString(R.string.toast_word_is_absent_in_dict), strWord), Toast.LENGTH_SHORT).show();
				}
			}
			// add word to dynamic list of words...
			Word word = new Word(strWord, inDictState, (new Date()).getTime());
			// Adding to mWords adds to the game's player list, because both refer to the same list
			// while the game runs.
			mWords.add(word);
			// add word to the db if needed...
			if( mAutoSaveGames )
			{
				// Without autosave the word lives only in memory until a manual save writes the
				// whole game.
				new AddWordToGameTask(word).execute(mGame);
			}
			// update stat strings...
			int iLen = word.getWord().length();
			
			if( word.getInDictState() == Word.InDictState.FALSE )
			{
				mWordsNotInDictCount++;
				mLettersCountNotInDict += iLen;
			}
			else
			{
				mLettersCountInDict += iLen;
			}
			
			showStatString();
			
			// Sorting runs after the add so a new word lands in its ordered place rather than at
			// the end.
			sortWords();
			
			mWordsAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Hides the input controls, swaps the grid to the combined word list, and shows the ad.
	 */
	private void switchViewToFinished()
	{
		mNewWordView.setVisibility(View.GONE);
		mAddBtn.setVisibility(View.GONE);
		mRemBtn.setVisibility(View.GONE);
		
    	updateWordsList();
    	showAd();
	}
	
	private void updateWordsList() {
		// Built as a new list, so sorting it never reorders the game's own lists.
		ArrayList<Word> words = new ArrayList<Word>();
		words.addAll(mGame.getPlayerWords());
		words.addAll(mGame.getLeftWords());
		
		mWords = words;		
	    
	    sortWords();
	    
	    mWordsAdapter = new WordsAdapter(this, R.layout.word_record, mWords); 
		mWordsGrid.setAdapter(mWordsAdapter);
		mWordsAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Collections.sort is stable, and the reverse runs after it, so the reverse option flips the
	 * comparator's full order. mWords must not be null.
	 */
	private void sortWords()
	{
		Collections.sort(mWords, mWordsComparator);
	    if( mWordsOrderReverse )
	    {
	    	Collections.reverse(mWords);
	    }
	}
	
	private void showAd()
	{
		// Posted to the UI thread, because the ad view may only be touched there; when already on
		// that thread, the block runs immediately.
		runOnUiThread(new Runnable(){

			@Override
			public void run() {
				mAdView.setEnabled(true);
				mAdView.setVisibility(View.VISIBLE);		        
				AdRequest adRequest = new AdRequest();
				mAdView.loadAd(adRequest);
			}});
	}
	
	/**
	 * Removes the last letter, gives the new top the last-used color, and refreshes the hint and
	 * buttons; with an empty stack it does nothing.
	 */
	private void undo() throws Exception
	{
		if( mUsedButtons.size() != 0 )
		{
			TextView btn = mUsedButtons.pop();
			btn.setTextColor(mColorButtonWordUnused);
			CharSequence newWord = mNewWordView.getText();
			String strNewWord = newWord.toString();
			strNewWord = strNewWord.substring(0, strNewWord.length() - 1);
			mNewWordView.setText(strNewWord);
			
			if( mUsedButtons.size() != 0 )
			{
				mUsedButtons.peek().setTextColor(mColorButtonWordUsedLast);
			}
			
			updateStatStringByWord();
		}
	}
	
	/**
	 * The params are the source word and then the word text; with fewer than two it does nothing.
	 */
	private class RemoveWordFromGameTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			if( params.length > 1 )
			{
				try
				{
					String strSrcWord = params[0];
					String strWord = params[1];
					DatabaseHelper dbHelper = Application.getInstance().getGameDatabase();
					int iGameId = dbHelper.getGameId(strSrcWord);
					// Id 0 means the game has no database row, so there is nothing to remove and
					// no backup is made.
					if( iGameId != 0 )
					{
						dbHelper.removeWordFromGame(iGameId, strWord);
						Application app = Application.getInstance();
						app.backup();
					}
				}
				catch( Exception ex )
				{
					ex.printStackTrace();
					EasyTracker.getTracker().sendException("SingleGameActivity::RemoveWordFromGameTask::doInBackground", ex, true);
				}
			}
			return null;		
		}
		
		@Override
		protected void onPostExecute(Void nothing) {
		}
	}
	
	/**
	 * Static so the task holds no reference to the activity; it works only with the word and the
	 * game it is given.
	 */
	private static class AddWordToGameTask extends AsyncTask<Game, Void, String> {
		private Word mWord = null;
		
		public AddWordToGameTask(Word word)
		{
			mWord = word;
		}
		
		@Override
		protected String doInBackground(Game... params) {
			if( (params.length > 0) && (mWord != null) )
			{
				try
				{
					Game game = params[0];
					String strSourceWord = game.getSourceWord();
					DatabaseHelper dbHelper = Application.getInstance().getGameDatabase();  
					int iGameId = dbHelper.getGameId(strSourceWord);
					// The first stored word creates the game row. The id is read back by source
					// word and kept on the game, so later words find the existing row.
					if( iGameId == 0 ) // if not existed insert game to db
					{
						dbHelper.addGame(game);
						iGameId = dbHelper.getGameId(strSourceWord);
						game.setDbGameId(iGameId);
					}
					
					dbHelper.addWordToGame(iGameId, mWord);
					
					Application app = Application.getInstance();
					app.backup();
				}
				catch( Exception ex )
				{
					ex.printStackTrace();
					EasyTracker.getTracker().sendException("SingleGameActivity::AddWordToGameTask::doInBackground", ex, true);
				}
			}
			return null;
		}
	}
	
	/**
	 * Rewrites the whole game: it deletes any existing row for the source word, inserts the game
	 * again, and adds every player word. With no player words it changes nothing.
	 */
	private class SaveGameTask extends AsyncTask<SingleGame, Void, Void> {
		ProgressDialog mProgressDialog = null;
		@Override
		protected void onPreExecute() {
			// Created in onPreExecute, which runs on the UI thread, so the dialog can be shown
			// before the background work starts.
			mProgressDialog = new ProgressDialog(SingleGameActivity.this);
			if( mProgressDialog != null )
			{
				mProgressDialog.setMessage(SingleGameActivity.this.getString(R.string.progress_msg_save_the_game));
				mProgressDialog.show();
			}
		}
		
		@Override
		protected Void doInBackground(SingleGame... params) {
			if( params.length > 0 )
			{
				try
				{
					SingleGame game = params[0];
					List<Word> words = game.getPlayerWords();
					if( (words != null) && (words.size() != 0) )
					{
						String strSourceWord = game.getSourceWord();
				    	
						Application app = Application.getInstance();
						
						DatabaseHelper dbHelper = app.getGameDatabase();
						int iGameId = dbHelper.getGameId(strSourceWord);
				    	// Deleting first means a repeated save does not duplicate the game or its
				    	// words.
				    	if( iGameId != 0 )
				    	{
				    		dbHelper.removeGame(iGameId);
				    	}
				    	
				    	dbHelper.addGame(game);
				    	iGameId = dbHelper.getGameId(strSourceWord);
				    	dbHelper.addWordsToGame(iGameId, words);
				    	game.setDbGameId(iGameId);
				    	
				    	app.backup();
					}
				}
				catch( Exception ex )
				{
					ex.printStackTrace();
					EasyTracker.getTracker().sendException("SingleGameActivity::SaveGameTask::doInBackground", ex, true);
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void nothing) {
			try
			{
				if( mProgressDialog != null )
				{
					// The dialog is dismissed after the save, even when doInBackground failed.
					mProgressDialog.cancel();
					mProgressDialog = null;
				}
			}
			catch( Exception ex )
			{
			}
		}
	}
	
	private class AddWordToDictTask extends AsyncTask<String, Void, String>{
		/**
		 * This field shadows the activity's mGame, so the task uses the game it was created with.
		 */
		Game mGame = null;
		AddWordToDictTask(Game game)
		{
			mGame = game;
		}

		@Override
		protected String doInBackground(String... params) {
			
			if( params.length <= 0 )
			{
				return null;
			}
			
			try
			{
				String strWord = params[0];
				DictionaryHolder dictionaries = Application.getInstance().getDictionaries();
				dictionaries.addIncludeWord(strWord);
				mGame.onWordDictAdded(strWord);
				
				Application app = Application.getInstance();
				app.backup();
				
				// Returning the word signals success to onPostExecute; null means failure.
				return strWord;
			}
			catch( Exception ex )
			{
				ex.printStackTrace();
				EasyTracker.getTracker().sendException("SingleGameActivity::AddWordToDictTask::doInBackground", ex, true);
				return null;
			}
		}
		
		protected void onPostExecute(String strWord) {
			try
			{
				Toast.makeText(SingleGameActivity.this, (strWord != null) ? R.string.toast_word_added_to_dict : 
					  R.string.toast_word_not_added_to_dict, Toast.LENGTH_SHORT).show();
				if( strWord != null )
				{
					// Every entry with the same text is marked, since mWords can hold both a
					// player word and a left word.
					for( Word word : mWords )
					{
						if( word.getWord().equals(strWord) )
						{
							word.setInDict(Word.InDictState.TRUE);
						}
					}
					
					// The counters are recomputed from the game's player words, not from mWords.
					updateGameStats();
					showStatString();
					
					if( mWordsAdapter != null )
					{
						mWordsAdapter.notifyDataSetChanged();
					}
				}
			}
			catch( Exception ex )
			{
				ex.printStackTrace();
				EasyTracker.getTracker().sendException("SingleGameActivity::AddWordToDictTask::onPostExecute", ex, true);
			}
		}
	}
	
	private class RemoveWordFromDictTask extends AsyncTask<String, Void, String>{
		Game mGame = null;
		RemoveWordFromDictTask(Game game)
		{
			mGame = game;
		}

		@Override
		protected String doInBackground(String... params) {
			
			if( params.length <= 0 )
			{
				return null;
			}
			
			try
			{
				// Adding the word to the exclude list is how this removes it from the dictionary.
				String strWord = params[0];
				DictionaryHolder dictionaries = Application.getInstance().getDictionaries();
				dictionaries.addExcludeWord(strWord);
				mGame.onWordDictRemoved(strWord);
				
				Application app = Application.getInstance();
				app.backup();
				
				return strWord;
			}
			catch( Exception ex )
			{
				ex.printStackTrace();
				EasyTracker.getTracker().sendException("SingleGameActivity::RemoveWordFromDictTask::doInBackground", ex, true);
				return null;
			}
		}
		
		protected void onPostExecute(String strWord) {
			try
			{
				Toast.makeText(SingleGameActivity.this, (strWord != null) ? R.string.toast_word_is_removed_from_dict : 
					  R.string.toast_word_is_not_removed_from_dict, Toast.LENGTH_SHORT).show();
				if( strWord != null )
				{
					for( Word word : mWords )
					{
						if( word.getWord().equals(strWord) )
						{
							word.setInDict(Word.InDictState.FALSE);
						}
					}

					// For a finished game the combined list is rebuilt from the game's current
					// player and left word lists, and the grid gets a new adapter.
					if( mGame.isFinished() )
					{
						updateWordsList();
					}
					
					updateGameStats();
					showStatString();
					
					if( mWordsAdapter != null )
					{
						mWordsAdapter.notifyDataSetChanged();
					}
				}
			}
			catch( Exception ex )
			{
				ex.printStackTrace();
				EasyTracker.getTracker().sendException("SingleGameActivity::RemoveWordFromDictTask::onPostExecute", ex, true);
			}
		}
	}	
}
