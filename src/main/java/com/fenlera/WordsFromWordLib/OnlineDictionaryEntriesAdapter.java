/*
 * Feeds a list view with online dictionary entries, one row per entry, showing its title and the
 * lookup address built for the word given at construction. Rows are inflated from the layout id
 * passed in, or reused when the list supplies a recycled view. When a game font is given, it is
 * applied to both text fields.
 */
package com.fenlera.WordsFromWordLib;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class OnlineDictionaryEntriesAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<OnlineDictionaryEntry> mEntries;
    private int mLayoutResId;
    private Typeface mGameFont = null;
    private String mWord = null;

    public OnlineDictionaryEntriesAdapter(Context context, int layoutResId, List<OnlineDictionaryEntry> errors, Typeface gameFont, String strWord) {
    	super();
        mInflater = LayoutInflater.from(context);
        mEntries = errors;
        mLayoutResId = layoutResId;
        mGameFont = gameFont;
        mWord = strWord;
    }

    public int getCount() {
        return mEntries.size();
    }

    public OnlineDictionaryEntry getItem(int position) {
        return mEntries.get(position);
    }

    /**
     * The position serves as the id, since entries carry no id of their own.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = mInflater.inflate(mLayoutResId, null);
        }

        final OnlineDictionaryEntry entry = mEntries.get(position);

        TextView textTitle = (TextView)view.findViewById(R.id.OnlineDictionaryTitle);
        String strTitle = entry.getTitle();
        // A null title or address is shown as empty text, so a recycled row never keeps an earlier
        // entry's text.
        if (strTitle != null) {
	        textTitle.setText(strTitle);
        } else {
	        textTitle.setText("");
        }

        TextView textUrl = (TextView) view.findViewById(R.id.OnlineDictionaryUrl);
        String strUrl = entry.getUrl(mWord);
        if (strUrl != null) {
	        textUrl.setText(strUrl);
        } else {
	        textUrl.setText("");
        }

        if (mGameFont != null) {
	        textTitle.setTypeface(mGameFont);
	        textUrl.setTypeface(mGameFont);
        }
        return view;
    }
}
