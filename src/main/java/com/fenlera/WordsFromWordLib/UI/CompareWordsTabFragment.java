/*
 * Shows the player's words for the current single-player game in a grid on a tab. When the view is
 * built, it fetches the current game from the application's game manager. Only for a SINGLE game
 * does it bind that game's player word list to the grid through a WordsAdapter. For no game or
 * another game type, the inflated layout is returned with nothing bound.
 */
package com.fenlera.WordsFromWordLib.UI;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.fenlera.WordsFromWordLib.Application;
import com.fenlera.WordsFromWordLib.Game;
import com.fenlera.WordsFromWordLib.GamesManager;
import com.fenlera.WordsFromWordLib.R;
import com.fenlera.WordsFromWordLib.SingleGame;
import com.fenlera.WordsFromWordLib.WordsAdapter;
import com.fenlera.dictionaries.Word;

import java.util.List;

public class CompareWordsTabFragment extends Fragment {
	private List <Word> mWords = null;
	private GridView mWordsGrid = null; 
	private WordsAdapter mWordsAdapter = null;
	
	public CompareWordsTabFragment() {
		    
	}
	    
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}
		    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_compare_words_tab, container, false);
	    final Application app = Application.getInstance();
	    final GamesManager gameManager = app.getGameManager();
	   	final Game game = gameManager.getCurrentGame();
	   	// With no current game or a non-single one, mWords, mWordsGrid and mWordsAdapter stay null
	   	// and the grid is left without an adapter.
	   	if( game != null && game.getType() == Game.GameType.SINGLE) {
	   		final SingleGame gameSingle = (SingleGame)game;
		    mWordsGrid = (GridView)v.findViewById(R.id.LocalUserWords);
		    mWords = gameSingle.getPlayerWords();
		    // The adapter receives the same list reference held in mWords and renders each entry
		    // with the word_record layout.
		    mWordsAdapter = new WordsAdapter(getActivity(), R.layout.word_record, mWords);
		    mWordsGrid.setAdapter(mWordsAdapter);
		    mWordsAdapter.notifyDataSetChanged();
	   	}
	    return v;
	}
}
