/*
 * Base for game players, holding the player's word list, an optional list of left words and a list
 * of listeners. Adding a word goes through the listeners, and any one of them can reject it.
 */
package com.fenlera.WordsFromWordLib;

import com.fenlera.dictionaries.Word;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class Player {

	public static final int LOCAL_PLAYER = 0;
	public static final int REMOTE_PLAYER = 1;
	public static final int BOT_PLAYER = 2;
	
    private List<Word> mWords = new ArrayList<Word>();
    private List<PlayerListener> mListeners = new ArrayList<PlayerListener>();
    private List<Word> mLeftWords = null;
    
	
	public List<Word> getWords() {
		return mWords;
	}
	
	public boolean isPlayerWord(String strWord) {
		boolean isPlayerWord = false;
		if (mWords!=null) {
			Iterator<Word> it = mWords.iterator();
			while ((!isPlayerWord) && it.hasNext()) {
				Word word = it.next();
				isPlayerWord = strWord.equals(word.getWord());
			}
		}
		return isPlayerWord;
	}
	
	/**
	 * A null argument empties the current list in place instead of replacing it, so a list earlier
	 * passed in here is emptied as well.
	 */
	public void setWords( List<Word> words) {
		if (words!=null) {
			mWords = words;
		} else {
			mWords.clear();
		}
	}
	
	/**
	 * Does not store the word; it only reports whether every listener accepted it.
	 */
	public boolean addWord(String strWord) {
		return fireOnAddWord(strWord);
	}
	
	public void setLeftWords( ArrayList<Word> words) {
		mLeftWords = words;
	}
	
	public List<Word> getLeftWords() {
		return mLeftWords;
	}
	
	public synchronized void addListener(PlayerListener lisenter) {
		mListeners.add(lisenter);
	}
	
	public synchronized void removeListener(PlayerListener lisenter) {
		mListeners.remove(lisenter);
	}

	
	/**
	 * Stops at the first listener that returns false, so later listeners are not asked; with no
	 * listeners the result is true.
	 */
	protected synchronized boolean fireOnAddWord(String strWord) {
	      PlayerEvent evt = new PlayerEvent(this);
	      for (PlayerListener listener : mListeners) {
	         if (!listener.playerOnAddWord(evt, strWord)) return false;
	      }
	      return true;
	}
}
