/*
 * Wraps a word list; buildDictionary returns null for a null list, and the filtered flag, once
 * set, is never cleared.
 */
package com.fenlera.dictionaries;

import java.util.List;

public class Dictionary {

    private List<DictWord> mWords;
    private boolean mFiltered = false;

    private Dictionary() {
    }

    public static Dictionary buildDictionary(List<DictWord> words) {
        Dictionary dict = null;
        if (words != null) {
            dict = new Dictionary();
            // The list is kept by reference, not copied.
            dict.mWords = words;
        }
        return dict;
    }

    public List<DictWord> getWords() {
        return mWords;
    }

    public void setFiltered() {
        mFiltered = true;
    }

    public boolean isFiltered() {
        return mFiltered;
    }
}
