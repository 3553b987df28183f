/*
 * Holds one stored word together with the time it was added.
 */
package com.fenlera.dictionaries;

import java.util.Date;

public class DbDictWord {

    private String mStrWord;
    private Date mAddTime;

    public DbDictWord(String strWord, Date dateAdd) {
        mStrWord = strWord;
        // Copied so later edits to the caller's date don't change this object; a null date throws.
        mAddTime = (Date)dateAdd.clone();
    }

    public String getWord() {
        return mStrWord;
    }

    public Date getAddTime() {
        return mAddTime;
    }
}
