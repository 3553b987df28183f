/*
 * Pairs a dictionary title with a format mask that is filled with a word to build its lookup
 * address.
 */
package com.fenlera.WordsFromWordLib;

public class OnlineDictionaryEntry {

    private String mTitle = null;
    private String mUrlMask = null;
	private String mWord = null;
    
    public OnlineDictionaryEntry(String strTitle, String strUrlMask) {
    	mTitle = strTitle;
    	mUrlMask = strUrlMask;
    }

    public String getTitle() {
    	return mTitle;
    }

    /**
     * An explicit word takes precedence; when it is null, the word stored by setWord fills the
     * mask.
     */
    public String getUrl(String strWord) {
    	return String.format(mUrlMask, strWord != null ? strWord : mWord);
    }

    public void setWord(String strWord) {
    	mWord = strWord;
    }
};
