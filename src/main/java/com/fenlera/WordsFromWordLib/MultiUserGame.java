package com.fenlera.WordsFromWordLib;

import com.fenlera.dictionaries.DictWord;
import com.fenlera.dictionaries.Word;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Game holding separate word lists for the player and the computer.
 */
public class MultiUserGame extends Game {

	private ArrayList<Word> mPlayerWords = new ArrayList<Word>();
	
	private ArrayList<Word> mCompWords = new ArrayList<Word>();
	
	private int mNextLetter = 0;

	/**
	 * Constructor.
	 */
	MultiUserGame() {
	}
	
	@Override
	public Game.GameType getType() {
	
		return Game.GameType.MULTI;
	}
	
	public void start(String strSourceWord) {

        // Fresh lists replace the old ones, so lists obtained earlier through the getters no
        // longer track this game.
        mPlayerWords = new ArrayList<Word>();
        mCompWords = new ArrayList<Word>();
        mNextLetter = 0;
	}
	
	public Player getCurrentPlayer() {
		return null;
	}
	
	public void stop() {

		// Clear data...

		mPlayerWords.clear();
		mCompWords.clear();
	}
	
	/**
	 * Returns player's words.
	 */
	public ArrayList<Word> getPlayerWords() {

		return mPlayerWords;
	}

	/**
	 * Sets player's words.
	 */
	public void setPlayerWords(ArrayList<Word> words) {

		// Stores the caller's list itself, not a copy.
		mPlayerWords = words;
	}

	/**
	 * Returns computer's words.
	 */
	public ArrayList<Word> getCompWords() {

		return mCompWords;
	}

	/**
	 * Sets computer's words.
	 */
	public void setCompWords(ArrayList<Word> words) {

		mCompWords = words;
	}

	/**
	 * Adds the word typed by player.
	 */
	public void addPlayerWord(Word word) {
	}

    /**
     * Adds the word provided by user.
     * Do word checks and updatest state of word.
     */
    public Word addUserWord(Word word) throws Exception {

        // Returns null for a word isNewWord rejects. Otherwise it returns and stores the same
        // object, resolving its dictionary state only while it is UNKNOWN.
        Word newPlayerWord = null;

        // New word?
        boolean bIsNew = (isNewWord(word.getWord()));
        if (bIsNew) {

            newPlayerWord = word;

            // Find the word in dictionary
            if (newPlayerWord.getInDictState() == Word.InDictState.UNKNOWN) {
                newPlayerWord.setInDict(getWordInDictState(newPlayerWord.getWord()));
            }

            // Add word to internal list...
            mPlayerWords.add(newPlayerWord);
        }

        return newPlayerWord;
    }

	/**
	 * Moves computer's player.
	 */
	public Boolean moveComp() {

		// Find the word

		Boolean bFound = false;

		// Takes the first new word in list order, so the choice is deterministic. getAvailWords
		// must not be null here, or the loop throws NullPointerException.
		List<DictWord> availDictWords = getAvailWords();

		for (DictWord wordDict : availDictWords) {

			String strWord = wordDict.getWord();

			boolean bIsNew = isNewWord(strWord);
			if (bIsNew) {

				mCompWords.add(new Word(strWord, Word.InDictState.TRUE, new Date().getTime()));

				bFound = true;
				break;
			}
		}

		return bFound;
	}
}
