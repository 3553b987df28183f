/*
 * Holds one dictionary word with its in-dictionary state and add time, and supplies comparators
 * that order words by add time, by locale-aware text, or by length.
 */
package com.fenlera.dictionaries;

import java.io.Serializable;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class Word implements Serializable {

	private static final long serialVersionUID = 1L;

	private String mWord;
	
	private InDictState mInDictState;
	
	private long mAddTime;
	private boolean mUserDict = false;
	
	public Word(String strWord, InDictState inDictState, long addTime) {
		mWord = strWord;
		mInDictState = inDictState;
		mAddTime = addTime;
	}
	
	public String getWord() {
		return mWord;
	}
	
	public void setWord(String strWord) {
		mWord = strWord;
	}

	public InDictState getInDictState() {
		return mInDictState;
	}
	
	public void setInDict(InDictState inDictState) {
		mInDictState = inDictState;
	}
	
	public long getAddTime() {
		return mAddTime;
	}
	
	public boolean isUser() {
		return mUserDict;
	}
	
	// A negative add time marks a left word
	public boolean isLeftWord() {
		return mAddTime < 0;
	}
	
	/**
	 * UNKNOWN is a third state besides FALSE and TRUE, for when membership has not been decided.
	 */
	public enum InDictState {
		UNKNOWN,
		FALSE,
		TRUE
	}
	
    public static class WordComparatorByAddTime implements Comparator<Word> {

        @Override
        public int compare(Word obj1, Word obj2) {
            // The long difference is collapsed to -1, 0 or 1 so it fits the int result, e.g. add
            // times 5000 and 2000 give 3000 and so 1.
            long lDiff = obj1.getAddTime() - obj2.getAddTime();
            return lDiff == 0 ? 0 : (lDiff < 0 ? -1 : 1);
        }
    }
    
    public static class WordComparatorByText implements Comparator<Word> {
    	
    	private Collator mCollator = null;

    	public WordComparatorByText(Locale locale) {
    		// The collator is built once per comparator, so every comparison uses the same
    		// locale's rules.
    		mCollator = Collator.getInstance(locale);
    	}
        @Override
        public int compare(Word obj1, Word obj2) {
            return mCollator.compare(obj1.getWord(), obj2.getWord());
        }
    }
    
    public static class WordComparatorByLength implements Comparator<Word> {

        @Override
        public int compare(Word obj1, Word obj2) {
            // Shorter words sort first, e.g. "cat" against "horse" gives 3 - 5 = -2.
            return  obj1.getWord().length() - obj2.getWord().length();
        }
        
    }
}
