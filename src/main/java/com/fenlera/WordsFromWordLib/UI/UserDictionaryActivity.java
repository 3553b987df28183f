/*
 * An empty FragmentActivity that adds no behaviour of its own.
 */
package com.fenlera.WordsFromWordLib.UI;

import android.support.v4.app.FragmentActivity;

public class UserDictionaryActivity extends FragmentActivity {
    public UserDictionaryActivity() {
        
    }
    
}
