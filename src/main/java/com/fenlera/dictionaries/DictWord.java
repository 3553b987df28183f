/*
 * Describes one word with its part-of-speech mask, optional definitions and whether it came from
 * the user, and orders words by their text. Part-of-speech values are single-bit flags that can be
 * OR-ed into one mask and tested with isPartOfSpeech.
 */
package com.fenlera.dictionaries;

import java.util.ArrayList;

public class DictWord implements Comparable<DictWord> {
    public static final int POS_UNKNOWN      = 0;
    /**
     * Each flag is its own bit, so several parts of speech can share one int.
     */
    public static final int POS_NOUN         = 1 << 0;
    public static final int POS_VERB         = 1 << 1;
    public static final int POS_PARTICIPLE   = 1 << 2;
    public static final int POS_ADJECTIVE    = 1 << 3;
    public static final int POS_PRONOUN      = 1 << 4;
    public static final int POS_PREPOSITION  = 1 << 5;
    public static final int POS_ADVERB       = 1 << 6;
    public static final int POS_CONJUNCTION  = 1 << 7;
    public static final int POS_INTERJECTION = 1 << 8;
    public static final int POS_ARTICLE      = 1 << 9;
    public static final int POS_ALL = POS_NOUN | POS_VERB | POS_PARTICIPLE | POS_ADJECTIVE | 
                                      POS_PRONOUN | POS_PREPOSITION | POS_ADVERB | 
                                      POS_CONJUNCTION | POS_INTERJECTION | POS_ARTICLE;

    private final String mWord;
    /**
     * Stays null until a list is passed in or addDefinition first runs.
     */
    private ArrayList<String> mDefinitions = null;
    private final int mPartOfSpeech;
    private final boolean mIsUser;

    /**
     * A user-added word: part of speech unknown, no definitions.
     */
    public DictWord(String strWord) {
        mWord = strWord;
        mPartOfSpeech = POS_UNKNOWN;
        mIsUser = true;
    }

    public DictWord(String strWord, int iPartOfSpeech, ArrayList<String> definitions) {
        mWord = strWord;
        mDefinitions = definitions;
        mPartOfSpeech = iPartOfSpeech;
        mIsUser = false;
    }

    public DictWord(String strWord, boolean bIsUser, int iPartOfSpeech) {
        mWord = strWord;
        mPartOfSpeech = iPartOfSpeech;
        mIsUser = bIsUser;
    }

    public String getWord() {
        return mWord;
    }

    public ArrayList<String> getDefinitions() {
        return mDefinitions;
    }

    public boolean isUser() {
        return mIsUser;
    }

    public void addDefinition(String val) {
        if (mDefinitions == null) {
            mDefinitions = new ArrayList<String>();
        }
        mDefinitions.add(val);
    }

    public int getPartOfSpeech() {
        return mPartOfSpeech;
    }

    /**
     * True only when every bit of the argument is set; e.g. a mask of NOUN|VERB gives true for
     * POS_NOUN but false for POS_ALL, and POS_UNKNOWN (0) always gives true.
     */
    public boolean isPartOfSpeech(int iPartOfSpeech) {
        return ((mPartOfSpeech & iPartOfSpeech) == iPartOfSpeech);
    }

    @Override
    public int compareTo(DictWord val) {
        // Compares word text only, case-sensitively, ignoring part of speech and definitions.
        return mWord.compareTo(val.mWord);
    }
}
